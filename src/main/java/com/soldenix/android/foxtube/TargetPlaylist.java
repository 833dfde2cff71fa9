/*
 * Resolves a search keyword to a playlist name or id, or null, according to the target_playlist
 * preference, which reads as intelligent when unset.
 */
package com.soldenix.android.foxtube;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.soldenix.android.foxtube.database.LocalPlaylistStorage;
import com.soldenix.android.foxtube.util.LevenshteinDistance;

public class TargetPlaylist {
	public static String getSetting() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.mainActivity);
		return prefs.getString("target_playlist", "intelligent" );
	}
	
	public static String getTargetPlaylistForKeyword(String keyword) {
		String setting = getSetting();
		if (keyword == null && !setting.equals("directplay")) {
			// A null keyword maps here for every setting but directplay.
			return "Default Playlist";
		}
		if (setting.equals("searchkeyword")) {
			return keyword;
		} else if (setting.equals("currentplaylist")) {
			// Only a current playlist of type local yields a target; otherwise the result is null.
			if (FoxPlayer.currentPlaylist != null && FoxPlayer.currentPlaylist.getPlaylistType().equals("local"))
				return FoxPlayer.currentPlaylist.getPlaylistId();
			return null;
		} else if (setting.equals("intelligent")) {
			LocalPlaylistStorage pls = LocalPlaylistStorage.getInstance();
			
			String bestPlaylistName = null;
			float bestScore = 0.0f;
			float len = keyword.length();
			
			// pick the playlist name closest to the keyword, favouring names contained in it
			for (String plname : pls.getPlaylistNames()) {
				if (plname == null) continue;
				float distance = LevenshteinDistance.computeLevenshteinDistance(plname, keyword);
				// Scores one minus the edit distance over the keyword length: a distance of 6
				// against a 10-character keyword gives 0.4, and a name the lowercased keyword
				// starts with adds 0.5 to make 0.9. Scores go negative when the distance exceeds
				// the length.
				float val = (len - distance) / len;
				
				String kw = keyword.toLowerCase();
				String pl = plname.toLowerCase();
				if (kw.contains(pl)) {
					if (kw.startsWith(pl)) val += 0.5;
					else val += 0.4;
				}
				
				Log.d("TargetPlaylist","distance " + plname + " : " +val);
				
				if (val > bestScore) {
					bestScore = val;
					bestPlaylistName = plname;
				}
			}
			
			// With no names, or none scoring at least 0.5, the keyword itself is returned.
			if (bestScore < 0.5f) return keyword;
			
			return bestPlaylistName;
		} else if (setting.equals("directplay")) {
			return null;
		}
		// An unrecognised setting falls back to the keyword.
		return keyword;
	}
}
