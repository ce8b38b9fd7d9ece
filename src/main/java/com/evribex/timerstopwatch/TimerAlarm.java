/*
 * Full-screen alarm activity for a timer that has finished. It starts the ringing service when
 * that service did not open it, then acts on a button, a notification action or a proximity wave.
 * Every path first asks TimerNotifService to stop, restores any saved stream volumes and releases
 * the wake lock. Snooze either adds and starts a copy of the timer, or sets the same alarm again
 * through AlarmManager and records its due time in the database. Edit hands the timer's position
 * to MainActivity.
 */
package com.evribex.timerstopwatch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The screen of a ringing timer: Dismiss, Snooze and Edit. The alarm notification's actions open it
 * with DismissAction 1, 2 or 3 to do the same at once; TimerWave lets a wave snooze (1) or dismiss (2).
 */
public class TimerAlarm extends AppCompatActivity implements SensorEventListener {
    // Timers added by "Snooze -> New timer"; AutoDeleteTimerState removes them once they have rung.
    private static final HashSet<Integer> snoozeTimers = new HashSet<>();

    /**
     * Set only while TimerWave is on, so onPause can unregister. It stays null when the wave
     * option was off at resume.
     */
    private SensorManager sensorManager;
    /**
     * Whether the last proximity reading was far. Starting at false means the very first reading
     * can never act.
     */
    private boolean sensorFar = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            // From API 27 the manifest's showWhenLocked and turnScreenOn do this.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.timer_alarm);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.AlarmTitle)).setText(intent.getStringExtra("TimerTitle"));
        ((TextView) findViewById(R.id.AlarmStartTime)).setText(intent.getStringExtra("StartTime"));
        View edit = findViewById(R.id.AlarmEditBtn);
        // A widget's alarm has no row on the Timers page to edit.
        if (intent.getIntExtra("mAppWidgetId", 0) > 0) edit.setVisibility(View.GONE);
        findViewById(R.id.AlarmDismissBtn).setOnClickListener(v -> dismiss());
        findViewById(R.id.AlarmSnoozeBtn).setOnClickListener(v -> snooze());
        edit.setOnClickListener(v -> edit());
        // A screen recreated (e.g. turned) keeps the ring it started.
        if (savedInstanceState != null) return;
        // Opened straight from TimerSnoozeReceiver nothing rings yet; TimerNotifService's own
        // intents carry IsFullScreen.
        if (intent.getIntExtra("IsFullScreen", 0) != 1) {
            // Passes on all of the alarm's extras with StartPlyer 1; stopRing later sends
            // StartPlyer 2.
            Intent ring = new Intent(this, TimerNotifService.class);
            ring.putExtras(intent);
            ring.putExtra("StartPlyer", 1);
            ContextCompat.startForegroundService(this, ring);
        }
        // 1 dismisses, 2 opens the editor and 3 snoozes. 0 or any other value leaves the screen up
        // for a button or a wave.
        switch (intent.getIntExtra("DismissAction", 0)) {
            case 1:
                dismiss();
                break;
            case 2:
                edit();
                break;
            case 3:
                snooze();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // TimerWave 0 registers nothing. The setting is read on every resume, so a change takes
        // effect when the screen returns.
        if (SettingsStore.getInt(this, "TimerWave", 0) == 0) return;
        try {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception ignored) { }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (sensorManager != null) sensorManager.unregisterListener(this);
        } catch (Exception ignored) { }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading below the sensor's maximum range counts as near. With a range of 5, readings 5
        // then 0 make a wave. Readings 0 then 0 do not, because the first 0 leaves sensorFar
        // false.
        boolean near = event.values[0] < event.sensor.getMaximumRange();
        // A wave is a hand coming near after the sensor saw nothing, so a phone lying face down
        // does not act by itself.
        if (near && sensorFar) {
            // TimerWave 1 snoozes, and any other nonzero value dismisses; 0 never gets here
            // because the listener is not registered.
            if (SettingsStore.getInt(this, "TimerWave", 0) == 1) snooze();
            else dismiss();
        }
        sensorFar = !near;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // Stops TimerNotifService and puts back the stream volumes it found; TimerSnoozeReceiver may
    // still hold the wake lock.
    private void stopRing() {
        Intent stop = new Intent(this, TimerNotifService.class);
        stop.putExtras(getIntent());
        // StartPlyer 2 is the stop request. A failure to start the service is ignored, so the
        // volumes and the wake lock are still handled.
        stop.putExtra("StartPlyer", 2);
        try {
            startService(stop);
        } catch (Exception ignored) { }
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        String[] keys = {"InitialAlarm", "InitialMusic", "InitialSystem"};
        int[] streams = {AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC, AudioManager.STREAM_SYSTEM};
        for (int i = 0; i < keys.length; i++) {
            // -1 marks a stream whose volume was not recorded, and that stream is left alone.
            // Flags 0 change the volume without showing the volume UI.
            int volume = getIntent().getIntExtra(keys[i], -1);
            if (volume >= 0) {
                try {
                    am.setStreamVolume(streams[i], volume, 0);
                } catch (Exception ignored) { }
            }
        }
        WakeLockHelper.release();
    }

    private void dismiss() {
        stopRing();
        removeSnoozeTimer();
        finish();
    }

    private void edit() {
        stopRing();
        Intent open = new Intent(this, MainActivity.class);
        // -1 when the alarm carried no position, which MainActivity ignores. SINGLE_TOP lets a
        // MainActivity already on top receive this through onNewIntent.
        open.putExtra("EditTimerPosition", getIntent().getIntExtra("EditTimerPosition", -1));
        open.putExtra("StopWatchOpen", 0);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(open);
        finish();
    }

    private void snooze() {
        stopRing();
        // If the rung timer was itself a snooze copy, it is removed before the new copy is added.
        removeSnoozeTimer();
        Intent intent = getIntent();
        String startTime = intent.getStringExtra("StartTime");
        // On (the default), a fresh timer is made with the same title and duration. Off
        // reschedules the existing alarm instead.
        if (SettingsStore.getBoolean(this, "TimerSnoozeCount", true)) {
            // The new timer rings as the rung one did.
            ContentValues sound = new ContentValues();
            sound.put("TimerRingName", intent.getStringExtra("TimerRingName"));
            sound.put("TimerRingPath", intent.getStringExtra("TimerRingtonePath"));
            // Each value falls back to the default shown when the alarm intent lacks it.
            sound.put("TimerRingDuration", intent.getIntExtra("TimerRingDuration", 300));
            sound.put("TimerRingVolume", intent.getIntExtra("TimerVolValueNumb", 50));
            sound.put("TimerVibrDuration", intent.getIntExtra("TimerVibrDuration", 60000));
            sound.put("TimerSoundCheck", intent.getIntExtra("TimerRingtoneNum", 1));
            sound.put("TimerVibrateCheck", intent.getIntExtra("TimerVibration", 0));
            int position = TimerFragment.addTimer(this, intent.getStringExtra("TimerTitle"), startTime, sound);
            // The new timer's id is read back from the shared list at the returned position and
            // remembered, so removeSnoozeTimer can delete the timer after it rings.
            snoozeTimers.add((Integer) TimerListHolder.timersList.get(position).get("TimerID"));
            TimerFragment.startTimer(this, position);
        } else {
            // The same alarm again one duration later, as ResetTimersService.scheduleAlarm sets it.
            long due = System.currentTimeMillis() + TimerService.parseTime(startTime);
            // The timer id serves as the request code of both PendingIntents. With
            // FLAG_UPDATE_CURRENT, snoozing the same timer again replaces the earlier alarm
            // instead of adding a second one.
            int id = intent.getIntExtra("TimerID", 0);
            Intent alarm = new Intent(this, TimerSnoozeReceiver.class);
            alarm.putExtras(intent);
            // Left out: what TimerNotifService and its actions added to the alarm's extras.
            for (String key : new String[]{"IsFullScreen", "DismissAction", "StartPlyer", "IsWidget", "InitialAlarm", "InitialMusic", "InitialSystem"}) {
                alarm.removeExtra(key);
            }
            Intent show = new Intent(this, MainActivity.class);
            show.putExtra("EditTimerPosition", intent.getIntExtra("EditTimerPosition", -1));
            show.putExtra("StopWatchOpen", 0);
            show.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // setAlarmClock fires at due even in idle mode and shows the show intent as the
            // alarm's info. For example, parseTime returning 300000 sets it five minutes ahead.
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(due, PendingIntent.getActivity(this, id, show, PendingIntent.FLAG_UPDATE_CURRENT)),
                    PendingIntent.getBroadcast(this, id, alarm, PendingIntent.FLAG_UPDATE_CURRENT));
            // Kept so that ResetTimersService sets it again after a restart.
            int widgetId = intent.getIntExtra("mAppWidgetId", 0);
            ContentValues values = new ContentValues();
            try (TimerDbHelper helper = new TimerDbHelper(this)) {
                // Widget alarms carry an mAppWidgetId above 0 and are found by that id in
                // TimersWidgets. Other timers are found by Tmid in Timers.
                if (widgetId > 0) {
                    values.put("TimerWidSnoozeTimeMillis", due);
                    helper.getWritableDatabase().update("TimersWidgets", values, "TimerWidgetAppID=?", new String[]{String.valueOf(widgetId)});
                } else {
                    values.put("TimerSnoozeTimeMillis", due);
                    helper.getWritableDatabase().update("Timers", values, "Tmid=?", new String[]{String.valueOf(id)});
                }
            }
        }
        finish();
    }

    // With AutoDeleteTimerState on, a snooze timer leaves the list and table once it has rung; one
    // that restarts itself stays until its last run.
    private void removeSnoozeTimer() {
        // Nothing happens unless this alarm's timer was added by a snooze in this process and
        // AutoDeleteTimerState is on, which is its default.
        int id = getIntent().getIntExtra("TimerID", 0);
        if (!snoozeTimers.contains(id) || !SettingsStore.getBoolean(this, "AutoDeleteTimerState", true)) return;
        for (int i = 0; i < TimerListHolder.timersList.size(); i++) {
            HashMap<String, Object> row = TimerListHolder.timersList.get(i);
            // A row that is running again (StartTimer not 0) is kept, and its id stays in the set,
            // so a later ring can still remove it. Removing at i and returning at once avoids
            // continuing the loop over a changed list.
            if ((Integer) row.get("TimerID") == id && (Integer) row.get("StartTimer") == 0) {
                TimerListHolder.timersList.remove(i);
                snoozeTimers.remove(id);
                try (TimerDbHelper helper = new TimerDbHelper(this)) {
                    helper.getWritableDatabase().delete("Timers", "Tmid=?", new String[]{String.valueOf(id)});
                }
                return;
            }
        }
    }
}
