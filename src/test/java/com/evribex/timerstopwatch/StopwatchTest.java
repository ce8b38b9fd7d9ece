/*
 * Robolectric tests that drive the stopwatch from three places: the stopwatch page of
 * MainActivity, the notification that StopwatchService posts, and the boot broadcast. Clicks only
 * queue service intents, so each step is followed by runStartedServices, which hands those intents
 * to one shared StopwatchService instance and lets the main looper run. The tests then read the
 * page views, the notification inflated from its RemoteViews, and the static StopwatchFragment
 * fields. Those fields outlive a test, so endProcess clears them after each one.
 */
package com.evribex.timerstopwatch;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {

    /**
     * Each test gets a new test instance, so these fields start fresh. The shadow notification
     * manager shows what the app has posted or cancelled.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * Stays null until the first queued start intent arrives. After that it is reused, so later
     * commands reach the same running service, as the system would deliver them.
     */
    private ServiceController<StopwatchService> service;

    /** Each test is a fresh start of the app, whose process begins with these cleared. */
    @After
    public void endProcess() {
        StopwatchFragment.laps = null;
        StopwatchFragment.stopWatchActive = false;
    }

    /** Runs the commands the app sent to StopwatchService, as the system would. */
    private void runStartedServices() {
        // Idling first runs any posted work that may itself start the service, so that its intent
        // is queued before the loop drains the queue.
        shadowOf(getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // startCommand always passes startId 1. Idling after each command lets the UI and
            // notification updates the service posts take effect before the next intent.
            if (service == null) service = Robolectric.buildService(StopwatchService.class, next).create();
            service.withIntent(next).startCommand(0, 1);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** The stopwatch notification as it is shown now. */
    private View notification() {
        // RemoteViews.apply inflates the posted layout into a real View, so tests can read its
        // text and click its buttons. The number is the id the notification is posted under. A
        // notification that is no longer posted yields null here, which the last test checks
        // directly.
        return notifications.getNotification(5257026).contentView.apply(app, null);
    }

    private void clickInNotification(int id) {
        notification().findViewById(id).performClick();
        runStartedServices();
    }

    private MainActivity openStopwatchPage() {
        Intent open = new Intent(app, MainActivity.class).putExtra("StopWatchOpen", 1);
        return Robolectric.buildActivity(MainActivity.class, open).setup().get();
    }

    @Test
    public void startLapPauseResetFromThePageAndTheNotification() {
        MainActivity activity = openStopwatchPage();
        TextView time = activity.findViewById(R.id.StopWatchtime);
        View start = activity.findViewById(R.id.StartStopwatch);
        View lap = activity.findViewById(R.id.LapStopwatch);
        View reset = activity.findViewById(R.id.ResetStopwatch);
        GridView laps = activity.findViewById(R.id.ListLaps);

        // One second of main-looper time is enough for a tick to change the display. While the
        // stopwatch runs, Lap is shown and Reset is hidden.
        start.performClick();
        runStartedServices();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals("00:00:00.0", time.getText().toString());
        assertEquals(View.VISIBLE, lap.getVisibility());
        assertEquals(View.GONE, reset.getVisibility());

        // A lap made on the page must show in the notification's status_text3 as "[01]". The next
        // lap, made from the notification, must reach the same page list, which brings it to 2
        // entries.
        lap.performClick();
        runStartedServices();
        assertEquals("[01]", ((TextView) notification().findViewById(R.id.status_text3)).getText().toString());
        clickInNotification(R.id.LapStopwatch);
        assertEquals(2, laps.getAdapter().getCount());

        // The notification's pause button, as the next tick posts it
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the pause, another second of looper time leaves the text unchanged. Reset and Lap
        // swap visibility, and the list grows from 2 to 3, so the pause adds an entry of its own.
        clickInNotification(R.id.StartStopwatch);
        String paused = time.getText().toString();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(paused, time.getText().toString());
        assertEquals(View.VISIBLE, reset.getVisibility());
        assertEquals(View.GONE, lap.getVisibility());
        assertEquals(3, laps.getAdapter().getCount());

        // A reset sent from the notification brings both the page display and the lap list back to
        // zero.
        clickInNotification(R.id.ResetStopwatch);
        assertEquals("00:00:00.0", time.getText().toString());
        assertEquals(0, laps.getAdapter().getCount());

        // Start, run 1 s, pause, then reset, all from the page this time. Afterwards the
        // notification must be gone and the service must have stopped itself, so service must
        // already be built by the earlier commands.
        start.performClick();
        runStartedServices();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        start.performClick();
        runStartedServices();
        reset.performClick();
        runStartedServices();
        assertEquals("00:00:00.0", time.getText().toString());
        assertNull(notifications.getNotification(5257026));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void lapsAreSharedSavedAndLoadedBack() throws Exception {
        // The write-storage permission is granted up front, so saving does not stop to ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = openStopwatchPage();
        View start = activity.findViewById(R.id.StartStopwatch);
        View save = activity.findViewById(R.id.SaveStopwatch);
        GridView laps = activity.findViewById(R.id.ListLaps);
        start.performClick();
        runStartedServices();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Lap and pause happen with no looper time between them. The second row therefore carries
        // a zero time, which the shared text is later checked for.
        activity.findViewById(R.id.LapStopwatch).performClick();
        start.performClick();
        runStartedServices();
        String lap1 = laps.getAdapter().getItem(0).toString();

        activity.findViewById(R.id.ShareStopwatch).performClick();
        // Sharing goes through a chooser, and the share intent itself sits in the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("02        |        00:00:00.0"));
        // The attachment is a content Uri under the app's FileProvider authority. Reading it back
        // through the content resolver must give exactly the shared text.
        Uri attached = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.evribex.timerstopwatch.fileprovider", attached.getAuthority());
        assertEquals(text, new String(app.getContentResolver().openInputStream(attached).readAllBytes()));

        save.performClick();
        // The save dialog's AlarmLabel field gets "run". Idling after the positive click lets its
        // handler start the create-document request, whose title is the label plus ".txt".
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.AlarmLabel)).setText("run");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals("run.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        File document = new File(app.getCacheDir(), "run.txt");
        // The test answers the document picker with a file in the cache dir. The app must write
        // into it the same text it shared.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        assertEquals(text, new String(Files.readAllBytes(document.toPath())));

        // A long click on Save asks to open a document. Given the saved file, the list must again
        // hold 2 laps, with the first one unchanged. Started services run before the count is
        // checked.
        save.performLongClick();
        Intent openDocument = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, openDocument.getAction());
        shadowOf(activity).receiveResult(openDocument, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        runStartedServices();
        assertEquals(2, laps.getAdapter().getCount());
        assertEquals(lap1, laps.getAdapter().getItem(0).toString());
    }

    @Test
    public void bootRestartsAStopwatchThatWasRunning() {
        // Starting the service and then destroying it leaves only the saved start time behind.
        // With service set to null, the next runStartedServices builds a new instance, as after a
        // reboot.
        service = Robolectric.buildService(StopwatchService.class,
                new Intent(app, StopwatchService.class).putExtra("StopWatchStart", 1)).create().startCommand(0, 1);
        service.destroy();
        service = null;
        // Off for 65 s: the app's wall clock can't be moved here, so the recorded start moves back
        SettingsStore.putLong(app, "StopwatchStartTime", SettingsStore.getLong(app, "StopwatchStartTime", 0) - 65000);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        // The boot broadcast queues ResetTimersService as the next started service, and the test
        // runs it directly.
        Robolectric.buildService(ResetTimersService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Work queued on the looper of the thread named "AsyncHandler" does not run when only the
        // main looper is idled, so that looper is idled here by name.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("AsyncHandler")) shadowOf(looper).idle();
        }
        runStartedServices();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 65 000 ms taken off the start time, plus the 1 s idled, is about 66 s. That shows as
        // 00:01:06, give or take a second, so checking only the "00:01:" prefix holds either way.
        String shown = ((TextView) notification().findViewById(R.id.status_text2)).getText().toString();
        assertTrue(shown, shown.startsWith("00:01:"));
    }

    @Test
    public void lapAfterCode12CountsOnlyFromThere() {
        // Commands with StopWatchStart values 1, 12 and 4 are sent with rising startIds. There are
        // 3 s of looper time before the 12 and 1 s after it.
        service = Robolectric.buildService(StopwatchService.class,
                new Intent(app, StopwatchService.class).putExtra("StopWatchStart", 1)).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        service.withIntent(new Intent(app, StopwatchService.class).putExtra("StopWatchStart", 12)).startCommand(0, 2);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        service.withIntent(new Intent(app, StopwatchService.class).putExtra("StopWatchStart", 4)).startCommand(0, 3);
        // Both fields must read one second, in a two-decimal format. This shows that the 3 s
        // before the value-12 command are not counted in either one.
        assertEquals("00:00:01.00", StopwatchFragment.laps.get(0).get("LapTime"));
        assertEquals("00:00:01.00", StopwatchFragment.laps.get(0).get("StopWatchTime"));
    }
}
