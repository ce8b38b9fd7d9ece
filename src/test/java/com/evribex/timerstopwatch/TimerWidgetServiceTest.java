/*
 * Drives the timer home-screen widget under Robolectric from end to end. Each test adds widgets
 * through the shadow AppWidgetManager and the config screen, presses widget buttons, and hands the
 * service start each press records to one TimerWidgetService object by hand. It then moves the
 * main looper's clock and reads the widget's text views, the TimersWidgets table and the
 * broadcasts sent to TimerSnoozeReceiver. The widget's time and label come from the TimerTimeStr
 * and TimerLabel settings in place when OK is pressed, so other settings must also be written
 * before addWidget.
 */
package com.evribex.timerstopwatch;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimerWidgetServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's widget manager: it hands out widget ids and keeps the views last applied
     * to each widget, which shown() and tap() read.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Created on a test's first tap and reused by its later taps, so every command reaches the
     * same service object; JUnit makes a new test instance per test, so this starts null each
     * time.
     */
    private ServiceController<TimerWidgetService> service;

    // Adds a widget the way the home screen does: the host creates it, the config screen saves it
    private int addWidget(String time, String label) {
        SettingsStore.putString(app, "TimerTimeStr", time);
        SettingsStore.putString(app, "TimerLabel", label);
        int id = widgets.createWidget(TimerWidgetProvider.class, R.layout.timer_widget);
        Robolectric.buildActivity(TimerWidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
                .findViewById(R.id.btnOk).performClick();
        // Runs whatever the save posted to the main thread, so the widget has its views before
        // callers read or click them.
        shadowOf(getMainLooper()).idle();
        return id;
    }

    // Taps a widget button and runs the service command its PendingIntent started
    private void tap(int id, int button) {
        // The click fires the button's PendingIntent, and Robolectric only records the service
        // start it asks for, so the intent is fetched and delivered by hand.
        widgets.getViewFor(id).findViewById(button).performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        // create() runs only onCreate, so onStartCommand is called below for every tap, the first
        // one included.
        if (service == null) service = Robolectric.buildService(TimerWidgetService.class, intent).create();
        service.get().onStartCommand(intent, 0, 1);
    }

    private String shown(int id, int view) {
        return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
    }

    private void advance(int seconds) {
        // Moves the main looper's clock and runs each task that falls due in that span, so delayed
        // countdown ticks fire as they would in real time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Only broadcasts aimed at TimerSnoozeReceiver count as the alarm ringing; the recorded
     * broadcasts build up over a test, so sizes are totals so far.
     */
    private List<Intent> alarms() {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (new ComponentName(app, TimerSnoozeReceiver.class).equals(intent.getComponent())) sent.add(intent);
        }
        return sent;
    }

    /**
     * Counts only this widget's rows marked TimerWidgetRun=1, which is 1 while its timer runs and
     * 0 once it has rung or been removed.
     */
    private long rows(int id) {
        return DatabaseUtils.queryNumEntries(new TimerDbHelper(app).getReadableDatabase(), "TimersWidgets",
                "TimerWidgetAppID=? AND TimerWidgetRun=1", new String[]{String.valueOf(id)});
    }

    // Holds the app's background thread until the returned latch is counted down
    private static CountDownLatch holdBackground() {
        // Anything posted to BackgroundExecutor after this task waits behind it until the test
        // counts down, which lets a test stop between loading steps.
        CountDownLatch hold = new CountDownLatch(1);
        BackgroundExecutor.post(() -> {
            try { hold.await(); } catch (InterruptedException ignored) { }
        });
        return hold;
    }

    private static void runBackground() {
        // Works through the queue of every other looper whose thread is still alive, such as the
        // background thread's, before the test goes on.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
    }

    @Test
    public void launchAppChooserListsTheAppsOnceLoadedAndTheWidgetSavesThePick() {
        // One launchable app is registered, so the chooser has a known entry whose package and
        // label are checked in the saved row at the end.
        ResolveInfo clock = new ResolveInfo();
        clock.activityInfo = new ActivityInfo();
        clock.activityInfo.packageName = "com.example.clock";
        clock.activityInfo.name = "com.example.clock.Main";
        clock.nonLocalizedLabel = "Clock";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), clock);
        int id = widgets.createWidget(TimerWidgetProvider.class, R.layout.timer_widget);
        TimerWidgetConfigActivity config = Robolectric.buildActivity(TimerWidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();

        // Blocking the background thread before the click means the dialog's list can be found
        // before any app loading runs.
        CountDownLatch hold = holdBackground();
        config.findViewById(R.id.AlarmLaunchAppSelLay).performClick();
        ListView apps = ShadowDialog.getShownDialogs().stream().map(d -> (ListView) d.findViewById(R.id.Appslist))
                .filter(Objects::nonNull).findFirst().get();
        // Lets the first background step run, then blocks the thread again before the main thread
        // runs what that step posted, so the next background step waits until the main-thread step
        // is done.
        hold.countDown();
        runBackground();
        hold = holdBackground();
        shadowOf(getMainLooper()).idle();
        hold.countDown();
        runBackground();
        // The icons are loaded; the list keeps what it was last told until the main thread hands them on
        assertEquals(0, apps.getAdapter().getCount());
        shadowOf(getMainLooper()).idle();
        int position = 0;
        while (!"Clock".equals(((AppItem) apps.getItemAtPosition(position)).getLabel())) position++;
        // A null view is enough here, because performItemClick only passes the position on to the
        // list's item click listener.
        apps.performItemClick(null, position, position);
        assertEquals("Clock", ((TextView) config.findViewById(R.id.AlarmLaunchAppSel)).getText().toString());

        config.findViewById(R.id.btnOk).performClick();
        // The ring name is expected to hold the package and label between //>--<// separators, so
        // this LIKE pattern matches exactly one row.
        assertEquals(1, DatabaseUtils.queryNumEntries(new TimerDbHelper(app).getReadableDatabase(), "TimersWidgets",
                "TimerWidgetRingName LIKE ?", new String[]{"%//>--<//com.example.clock//>--<//Clock//>--<//%"}));
    }

    @Test
    public void startCountsDownAndRingsTheAlarmAtZero() {
        int id = addWidget("00:00:10", "Tea");
        assertEquals("00:00:10", shown(id, R.id.TimerTime));
        assertEquals("Tea", shown(id, R.id.TimerTitle));

        tap(id, R.id.StartTimer);
        advance(3);
        // Three seconds into a 10 s timer leaves 10 - 3 = 7 s, shown as 00:00:07.
        assertEquals("00:00:07", shown(id, R.id.TimerTime));
        assertEquals("Tea", shown(id, R.id.TimerTitle));
        // While the timer runs there is one running row; it must be gone once the alarm has fired.
        assertEquals(1, rows(id));
        assertTrue(alarms().isEmpty());

        advance(7);
        // At 10 s the alarm's TimerID is 50000 plus the widget id; widget 1, for example, gives
        // 50001.
        assertEquals(50000 + id, alarms().get(0).getIntExtra("TimerID", 0));
        assertEquals("00:00:10", shown(id, R.id.TimerTime));
        assertEquals(0, rows(id));
        // With no timer left running, the service is expected to have stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void addTimeGivesTimersBackDurAndResetShowsTheFullTime() {
        // Written before the widget is added, so the widget picks up 20 s as its AddTime amount.
        SettingsStore.putInt(app, "TimersBackDur", 20);
        int id = addWidget("00:01:00", "Eggs");
        tap(id, R.id.StartTimer);
        advance(5);
        tap(id, R.id.AddTime);
        // Five seconds into 60 leave 55; AddTime adds TimersBackDur, so 55 + 20 = 75 s, shown as
        // 00:01:15.
        assertEquals("00:01:15", shown(id, R.id.TimerTime));

        tap(id, R.id.ResetTimer);
        // Ninety seconds is past the 75 s that were left, so a reset that failed would have rung
        // by now.
        advance(90);
        assertEquals("00:01:00", shown(id, R.id.TimerTime));
        assertTrue(alarms().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void autoRestartRunsTimerRepeatNumMoreTimes() {
        SettingsStore.putBoolean(app, "TimerAutoState", true);
        SettingsStore.putInt(app, "TimerRepeatNum", 1);
        int id = addWidget("00:00:10", "Laps");
        tap(id, R.id.StartTimer);
        // The first run rings at 10 s and the repeat starts at once, so at 12 s the widget shows
        // 10 - 2 = 8 s.
        advance(12);
        assertEquals(1, alarms().size());
        assertEquals("00:00:08", shown(id, R.id.TimerTime));
        // By 42 s the repeat has also rung, at about 20 s; with TimerRepeatNum 1 no third run
        // starts, so there are two alarms and no running row.
        advance(30);
        assertEquals(2, alarms().size());
        assertEquals(0, rows(id));
    }

    @Test
    public void removingTheWidgetStopsItsTimerAndDeletesItsRow() {
        int id = addWidget("00:00:10", "Tea");
        tap(id, R.id.StartTimer);
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        // Starting the timer schedules exactly one AlarmManager alarm, which removing the widget
        // must cancel.
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());

        // Sent the way the system does when the host deletes a widget, so the provider's broadcast
        // path runs instead of onDeleted being called directly.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, TimerWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Twenty seconds is past the 10 s timer, so a timer left running would have rung.
        advance(20);
        assertTrue(alarms().isEmpty());
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        // No condition is given, so every row of the table must be gone.
        assertEquals(0, DatabaseUtils.queryNumEntries(new TimerDbHelper(app).getReadableDatabase(), "TimersWidgets"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void removingSeveralWidgetsAtOnceDeletesEachRowAndKeepsTheOthers() {
        int tea = addWidget("00:00:10", "Tea");
        int eggs = addWidget("00:01:00", "Eggs");
        int rice = addWidget("00:02:00", "Rice");
        // Both ids are passed in one call, with the middle widget left out, which checks that each
        // listed row goes and the unlisted row stays.
        new TimerWidgetProvider().onDeleted(app, new int[]{tea, rice});
        assertEquals(1, DatabaseUtils.queryNumEntries(new TimerDbHelper(app).getReadableDatabase(), "TimersWidgets",
                "TimerWidgetAppID=?", new String[]{String.valueOf(eggs)}));
        assertEquals(1, DatabaseUtils.queryNumEntries(new TimerDbHelper(app).getReadableDatabase(), "TimersWidgets"));
    }
}
