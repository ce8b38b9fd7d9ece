/*
 * Tests the timers page of MainActivity and what lies behind it under Robolectric. The tests add,
 * start, pause and edit timers through list rows and dialogs, use the notification button, set
 * timers by voice through GoogleNowActivity and speech recognition, and restart running timers
 * after boot. Every check reads the static TimerListHolder.timersList, so it is cleared before
 * each test. Robolectric only records service starts, so runStartedTimerService hands each one to
 * a single TimerService kept for the test. Time passes only when a test moves the main looper's
 * clock.
 */
package com.evribex.timerstopwatch;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.AlarmClock;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearList() {
        // timersList is static and outlives a test; without this, timers from an earlier test
        // would shift the positions read here.
        TimerListHolder.timersList.clear();
    }

    /**
     * Most tests pass null for a plain launch; voiceAssistantTimer passes the intent that
     * GoogleNowActivity started.
     */
    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
    }

    private View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.TimersList);
        // Pending main-thread work runs first, then the list is measured and laid out by hand,
        // because a RecyclerView makes view holders only during layout and
        // findViewHolderForAdapterPosition would otherwise give null. Callers fetch a row again
        // after time passes, since the holder for a position can be rebound.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * One service for the whole test, created on the first command, so later commands such as
     * pause reach the same object and the timers it is running.
     */
    private ServiceController<TimerService> timerService;

    // Hands the command the app sent to the one running TimerService, as the system would.
    private void runStartedTimerService() {
        Intent started = shadowOf(app).getNextStartedService();
        // Fails the test if the app's next service start is for any other service.
        assertEquals(TimerService.class.getName(), started.getComponent().getClassName());
        if (timerService == null) timerService = Robolectric.buildService(TimerService.class).create();
        // Every command is delivered with start id 1.
        timerService.withIntent(started).startCommand(0, 1);
    }

    private List<Intent> alarmBroadcasts() {
        List<Intent> alarms = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (new ComponentName(app, TimerSnoozeReceiver.class).equals(sent.getComponent())) alarms.add(sent);
        }
        return alarms;
    }

    private Intent alarmBroadcast() {
        // Gives null while nothing has rung, otherwise only the first alarm.
        return alarmBroadcasts().isEmpty() ? null : alarmBroadcasts().get(0);
    }

    @Test
    public void addStartAndRingATimer() {
        MainActivity activity = launch(null);
        activity.findViewById(R.id.TimersAddBtn).performClick();
        View row = row(activity, 0);
        // No TimerTimeStr setting is written in this test, so a new timer starts at 5 minutes with
        // the label Timer.
        assertEquals("00:05:00", text(row, R.id.TimerItemLeft));
        assertEquals("Timer", text(row, R.id.TimerItemLabel));

        row.findViewById(R.id.TimerItemStart).performClick();
        runStartedTimerService();
        // Sixty-one seconds into the 300 s timer; the check below accepts any display from
        // 00:04:00 to 00:04:09.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The page redraws each second, so it may be a second behind the service.
        assertTrue(text(row(activity, 0), R.id.TimerItemLeft).startsWith("00:04:0"));
        assertNull(alarmBroadcast());

        // Four more minutes make 301 s in all, past the 300 s run, so the alarm must have fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        Intent alarm = alarmBroadcast();
        // The alarm carries the timer's full length, not the time left.
        assertEquals("00:05:00", alarm.getStringExtra("StartTime"));
        assertEquals(TimerListHolder.timersList.get(0).get("TimerID"), alarm.getIntExtra("TimerID", 0));
        // StartTimer is back to 0 once the timer has rung.
        assertEquals(0, TimerListHolder.timersList.get(0).get("StartTimer"));
    }

    @Test
    public void pauseKeepsTheTimeLeft() {
        MainActivity activity = launch(null);
        activity.findViewById(R.id.TimersAddBtn).performClick();
        row(activity, 0).findViewById(R.id.TimerItemStart).performClick();
        runStartedTimerService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // A second tap on the same button pauses the timer, and its command goes to the same
        // service.
        row(activity, 0).findViewById(R.id.TimerItemStart).performClick();
        runStartedTimerService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // Ten paused minutes change nothing: 300 - 30 = 270 s, shown as 00:04:30, and no alarm.
        assertEquals("00:04:30", text(row(activity, 0), R.id.TimerItemLeft));
        assertNull(alarmBroadcast());
    }

    @Test
    public void addButtonHidesOnScrollDownAndComesBackOnScrollUp() {
        MainActivity activity = launch(null);
        View add = activity.findViewById(R.id.TimersAddBtn);
        // Twenty timers give the list enough rows to scroll.
        for (int i = 0; i < 20; i++) add.performClick();
        RecyclerView list = activity.findViewById(R.id.TimersList);
        shadowOf(Looper.getMainLooper()).idle();
        scroll(list, 300);
        assertTrue(add.getVisibility() != View.VISIBLE);
        scroll(list, -100);
        assertEquals(View.VISIBLE, add.getVisibility());
    }

    private static void scroll(RecyclerView list, int dy) {
        // scrollBy sends nested scroll events only between a nested-scroll start and stop, and the
        // add button's hiding and showing follow those events; the one-second idle lets whatever
        // the button posted finish.
        list.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
        list.scrollBy(0, dy);
        list.stopNestedScroll(ViewCompat.TYPE_TOUCH);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void editDialogSavesAndDuplicates() {
        MainActivity activity = launch(null);
        activity.findViewById(R.id.TimersAddBtn).performClick();
        // Tapping the label opens the edit dialog; each dialog it opens in turn is the latest
        // dialog when it is fetched.
        row(activity, 0).findViewById(R.id.TimerItemLabel).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.TimerLabelSel).performClick();
        AlertDialog label = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) label.findViewById(R.id.AlarmLabel)).setText("Tea");
        label.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An all-zero time is not taken.
        edit.findViewById(R.id.TimerPickerLayout).performClick();
        AlertDialog time = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) time.findViewById(R.id.AlarmLabel)).setText("00:00:00");
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The minutes stay 05 from the 00:05:00 default, so the all-zero entry was refused.
        assertEquals("05", ((TextView) edit.findViewById(R.id.TimerTimePickMin)).getText().toString());
        edit.findViewById(R.id.TimerNotifTxt).performClick();
        // Duplicate puts the dialog's edits, the label Tea and the notification tap, into a new
        // timer at index 1 and leaves the first timer as it was.
        edit.findViewById(R.id.DuplicateBtn).performClick();
        assertEquals(2, TimerListHolder.timersList.size());
        assertEquals("Tea", TimerListHolder.timersList.get(1).get("TimerTitle"));
        assertEquals("Timer", TimerListHolder.timersList.get(0).get("TimerTitle"));

        row(activity, 0).findViewById(R.id.TimerItemLabel).performClick();
        edit = (AlertDialog) ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.TimerNotifTxt).performClick();
        // Edit saves the change onto the timer the dialog was opened for, index 0.
        edit.findViewById(R.id.EditTimerBtn).performClick();
        assertEquals(1, TimerListHolder.timersList.get(0).get("TimerNotifCheck"));
        // Clearing the list and reloading it with loadTimers shows that both changes reached the
        // database and kept their order, and were not only held in memory.
        TimerListHolder.timersList.clear();
        TimerFragment.loadTimers(app);
        assertEquals(1, TimerListHolder.timersList.get(0).get("TimerNotifCheck"));
        assertEquals("Tea", TimerListHolder.timersList.get(1).get("TimerTitle"));
    }

    @Test
    public void notificationButtonsAndRestarts() {
        // Notifications on, auto restart with one repeat, and a 60 s default time, all written
        // before the activity starts.
        SettingsStore.putBoolean(app, "TimerNotifState", true);
        SettingsStore.putBoolean(app, "TimerAutoState", true);
        SettingsStore.putInt(app, "TimerRepeatNum", 1);
        SettingsStore.putString(app, "TimerTimeStr", "00:01:00");
        MainActivity activity = launch(null);
        activity.findViewById(R.id.TimersAddBtn).performClick();
        row(activity, 0).findViewById(R.id.TimerItemStart).performClick();
        runStartedTimerService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        // Notification ids are 750000 plus the timer id; timer 3, for example, uses 750003.
        int notificationId = 750000 + (Integer) TimerListHolder.timersList.get(0).get("TimerID");
        Notification shown = notificationManager().getNotification(notificationId);
        assertEquals("00:00:50", shadowOf(shown).getContentText().toString());
        // This notification has exactly one action, which the test uses as the add-time button.
        assertEquals(1, shown.actions.length);
        // The action's PendingIntent wraps a service intent, which goes straight to the running
        // service with start id 2.
        Intent addTime = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        timerService.withIntent(addTime).startCommand(0, 2);
        // 50 s left plus the added time gives 80 s, shown as 00:01:20, so the button adds 30 s
        // when TimersBackDur is not set.
        assertEquals("00:01:20", shadowOf(notificationManager().getNotification(notificationId)).getContentText().toString());

        // One more run after the first, then it stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(81));
        assertEquals(1, TimerListHolder.timersList.get(0).get("StartTimer"));
        // Two more minutes cover a full 60 s repeat; then the timer stops, with two alarms in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(0, TimerListHolder.timersList.get(0).get("StartTimer"));
        assertEquals(2, alarmBroadcasts().size());
    }

    private ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void voiceAssistantTimer() {
        Intent setTimer = new Intent(AlarmClock.ACTION_SET_TIMER).putExtra(AlarmClock.EXTRA_MESSAGE, "Tea");
        // Without EXTRA_LENGTH, GoogleNowActivity must start no activity.
        Robolectric.buildActivity(GoogleNowActivity.class, setTimer).setup();
        assertNull(shadowOf(app).getNextStartedActivity());

        // With 90 s it starts MainActivity, which is launched here with that intent and in turn
        // starts the timer service.
        setTimer.putExtra(AlarmClock.EXTRA_LENGTH, 90);
        Robolectric.buildActivity(GoogleNowActivity.class, setTimer).setup();
        launch(shadowOf(app).getNextStartedActivity());
        runStartedTimerService();
        HashMap<String, Object> timer = TimerListHolder.timersList.get(0);
        // The spoken label is kept, with a bracketed suffix added.
        assertEquals("Tea [\uD83C\uDFA4]", timer.get("TimerTitle"));
        assertEquals("00:01:30", timer.get("TimerTime"));
        assertEquals(1, timer.get("StartTimer"));
    }

    @Test
    public void voiceButtonFollowsTheSettingAndStartsTheSpokenTimer() {
        // A recognizer is registered so the speech intent resolves; even so, the voice button
        // stays GONE until the VoiceCheck setting is turned on.
        Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "speech";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(speech, recognizer);
        MainActivity activity = launch(null);
        ViewPager pager = activity.findViewById(R.id.pager);
        View voice = activity.findViewById(R.id.TimersVoiceBtn);
        assertEquals(View.GONE, voice.getVisibility());
        // Page 2 holds the VoiceCheck switch; after going back to page 0 and idling, the button is
        // shown.
        pager.setCurrentItem(2, false);
        activity.findViewById(R.id.VoiceCheck).performClick();
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, voice.getVisibility());

        voice.performClick();
        // The recognizer's reply is faked with one heard phrase, and the activity receives it as
        // its result.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArrayList<String> heard = new ArrayList<>();
        heard.add("tea in 3 minutes");
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        runStartedTimerService();
        // The phrase "tea in 3 minutes" gives 3 minutes, 00:03:00, and the timer starts at once.
        assertEquals("00:03:00", TimerListHolder.timersList.get(0).get("TimerTime"));
        assertEquals(1, TimerListHolder.timersList.get(0).get("StartTimer"));
    }

    @Test
    public void bootRestartsARunningTimer() throws InterruptedException {
        // A running 5 minute timer that started 60 s ago, written straight into the Timers table.
        ContentValues values = new ContentValues();
        values.put("TimerTitle", "Eggs");
        values.put("TimerTime", "00:05:00");
        values.put("TimerRun", 1);
        values.put("TimerStartTime", System.currentTimeMillis() - 60000);
        try (TimerDbHelper helper = new TimerDbHelper(app)) {
            helper.getWritableDatabase().insert("Timers", null, values);
        }
        // The boot receiver starts ResetTimersService, whose recorded start is taken and run by
        // hand.
        new ResetTimersReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Robolectric.buildService(ResetTimersService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Intent timerStart = null;
        // The TimerService start is expected off the main looper, so the test polls with real
        // sleeps, up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && timerStart == null; i++) {
            Thread.sleep(50);
            timerStart = shadowOf(app).getNextStartedService();
        }
        long left = timerStart.getLongExtra("TimerTime", 0);
        // 300000 ms minus the 60000 already gone leaves 240000; the range down to 235000 allows
        // for time passing between the insert and the read.
        assertTrue(left > 235000 && left <= 240000);
        Robolectric.buildService(TimerService.class, timerStart).create().startCommand(0, 1);
        assertEquals(1, TimerListHolder.timersList.get(0).get("StartTimer"));
    }
}
