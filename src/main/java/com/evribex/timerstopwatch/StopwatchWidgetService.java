/*
 * Runs one or more home-screen stopwatches from a foreground service, driven by commands that the
 * widget buttons send back as PendingIntents. onStartCommand reads a widget id and an action code
 * and calls start, pause, lap or reset. These write four static parallel lists and schedule
 * per-widget Ticker runnables on one Handler. A running Ticker adds the time since its last tick,
 * redraws and reposts itself; once it finds its flag cleared it saves total and lap count into the
 * lists and stops. A reset leaving no widget running or holding time stops the service, and
 * onDestroy nulls the lists.
 */
package com.evribex.timerstopwatch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class StopwatchWidgetService extends Service {

    /**
     * Parallel lists: one index, found by widgetIds.indexOf, holds a widget's running flag, lap
     * count and saved total in ms, so entries are only appended to all four together. Being static
     * they outlive a service instance; onCreate replaces them and onDestroy nulls them.
     */
    private static ArrayList<Integer> widgetIds, lapCounts, savedElapsed;
    private static ArrayList<Boolean> runningFlags;
    /**
     * Widget id of the latest command; a missing extra or id 0 turns the command into a no-op.
     */
    private int widgetId;
    /**
     * Created on the looper onCreate runs on; every tick, resume and cancel is posted through it,
     * so they all run on that one thread.
     */
    private Handler handler;
    private Ticker ticker;
    // The latest Ticker of each widget id, so a new one can replace it.
    private final HashMap<Integer, Ticker> tickers = new HashMap<>();
    // The resume the latest lap has scheduled for each widget id, so a reset can cancel it.
    private final HashMap<Integer, Runnable> resumes = new HashMap<>();
    /**
     * 0 means no layout chosen yet; Ticker.run checks it before drawing.
     */
    private int layoutId = 0;
    /**
     * Only ever set to 0, so startWidget formats 00:00:00 from it.
     */
    private long elapsed = 0;
    private int startIcon, pauseIcon, startBackgroundSmall, startBackgroundBig, pauseBackground;

    /**
     * Rebuilds the whole RemoteViews for one widget and pushes it, so each call sets every click
     * target again. Mode 0 is a running tick that writes both times, 1 just started, 2 paused, 3
     * reset. The start/stop button then sends 2 (pause) in modes 0 and 1, and 1 (start) in modes 2
     * and 3. Modes 1 and 2 set no time text, so their strings are not shown.
     */
    private void updateWidget(String StopWatch, String Lap, int widgetId, int StartStopwatch, int LapCount) {

        Intent intent = new Intent(this, MainActivity.class);
        Intent intentStopStart = new Intent(this, StopwatchWidgetService.class);
        Intent intentLap = new Intent(this, StopwatchWidgetService.class);
        Intent intentReset = new Intent(this, StopwatchWidgetService.class);
        intentReset.putExtra("StopWatchStart", 7);
        RemoteViews updateViews = new RemoteViews(getPackageName(), layoutId);
        switch (StartStopwatch) {
            case 1:
                intentStopStart.putExtra("StopWatchStart", 2);
                updateViews.setImageViewResource(R.id.StartStopwatch, pauseIcon);
                updateViews.setInt(R.id.StartStopwatch, "setBackgroundResource", pauseBackground);
                updateViews.setViewVisibility(R.id.LapStopwatch, View.VISIBLE);
                updateViews.setViewVisibility(R.id.ResetStopwatch, View.GONE);
                updateViews.setViewVisibility(R.id.time_text, View.VISIBLE);
                break;
            case 2:
                intentStopStart.putExtra("StopWatchStart", 1);
                updateViews.setImageViewResource(R.id.StartStopwatch, startIcon);
                updateViews.setInt(R.id.StartStopwatch, "setBackgroundResource", startBackgroundSmall);
                updateViews.setViewVisibility(R.id.ResetStopwatch, View.VISIBLE);
                updateViews.setViewVisibility(R.id.LapStopwatch, View.GONE);
                break;
            case 3:
                intentStopStart.putExtra("StopWatchStart", 1);
                updateViews.setImageViewResource(R.id.StartStopwatch, startIcon);
                updateViews.setInt(R.id.StartStopwatch, "setBackgroundResource", startBackgroundBig);
                updateViews.setViewVisibility(R.id.time_text1, View.INVISIBLE);
                updateViews.setViewVisibility(R.id.time_text, View.INVISIBLE);
                break;
        }
        // Only a positive lap count shows the lap line, e.g. count 2, lap 00:00:07 and total
        // 00:01:30 give "[2] 00:00:07 / 00:01:30"; ticks pass -1 and leave the line as it is.
        if (LapCount > -1 && LapCount > 0) {
            String lapMsg = "[" + LapCount + "] " + Lap + " / " + StopWatch;
            updateViews.setViewVisibility(R.id.time_text1, View.VISIBLE);
            updateViews.setTextViewText(R.id.time_text1, lapMsg);
        }
        if ((StartStopwatch == 0) || (StartStopwatch == 3)) {
            updateViews.setTextViewText(R.id.StopWatchTime, StopWatch);
            updateViews.setTextViewText(R.id.time_text, Lap);
            if (StartStopwatch == 0) {
                intentStopStart.putExtra("StopWatchStart", 2);
            }
        }
        intentLap.putExtra("StopWatchStart", 4);
        intentStopStart.putExtra("widgetId", widgetId);
        intentReset.putExtra("widgetId", widgetId);
        intentStopStart.putExtra("widgetId", widgetId);
        intentLap.putExtra("widgetId", widgetId);
        // Request codes differ per button and widget (id, -id, 250000+id, 150000+id), so
        // FLAG_UPDATE_CURRENT replaces only this button's extras; widget 7 gets 7, -7, 250007 and
        // 150007.
        PendingIntent MainPendingIntent = PendingIntent.getService(this, widgetId, intentStopStart, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent StopPendingIntent = PendingIntent.getService(this, -widgetId, intentReset, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 250000 + widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent LapPendingIntent = PendingIntent.getService(this, 150000 + widgetId, intentLap, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.StartStopwatch, MainPendingIntent);
        updateViews.setOnClickPendingIntent(R.id.ResetStopwatch, StopPendingIntent);
        updateViews.setOnClickPendingIntent(R.id.btnStartApp, pendingIntent);
        updateViews.setOnClickPendingIntent(R.id.LapStopwatch, LapPendingIntent);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getBaseContext());
        // A failed push is dropped; the next tick or command draws the widget again.
        try {
            widgetManager.updateAppWidget(widgetId, updateViews);
        } catch (Throwable e) {
        }
    }

    /**
     * On Android O and later registers the low-importance channel the foreground notification
     * needs; its id must match CHANNEL_ONE_ID in onCreate. The name falls back to "Background
     * Notification" when the string resource can't be read.
     */
    private void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String  name = "Background";
            String channelid = "millenium_silent";
            NotificationManager    notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            CharSequence notificationWord = "Notification";
            try {
                notificationWord = getString(R.string.TaskNotif);
            } catch (Exception ignored) {
            }
            String channelName = name + " " + notificationWord;
            NotificationChannel mChannel = new NotificationChannel(channelid, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // -1 means no background color is set, so the notification view keeps its own.
        int WidgetBackground = SettingsStore.getInt(this,"BgColor", -1);
        String CHANNEL_ONE_ID = "millenium_silent";
        createChannel(this);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ONE_ID);
        mBuilder.setSmallIcon(R.drawable.ic_empt_notif);
        mBuilder.setPriority(Notification.PRIORITY_MIN);
        mBuilder.setContentIntent(pendingIntent);
        String notificationText = getText(R.string.StopWatch) + " [" + getText(R.string.Widget) + "]";
        try {
            RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.background_notif);
            notificationView.setTextViewText(R.id.status_text, notificationText);
            if (WidgetBackground != -1)
                notificationView.setInt(R.id.TimerNotifLay, "setBackgroundColor", WidgetBackground);
            mBuilder.setCustomContentView(notificationView);
        } catch (Exception a) {
            mBuilder.setContentTitle(notificationText);
        }
        Notification notification = mBuilder.build();
        try {
            // A failure to go foreground is only logged; setup below still runs.
            startForeground(4180, notification);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception a) {
            }
        }
        handler = new Handler(Objects.requireNonNull(Looper.myLooper()));
        // Fresh, empty lists, so saved times from an earlier instance are not carried over.
        runningFlags = new ArrayList<>();
        widgetIds = new ArrayList<>();
        lapCounts = new ArrayList<>();
        savedElapsed = new ArrayList<>();
        startIcon = R.drawable.ic_start;
        pauseIcon = R.drawable.ic_pause;
        startBackgroundBig = R.drawable.timer_start3;
        startBackgroundSmall = R.drawable.timer_start2;
        pauseBackground = R.drawable.timer_pause;
    }

    /**
     * Rounds by adding 5 ms, then splits whole seconds into hh:mm:ss with hours uncapped. E.g.
     * 3725000 ms gives 3725 s, 62 min, so 01:02:05; 59996 ms gives 60 s, so 00:01:00.
     */
    private String formatTime(long elapsed) {
        elapsed = (elapsed + 5) / 1000;
        int min = ((int)elapsed / 60);
        int hours = min / 60;
        min = min % 60;
        int sec = (int)elapsed % 60;
        String TimeString;
        TimeString = String.format(Locale.US,"%02d", hours) + ":" + String.format(Locale.US,"%02d", min)
                + ":" + String.format(Locale.US,"%02d", sec);
        return TimeString;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Big layout when TimerWidgetBig is true, normal otherwise; called on every command, so a
     * changed setting applies at the next draw.
     */
    private void chooseLayout() {
        boolean choice = SettingsStore.getBoolean(this, "TimerWidgetBig",false);
        layoutId = R.layout.stopwatch_widget_big;
        if (!choice)
            layoutId = R.layout.stopwatch_widget;

    }

    /**
     * One widget's tick loop. While its runningFlags entry is true it reposts itself; the first
     * run that sees false saves its state and ends the chain, so a pause only takes effect at the
     * next tick.
     */
    private class Ticker implements Runnable {
        final int widgetId;
        int listIndex, lapCount;
        boolean running;
        /**
         * lastTick and pausedAt are elapsedRealtime values, tickBase a wall-clock millisecond
         * offset from 0 to 999, accumulated the total in ms and pausedElapsed the ms since
         * pausedAt, shown as the lap time.
         */
        long lastTick, tickBase, accumulated, pausedElapsed, pausedAt;
        Ticker(int widgetId) {
            this.widgetId = widgetId;
        }

        /**
         * Both marks start at the same instant, so the first tick's step and lap time both count
         * from the start command.
         */
        void setBase(long current, long base) {
            lastTick = current;
            tickBase = base;
            pausedAt = current;
        }

        public void run() {
            String StopWatchElapsed, LapElapsed;
            try {
                listIndex = widgetIds.indexOf(widgetId);
                if (listIndex > -1) {
                    running = runningFlags.get(listIndex);
                    lapCount = lapCounts.get(listIndex);
                    // A fresh Ticker starts at 0, so its first run picks up the total saved at the
                    // last pause.
                    if (accumulated == 0) {
                        accumulated = savedElapsed.get(listIndex);
                    }
                }
                if (layoutId == 0) {
                    chooseLayout();
                }
                if (running) {
                    long current = SystemClock.elapsedRealtime();
                    // Adds the real time since the previous tick rather than a fixed second, so a
                    // late tick loses no time.
                    accumulated += (current - lastTick);
                    pausedElapsed = current - pausedAt;
                    lastTick = current;
                    StopWatchElapsed = formatTime(accumulated);

                    // Next tick lands on the same millisecond offset within the second
                    long delay = 1000 - ((current % 1000) - tickBase);
                    handler.postDelayed(this, delay);
                    LapElapsed = formatTime(pausedElapsed);
                    // Mode 0 with lap count -1 redraws both times but leaves the lap line alone.
                    updateWidget(StopWatchElapsed, LapElapsed, widgetId, 0, -1);
                } else {
                    // Every pause, laps included, adds one to the lap count. The time since
                    // lastTick is not added, so the saved total is the one from the last running
                    // tick, and nothing is reposted.
                    if (listIndex > -1) {
                        lapCount++;
                        // Stored as int ms, which holds up to about 24.8 days.
                        savedElapsed.set(listIndex, (int)accumulated);
                        lapCounts.set(listIndex, lapCount);
                    }
                    pausedAt = SystemClock.elapsedRealtime();
                    lastTick = pausedAt;
                    StopWatchElapsed = formatTime(accumulated);
                    LapElapsed = formatTime(pausedElapsed);
                    // Mode 2 shows the start and reset buttons and, for a count above 0, the lap
                    // line.
                    updateWidget(StopWatchElapsed, LapElapsed, widgetId, 2, lapCount);
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Clears and nulls the static lists and drops every pending tick and resume; until onCreate
     * runs again, startWidget returns right after drawing.
     */
    @Override
    public void onDestroy() {
        try {
            runningFlags.clear();
            widgetIds.clear();
            lapCounts.clear();
            savedElapsed.clear();
            widgetIds = null;
            runningFlags = null;
            lapCounts = null;
            savedElapsed = null;
        } catch (Exception e) {
        }
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) { }
        super.onDestroy();
    }

    /**
     * Clears the widget's flag, saved time and lap count and draws the reset layout. Once no widget
     * is running or holds a paused time, the whole service stops.
     */
    private void resetWidget(int widgetId) {
        elapsed = 0;
        ticker = new Ticker(widgetId);
        // Swapping in a fresh, never-posted Ticker and cancelling the old one ends the widget's
        // tick chain, so no tick saves a time over the zeros written below.
        handler.removeCallbacks(tickers.put(widgetId, ticker));
        // A lap still in its 1100 ms wait would otherwise restart the widget after the reset.
        handler.removeCallbacks(resumes.remove(widgetId));
        // An unknown widget is only redrawn; the lists stay as they are.
        if (widgetIds.contains(widgetId)) {
            int index = widgetIds.indexOf(widgetId);
            runningFlags.set(index, false);
            savedElapsed.set(index, 0);
            lapCounts.set(index, 0);
        }
        String StopwatchTime = formatTime(0);
        String Lap = StopwatchTime;
        updateWidget(StopwatchTime, Lap, widgetId, 3, 0);
        // A paused widget keeps the service, and with it the lists that hold its time, alive.
        if (!runningFlags.contains(true) && Collections.frequency(savedElapsed, 0) == savedElapsed.size()) {
            // E.g. one widget paused at 5000 ms and one reset gives 1 zero of 2, so the service
            // stays; once both hold 0 and none runs, it stops.
            stopService();
        }
    }

    /**
     * Marks the widget running, adding its entries on first use, and posts a new Ticker whose
     * first tick follows the same delay rule as later ones. i is 1 for a resume after a lap, 0 for
     * a plain start.
     */
    private void startWidget(long current, long base, int widgetId, int i) {
        // Only the millisecond part of the wall clock is kept, e.g. a base ending in 123 gives
        // 123.
        long tickBase = base % 1000;
        if (i == 1) {
            // On a resume, current was captured at the lap command, so the first tick adds the
            // 1100 ms wait, these 500 ms and its own delay to the total.
            current = current - 500;
        }
        String StopwatchTime = formatTime(elapsed);
        String Lap = formatTime(0);
        // Mode 1 sets no time text, so only the buttons change until the first tick draws the
        // time.
        updateWidget(StopwatchTime, Lap, widgetId, 1, 0);
        // The lists are null after onDestroy; the drawing above has still happened.
        if (widgetIds == null) {
            return;
        }
        if (widgetIds.contains(widgetId)) {
            int index = widgetIds.indexOf(widgetId);
            runningFlags.set(index, true);
        } else {
            // All four lists grow together, so the new widget's entries share one index.
            runningFlags.add(true);
            lapCounts.add(0);
            savedElapsed.add(0);
            widgetIds.add(widgetId);
            lapCounts.size();
        }
        ticker = new Ticker(widgetId);
        ticker.setBase(current, tickBase);
        // The widget's previous ticker, if still scheduled, gives way to the new one.
        handler.removeCallbacks(tickers.put(widgetId, ticker));
        long delay = 1000 - ((current % 1000) - tickBase);
        handler.postDelayed(ticker, delay);
    }

    private void resumeWidget(long current, long base, int widgetId) {
        startWidget(current, base, widgetId, 1);
    }

    /**
     * Only clears the flag; the widget's Ticker does the saving and redraw on its next run. An
     * unknown widget gets a paused entry with zero time and laps.
     */
    private void pauseWidget(int widgetId) {
        if (widgetIds.contains(widgetId)) {
            int index = widgetIds.indexOf(widgetId);
            runningFlags.set(index, false);
        } else {
            runningFlags.add(false);
            lapCounts.add(0);
            savedElapsed.add(0);
            widgetIds.add(widgetId);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long current, base;
        if (intent != null) {

            int StartStopwatch = 0;
            try {
                // requireNonNull throws when there are no extras; the catch leaves the code at 0,
                // so the command is dropped.
                widgetId = Objects.requireNonNull(intent.getExtras()).getInt("widgetId", 0);
                if (widgetId == 0) {
                    return START_STICKY;
                }
                StartStopwatch = intent.getExtras().getInt("StopWatchStart");
            } catch (Exception e) {
            }

            // StopWatchStart: 1 start, 2 pause, 4 lap, 7 reset
            if (StartStopwatch > 0) {
                chooseLayout();
                // Both clocks are read once here and passed on, so a lap's later resume uses this
                // press's time.
                base = System.currentTimeMillis();
                current = SystemClock.elapsedRealtime();
                switch (StartStopwatch) {
                    case 1:
                        startWidget(current, base, widgetId, 0);
                        break;
                    case 2:
                        pauseWidget(widgetId);
                        break;
                    case 4:
                        scheduleResume(current, base, widgetId);
                        break;
                    case 7:
                        resetWidget(widgetId);
                        break;
                }
            }
        }
        return START_STICKY;
    }

    /**
     * Lap: pause now, then start again 1100 ms later with the timestamps captured for this
     * command, unless a reset comes first.
     */
    private void scheduleResume(long current, long base, int widgetId) {
        pauseWidget(widgetId);
        Runnable resume = () -> resumeWidget(current, base, widgetId);
        // A second lap within the 1100 ms replaces the pending resume, so only the latest one
        // restarts the widget.
        handler.removeCallbacks(resumes.put(widgetId, resume));
        handler.postDelayed(resume, 1100);
    }

    /**
     * Removes the notification and stops the service, which leads to onDestroy.
     */
    private void stopService() {
        try {
            stopForeground(true);
        } catch (Exception a) {
        }
        try {
            stopSelf();
        } catch (Exception a) {
        }
    }
}
