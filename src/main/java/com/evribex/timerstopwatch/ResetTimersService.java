/*
 * Restores timer, timer-widget and stopwatch state when the service is started with an intent,
 * running in the foreground with a silent, minimal notification and holding a wake lock from
 * onCreate to onDestroy. onStartCommand posts restoreAll to a background executor, which reads the
 * Timers table, then the TimersWidgets table, then the saved stopwatch start time, and finally
 * stops the service. In each table, a running timer is either resumed through TimerService or
 * TimerWidgetService, or, once its time has run out, marked stopped in the database and announced
 * with a finish notification. Future snoozes are re-armed through AlarmManager when the
 * snooze-count setting is off. When any plain timer row is active, all of that table's rows are
 * also appended as maps to the shared TimerListHolder.timersList.
 */
package com.evribex.timerstopwatch;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Invisible foreground service that restores timers, timer widgets and stopwatch state.
 */
public class ResetTimersService extends Service { //invisible
    //format time
    private String FormatTime(long timeMillis){
        // Builds a wall-clock string for the finish notifications from epoch milliseconds,
        // following the device's 24-hour setting; for example 13:05:09 stays "13:05:09" in 24-hour
        // mode and becomes "1:05:09" followed by a space and the AM/PM marker otherwise.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        String stringTime = "";

        boolean is24HourFormat = DateFormat.is24HourFormat(ResetTimersService.this);

        if (is24HourFormat){
            final SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            stringTime = mDateFormat.format(calendar.getTime());
        }else{
            final SimpleDateFormat mDateFormat1 = new SimpleDateFormat("h:mm:ss", Locale.US);
            // No Locale is passed here, so the AM/PM marker uses the default locale, while the
            // digits above use Locale.US; the leading space separates the marker from the seconds.
            final SimpleDateFormat mDateFormat2 = new SimpleDateFormat(" aaa");
            stringTime = mDateFormat1.format(calendar.getTime()) + mDateFormat2.format(calendar.getTime());
        }
        return stringTime;
    }

    // Restores timers that were running or have a pending snooze.
    private void startTimers(){
        // The database is first opened with the service as context. If opening or querying throws,
        // the helper is closed and one retry is made with the application context; if that also
        // fails, the cursor stays null and the method does nothing.
        SQLiteOpenHelper timerDataHelper = new TimerDbHelper(ResetTimersService.this);
        String table_name = "Timers";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = timerDataHelper.getWritableDatabase();
            // The column order here fixes the indexes read below: 0 is the row ID, 2 the run flag,
            // 3 the HH:mm:ss duration text, 14 the start time and 15 the snooze time, both in
            // epoch milliseconds.
            cursor = db.query(table_name, new String[]{"Tmid", "TimerTitle", "TimerRun",
                            "TimerTime", "TimerRingName", "TimerRingPath", "TimerRingDuration", "TimerVibrDuration",
                            "TimerRingVolume", "TimerSoundCheck", "TimerVibrateCheck", "TimerNotifCheck", "TimerRestartCheck",
                            "TimerRepeatNum", "TimerStartTime", "TimerSnoozeTimeMillis"},
                    null, null, null, null, null, null);
        } catch (Exception e){
            try {
                timerDataHelper.close();
            } catch (Exception e4){
                // ignored
            }
            try {
                timerDataHelper = new TimerDbHelper(getApplicationContext());
                SQLiteDatabase db = timerDataHelper.getWritableDatabase();
                cursor = db.query(table_name, new String[]{"Tmid", "TimerTitle", "TimerRun",
                                "TimerTime", "TimerRingName", "TimerRingPath", "TimerRingDuration", "TimerVibrDuration",
                                "TimerRingVolume", "TimerSoundCheck", "TimerVibrateCheck", "TimerNotifCheck", "TimerRestartCheck",
                                "TimerRepeatNum", "TimerStartTime", "TimerSnoozeTimeMillis"},
                        null, null, null, null, null, null);
            } catch (Exception e5){
                cursor = null;
            }
        }
        try {
            if (cursor != null) {
                int numOfItems = cursor.getCount();
                if (numOfItems > 0){
                    boolean stateCheck = false;
                    // One clock reading is used for the whole scan, so every row is judged against
                    // the same moment.
                    long nowMillis = System.currentTimeMillis();

                    // This first pass only decides whether anything needs restoring, and it stops
                    // at the first row that is running or whose snooze lies in the future. If no
                    // row qualifies, nothing is added to the shared list and no service or alarm
                    // is touched.
                    for (int num = 0; num < numOfItems; num++) {
                        cursor.moveToPosition(num);

                        int runState = cursor.getInt(2);
                        long snoozeTimeMillisLong = cursor.getLong(15);

                        if (runState == 1 || snoozeTimeMillisLong > nowMillis){
                            stateCheck = true;
                            break;
                        }
                    }
                    if (stateCheck) {
                        // A list that already holds entries is kept and this table's rows are
                        // appended after them; only a null or empty list is replaced.
                        if (TimerListHolder.timersList == null || TimerListHolder.timersList.size() == 0){
                            TimerListHolder.timersList = new ArrayList<>();
                        }

                        // The second pass handles every row, not only the active ones, so idle
                        // timers are also added to the shared list.
                        for (int num = 0; num < numOfItems; num++) {
                            cursor.moveToPosition(num);

                            int timerID = cursor.getInt(0);
                            String timerTitle = cursor.getString(1);
                            int timerState = cursor.getInt(2);
                            String timerTime = cursor.getString(3);
                            String timerRingName = cursor.getString(4);
                            String timerRingPath = cursor.getString(5);
                            int timerRingDuration = cursor.getInt(6);
                            int timerVibrDuration = cursor.getInt(7);
                            int timerVolume = cursor.getInt(8);
                            int timerSoundCheck = cursor.getInt(9);
                            int timerVibrateCheck = cursor.getInt(10);
                            int timerNotifCheck = cursor.getInt(11);
                            int timerRestartCheck = cursor.getInt(12);
                            int timerRepeatNum = cursor.getInt(13);

                            boolean startTimerBoolean = false;
                            if (timerState == 1){
                                startTimerBoolean = true;
                            }

                            // The list consumers read these keys. Progress starts at 0 and the
                            // maximum is the full duration in milliseconds, cast to int; for
                            // example, "00:05:00" gives 300000.
                            HashMap<String,Object> hAlarm = new HashMap<>();
                            hAlarm.put("TimerID", timerID);
                            hAlarm.put("TimerTitle", timerTitle);
                            hAlarm.put("TimerTime", timerTime);
                            hAlarm.put("TimerPassedTime", "00:00:00");
                            hAlarm.put("TimerRun", timerState);
                            hAlarm.put("StartTimer", startTimerBoolean ? 1 : 0);
                            hAlarm.put("TimerSoundCheck", timerSoundCheck);
                            hAlarm.put("TimerRestartCheck", timerRestartCheck);
                            hAlarm.put("TimerVibrateCheck", timerVibrateCheck);
                            hAlarm.put("TimerNotifCheck", timerNotifCheck);
                            hAlarm.put("TimerProgressNum", 0);
                            hAlarm.put("TimerProgressMaxNum", (int)parseDurationMillis(timerTime));
                            hAlarm.put("TimerRepeatNum", timerRepeatNum);
                            // hAlarm still points to the map just added, so the TimerRun and
                            // StartTimer changes made below for a finished timer also show in the
                            // list.
                            TimerListHolder.timersList.add(hAlarm);

                            long startTimeMillis = cursor.getLong(14);
                            long snoozeTimeMillisLong = cursor.getLong(15);
                            long currentTimeMillis = System.currentTimeMillis();

                            // Only a running row with a recorded start time is resumed or
                            // finished; a running row whose start time is 0 is listed but not
                            // started.
                            if (startTimerBoolean && startTimeMillis > 0) {
                                long timePassedMillis = currentTimeMillis - startTimeMillis;
                                long timerTimeMillis = parseDurationMillis(timerTime);
                                // The timer counts as over when its full time has passed or when
                                // the elapsed time is at most one second, which includes a start
                                // time in the future. For example, a "00:05:00" timer started
                                // 400000 ms ago is over (400000 >= 300000), while one started
                                // 120000 ms ago is resumed.
                                if (timePassedMillis <= 1000 || timePassedMillis >= timerTimeMillis) {
                                    // A finished timer is cleared both in the database row and in
                                    // its list map, then announced with a notification stating
                                    // when it ended, that is start time plus duration.
                                    ContentValues updateCV = new ContentValues();
                                    updateCV.put("TimerRun", 0);
                                    SQLiteDatabase updateDb = timerDataHelper.getWritableDatabase();
                                    updateDb.update("Timers", updateCV, "Tmid=?", new String[]{String.valueOf(timerID)});
                                    hAlarm.put("TimerRun", 0);
                                    hAlarm.put("StartTimer", 0);

                                    String finisedTime = getString(R.string.TimerFinished) + " " + FormatTime(startTimeMillis + timerTimeMillis);
                                    try{
                                        // If posting throws, the default channel is created and
                                        // the post is tried once more; a second failure is
                                        // dropped.
                                        showTimerNotification(ResetTimersService.this, timerTitle, finisedTime, timerID);
                                    } catch (Exception e6) {
                                        createNotificationChannel(ResetTimersService.this, 0);
                                        try {
                                            showTimerNotification(ResetTimersService.this, timerTitle, finisedTime, timerID);
                                        } catch (Exception e7){
                                            // ignored
                                        }
                                    }
                                } else {
                                    // TimerService receives the remaining time in milliseconds
                                    // (continuing the example, 300000 - 120000 = 180000), along
                                    // with the full duration as text and as milliseconds for the
                                    // total and the progress.
                                    Intent startService = new Intent(ResetTimersService.this, TimerService.class);
                                    long newTimeLong = timerTimeMillis - timePassedMillis;
                                    startService.putExtra("StartTimer", 1);
                                    startService.putExtra("TimerRun", timerState);
                                    startService.putExtra("TimerTitle", timerTitle);
                                    startService.putExtra("TimerRestartCheck", timerRestartCheck);
                                    startService.putExtra("TimerNotifState", timerNotifCheck);
                                    startService.putExtra("TimerVibrState", timerVibrateCheck);
                                    startService.putExtra("TimerRingCheckState", timerSoundCheck);
                                    startService.putExtra("TimerRingDuration", timerRingDuration);
                                    startService.putExtra("TimerVolValueNumb", timerVolume);
                                    startService.putExtra("TimerVibrDuration", timerVibrDuration);
                                    startService.putExtra("TimerRingName", timerRingName);
                                    startService.putExtra("TimerRingtonePath", timerRingPath);
                                    startService.putExtra("TimerTime", newTimeLong);
                                    startService.putExtra("TimerTotalTime", timerTime);
                                    startService.putExtra("TimerTotalTimeMillis", timerTimeMillis);
                                    startService.putExtra("TimerID", timerID);
                                    startService.putExtra("TimerRepeatNum", timerRepeatNum);
                                    startServiceIntent(ResetTimersService.this, startService);
                                }
                            }

                            // Snoozes are re-armed only when the TimerSnoozeCount setting is
                            // false, which is not its default, and only when more than one second
                            // of snooze is left, so a snooze already due or nearly due is not set.
                            if (snoozeTimeMillisLong > 0 && !SettingsStore.getBoolean(getApplicationContext(), "TimerSnoozeCount", true)){
                                long mSnoozeTimeMillis = snoozeTimeMillisLong - currentTimeMillis;

                                if (mSnoozeTimeMillis > 1000){
                                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                    Intent teIntent = new Intent(getApplicationContext(), TimerSnoozeReceiver.class);
                                    // num is the cursor row position, which the receiver and the
                                    // alarm's show intent use as the list position.
                                    teIntent.putExtra("EditTimerPosition", num);
                                    teIntent.putExtra("TimerRingtoneNum", timerSoundCheck);
                                    teIntent.putExtra("TimerRingName", timerRingName);
                                    teIntent.putExtra("TimerRingtonePath", timerRingPath);
                                    teIntent.putExtra("TimerRingDuration", timerRingDuration);
                                    teIntent.putExtra("TimerTitle", timerTitle);
                                    teIntent.putExtra("StartTime", timerTime);
                                    teIntent.putExtra("TimerID", timerID);
                                    // The notification ID is the timer ID offset by 650000; for
                                    // example, ID 3 gives 650003.
                                    teIntent.putExtra("TimerNotifID", timerID + 650000);
                                    teIntent.putExtra("Position", num);
                                    teIntent.putExtra("TimerVolValueNumb", timerVolume);
                                    teIntent.putExtra("AutoRestartNum", timerRestartCheck);
                                    teIntent.putExtra("TimerVibration", timerVibrateCheck);
                                    teIntent.putExtra("TimerVibrDuration", timerVibrDuration);

                                    // The broadcast's request code is the timer ID, and
                                    // FLAG_UPDATE_CURRENT replaces the extras of a matching
                                    // pending intent instead of creating a second one.
                                    PendingIntent pe = PendingIntent.getBroadcast(getApplicationContext(), timerID, teIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    scheduleAlarm(am, snoozeTimeMillisLong, pe, timerID, getApplicationContext(), num);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // This runs on every exit, including after a failed query or a throw inside the loop;
            // an exception still propagates to restoreAll after the cleanup.
            timerDataHelper.close();
            if (cursor != null) cursor.close();
        }
    }

    // Restores timer widgets that were running or have a pending snooze.
    private void startTimerWidgets(){
        // Same open-and-retry pattern as startTimers, here against the widget table; no shared
        // list is built for widgets.
        SQLiteOpenHelper timerDataHelper = new TimerDbHelper(ResetTimersService.this);
        String table_name = "TimersWidgets";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = timerDataHelper.getWritableDatabase();
            // Index 0 is the row ID used for the database update, 15 the app widget ID handed to
            // TimerWidgetService, 16 the start time and 17 the snooze time.
            cursor = db.query(table_name, new String[]{"TWidmid", "TimerWidgetTitle", "TimerWidgetRun",
                            "TimerWidgetTime", "TimerWidgetRingName", "TimerWidgetRingPath", "TimerWidgetRingDuration", "TimerWidgetVibrDuration",
                            "TimerWidgetRingVolume", "TimerWidgetSoundCheck", "TimerWidgetVibrateCheck", "TimerWidgetNotifCheck", "TimerWidgetRestartCheck",
                            "TimerWidgetRepeatNum", "TimerWidgetColor", "TimerWidgetAppID", "TimerWidgetStartTime", "TimerWidSnoozeTimeMillis"},
                    null, null, null, null, null, null);
        } catch (Exception e){
            try {
                timerDataHelper.close();
            } catch (Exception e4){
                // ignored
            }
            try {
                timerDataHelper = new TimerDbHelper(getApplicationContext());
                SQLiteDatabase db = timerDataHelper.getWritableDatabase();
                cursor = db.query(table_name, new String[]{"TWidmid", "TimerWidgetTitle", "TimerWidgetRun",
                                "TimerWidgetTime", "TimerWidgetRingName", "TimerWidgetRingPath", "TimerWidgetRingDuration", "TimerWidgetVibrDuration",
                                "TimerWidgetRingVolume", "TimerWidgetSoundCheck", "TimerWidgetVibrateCheck", "TimerWidgetNotifCheck", "TimerWidgetRestartCheck",
                                "TimerWidgetRepeatNum", "TimerWidgetColor", "TimerWidgetAppID", "TimerWidgetStartTime", "TimerWidSnoozeTimeMillis"},
                        null, null, null, null, null, null);
            } catch (Exception e5){
                cursor = null;
            }
        }
        try {
            if (cursor != null) {
                int numOfItems = cursor.getCount();
                if (numOfItems > 0){
                    boolean stateCheck = false;
                    long nowMillis = System.currentTimeMillis();

                    // As in startTimers, the rows are only processed when at least one of them is
                    // running or has a future snooze.
                    for (int num = 0; num < numOfItems; num++) {
                        cursor.moveToPosition(num);

                        int runState = cursor.getInt(2);
                        long snoozeTimeMillisLong = cursor.getLong(17);

                        if (runState == 1 || snoozeTimeMillisLong > nowMillis){
                            stateCheck = true;
                            break;
                        }
                    }
                    if (stateCheck) {
                        for (int num = 0; num < numOfItems; num++) {
                            cursor.moveToPosition(num);

                            int timerID = cursor.getInt(0);
                            String timerTitle = cursor.getString(1);
                            int timerRun = cursor.getInt(2);
                            String timerTime = cursor.getString(3);
                            String timerRingName = cursor.getString(4);
                            String timerRingPath = cursor.getString(5);
                            int timerRingDuration = cursor.getInt(6);
                            int timerVibrDuration = cursor.getInt(7);
                            int timerRingVolume = cursor.getInt(8);
                            int timerSoundCheck = cursor.getInt(9);
                            int timerVibrCheck = cursor.getInt(10);
                            int timerNotifCheck = cursor.getInt(11);
                            int timerRestartCheck = cursor.getInt(12);
                            int timerRepeatNum = cursor.getInt(13);
                            int timerWidgetID = cursor.getInt(15);

                            boolean timerRunning = false;

                            if (timerRun == 1){
                                timerRunning = true;
                            }

                            long startTimeMillis = cursor.getLong(16);
                            long snoozeTimeMillisLong = cursor.getLong(17);
                            long currentTimeMillis = System.currentTimeMillis();

                            if (timerRunning && startTimeMillis > 0) {
                                long timePassedMillis = currentTimeMillis - startTimeMillis;
                                long timerTimeMillis = parseDurationMillis(timerTime);
                                // Same finished test as for plain timers: elapsed time of at most
                                // one second, or at least the full duration.
                                if (timePassedMillis <= 1000 || timePassedMillis >= timerTimeMillis) {
                                    ContentValues updateCV = new ContentValues();
                                    updateCV.put("TimerWidgetRun", 0);
                                    SQLiteDatabase updateDb = timerDataHelper.getWritableDatabase();
                                    updateDb.update("TimersWidgets", updateCV, "TWidmid=?", new String[]{String.valueOf(timerID)});

                                    String widgetText = getString(R.string.Widget);
                                    String finisedTime = getString(R.string.TimerFinished) + " " + FormatTime(startTimeMillis + timerTimeMillis);
                                    // The widget finish ID is pushed far negative. For row ID 3 it
                                    // is -1150003, so showTimerNotification derives request code
                                    // -500003 and notification ID -1131153, apart from the 650003
                                    // and 18853 that a plain timer with ID 3 gets.
                                    int mNotifID = -500000 - timerID - 650000;
                                    try{
                                        showTimerNotification(ResetTimersService.this, widgetText + " " + timerTitle, finisedTime, mNotifID);
                                    } catch (Exception e6) {
                                        createNotificationChannel(ResetTimersService.this, 0);
                                        try {
                                            showTimerNotification(ResetTimersService.this, widgetText + " " + timerTitle, finisedTime, mNotifID);
                                        } catch (Exception e7){
                                            // ignored
                                        }
                                    }
                                } else {
                                    // Unlike TimerService, the widget service gets the original
                                    // duration text with StartTimer 2 and the elapsed milliseconds
                                    // as progress, cast to int, rather than a remaining time.
                                    Intent startService = new Intent(ResetTimersService.this, TimerWidgetService.class);
                                    startService.putExtra("StartTimer", 2);
                                    startService.putExtra("TimerTime", timerTime);
                                    startService.putExtra("TimerTitle", timerTitle);
                                    startService.putExtra("TimerRingName", timerRingName);
                                    startService.putExtra("TimerRingtonePath", timerRingPath);
                                    startService.putExtra("TimerRingDuration", timerRingDuration);
                                    startService.putExtra("TimerVibrDuration", timerVibrDuration);
                                    startService.putExtra("TimerVolValue", timerRingVolume);
                                    startService.putExtra("TimerRingCheckNum", timerSoundCheck);
                                    startService.putExtra("TimerVibrStateNum", timerVibrCheck);
                                    startService.putExtra("TimerNotifStateNum", timerNotifCheck);
                                    startService.putExtra("TimerAutoStateNum", timerRestartCheck);
                                    startService.putExtra("TimerRepeatNum", timerRepeatNum);
                                    startService.putExtra("TimerProgress", (int) timePassedMillis);
                                    startService.putExtra("appWidgetId", timerWidgetID);
                                    startServiceIntent(ResetTimersService.this, startService);
                                }
                            }

                            // Same snooze conditions as for plain timers: the setting is off and
                            // more than one second is left.
                            if (snoozeTimeMillisLong > 0 && !SettingsStore.getBoolean(getApplicationContext(), "TimerSnoozeCount", true)){
                                long mSnoozeTimeMillis = snoozeTimeMillisLong - currentTimeMillis;

                                if (mSnoozeTimeMillis > 1000){
                                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                    Intent teIntent = new Intent(getApplicationContext(), TimerSnoozeReceiver.class);
                                    teIntent.putExtra("EditTimerPosition", num);
                                    teIntent.putExtra("TimerRingtoneNum", timerSoundCheck);
                                    teIntent.putExtra("TimerRingName", timerRingName);
                                    teIntent.putExtra("TimerRingtonePath", timerRingPath);
                                    teIntent.putExtra("TimerRingDuration", timerRingDuration);
                                    teIntent.putExtra("TimerTitle", timerTitle);
                                    teIntent.putExtra("StartTime", timerTime);
                                    // Widget snoozes build their identifiers from the widget ID:
                                    // TimerID is the widget ID plus 50000 and the notification ID
                                    // is the widget ID plus 500000; for example, widget 12 gives
                                    // 50012 and 500012.
                                    teIntent.putExtra("TimerID", timerWidgetID + 50000);
                                    teIntent.putExtra("TimerNotifID", 500000 + timerWidgetID);
                                    teIntent.putExtra("Position", num);
                                    teIntent.putExtra("TimerVolValueNumb", timerRingVolume);
                                    teIntent.putExtra("AutoRestartNum", timerRestartCheck);
                                    teIntent.putExtra("TimerVibration", timerVibrCheck);
                                    teIntent.putExtra("TimerVibrDuration", timerVibrDuration);
                                    teIntent.putExtra("mAppWidgetId", timerWidgetID);

                                    // The request code is the TimerID placed in the extras, as
                                    // TimerAlarm uses when it sets the snooze, so a plain timer with
                                    // the same table row ID keeps its own alarm.
                                    PendingIntent pe = PendingIntent.getBroadcast(getApplicationContext(), timerWidgetID + 50000, teIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    scheduleAlarm(am, snoozeTimeMillisLong, pe, timerWidgetID + 50000, getApplicationContext(), num);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // The helper and the cursor are closed on every exit path, as in startTimers.
            timerDataHelper.close();
            if (cursor != null) cursor.close();
        }
    }

    // Restarts a stopwatch that has a saved start time.
    private void startStopwatch(){
        try {
            // A saved start time above zero is taken to mean the stopwatch was running. The intent
            // carries only the StopWatchStart flag and no time, and any failure, including one
            // from starting the service, is swallowed.
            long stopwatchStartTime = SettingsStore.getLong(this, "StopwatchStartTime", 0L);
            if (stopwatchStartTime > 0) {
                Intent stopwatchIntent = new Intent(ResetTimersService.this, StopwatchService.class);
                stopwatchIntent.putExtra("StopWatchStart", 1);
                startServiceIntent(ResetTimersService.this, stopwatchIntent);
            }
        } catch (Exception e1) {
            // ignored
        }
    }

    // Schedules the timer snooze with the alarm API available on the device.
    private void scheduleAlarm(AlarmManager am, long mSnoozeTimeMillis, PendingIntent pe, int id, Context mContext, int position){
        // From Lollipop on, the snooze is set as an alarm clock whose show intent opens
        // MainActivity at the timer's list position. That activity pending intent also uses id as
        // its request code, but it is a different kind from the broadcast, so it does not replace
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent showIntent = new Intent(mContext, MainActivity.class);
            showIntent.putExtra("EditTimerPosition", position);
            showIntent.putExtra("StopWatchOpen", 0);
            showIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            int requestCode = id;
            PendingIntent pendingIntent = PendingIntent.getActivity( mContext, requestCode, showIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo( mSnoozeTimeMillis, pendingIntent);
            am.setAlarmClock(alarmClockInfo, pe);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, mSnoozeTimeMillis, pe);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, mSnoozeTimeMillis, pe);
        }
    }

    // Creates the default channel (typeNum 0) or the silent background channel.
    private void createNotificationChannel(Context mContext, int typeNum) {
        // Does nothing below Android O, which has no channels. Both kinds use low importance:
        // typeNum 0 fills "millenium_default" and any other value fills "millenium_silent".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            String notificationWord = "Notification";
            // Each string lookup that throws leaves the English fallback word in place, so a
            // channel name is always produced.
            try {
                notificationWord = getString(R.string.TaskNotif);
            } catch (Exception e2) {
                // ignored
            }
            String channelId = "millenium_default";
            String channelName;
            NotificationChannel notificationChannel;

            if (typeNum == 0){
                channelName = "Alarm";
                try {
                    channelName = getString(R.string.TaskAlarm);
                } catch (Exception e2) {
                    // ignored
                }
                channelName = channelName + " " + notificationWord;
                notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.canShowBadge();
            } else {
                channelName = "Background " + notificationWord;
                channelId = "millenium_silent";
                notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            }

            // Creating a channel whose ID already exists is allowed, which is why callers invoke
            // this before every post.
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    // Converts saved HH:mm:ss timer text into total milliseconds.
    static long parseDurationMillis(String timeString) {
        // Reads fixed positions of "HH:mm:ss", characters 0-1, 3-4 and 6-7; for "01:30:05" the
        // result is 3600000 + 1800000 + 5000 = 5405000. A null or too-short string falls back to
        // 0, 1 and 0, that is 60000 ms, but non-digits at those positions make parseInt throw out
        // of this method.
        String hours = "";
        String mins = "";
        String secs = "";
        try {
            hours = timeString.substring(0, 2);
            mins = timeString.substring(3, 5);
            secs = timeString.substring(6, 8);
        } catch (Exception e2) {
            hours = String.valueOf(0);
            mins = String.valueOf(1);
            secs = String.valueOf(0);
        }

        // Two hour digits allow at most 99 hours, 356400000 ms, which fits in an int.
        int hoursMillis = Integer.parseInt(hours) * 60 * 60 * 1000;
        int minutesMillis = Integer.parseInt(mins) * 60 * 1000;
        int secondsMillis = Integer.parseInt(secs) * 1000;

        return hoursMillis + minutesMillis + secondsMillis;
    }

    // Runs the restore sequence in one background pass.
    private void restoreAll() {
        // Runs on the background executor. The finally block stops the service even when a step
        // throws, though a throw from startTimers skips the widget and stopwatch steps.
        try {
            startTimers();
            startTimerWidgets();
            startStopwatch();
        } finally {
            stopServiceSafely();
        }
    }

    // Shows a notification for a timer that finished while it was not running.
    private void showTimerNotification(Context mContext, String title, String content, int notifID){
        // A post to a channel that doesn't exist is dropped without an error, so create it first.
        createNotificationChannel(mContext, 0);
        // Tapping the notice opens MainActivity, and setAutoCancel below clears the notice on that
        // tap.
        Intent notificationIntent = new Intent(mContext, MainActivity.class);

        // notifID varies this request code and the notification ID below.
        int requestCode = notifID + 650000;

        // FLAG_UPDATE_CURRENT lets a later notice for the same timer reuse this pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, requestCode,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Posts to the default channel created at the start of this method.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, "millenium_default");
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSmallIcon(R.drawable.ic_empt_notif);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(content);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setWhen(System.currentTimeMillis());
        Notification notification = notificationBuilder.build();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
        // Each timer's finish notice gets its own ID, so notices of several timers stay side by side.
        int notifUniq = 18850 + notifID;
        notificationManagerCompat.notify(notifUniq, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    @Override
    public void onCreate() {
        // The wake lock is taken before anything else and released in onDestroy, so it covers the
        // whole restore pass on the background thread.
        WakeLockHelper.acquire(this);
        super.onCreate();

        // The foreground notice uses the silent channel, so that channel is created first.
        createNotificationChannel(ResetTimersService.this, 2);

        Intent notificationIntent = new Intent(ResetTimersService.this, MainActivity.class);
        notificationIntent.putExtra("StopWatchOpen", 0);
        // The tap target is MainActivity with StopWatchOpen 0, using request code 0 and no flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(ResetTimersService.this, 0,
                notificationIntent, 0);

        String channelId = "millenium_silent";

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);

        RemoteViews notifView = new RemoteViews(getPackageName(), R.layout.reset_layout);

        notificationBuilder.setSmallIcon(R.drawable.ic_empt_notif);
        notificationBuilder.setCustomContentView(notifView);
        notificationBuilder.setCustomBigContentView(notifView);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        Notification notification = notificationBuilder.build();

        int serviceID = 4218;

        // Notification ID cannot be 0.
        try {
            // If startForeground throws, the trace is printed and the service goes on without
            // foreground status; restoreAll is still posted from onStartCommand.
            startForeground(serviceID, notification);
        } catch (Exception e2) {
            try {
                e2.printStackTrace();
            } catch (Exception e4) {
                // ignored
            }
        }
    }

    @Override
    public void onDestroy() {
        WakeLockHelper.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the sticky service without a start request. The
        // service then stops at once and asks not to be restarted, so a restore only runs for an
        // explicit start.
        if (intent == null) {
            stopServiceSafely();
            return START_NOT_STICKY;
        }
        // The restore work runs off the main thread, and START_STICKY lets the system recreate the
        // service if it is killed during the pass.
        BackgroundExecutor.post(this::restoreAll);
        return START_STICKY;
    }

    // Starts the given service.
    private void startServiceIntent(Context context, Intent serviceIntent){
        // Any exception from startService reaches the caller; in startTimers and startTimerWidgets
        // it ends that table's pass.
        context.startService(serviceIntent);
    }

    // Ends this invisible service after the restore pass.
    private void stopServiceSafely(){
        try {
            // Passing true also removes the foreground notification. Each call's failure is
            // ignored separately, so stopSelf still runs even if stopForeground throws.
            stopForeground(true);
        } catch (Exception e) {
            // ignored
        }
        try {
            stopSelf();
        } catch (Exception e) {
            // ignored
        }
    }
}
