/*
 * Checks what happens to saved timers when the device restarts. Each test writes rows straight
 * into the Timers or TimersWidgets tables through TimerDbHelper. boot() then sends the boot
 * broadcast, confirms it started ResetTimersService, runs that service and waits for its
 * AsyncHandler looper. The first test expects a timer that ran out while the device was off to
 * raise its finished notification and show as stopped in TimerListHolder. The second expects a
 * timer snooze and a widget snooze to both be scheduled again with AlarmManager, even though both
 * rows have ID 1.
 */
package com.evribex.timerstopwatch;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootTimersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // The device starts again: the boot broadcast and the ResetTimersService it starts.
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the broadcast to its receiver; the receiver is what starts the service checked
        // next.
        ShadowLooper.idleMainLooper();
        Intent restore = shadowOf(app).getNextStartedService();
        assertEquals(ResetTimersService.class.getName(), restore.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so it is created here and given
        // its start command with flags 0 and startId 1.
        Robolectric.buildService(ResetTimersService.class, restore).create().startCommand(0, 1);
        // The service's work goes to a thread named AsyncHandler. Idling that looper lets the
        // queued work finish before the assertions read notifications, alarms or the list.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("AsyncHandler")) shadowOf(looper).idle();
        }
    }

    @Test
    public void timerThatEndedWhileOffGetsTheFinishedNotice() {
        // Starts with no in-memory list; the last assertion reads the list rebuilt after boot.
        TimerListHolder.timersList = null;
        // A one-minute timer started an hour before the device went off.
        ContentValues row = new ContentValues();
        row.put("TimerTitle", "Tea");
        row.put("TimerRun", 1);
        row.put("TimerTime", "00:01:00");
        // The start time is one hour (3600000 ms) ago against a one-minute length, so the timer
        // ran out about 59 minutes before boot.
        row.put("TimerStartTime", System.currentTimeMillis() - 3600000L);
        // try-with-resources closes this helper once the row is written, before the service opens
        // the database.
        try (TimerDbHelper db = new TimerDbHelper(app)) {
            db.getWritableDatabase().insert("Timers", null, row);
        }

        boot();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 18850 plus the timer's row ID.
        Notification notice = shadowOf(manager).getNotification(18851);
        // From Android 8 a notice on a channel that does not exist is dropped, not shown.
        assertNotNull(manager.getNotificationChannel(notice.getChannelId()));
        assertEquals("Tea", notice.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notice.extras.getString(Notification.EXTRA_TEXT).startsWith(app.getString(R.string.TimerFinished)));
        // The Timers page shows it stopped, as the table has it.
        assertEquals(0, TimerListHolder.timersList.get(0).get("StartTimer"));
    }

    @Test
    public void snoozesOfAWidgetAndATimerWithTheSameRowIdAreBothSetAgain() {
        TimerListHolder.timersList = null;
        SettingsStore.putBoolean(app, "TimerSnoozeCount", false);
        // The timer's snooze is due in ten minutes (600000 ms) and the widget's a minute after
        // that, so both still lie ahead at boot.
        long due = System.currentTimeMillis() + 600000;
        ContentValues timer = new ContentValues();
        timer.put("TimerTitle", "Tea");
        timer.put("TimerTime", "00:05:00");
        timer.put("TimerSnoozeTimeMillis", due);
        ContentValues widget = new ContentValues();
        widget.put("TimerWidgetTitle", "Eggs");
        widget.put("TimerWidgetTime", "00:05:00");
        widget.put("TimerWidgetAppID", 5);
        widget.put("TimerWidSnoozeTimeMillis", due + 60000);
        // Each row is the first in its table, so both get row ID 1; this is the clash the test is
        // about.
        try (TimerDbHelper db = new TimerDbHelper(app)) {
            db.getWritableDatabase().insert("Timers", null, timer);
            db.getWritableDatabase().insert("TimersWidgets", null, widget);
        }

        boot();
        List<Integer> ids = new ArrayList<>();
        // Collects the TimerID extra from each scheduled alarm's PendingIntent.
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            ids.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("TimerID", 0));
        }
        // The timer keeps ID 1 while the widget's alarm carries 50005. Both appear, so neither
        // alarm replaced the other.
        assertEquals(List.of(1, 50005), ids);
    }
}
