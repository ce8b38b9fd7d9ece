/*
 * Runs the stopwatch as a foreground service driven by integer commands in the "StopWatchStart"
 * extra: 1 start, 2 pause, 4 lap, 7 reset, 3 reset and stop, 5 stop when idle, and 12 zero the
 * counters. While running, a TickRunnable posted on a Handler every 100 ms adds the time since
 * startReference to elapsedMillis and broadcasts the tenths-formatted total on updateIntent. About
 * once a second it also rebuilds notification 5257026 through buildNotification. Laps are appended
 * to the shared StopwatchFragment.laps list, and StopwatchFragment.stopWatchActive is set in
 * onCreate and cleared on stop or destroy. A wall-clock start saved under "StopwatchStartTime" is
 * written on start and cleared on pause and reset; when one is present, startStopwatch backdates
 * its reference by it.
 */
package com.evribex.timerstopwatch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class StopwatchService extends Service {
    /**
     * Total running time in ms. It grows only when a tick or a pause adds the span since
     * startReference, so time spent paused is never counted.
     */
    private long elapsedMillis = 0;
    /**
     * elapsedRealtime at which the current lap began; recordLap measures the lap from it and then
     * moves it to now.
     */
    private long lastLapReference = 0;
    private Handler handler;
    private String currentTimeText;
    private String lapTimeText;
    /**
     * elapsedRealtime up to which elapsedMillis has already been counted; each tick and each pause
     * advance it to now.
     */
    private long startReference=0;
    private String stopwatchTitle;
    private int iconRes;
    private Intent updateIntent;private NotificationManagerCompat notificationManager;
    /**
     * started is true from startStopwatch until pauseStopwatch and gates recordLap and
     * pauseStopwatch. running gates the tick loop and is also cleared by reset, which leaves
     * started unchanged.
     */
    private boolean started = false;
    private boolean running;
    /**
     * elapsedRealtime of the last notification refresh made by the tick loop.
     */
    private long lastUpdateTime = 0;
    private String lapNumber;
    private NotificationCompat.Builder notificationBuilder;

    private int pauseBackgroundRes;

    private int startBackgroundRes;
    private int pauseIconRes;

    private int startIconRes;

    private boolean showNotification;
    /**
     * Sum of all recorded lap times in ms. The tick subtracts its whole seconds from the total to
     * show the current lap, and startStopwatch subtracts it when saving the start time.
     */
    private long lapAccumulated = 0;
    /**
     * A bgColor of -1 keeps the layouts' own background; any other value is applied to both
     * notification layouts. TickRunnable keeps its working values in fields and reposts itself, so
     * one instance serves a whole run.
     */
    private int bgColor = -1;private class TickRunnable implements Runnable {
        long now;
        String currentTime;
        String lastDigit;
        String lapTime;
        long sinceLastUpdate;

        /**
         * Does nothing once running is false, and because it is then not reposted the loop ends.
         */
        @Override public void run() {
            if (running) {
                now = SystemClock.elapsedRealtime();
                // Only the span since the last tick is added, and startReference moves to now, so
                // the next tick counts just its own slice.
                elapsedMillis += now - startReference;
                startReference = now;
                currentTime = formatWithTenths(elapsedMillis);
                updateIntent.putExtra("CurentTime", currentTime);
                try {
                    sendBroadcast(updateIntent);
                    // Removing before reposting keeps at most one pending copy of this runnable.
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 100);
                } catch (Exception e) { }

                if (showNotification) {
                    // The last character is the tenths digit. A 0 occurs once per second; the
                    // second test catches a second whose 0 tick was skipped, e.g. ticks landing on
                    // .9 and then .1 with over 900 ms since the last refresh.
                    lastDigit = currentTime.substring(currentTime.length() - 1);
                    sinceLastUpdate = now - lastUpdateTime;
                    // refresh the notification about once per second
                    if (lastDigit.equals("0")||(sinceLastUpdate>900&&lastDigit.equals("1"))) {
                        lastUpdateTime = now;
                        // Whole seconds of the total minus whole seconds of the recorded laps. For
                        // example, a total of 12345 ms and laps of 4700 ms give 12000 - 4000 =
                        // 8000, shown as 00:00:08.
                        lapTime = formatSeconds((elapsedMillis- (elapsedMillis%1000))-(lapAccumulated-(lapAccumulated%1000)));
                        try {
                            if(notificationManager==null){
                                notificationManager = NotificationManagerCompat.from(StopwatchService.this);
                            }
                            // Cutting the last two characters drops the ".t" tenths part, so
                            // 00:00:12.3 shows as 00:00:12. Passing elapsedMillis makes the title
                            // show the clock time that long ago.
                            notificationManager.notify(5257026, buildNotification(lapTime, currentTime.substring(0, currentTime.length() - 2),lapNumber,lapTimeText, 1,elapsedMillis));
                        } catch (Exception e) {
                            // On failure the default channel is created and notify is tried once
                            // more; a second failure only shows a toast.
                            createNotificationChannel(StopwatchService.this, 0);
                            try {
                                notificationManager.notify(5257026, buildNotification(lapTime, currentTime.substring(0, currentTime.length() - 2),lapNumber,lapTimeText, 1,elapsedMillis));
                            } catch (Exception e2) {
                                try {
                                    Toast.makeText(getApplicationContext(), "Please try to reinstall the App. Error: " + e.toString(), Toast.LENGTH_LONG).show();
                                } catch (Exception ignored) { }
                            }
                        }
                    }
                }
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }    @Override
    public void onCreate() {
        super.onCreate();
        bgColor=SettingsStore.getInt(this, "BgColor", -1);
        // Any non-zero importance selects the silent channel, which is used for this foreground
        // notification.
        int importance = 2;
        createNotificationChannel(this, importance);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("StopWatchOpen", 1);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "millenium_silent");
        mBuilder.setSmallIcon(R.drawable.ic_empt_notif);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        mBuilder.setContentIntent(pendingIntent);
        String  BackGroundLine=getString(R.string.StopWatch);
        try {
            RemoteViews mContentView = new RemoteViews(getPackageName(), R.layout.background_notif);
            mContentView.setTextViewText(R.id.status_text, BackGroundLine);
            if(bgColor!=-1)mContentView.setInt(R.id.TimerNotifLay, "setBackgroundColor", bgColor);
            mBuilder.setCustomContentView(mContentView);
        } catch (Exception e) {
            mBuilder.setContentTitle(BackGroundLine);
        }
        try {
            // Foreground notification 4212 is separate from stopwatch notification 5257026.
            // stopService removes this one, and onDestroy cancels the other.
            startForeground(4212, mBuilder.build());
        } catch (Exception e) {
            try { e.printStackTrace(); } catch (Exception ignored) { }
            Toast.makeText(this, "Please try to reinstall the App. Error: " + e.toString(), Toast.LENGTH_LONG).show();
        }
        // Ticks run on the looper of the thread that calls onCreate; requireNonNull throws if that
        // thread has none.
        handler = new Handler(Objects.requireNonNull(Looper.myLooper()));
        updateIntent=new Intent();
        updateIntent.setAction("com.evribex.timerstopwatch.updateprogress");
        // Texts start at zero in hundredths format. Callers drop the last three characters (".hh")
        // to show whole seconds.
        currentTimeText=formatWithHundredths(0);
        lapTimeText=formatWithHundredths(0);
        iconRes=R.drawable.stopwatchicon;
        lapNumber="00";
        stopwatchTitle= getString(R.string.StopWatch);
        startIconRes = R.drawable.ic_start;
        pauseIconRes = R.drawable.ic_pause;
        startBackgroundRes = R.drawable.timer_start2;
        pauseBackgroundRes = R.drawable.timer_pause;

        //notification
        notificationManager = NotificationManagerCompat.from(this);
        try{StopwatchFragment.stopWatchActive=true;}catch (Exception ignored){}
    }

    @Override
    public void onDestroy() {
        // Clean up handler callbacks
        try { if (handler != null) handler.removeCallbacksAndMessages(null); } catch (Exception ignored) {}
        try {
            // Cancels the stopwatch notification. If that throws, the fragment flag below is not
            // cleared.
            notificationManager.cancel(5257026);
            StopwatchFragment.stopWatchActive=false;
        } catch (Exception e) {}
        super.onDestroy();
    }    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing bundle or extra leaves command at 0, which performs no action and returns
        // START_STICKY.
        if (intent != null) {int command =0;
            try {
                command = Objects.requireNonNull(intent.getExtras()).getInt("StopWatchStart");
            } catch (Exception ignored) {}
            // Code 12 zeroes the counters and references without touching notifications or the
            // tick loop; the next lap is measured from here.
            if(command ==12){
                startReference = SystemClock.elapsedRealtime();
                lastLapReference = startReference;
                lapAccumulated=0;
                elapsedMillis = 0;
                return START_STICKY;
            } else if(command ==5){
                // Command 5 stops the service only while the stopwatch is not started and the lap
                // list is empty; otherwise it is ignored.
                try { if(!started&&StopwatchFragment.laps.size()==0){ stopService(); return START_NOT_STICKY; } }catch (Exception e){}
                return START_STICKY;
            }
            if (command >0) {
                // The notification setting is re-read on every positive command, so a change
                // applies from the next start, pause, lap or reset.
                showNotification= SettingsStore.getBoolean(this, "TimeNotification", true);
                final long now = SystemClock.elapsedRealtime();
                if (command == 1 || command == 2) {
                    // SWState flips between 0 and 1 on each start or pause, whichever of the two
                    // was sent.
                    int stopWatchState= SettingsStore.getInt(this, "SWState", 0);
                    if(stopWatchState==0){
                        SettingsStore.putInt(this, "SWState", 1);
                    }else {
                        SettingsStore.putInt(this, "SWState", 0);
                    }
                    if (command == 1) {
                        //start stopwatch
                        try {notificationManager.notify(5257026, buildNotification("00:00:00", currentTimeText.substring(0, currentTimeText.length() - 3),lapNumber,lapTimeText, command,0)); }
                        catch (Exception e) {
                            createNotificationChannel(StopwatchService.this, 0);
                            try {notificationManager.notify(5257026, buildNotification("00:00:00", currentTimeText.substring(0, currentTimeText.length() - 3),lapNumber,lapTimeText, command,0)); }catch (Exception e2) { Toast.makeText(getApplicationContext(), "Please try to reinstall the App. Error: " + e.toString(), Toast.LENGTH_LONG).show();}
                        }
                        // The running-layout notification is posted before the tick loop starts.
                        // Its lap and total texts come from the last lap or reset.
                        startStopwatch(now);
                    } else {
                        //pause stopwatch
                        pauseStopwatch(now);
                        try {notificationManager.notify(5257026, buildNotification("00:00:00", currentTimeText.substring(0, currentTimeText.length() - 3),lapNumber,lapTimeText, command,0));}
                        catch (Exception e) {
                            createNotificationChannel(StopwatchService.this, 0);
                            try {notificationManager.notify(5257026, buildNotification("00:00:00", currentTimeText.substring(0, currentTimeText.length() - 3),lapNumber,lapTimeText, command,0));}catch (Exception e2) { Toast.makeText(getApplicationContext(), "Please try to reinstall the App. Error: " + e.toString(), Toast.LENGTH_LONG).show();}
                        }
                    }
                } else if (command == 3||command == 7) {
                    //stop service or reset stopwatch
                    resetStopwatch(now,command);
                } else if (command == 4) {
                    recordLap(now);
                }
            }
        }
        return START_STICKY;
    }    private String formatClockTime(long subtract) {
        // Returns the wall-clock time subtract ms ago, or the current time when subtract is 0 or
        // less. It uses HH:mm, or h:mm plus an AM/PM marker when the device uses 12-hour time.
        boolean is24Format = DateFormat.is24HourFormat(this);

        Calendar calendar = Calendar.getInstance();
        String formattedTime;

        if(subtract>0)calendar.setTimeInMillis(calendar.getTimeInMillis()-subtract);
        if (is24Format) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US); // 24-hour format
            formattedTime = sdf.format(calendar.getTime());
        } else {
            // 12-hour format with AM/PM
            SimpleDateFormat sdf = new SimpleDateFormat("aaa");
            SimpleDateFormat sdf2 = new SimpleDateFormat("h:mm", Locale.US);
            formattedTime = sdf2.format(calendar.getTime())+" "+sdf.format(calendar.getTime());
        }

        return formattedTime;
    }
    /**
     * Adding 5 ms rounds to the nearest hundredth. 1234 ms becomes 1239, giving 00:00:01.23, and
     * 1996 ms becomes 2001, giving 00:00:02.00. Hours are not wrapped at 24.
     */
    private String formatWithHundredths(long ms) {
        ms=ms+5;
        int totalSeconds = (int) (ms / 1000);
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        int seconds = totalSeconds % 60;
        int hundredths = (int) ((ms % 1000) / 10); // get last two digits of ms/10

        return String.format(Locale.US,"%02d:%02d:%02d.%02d", hours, minutes, seconds, hundredths);
    }

    /**
     * The same 5 ms is added, but tenths are truncated. So 1949 ms gives 00:00:01.9 and 1996 ms
     * gives 00:00:02.0.
     */
    private String formatWithTenths(long ms) {
        ms=ms+5;
        int totalSeconds = (int) (ms / 1000);
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        int seconds = totalSeconds % 60;
        int tenths = (int) ((ms % 1000) / 100); // get last digit of ms/100

        return String.format(Locale.US,"%02d:%02d:%02d.%d", hours, minutes, seconds, tenths);
    }    private String formatSeconds(long ms) {
        // Whole seconds after a 5 ms offset: 7999 ms gives 00:00:08, while 7990 ms gives 00:00:07.
        int totalSeconds = (int) ((ms+5) / 1000);
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        int seconds = totalSeconds % 60;

        return String.format(Locale.US,"%02d:%02d:%02d", hours, minutes, seconds);
    }private void startStopwatch(long now) {
        // Clearing every pending message first keeps a repeated start from running two tick loops.
        handler.removeCallbacksAndMessages(null);
        long startStopReference= SettingsStore.getLong(this, "StopwatchStartTime", 0);
        // A stored wall-clock start moves now back by the wall time since then, so the first tick
        // adds that whole span to elapsedMillis. For example, a start stored 10 s ago puts
        // startReference 10000 ms in the past. With nothing stored, the start is saved as the
        // current time minus the recorded lap total. A negative stored value takes neither branch.
        if(startStopReference > 0L) now -= (System.currentTimeMillis() - startStopReference);
        else if(startStopReference == 0L) SettingsStore.putLong(this, "StopwatchStartTime", (System.currentTimeMillis() - lapAccumulated));
        startReference = now;
        // Setting lastLapReference here keeps paused time out of the next lap.
        lastLapReference = now;
        started = true;
        running = true;
        // stopWatchStart 1 tells receivers the stopwatch is running. The first tick runs 100 ms
        // later.
        updateIntent.putExtra("stopWatchStart",1);
        sendBroadcast(updateIntent);
        handler.postDelayed(new TickRunnable(), 100);
    }

    private void pauseStopwatch(long now) {
        // Ignored unless started, so a repeated pause changes nothing.
        if (!started) return;
        running = false;
        handler.removeCallbacksAndMessages(null);
        // The lap is recorded while started is still true, because recordLap returns early
        // otherwise. As a result, each pause also adds a lap.
        recordLap(now);
        // Adds the slice since the last tick, so the total is exact at the moment of pausing.
        elapsedMillis += now - startReference;
        String newCurrentTime=formatWithTenths(elapsedMillis);
        updateIntent.putExtra("CurentTime",newCurrentTime);
        updateIntent.putExtra("stopWatchStart",0);
        sendBroadcast(updateIntent);
        started = false;
        // Clearing the stored start makes the next startStopwatch save a fresh one instead of
        // backdating.
        SettingsStore.putLong(this, "StopwatchStartTime", 0);
    }
    private void resetStopwatch(long now,int command) {
        elapsedMillis = 0;
        running = false;
        handler.removeCallbacksAndMessages(null);
        currentTimeText = formatWithHundredths(0);
        lapTimeText = formatWithTenths(0);
        lapNumber = "00";
        // Reset (7) broadcasts a zero time with stopWatchStart 7 and redraws the notification in
        // the paused layout with the zeroed texts.
        if(command ==7) {
            String newCurrentTime=formatWithTenths(elapsedMillis);
            updateIntent.putExtra("CurentTime",newCurrentTime);
            updateIntent.putExtra("stopWatchStart",7);
            sendBroadcast(updateIntent);
            try {
                notificationManager.notify(5257026, buildNotification("00:00:00", currentTimeText.substring(0, currentTimeText.length() - 3),lapNumber,currentTimeText, 2,0));
            } catch (Exception e) {
                createNotificationChannel(StopwatchService.this, 0);
                try {
                    notificationManager.notify(5257026, buildNotification("00:00:00", currentTimeText.substring(0, currentTimeText.length() - 3),lapNumber,currentTimeText, 2,0));
                } catch (Exception e2) {
                    Toast.makeText(getApplicationContext(), "Please try to reinstall the App. Error: " + e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }else {
            // Command 3 broadcasts the zeroed lap text and then removes the stopwatch
            // notification.
            updateIntent.putExtra("CurentTime",lapTimeText);
            sendBroadcast(updateIntent);
        }
        if(command ==3)notificationManager.cancel(5257026);
        // clear laps
        try{StopwatchFragment.laps.clear();
            lapAccumulated = 0;

            updateIntent.putExtra("stopWatchStart",3);
            sendBroadcast(updateIntent);
        }catch (Exception ignored){}

        // if running, update references to now
        if (started) {
            startReference = now;
            lastLapReference = now;
        }

        SettingsStore.putLong(this, "StopwatchStartTime", 0);
        
        // Command 3 also marks the fragment inactive and stops the service, which leads to
        // onDestroy.
        if(command ==3) {
            try{StopwatchFragment.stopWatchActive=false;}catch (Exception ignored){}
            stopService();
        }
    }    private void stopService(){
        try {
            // Removing the foreground notification 4212 first, then stopping the service itself.
            stopForeground(true);
        } catch (Exception ignored) {
        }
        // Ensure the service stops itself completely
        try { stopSelf(); } catch (Exception ignored) {}
    }    private void recordLap(long now) {
        // Laps count only while started. The lap is the span since lastLapReference, which then
        // moves to now. For example, a reference of 50000 and now of 115432 give a 65432 ms lap,
        // shown as 00:01:05.43.
        if (!started) return;
        long lapTime = now - lastLapReference;
        lastLapReference = now;
        lapAccumulated += lapTime;

        HashMap<String, Object> item = new HashMap<String, Object>();
        if (StopwatchFragment.laps == null) StopwatchFragment.laps = new ArrayList<>();
        // The number comes from the list size, padded to two digits below 10: the third lap is 03,
        // the twelfth is 12.
        int newLap = StopwatchFragment.laps.size() + 1;
        String lapNum = String.valueOf(newLap);
        if (newLap <10) lapNum = "0" + newLap;
        String lapTimeFormatted = formatWithHundredths(lapTime);
        // The stored total is the sum of recorded laps, not elapsedMillis.
        String totalTimeFormatted = formatWithHundredths(lapAccumulated);
        item.put("LapNumber", lapNum);
        item.put("LapTime", lapTimeFormatted);
        item.put("StopWatchTime", totalTimeFormatted);
        StopwatchFragment.laps.add(item);
        updateIntent.putExtra("stopWatchStart", 3); // stopWatchStart reused as lap update flag
        sendBroadcast(updateIntent);
        lapNumber = lapNum;
        lapTimeText = lapTimeFormatted;
        currentTimeText = totalTimeFormatted;
        try {
            // Built with btn 5, the running layout. On this fresh view, the start/pause click and
            // the title with clock time are not bound.
            notificationManager.notify(5257026, buildNotification("00:00:00", totalTimeFormatted.substring(0, totalTimeFormatted.length() - 3),lapNumber,lapTimeText, 5,0));
        } catch (Exception e) {
            createNotificationChannel(StopwatchService.this, 0);
            try {
                notificationManager.notify(5257026, buildNotification("00:00:00", currentTimeText.substring(0, currentTimeText.length() - 3),lapNumber,lapTimeText, 5,0));
            } catch (Exception e2) {
                Toast.makeText(getApplicationContext(), "Please try to reinstall the App. Error: " + e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }    private Notification buildNotification(String currentLapTime, String elapsedTime, String laplabel,String laptime, int btn,long clock) {
        // currentLapTime is the whole-second lap time, elapsedTime the total without its fraction,
        // and btn picks the layout: 1 or 5 running, 2 paused. The builder is made once and reused,
        // so its title, icon and when time stay as first set.
        RemoteViews rView = new RemoteViews(getPackageName(), R.layout.stopwatch_notification);
        Intent iStartPause = new Intent(StopwatchService.this, StopwatchService.class);
    if(notificationBuilder== null) {
        long when = System.currentTimeMillis();
        notificationBuilder = new NotificationCompat.Builder(StopwatchService.this, "millenium_default");
        notificationBuilder.setContentTitle(stopwatchTitle);
        notificationBuilder.setSmallIcon(iconRes);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setWhen(when);
        notificationBuilder.setCategory("alarm");
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setGroup("StopWatch");
        }
        Intent nIntent = new Intent(this, MainActivity.class);
        nIntent.putExtra("StopWatchOpen",1);
        nIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        nIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent nPendingIntent = PendingIntent.getActivity(this, 5257026, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent iLap = new Intent(StopwatchService.this, StopwatchService.class);
        Intent iReset=new Intent(StopwatchService.this, StopwatchService.class);
        Intent iCancel = new Intent(StopwatchService.this, StopwatchService.class);
        iLap.putExtra("StopWatchStart", 4);
        iCancel.putExtra("StopWatchStart",3);
        iReset.putExtra("StopWatchStart",7);
        // Each PendingIntent here has its own request code, so they stay distinct even though
        // their Intents differ only in extras. FLAG_UPDATE_CURRENT puts in the new extras each
        // time the same one is rebuilt.
        PendingIntent nPendingIntentLap = PendingIntent.getService(StopwatchService.this, -5445460, iLap, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent nPendingIntentCancel = PendingIntent.getService(StopwatchService.this, -5645460, iCancel, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent nPendingIntentReset = PendingIntent.getService(StopwatchService.this, 5645460, iReset, PendingIntent.FLAG_UPDATE_CURRENT);

        rView.setOnClickPendingIntent(R.id.status_text, nPendingIntent);
        rView.setOnClickPendingIntent(R.id.LapStopwatch, nPendingIntentLap);
        rView.setOnClickPendingIntent(R.id.CancelStopwatch, nPendingIntentCancel);
        rView.setOnClickPendingIntent(R.id.ResetStopwatch, nPendingIntentReset);
        PendingIntent nPendingIntentStartPause;

        // The right-hand total always shows currentTimeText, set by the last lap or reset, while
        // elapsedTime carries the live total.
        String totalTime=currentTimeText;
        String closeTime=formatClockTime(clock);
        rView.setTextViewText(R.id.status_text2, elapsedTime);
        rView.setTextViewText(R.id.status_text3, "["+laplabel+"]");
        rView.setTextViewText(R.id.time_text, laptime+ " / "+ currentLapTime);
        rView.setTextViewText(R.id.time_text2, totalTime);
        try {if(bgColor!=-1)rView.setInt(R.id.MainNotif, "setBackgroundColor", bgColor);}catch (Exception e){}
        // With the notification setting off, all buttons and the separate texts are hidden, and
        // one line shows the lap label, lap time and total.
        if (!showNotification) {
            rView.setViewVisibility(R.id.status_text2, View.GONE);
            rView.setViewVisibility(R.id.StartStopwatch, View.GONE);
            rView.setViewVisibility(R.id.ResetStopwatch, View.GONE);
            rView.setViewVisibility(R.id.LapStopwatch, View.GONE);
            rView.setViewVisibility(R.id.CancelStopwatch, View.GONE);
            rView.setViewVisibility(R.id.status_text3, View.GONE);
            rView.setViewVisibility(R.id.time_text, View.GONE);
            rView.setTextViewText(R.id.time_text2, "["+laplabel+"] "+laptime+ " / "+ totalTime);
        } else {
            if (btn == 1 || btn == 5) {
                //running: the button pauses the stopwatch
                iStartPause.putExtra("StopWatchStart", 2);
                rView.setImageViewResource(R.id.StartStopwatch, pauseIconRes);
                rView.setInt(R.id.StartStopwatch, "setBackgroundResource", pauseBackgroundRes);
                rView.setViewVisibility(R.id.status_text3, View.VISIBLE);
                rView.setViewVisibility(R.id.time_text, View.VISIBLE);
                rView.setViewVisibility(R.id.status_text2, View.VISIBLE);
                rView.setViewVisibility(R.id.StartStopwatch, View.VISIBLE);
                rView.setViewVisibility(R.id.CancelStopwatch, View.VISIBLE);
                rView.setViewVisibility(R.id.LapStopwatch, View.VISIBLE);
                rView.setViewVisibility(R.id.ResetStopwatch, View.GONE);
            } else if (btn == 2) {
                //paused: the button starts the stopwatch
                iStartPause.putExtra("StopWatchStart", 1);
                rView.setImageViewResource(R.id.StartStopwatch, startIconRes);
                rView.setInt(R.id.StartStopwatch, "setBackgroundResource", startBackgroundRes);
                rView.setViewVisibility(R.id.status_text3, View.VISIBLE);
                rView.setViewVisibility(R.id.time_text, View.VISIBLE);
                rView.setViewVisibility(R.id.status_text2, View.VISIBLE);
                rView.setViewVisibility(R.id.StartStopwatch, View.VISIBLE);
                rView.setViewVisibility(R.id.CancelStopwatch, View.VISIBLE);
                rView.setViewVisibility(R.id.ResetStopwatch, View.VISIBLE);
                rView.setViewVisibility(R.id.LapStopwatch, View.GONE);
            }
        }
        // The start/pause click and the title with clock time are bound only for btn 1 or 2, or
        // when the setting is off. iStartPause gets a command only in the btn branches above.
        if (btn == 1 || btn == 2||!showNotification) {
            nPendingIntentStartPause = PendingIntent.getService(StopwatchService.this, 6045460, iStartPause, PendingIntent.FLAG_UPDATE_CURRENT);
            rView.setTextViewText(R.id.status_text, stopwatchTitle + " [" + closeTime+"]");
            rView.setOnClickPendingIntent(R.id.StartStopwatch, nPendingIntentStartPause);
        }    notificationBuilder.setCustomContentView(rView);
        return notificationBuilder.build();
    }

    private void createNotificationChannel(Context context, int importance) {
        // Channels exist only from API 26; on earlier versions nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String notificationTitle="Notification";
            try {
                notificationTitle=getString(R.string.TaskNotif);
            } catch (Exception e) { }
            NotificationChannel mChannel;
            // Importance 0 makes the "millenium_default" channel used by the stopwatch
            // notification; any other value makes the "millenium_silent" channel used by the
            // foreground one. Both are low importance, and creating an existing id again only
            // updates its name.
            if(importance==0) {
                String describeText="Alarm";
                try {
                    describeText=getString(R.string.TaskAlarm);
                } catch (Exception e) { }
                describeText=describeText+" "+notificationTitle;
                mChannel = new NotificationChannel("millenium_default", describeText, NotificationManager.IMPORTANCE_LOW);
                mChannel.canShowBadge();
            }else {
                mChannel = new NotificationChannel("millenium_silent", "Background "+notificationTitle, NotificationManager.IMPORTANCE_LOW);
            }
            notificationManager.createNotificationChannel(mChannel);
        }
    }
}
