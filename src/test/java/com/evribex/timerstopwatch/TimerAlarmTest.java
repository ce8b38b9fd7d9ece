/*
 * Robolectric tests for what happens when a timer reaches zero. A "Tea" timer is added and started
 * on the Timers page, TimerService runs it, and the main looper is moved past its five minutes.
 * The alarm then leads to TimerNotifService ringing, with a full-screen notification that opens
 * the TimerAlarm screen. The tests check dismiss, snooze, edit and wave on that screen or
 * notification, as well as the restored volume and Do Not Disturb, the fallback sound and
 * vibration after a call. Shared state lives in the static TimerListHolder.timersList,
 * SettingsStore preferences and the TimerDbHelper database. Several services queue intents at
 * once, so helpers pick them out by class.
 */
package com.evribex.timerstopwatch;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimerAlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    /**
     * Each controller is built once per test and reused, so later commands such as StartPlyer 2
     * reach the instance that is already ringing.
     */
    private ServiceController<TimerService> timerService;
    private ServiceController<TimerNotifService> ringService;

    @Before
    public void setUp() {
        // The static timer list outlives a test, so it is emptied first. The label set here is
        // what the alarm title and the edit dialog are checked against.
        TimerListHolder.timersList.clear();
        SettingsStore.putString(app, "TimerLabel", "Tea");
        // The screen starts as interactive. ringATimer(false) turns it off to stand for a phone
        // left asleep.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
    }

    // The next service of this class the app started.
    private Intent nextStarted(Class<?> service) {
        // Intents started for other services are taken off the queue and dropped. A matching
        // intent must be queued, or the loop runs out of intents.
        Intent intent = shadowOf(app).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(service.getName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    private void runTimerService() {
        // This one is built without an intent; each command gets its intent through withIntent.
        if (timerService == null) timerService = Robolectric.buildService(TimerService.class).create();
        timerService.withIntent(nextStarted(TimerService.class)).startCommand(0, 1);
    }

    // A "Tea" timer added and started on the Timers page and run to zero, with the app in front or
    // left with the screen off; Robolectric hands TimerService's alarm to TimerSnoozeReceiver.
    private void ringATimer(boolean inFront) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.TimersAddBtn).performClick();
        RecyclerView list = main.get().findViewById(R.id.TimersList);
        shadowOf(Looper.getMainLooper()).idle();
        // A RecyclerView binds no view holders until it is measured and laid out, so without these
        // two calls findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.TimerItemStart).performClick();
        runTimerService();
        if (!inFront) {
            main.pause().stop();
            shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        }
        // The new timer is checked elsewhere as 00:05:00, which is 300 s. The one extra second
        // makes sure the alarm is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
    }

    // The full-screen notification of the TimerNotifService the alarm started.
    private Notification ringing() {
        Intent ring = nextStarted(TimerNotifService.class);
        // StartPlyer 1 is the start command. Later tests expect 2 from dismiss, snooze and edit.
        assertEquals(1, ring.getIntExtra("StartPlyer", 0));
        ringService = Robolectric.buildService(TimerNotifService.class, ring).create().startCommand(0, 1);
        return shadowOf(ringService.get()).getLastForegroundNotification();
    }

    private TimerAlarm open(Intent intent) {
        return Robolectric.buildActivity(TimerAlarm.class, intent).setup().get();
    }

    private TimerAlarm alarmScreen() {
        // The full-screen PendingIntent's saved intent is what opens the alarm screen.
        return open(shadowOf(ringing().fullScreenIntent).getSavedIntent());
    }

    // A tap on one of the alarm notification's buttons, which opens TimerAlarm.
    private TimerAlarm tap(Notification notification, int button) {
        // The expanded layout is inflated into a throwaway FrameLayout. Clicking the button fires
        // its PendingIntent, which is recorded as a started activity that opens TimerAlarm.
        notification.bigContentView.apply(app, new FrameLayout(app)).findViewById(button).performClick();
        return open(shadowOf(app).getNextStartedActivity());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void timerEndsOnTheAlarmScreenWithTheAppInFront() {
        ringATimer(true);
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // With the app in front, the alarm's own operation opens TimerAlarm directly. The screen
        // shows the label and the timer's full 00:05:00 length.
        TimerAlarm screen = open(shadowOf(alarm.operation).getSavedIntent());
        assertEquals("Tea", text(screen.getWindow().getDecorView(), R.id.AlarmTitle));
        assertEquals("00:05:00", text(screen.getWindow().getDecorView(), R.id.AlarmStartTime));
        // Nothing rang before the screen opened; it starts the ring.
        assertEquals(1, nextStarted(TimerNotifService.class).getIntExtra("StartPlyer", 0));
    }

    @Test
    public void timerEndsThroughTheFullScreenNotificationInTheBackground() {
        ringATimer(false);
        TimerAlarm screen = alarmScreen();
        assertEquals("Tea", text(screen.getWindow().getDecorView(), R.id.AlarmTitle));
        // On the path through the full-screen notification, the Edit button is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.AlarmEditBtn).getVisibility());
    }

    @Test
    public void dismissStopsTheRingAndPutsBackTheVolume() {
        // The alarm volume is 2 before the ring. It is then set to 7 mid-ring, so the check after
        // dismiss shows that the level from before the ring comes back.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        ringATimer(false);
        TimerAlarm screen = alarmScreen();
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 7, 0);
        screen.findViewById(R.id.AlarmDismissBtn).performClick();
        // Dismiss sends a second command to the ringing service as startId 2. After it, the
        // service must have stopped itself and the screen must be finishing.
        ringService.withIntent(nextStarted(TimerNotifService.class)).startCommand(0, 2);
        assertTrue(shadowOf(ringService.get()).isStoppedBySelf());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void snoozeActionWithoutNewTimerSetsTheAlarmAgainOneDurationLater() {
        // With TimerSnoozeCount off, snooze sets the same timer's alarm again rather than adding a
        // new timer.
        SettingsStore.putBoolean(app, "TimerSnoozeCount", false);
        ringATimer(false);
        Notification notification = ringing();
        long now = System.currentTimeMillis();
        tap(notification, R.id.btnSnoozeTimer);
        assertEquals(2, nextStarted(TimerNotifService.class).getIntExtra("StartPlyer", 0));
        ScheduledAlarm snooze = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // The new trigger minus 300 000 ms, the five-minute duration, must fall between the times
        // read just before and just after the tap.
        assertTrue(snooze.triggerAtTime - 300000 >= now && snooze.triggerAtTime - 300000 <= System.currentTimeMillis());
        try (TimerDbHelper helper = new TimerDbHelper(app);
             Cursor cursor = helper.getReadableDatabase().query("Timers", new String[]{"TimerSnoozeTimeMillis"}, null, null, null, null, null)) {
            cursor.moveToFirst();
            // The stored TimerSnoozeTimeMillis must equal the scheduled trigger.
            assertEquals(snooze.triggerAtTime, cursor.getLong(0));
        }
        // When it goes off, the same timer rings and its screen waits for a tap this time.
        new TimerSnoozeReceiver().onReceive(app, shadowOf(snooze.operation).getSavedIntent());
        TimerAlarm again = alarmScreen();
        assertEquals("Tea", text(again.getWindow().getDecorView(), R.id.AlarmTitle));
        assertFalse(again.isFinishing());
    }

    @Test
    public void snoozeAddsARunningTimerThatLeavesOnceItHasRung() {
        // The volume of 80 is read when the timer rings. Changing it to 10 before snoozing checks
        // that the new timer copies 80 from the rung timer.
        SettingsStore.putInt(app, "TimerVolValue", 80);
        ringATimer(false);
        TimerAlarm screen = alarmScreen();
        // The snooze timer keeps the rung timer's sound, not the profile's.
        SettingsStore.putInt(app, "TimerVolValue", 10);
        screen.findViewById(R.id.AlarmSnoozeBtn).performClick();
        runTimerService();
        // Snoozing adds a second timer at index 1. It has the same label and 00:05:00 length and
        // is already started, with StartTimer set to 1.
        assertEquals(2, TimerListHolder.timersList.size());
        try (TimerDbHelper helper = new TimerDbHelper(app);
             Cursor cursor = helper.getReadableDatabase().query("Timers", new String[]{"TimerRingVolume"}, "Tmid=?",
                     new String[]{String.valueOf(TimerListHolder.timersList.get(1).get("TimerID"))}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(80, cursor.getInt(0));
        }
        assertEquals("Tea", TimerListHolder.timersList.get(1).get("TimerTitle"));
        assertEquals("00:05:00", TimerListHolder.timersList.get(1).get("TimerTime"));
        assertEquals(1, TimerListHolder.timersList.get(1).get("StartTimer"));

        // The snooze timer rings after another 301 s. Dismissing it removes it from both the list
        // and the database, leaving one of each.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        alarmScreen().findViewById(R.id.AlarmDismissBtn).performClick();
        assertEquals(1, TimerListHolder.timersList.size());
        try (TimerDbHelper helper = new TimerDbHelper(app)) {
            assertEquals(1, DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "Timers"));
        }
    }

    @Test
    public void editOpensTheTimersEditDialog() {
        ringATimer(false);
        TimerAlarm screen = alarmScreen();
        screen.findViewById(R.id.AlarmEditBtn).performClick();
        // Edit also stops the ring with StartPlyer 2. It then starts MainActivity, and running
        // that intent opens the edit dialog with the timer's label filled in.
        assertEquals(2, nextStarted(TimerNotifService.class).getIntExtra("StartPlyer", 0));
        Robolectric.buildActivity(MainActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        assertEquals("Tea", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.TimerLabelSel));
    }

    @Test
    public void notificationDismissActionDismisses() {
        ringATimer(false);
        // The notification's Dismiss button opens TimerAlarm, which stops the ring and closes
        // itself.
        TimerAlarm screen = tap(ringing(), R.id.btnDismissTimer);
        assertEquals(2, nextStarted(TimerNotifService.class).getIntExtra("StartPlyer", 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void waveOverTheSensorDismisses() {
        // With TimerWave set to 2 and a proximity sensor whose range is 5, a reading of 0 counts
        // as near and 5 counts as far.
        SettingsStore.putInt(app, "TimerWave", 2);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(proximity);
        ringATimer(false);
        TimerAlarm screen = alarmScreen();
        // Face down from the start: no wave yet.
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[]{0}).build());
        assertFalse(screen.isFinishing());
        // A far reading followed by a near one makes a wave, and the screen finishes.
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[]{5}).build());
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[]{0}).build());
        assertTrue(screen.isFinishing());
    }

    // Do Not Disturb is on and the app may change it; a timer rings and is dismissed.
    private NotificationManager ringInDoNotDisturb(boolean headphones, boolean filterChangeBroadcast) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Policy access lets the app change the interruption filter. INTERRUPTION_FILTER_NONE is
        // the filter that must be back once the alarm is over.
        shadowOf(manager).setNotificationPolicyAccessGranted(true);
        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        if (headphones) {
            shadowOf(audio).setOutputDevices(List.of(
                    AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()));
        }
        ringATimer(false);
        TimerAlarm screen = alarmScreen();
        // What the system sends after the service's change of the filter.
        if (filterChangeBroadcast) app.sendBroadcast(new Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // After dismiss, the second command is delivered and the service is destroyed. One more
        // second of looper time lets any delayed work after destroy run before the filter is read.
        screen.findViewById(R.id.AlarmDismissBtn).performClick();
        ringService.withIntent(nextStarted(TimerNotifService.class)).startCommand(0, 2);
        ringService.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return manager;
    }

    @Test
    public void doNotDisturbIsBackAfterTheAlarm() {
        // The system's filter-change broadcast is sent here, and the default speaker is used.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, ringInDoNotDisturb(false, true).getCurrentInterruptionFilter());
    }

    @Test
    public void doNotDisturbIsBackAfterAnAlarmInHeadphones() {
        // Wired headphones are the output device here, and no filter-change broadcast is sent.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, ringInDoNotDisturb(true, false).getCurrentInterruptionFilter());
    }

    @Test
    public void aSoundThatFailsToDecodeGivesWayToTheDefaultAlarm() {
        Uri broken = Uri.parse("content://media/external/audio/media/7");
        SettingsStore.putString(app, "TimerRingtonePath", broken.toString());
        // It fails to decode 0.1 s in.
        MediaInfo undecodable = new MediaInfo(60000, 0);
        undecodable.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, broken), undecodable);
        Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarm), new MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ringATimer(false);
        ringing();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds after the ring starts, the first player created must have the default alarm
        // Uri as its source and be playing.
        assertEquals(alarm, shadowOf(players.get(0)).getSourceUri());
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void vibrationSetInMinutesGoesOnAfterACall() {
        // The ringtone is off and only vibration is on.
        SettingsStore.putBoolean(app, "TimerRingCheckState", false);
        SettingsStore.putBoolean(app, "TimerVibrState", true);
        // A duration below 1000 is stored in minutes, plus one: three minutes.
        SettingsStore.putInt(app, "TimerVibrDuration", 2);
        ringATimer(false);
        ringing();
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // A call that is answered and then ends must not stop the vibration. Ten seconds later the
        // device is still vibrating, well within the three-minute setting.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }
}
