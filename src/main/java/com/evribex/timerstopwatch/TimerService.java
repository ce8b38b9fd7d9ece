/*
 * Runs the countdowns in a foreground service, keeping one Bundle per running timer keyed by
 * TimerID. Each start, pause, reset or add-time intent changes that map, then tick runs at once
 * and every second after. Each tick writes progress into the matching TimerListHolder row,
 * refreshes the per-timer notifications and finishes timers that reach zero. Finishing broadcasts
 * the alarm and then either restarts or stops the timer, and TimerRun and TimerStartTime in table
 * Timers follow each change. The service stops itself once no timer runs.
 */
package com.evribex.timerstopwatch;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Counts the timers down. StartTimer 1 starts one with TimerTime ms left, 0 pauses it, 2 resets it;
 * AddTime adds (or, negative, takes off) seconds. At zero the alarm goes to TimerSnoozeReceiver.
 */
public class TimerService extends Service {
    private static final int FOREGROUND_ID = 4216;
    // Each timer's own notification and its two button requests are offset from its Tmid.
    private static final int NOTIF_OFFSET = 750000;

    // Running timers by TimerID: their start extras, with EndTime (elapsed realtime) added.
    private final HashMap<Integer, Bundle> timers = new HashMap<>();
    /**
     * Main-looper handler, so tick runs on the same thread as onStartCommand and both use the map
     * without locking.
     */
    private Handler handler;
    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending tick.
     */
    private final Runnable tick = this::tick;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        // Notification channels exist only from Android O, so older versions skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("millenium_silent",
                    getString(R.string.Timers), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel("millenium_default",
                    getString(R.string.TaskNotif), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "millenium_silent");
        builder.setSmallIcon(R.drawable.timericon);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setContentTitle(getString(R.string.Timers));
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0));
        // A failure to enter the foreground is swallowed, so the commands still run.
        try {
            startForeground(FOREGROUND_ID, builder.build());
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing but tick.
        if (intent != null) {
            // An intent without a TimerID works on id 0.
            int id = intent.getIntExtra("TimerID", 0);
            Bundle timer = timers.get(id);
            int addSeconds = intent.getIntExtra("AddTime", 0);
            // AddTime moves the running timer's end and is ignored for a timer that is not
            // running. TimerStartTime becomes now minus the time already run: with 300000 total
            // and 100000 left, it is now - 200000.
            if (addSeconds != 0) {
                if (timer != null) {
                    timer.putLong("EndTime", timer.getLong("EndTime") + addSeconds * 1000L);
                    writeRun(id, 1, System.currentTimeMillis() - (timer.getLong("TimerTotalTimeMillis") - timeLeft(timer)));
                }
            } else if (intent.getIntExtra("StartTimer", -1) == 1) {
                // The intent's extras become the timer's state. EndTime counts in elapsed
                // realtime, which wall-clock changes do not move.
                Bundle extras = intent.getExtras();
                long left = extras.getLong("TimerTime");
                extras.putLong("EndTime", SystemClock.elapsedRealtime() + left);
                // A second start for a running id replaces its Bundle, which also clears RunsDone.
                timers.put(id, extras);
                writeRun(id, 1, System.currentTimeMillis() - (extras.getLong("TimerTotalTimeMillis") - left));
            } else if (timer != null || intent.getIntExtra("StartTimer", -1) == 2) {
                // Pause keeps the time left in the row; reset brings back the full duration.
                stopTimer(id, intent.getIntExtra("StartTimer", -1) == 2 ? -1 : timeLeft(timer));
            }
        }
        // Ticking at once shows the change without waiting a second, and stops the service when no
        // timer is left.
        tick();
        // The system does not recreate the service after killing it unless new intents are
        // pending.
        return START_NOT_STICKY;
    }

    private long timeLeft(Bundle timer) {
        return timer.getLong("EndTime") - SystemClock.elapsedRealtime();
    }

    private void tick() {
        // Cancels the pending tick first, so calls from onStartCommand never leave two loops
        // running.
        handler.removeCallbacks(tick);
        // Iterates over a copy of the keys, because finishTimer removes entries and may add them
        // back.
        for (Integer id : new ArrayList<>(timers.keySet())) {
            Bundle timer = timers.get(id);
            long left = timeLeft(timer);
            if (left <= 0) {
                finishTimer(id, timer);
            } else {
                updateRow(id, left, 1);
                if (timer.getInt("TimerNotifState", 0) == 1) {
                    showTimerNotification(id, timer, left);
                }
            }
        }
        if (timers.isEmpty()) {
            stopForeground(true);
            stopSelf();
        } else {
            handler.postDelayed(tick, 1000);
        }
    }

    private void finishTimer(int id, Bundle timer) {
        timers.remove(id);
        // Shows the row at its full duration. The returned index, which is -1 when the row is not
        // in the list, goes out with the alarm.
        int position = updateRow(id, timer.getLong("TimerTotalTimeMillis"), 0);
        Intent alarm = new Intent(this, TimerSnoozeReceiver.class);
        alarm.putExtra("StartTime", timer.getString("TimerTotalTime"));
        alarm.putExtra("TimerID", id);
        alarm.putExtra("TimerNotifID", id + 650000);
        alarm.putExtra("EditTimerPosition", position);
        alarm.putExtra("Position", position);
        alarm.putExtra("TimerTitle", timer.getString("TimerTitle"));
        alarm.putExtra("TimerRingName", timer.getString("TimerRingName"));
        alarm.putExtra("TimerRingtonePath", timer.getString("TimerRingtonePath"));
        alarm.putExtra("TimerRingDuration", timer.getInt("TimerRingDuration"));
        alarm.putExtra("TimerVolValueNumb", timer.getInt("TimerVolValueNumb"));
        alarm.putExtra("TimerRingtoneNum", timer.getInt("TimerRingCheckState"));
        alarm.putExtra("TimerVibration", timer.getInt("TimerVibrState"));
        alarm.putExtra("TimerVibrDuration", timer.getInt("TimerVibrDuration"));
        alarm.putExtra("AutoRestartNum", timer.getInt("TimerRestartCheck"));
        sendBroadcast(alarm);

        // A restarting timer runs TimerRepeatNum more times, or without end for 0.
        int repeatNum = timer.getInt("TimerRepeatNum");
        // RunsDone is absent at first and reads as 0. With TimerRepeatNum 2, the first two
        // finishes restart the timer and the third stops it, so it runs three times.
        int runs = timer.getInt("RunsDone") + 1;
        if (timer.getInt("TimerRestartCheck") == 1 && (repeatNum == 0 || runs <= repeatNum)) {
            timer.putInt("RunsDone", runs);
            timer.putLong("EndTime", SystemClock.elapsedRealtime() + timer.getLong("TimerTotalTimeMillis"));
            // Put back after the remove above. tick iterates over a copy of the keys, so this does
            // not disturb its loop.
            timers.put(id, timer);
            writeRun(id, 1, System.currentTimeMillis());
        } else {
            stopTimer(id, -1);
        }
    }

    // Stops a timer with timeLeft ms left, or at its full duration for -1.
    private void stopTimer(int id, long timeLeft) {
        // The cancelled notification id uses the same offset as showTimerNotification.
        timers.remove(id);
        writeRun(id, 0, 0);
        updateRow(id, timeLeft, 0);
        NotificationManagerCompat.from(this).cancel(id + NOTIF_OFFSET);
    }

    /**
     * Stores the running flag and the wall-clock start in the timer's table row. Any database
     * error is swallowed, so the countdown carries on.
     */
    private void writeRun(int id, int run, long startTime) {
        try (TimerDbHelper helper = new TimerDbHelper(this)) {
            ContentValues values = new ContentValues();
            values.put("TimerRun", run);
            values.put("TimerStartTime", startTime);
            helper.getWritableDatabase().update("Timers", values, "Tmid=?", new String[]{String.valueOf(id)});
        } catch (Exception ignored) {
        }
    }

    // Keeps the Timers page's row current (-1 ms left: the full duration); returns its index, or -1.
    private int updateRow(int id, long timeLeft, int run) {
        ArrayList<HashMap<String, Object>> list = TimerListHolder.timersList;
        for (int i = 0; list != null && i < list.size(); i++) {
            HashMap<String, Object> row = list.get(i);
            if ((Integer) row.get("TimerID") == id) {
                // Passed ms are the maximum less the time left: max 300000 with 180000 left gives
                // 120000, shown as "00:02:00". A time left of -1 clears the progress.
                int passed = timeLeft < 0 ? 0 : (int) ((Integer) row.get("TimerProgressMaxNum") - timeLeft);
                row.put("TimerProgressNum", passed);
                row.put("TimerPassedTime", formatTime(passed));
                row.put("TimerRun", run);
                // Both keys get the state, since the list reads StartTimer for its Start/Pause
                // button.
                row.put("StartTimer", run);
                return i;
            }
        }
        return -1;
    }

    private void showTimerNotification(int id, Bundle timer, long left) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "millenium_default");
        builder.setSmallIcon(R.drawable.timericon);
        builder.setContentTitle(timer.getString("TimerTitle"));
        // Rounded up like the list, so 1 ms left still shows 00:00:01.
        builder.setContentText(formatTime(left + 999));
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0));
        // The plus button adds TimersBackDur seconds, 30 by default. The minus button appears only
        // when TimersForwardDur is set, since its default of -1 hides it.
        int backSeconds = SettingsStore.getInt(this, "TimersBackDur", 30);
        // Request codes differ per timer and per button, so each PendingIntent is kept apart from
        // the others.
        builder.addAction(0, "+" + backSeconds + " s", addTimeIntent(id, backSeconds, id + NOTIF_OFFSET + 10000));
        int forwardSeconds = SettingsStore.getInt(this, "TimersForwardDur", -1);
        if (forwardSeconds != -1) {
            builder.addAction(0, "-" + forwardSeconds + " s", addTimeIntent(id, -forwardSeconds, id + NOTIF_OFFSET + 20000));
        }
        try {
            NotificationManagerCompat.from(this).notify(id + NOTIF_OFFSET, builder.build());
        } catch (Exception ignored) {
        }
    }

    private PendingIntent addTimeIntent(int id, int seconds, int requestCode) {
        Intent intent = new Intent(this, TimerService.class);
        intent.putExtra("TimerID", id);
        intent.putExtra("AddTime", seconds);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so a
        // changed setting reaches the button.
        return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // "HH:mm:ss" for a number of milliseconds.
    static String formatTime(long millis) {
        // Negative input clamps to zero and partial seconds are truncated: 999 gives 00:00:00 and
        // 3,930,000 gives 01:05:30. Hours are not wrapped at 24.
        long seconds = Math.max(0, millis / 1000);
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    // Milliseconds of an "HH:mm:ss" duration.
    static long parseTime(String time) {
        // Needs three colon-separated numbers, otherwise it throws; the edit dialog's time entry
        // catches that. "00:05:00" gives 300000.
        String[] parts = time.split(":");
        return (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2])) * 1000;
    }
}
