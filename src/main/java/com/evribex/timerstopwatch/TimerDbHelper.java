/*
 * Opens the app's SQLite file and defines its two tables: one row per in-app timer and one per
 * widget timer. Each widget row is tied to its home-screen widget by TimerWidgetAppID. Other code
 * reads and updates the tables through getWritableDatabase, and widget rows can be added through
 * insert.
 */
package com.evribex.timerstopwatch;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The timers database: table Timers (in-app timers) and TimersWidgets (home-screen widget timers).
 */
public class TimerDbHelper extends SQLiteOpenHelper {

    // Public so the backup can locate the file.
    public static final String DATABASE_NAME = "Timers.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open.
     */
    private static final int DATABASE_VERSION = 1;

    public TimerDbHelper(Context context) {
        // No file is opened here; the database is created or upgraded on the first
        // getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids above 0 and never reuses them; 0 means "no row" to the callers.
        db.execSQL("CREATE TABLE Timers (Tmid INTEGER PRIMARY KEY AUTOINCREMENT, TimerTitle TEXT, "
                + "TimerRun INTEGER, TimerTime TEXT, TimerRingName TEXT, TimerRingPath TEXT, "
                + "TimerRingDuration INTEGER, TimerVibrDuration INTEGER, TimerRingVolume INTEGER, "
                + "TimerSoundCheck INTEGER, TimerVibrateCheck INTEGER, TimerNotifCheck INTEGER, "
                + "TimerRestartCheck INTEGER, TimerRepeatNum INTEGER, TimerStartTime INTEGER, "
                + "TimerSnoozeTimeMillis INTEGER)");
        db.execSQL("CREATE TABLE TimersWidgets (TWidmid INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "TimerWidgetTitle TEXT, TimerWidgetRun INTEGER, TimerWidgetTime TEXT, "
                + "TimerWidgetRingName TEXT, TimerWidgetRingPath TEXT, TimerWidgetRingDuration INTEGER, "
                + "TimerWidgetVibrDuration INTEGER, TimerWidgetRingVolume INTEGER, "
                + "TimerWidgetSoundCheck INTEGER, TimerWidgetVibrateCheck INTEGER, "
                + "TimerWidgetNotifCheck INTEGER, TimerWidgetRestartCheck INTEGER, "
                + "TimerWidgetRepeatNum INTEGER, TimerWidgetColor INTEGER, TimerWidgetAppID INTEGER, "
                + "TimerWidgetStartTime INTEGER, TimerWidSnoozeTimeMillis INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables, with every saved timer, and recreates them empty;
        // no data is carried over.
        db.execSQL("DROP TABLE IF EXISTS Timers");
        db.execSQL("DROP TABLE IF EXISTS TimersWidgets");
        onCreate(db);
    }

    /**
     * Adds a widget timer row; returns its TWidmid, or -1 on failure.
     */
    long insert(TimerWidgetRow row) {
        // Every column except TWidmid is set from the row, and AUTOINCREMENT assigns the key.
        ContentValues values = new ContentValues();
        values.put("TimerWidgetTitle", row.title);
        values.put("TimerWidgetRun", row.run);
        values.put("TimerWidgetTime", row.time);
        values.put("TimerWidgetRingName", row.ringName);
        values.put("TimerWidgetRingPath", row.ringPath);
        values.put("TimerWidgetRingDuration", row.ringDuration);
        values.put("TimerWidgetVibrDuration", row.vibrDuration);
        values.put("TimerWidgetRingVolume", row.ringVolume);
        values.put("TimerWidgetSoundCheck", row.soundCheck);
        values.put("TimerWidgetVibrateCheck", row.vibrateCheck);
        values.put("TimerWidgetNotifCheck", row.notifCheck);
        values.put("TimerWidgetRestartCheck", row.restartCheck);
        values.put("TimerWidgetRepeatNum", row.repeatNum);
        values.put("TimerWidgetColor", row.color);
        values.put("TimerWidgetAppID", row.appWidgetId);
        values.put("TimerWidgetStartTime", row.startTime);
        values.put("TimerWidSnoozeTimeMillis", row.snoozeTimeMillis);
        // SQLiteDatabase.insert returns the new row id, which is the TWidmid because that column
        // is the INTEGER PRIMARY KEY, or -1 when the insert fails. The database is not closed
        // here.
        return getWritableDatabase().insert("TimersWidgets", null, values);
    }
}
