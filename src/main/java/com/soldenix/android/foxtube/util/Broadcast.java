package com.soldenix.android.foxtube.util;

import android.content.Intent;

import com.soldenix.android.foxtube.MainActivity;
import com.soldenix.android.foxtube.TestLoginActivity;
import com.soldenix.android.foxtube.database.DBAccess;
import com.soldenix.android.foxtube.database.LocalPlaylistStorage;

/**
 * The app's broadcasts. Receivers listen by these action and extra names.
 */
public class Broadcast {
    private static void send(Intent intent) {
        MainActivity.mainActivity.sendBroadcast(intent);
    }

    public static void broadcastPlayedStateChanged(String videoid, int state) {
        Intent intent = new Intent(DBAccess.PlayedStateBR);
        intent.putExtra("videoid", videoid);
        intent.putExtra("playedState", state);
        send(intent);
    }

    public static void broadcastLoginStateChanged(boolean login) {
        Intent intent = new Intent(TestLoginActivity.LoginStateChangedBR);
        intent.putExtra("login", login);
        send(intent);
    }

    public static void broadcastPlaylistUpdated() {
        send(new Intent(LocalPlaylistStorage.PlaylistUpdatedBR));
    }

    public static void broadcastRefresh(String videoid) {
        Intent intent = new Intent(DBAccess.RefreshAllBR);
        intent.putExtra("videoid", videoid);
        send(intent);
    }
}
