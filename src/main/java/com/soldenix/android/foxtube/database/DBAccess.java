/*
 * Wraps the SQLite file info.db through SQLiteOpenHelper, with tables keyed by video id for file
 * size, play position and played state, plus a bookmark table. Callers share one instance from
 * getDB, which is bound to MainActivity.mainActivity on first use. Each getter runs a
 * parameterized query and returns 0 or PLAYED_NO when there is no row. Each setter upserts with
 * INSERT OR REPLACE, and setPlayedState also broadcasts the change.
 */
package com.soldenix.android.foxtube.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.soldenix.android.foxtube.MainActivity;
import com.soldenix.android.foxtube.util.Broadcast;

public class DBAccess extends SQLiteOpenHelper {
    final static private String TAG = DBAccess.class.getCanonicalName();

    private final static String DATABASE_NAME = "info.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which runs only the createDB steps newer
     * than the stored version, so each new step needs its own oldVersion guard.
     */
    private final static int DATABASE_VERSION = 2;

    private static DBAccess _dbaccess = null;

    /**
     * Values stored in playedstate.pstate; PLAYED_NO is also the result for a video with no row.
     */
    public final static int PLAYED_NO = 0;
    public final static int PLAYED_HALF = 1;
    public final static int PLAYED_YES = 2;

    public static final String PlayedStateBR = "YTPlayedStateBR";
    public static final String RefreshAllBR = "RefreshAllBR";

    private DBAccess(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static DBAccess getDB() {
        if(_dbaccess == null) {
            _dbaccess = new DBAccess(MainActivity.mainActivity);
        }

        return _dbaccess;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database runs every createDB step, as if it were upgrading from version 0.
        createDB(db, 0);
    }

    private void createDB(SQLiteDatabase db, int oldVersion) {

        if(oldVersion < 1) {
            String sql = "CREATE TABLE videoinfo (videoid STRING primary key, filesize INTEGER);";
            db.execSQL(sql);
        }

        // Upgrading from version 1 skips the videoinfo step and runs only this block, so stored
        // file sizes are kept; IF NOT EXISTS makes rerunning it harmless.
        if(oldVersion < 2) {
            String sql = "CREATE TABLE IF NOT EXISTS playposition ( videoid STRING PRIMARY KEY, pos FLOAT);";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS playedstate ( videoid STRING PRIMARY KEY, pstate INTEGER);";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS bookmark ( videoid STRING, pos1 FLOAT, pos2 FLOAT, startend STRING, comment STRING);";
            db.execSQL(sql);
        }

    }

    private void setupDatabase() {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");


        createDB(db, oldVersion);
    }

    public long getVideoFileSize(String videoid) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT filesize FROM videoinfo WHERE videoid=?", new String[]{videoid});
        long filesize = 0;
        // videoid is the primary key, so there is at most one row, and a missing row gives 0.
        if (cur.getCount() > 0) {
            cur.moveToFirst();
            filesize = cur.getLong(cur.getColumnIndex("filesize"));
        }
        cur.close();
        return filesize;
    }

    public void setVideoFileSize(String videoid, long filesize) {
        SQLiteDatabase db = getWritableDatabase();
        // INSERT OR REPLACE overwrites the row of an existing videoid; the size is bound as text,
        // e.g. 1024 as "1024".
        db.execSQL("INSERT OR REPLACE INTO videoinfo (videoid, filesize) VALUES (?, ?)", new String[]{videoid, String.valueOf(filesize)});
    }


    public float getPlayPosition(String videoid) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT pos FROM playposition WHERE videoid=?", new String[]{videoid});
        float pos = 0;
        if(cur.getCount() > 0) {
            cur.moveToFirst();
            pos = cur.getFloat(cur.getColumnIndex("pos"));
        }
        cur.close();
        return pos;
    }

    public void savePlayPosition(String videoid, float pos) {
        SQLiteDatabase db = getWritableDatabase();
        // The float is bound as its String.valueOf text, e.g. 12.5f as "12.5", and read back with
        // getFloat.
        db.execSQL("INSERT OR REPLACE INTO playposition (videoid, pos) VALUES (?, ?)", new String[]{videoid, String.valueOf(pos)});
    }

    public int getPlayedState(String videoid) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT pstate FROM playedstate WHERE videoid=?", new String[]{videoid});
        int pstate = PLAYED_NO;
        if(cur.getCount() > 0) {
            cur.moveToFirst();
            pstate = cur.getInt(cur.getColumnIndex("pstate"));
        }
        cur.close();
        return pstate;
    }

    public void setPlayedState(String videoid, int state) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR REPLACE INTO playedstate (videoid, pstate) VALUES (?, ?)", new String[]{videoid, String.valueOf(state)});
        // The broadcast goes out after the write, so receivers that call getPlayedState see the
        // new value.
        Broadcast.broadcastPlayedStateChanged(videoid, state);
    }

}
