package com.evribex.timerstopwatch;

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
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootTimersTest {

    @Test
    public void timerThatEndedWhileOffGetsTheFinishedNotice() {
        Application app = RuntimeEnvironment.getApplication();
        TimerListHolder.timersList = null;
        // A one-minute timer started an hour before the device went off.
        ContentValues row = new ContentValues();
        row.put("TimerTitle", "Tea");
        row.put("TimerRun", 1);
        row.put("TimerTime", "00:01:00");
        row.put("TimerStartTime", System.currentTimeMillis() - 3600000L);
        try (TimerDbHelper db = new TimerDbHelper(app)) {
            db.getWritableDatabase().insert("Timers", null, row);
        }

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent restore = shadowOf(app).getNextStartedService();
        assertEquals(ResetTimersService.class.getName(), restore.getComponent().getClassName());
        Robolectric.buildService(ResetTimersService.class, restore).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("AsyncHandler")) shadowOf(looper).idle();
        }

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(manager).getNotification(18850);
        // From Android 8 a notice on a channel that does not exist is dropped, not shown.
        assertNotNull(manager.getNotificationChannel(notice.getChannelId()));
        assertEquals("Tea", notice.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notice.extras.getString(Notification.EXTRA_TEXT).startsWith(app.getString(R.string.TimerFinished)));
        // The Timers page shows it stopped, as the table has it.
        assertEquals(0, TimerListHolder.timersList.get(0).get("StartTimer"));
    }
}
