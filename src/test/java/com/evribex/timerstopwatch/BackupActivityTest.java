package com.evribex.timerstopwatch;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evribex.drivestub.DriveStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private DriveStandInServer drive;

    @Before
    public void startDrive() throws Exception {
        drive = new DriveStandInServer();
        SettingsStore.putString(context, "DriveRootUrl", drive.rootUrl());
        TimerListHolder.timersList = new ArrayList<>();
    }

    @After
    public void stopDrive() {
        drive.stop();
    }

    @Test
    public void backupThenRestoreBringsTheTimersBack() throws Exception {
        BackupActivity backup = openBackupFromSettings();
        long tea = addTimer("Tea");
        press(backup, R.id.BackupBtn);
        long eggs = addTimer("Eggs");
        // A second backup replaces the first copy on Drive.
        assertEquals("Timers backed up to Drive", press(backup, R.id.BackupBtn));

        deleteTimer(tea);
        deleteTimer(eggs);
        addTimer("Toast");
        assertEquals("Timers restored from Drive", press(backup, R.id.RestoreBtn));

        assertEquals(List.of("Tea", "Eggs"), timerTitles());
        assertEquals(0, TimerListHolder.timersList.size());
    }

    @Test
    public void restoreWithNothingBackedUpSaysSoAndKeepsTheTimers() throws Exception {
        BackupActivity backup = openBackupFromSettings();
        addTimer("Tea");
        assertEquals("No backup on Drive", press(backup, R.id.RestoreBtn));
        assertEquals(List.of("Tea"), timerTitles());
        assertEquals(1, TimerListHolder.timersList.size());
    }

    private BackupActivity openBackupFromSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        main.findViewById(R.id.BackupAndRestore).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BackupActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(BackupActivity.class, started).setup().get();
    }

    // Clicks a button and returns the status line once the background task has reported.
    private static String press(BackupActivity backup, int buttonId) throws InterruptedException {
        backup.findViewById(buttonId).performClick();
        CountDownLatch done = new CountDownLatch(1);
        BackgroundExecutor.post(done::countDown);
        assertEquals(true, done.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) backup.findViewById(R.id.BackupStatus)).getText().toString();
    }

    // As the Timers page saves a timer: a Timers row and an entry in the shown list.
    private long addTimer(String title) {
        ContentValues values = new ContentValues();
        values.put("TimerTitle", title);
        values.put("TimerRun", 0);
        values.put("TimerTime", "00:05:00");
        long id;
        try (TimerDbHelper helper = new TimerDbHelper(context)) {
            id = helper.getWritableDatabase().insert("Timers", null, values);
        }
        HashMap<String, Object> timer = new HashMap<>();
        timer.put("TimerID", (int) id);
        timer.put("TimerTitle", title);
        TimerListHolder.timersList.add(timer);
        return id;
    }

    private void deleteTimer(long id) {
        try (TimerDbHelper helper = new TimerDbHelper(context)) {
            helper.getWritableDatabase().delete("Timers", "Tmid=?", new String[]{String.valueOf(id)});
        }
        TimerListHolder.timersList.removeIf(timer -> timer.get("TimerID").equals((int) id));
    }

    private List<String> timerTitles() {
        List<String> titles = new ArrayList<>();
        try (TimerDbHelper helper = new TimerDbHelper(context);
             Cursor cursor = helper.getReadableDatabase().query("Timers", new String[]{"TimerTitle"},
                     null, null, null, null, "Tmid")) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(0));
            }
        }
        return titles;
    }
}
