package com.evribex.timerstopwatch;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evribex.drivestub.DriveStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    /**
     * Settings written through this application context are the ones the activities built later in
     * the same test read.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private DriveStandInServer drive;

    @Before
    public void startDrive() throws Exception {
        drive = new DriveStandInServer();
        SettingsStore.putString(context, "DriveRootUrl", drive.rootUrl());
        // timersList is static and outlives a test, so it is reset here to keep timers from
        // earlier tests out of the counts asserted below.
        TimerListHolder.timersList = new ArrayList<>();
    }

    @After
    public void stopDrive() {
        // Each test gets its own server, so the restore-with-nothing test starts with no backup
        // stored.
        drive.stop();
    }

    @Test
    public void backupThenRestoreBringsTheTimersBack() throws Exception {
        // Set before MainActivity is built so that the timer rows carry the TimerItemDelete button
        // clicked further down.
        SettingsStore.putBoolean(context, "ShowDeleteButton", true);
        // visible() attaches the window so the RecyclerView can lay out and bind rows.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        main.get().findViewById(R.id.TimersAddBtn).performClick();
        BackupActivity backup = openBackupFromSettings(main.get());
        // The first backup holds one timer; the second press below, after another timer is added,
        // holds two.
        press(backup, R.id.BackupBtn);
        main.get().findViewById(R.id.TimersAddBtn).performClick();
        // A second backup replaces the first copy on Drive.
        assertEquals("Timers backed up to Drive", press(backup, R.id.BackupBtn));

        // Rows are deleted from position 1 down to 0, so the first delete does not shift the row
        // the second one targets.
        timersPage(main).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.TimerItemDelete).performClick();
        timersPage(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.TimerItemDelete).performClick();
        assertEquals(0, timersPage(main).getAdapter().getItemCount());
        assertEquals("Timers restored from Drive", press(backup, R.id.RestoreBtn));

        // A restored count of 2 rather than 1 after MainActivity passes through pause and resume
        // shows that restore read the second backup.
        main.pause().resume();
        assertEquals(2, timersPage(main).getAdapter().getItemCount());
    }

    @Test
    public void restoreWithNothingBackedUpSaysSoAndKeepsTheTimers() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.TimersAddBtn).performClick();
        assertEquals("No backup on Drive", press(openBackupFromSettings(main), R.id.RestoreBtn));
        assertEquals(1, TimerListHolder.timersList.size());
    }

    /**
     * Switching to page 0 and idling lets the pager attach the Timers page. Measuring and laying
     * the list out at 1000 by 2000 makes findViewHolderForAdapterPosition return bound rows.
     */
    private static RecyclerView timersPage(ActivityController<MainActivity> main) {
        ((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.get().findViewById(R.id.TimersList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * Page 2 is Settings. Under Robolectric, clicking BackupAndRestore only records the start
     * intent, so the helper checks that it targets BackupActivity and builds the activity from
     * that same intent.
     */
    private BackupActivity openBackupFromSettings(MainActivity main) {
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
        // The test relies on this countdown running only after the backup or restore task the
        // click queued has finished.
        BackgroundExecutor.post(done::countDown);
        // Fails the test instead of hanging if the latch is not reached within 30 seconds.
        assertEquals(true, done.await(30, TimeUnit.SECONDS));
        // Runs what the finished task posted to the main thread, such as the new status text,
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) backup.findViewById(R.id.BackupStatus)).getText().toString();
    }
}
