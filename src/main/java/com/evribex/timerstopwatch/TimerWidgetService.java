/*
 * Runs the countdowns of timer widgets in a foreground service. onStartCommand turns widget button
 * and alarm intents into one Ticker per widget, and each Ticker reposts itself on a main-thread
 * handler to redraw its widget when the shown second changes. The static widgetIds and
 * timerRunning lists are shared with TimerWidgetProvider, which can clear a flag to halt a ticker
 * on its next tick. Every start or restart writes the TimersWidgets row and sets an exact wakeup
 * alarm for the end. A device that sleeps through handler ticks therefore still gets an intent
 * without extras, which makes every ticker catch up. When no flag is left true, the service leaves
 * the foreground and stops.
 */
package com.evribex.timerstopwatch;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Foreground service that counts down every running timer widget from one handler and redraws
 * each widget once a second.
 */
public class TimerWidgetService extends Service {
    // Parallel lists: the widget at index i runs while timerRunning.get(i) is true.
    static List<Integer> widgetIds;
    /**
     * Both lists are created in onCreate and set to null in onDestroy, so every reader checks for
     * null first.
     */
    static List<Boolean> timerRunning;
    /**
     * Live tickers by widget id. A widget has at most one, because the start branch stops any old
     * ticker before putting in a new one.
     */
    private final HashMap<Integer, Ticker> tickers = new HashMap<>();
    /**
     * The handler uses the main looper, so ticks, row writes and widget updates all run on the
     * main thread.
     */
    private Handler handler;

    /**
     * One countdown per widget, holding the start command's extras. It reposts itself until zero
     * or until its timerRunning flag is cleared (TimerWidgetProvider does so for removed widgets).
     */
    private class Ticker implements Runnable {
        final int widgetId;
        final Intent intent;
        /**
         * Full countdown length in milliseconds, parsed once from the TimerTime text; every
         * automatic restart begins from it.
         */
        final long duration;
        /**
         * repeatsLeft starts at TimerRepeatNum and drops by one per automatic restart. color stays
         * 0 when no row or column is found.
         */
        int repeatsLeft, color, appChoice;
        String ringTitle, appPackage;
        /**
         * End moment on the elapsedRealtime clock, which keeps counting in deep sleep and ignores
         * wall-clock changes.
         */
        long endAt;

        Ticker(int widgetId, Intent intent) {
            this.widgetId = widgetId;
            this.intent = intent;
            duration = ResetTimersService.parseDurationMillis(intent.getStringExtra("TimerTime"));
            repeatsLeft = intent.getIntExtra("TimerRepeatNum", 0);
            ringTitle = intent.getStringExtra("TimerRingName");
            // Packed launch-app data: title//>--<//package//>--<//label//>--<//choice
            try {
                // A title without separators splits into one part and leaves appPackage null. A
                // null title throws and is swallowed. Either way launchApp then does nothing.
                String[] split = ringTitle.split("//>--<//");
                if (split.length == 4) {
                    ringTitle = split[0];
                    appPackage = split[1];
                    // Part 2, the label, is not used here. A non-numeric choice throws after title
                    // and package are already set, leaving appChoice 0, which means launch at
                    // start.
                    appChoice = Integer.parseInt(split[3]);
                }
            } catch (Exception ignored) {
            }
            // The try-with-resources closes the cursor and then the helper; any database error
            // leaves color at 0.
            try (TimerDbHelper timerDbHelper = new TimerDbHelper(TimerWidgetService.this);
                 Cursor cursor = timerDbHelper.getWritableDatabase().query("TimersWidgets", new String[]{"TimerWidgetColor"},
                         "TimerWidgetAppID=?", new String[]{String.valueOf(widgetId)}, null, null, null)) {
                if (cursor.moveToFirst()) color = cursor.getInt(0);
            } catch (Exception ignored) {
            }
        }

        // The row's start time is the moment a full countdown would have begun, as the boot
        // restore expects.
        void begin(long left) {
            endAt = SystemClock.elapsedRealtime() + left;
            // left is the time still to run. For example, duration 60000 and left 45000 set the
            // end 45 s from now and store a wall-clock start 15 s in the past.
            writeRow(widgetId, 1, System.currentTimeMillis() - (duration - left));
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The alarm fires even in Doze. Because endIntent returns the same
                    // PendingIntent for a widget, each call replaces that widget's earlier alarm.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, endAt, endIntent(widgetId));
                } else {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, endAt, endIntent(widgetId));
                }
            } catch (Exception ignored) {
            }
        }

        public void run() {
            // The index is looked up on every tick, since the provider may clear the flag or
            // onDestroy may null the lists between ticks.
            int index = widgetIds == null ? -1 : widgetIds.indexOf(widgetId);
            if (index < 0 || !timerRunning.get(index)) {
                stopWidget(this, false);
                stopIfIdle();
                return;
            }
            long left = endAt - SystemClock.elapsedRealtime();
            // Delays run from 1 to 1000 ms. For example, with 1500 ms left it draws 2499 and waits
            // 500; at 1000 left it draws 1999 and waits 1000.
            if (left > 0) {
                // Whole seconds rounded up, so the last second shows 00:00:01 rather than zero
                drawWidget(this, TimerService.formatTime(left + 999));
                // Next tick when the shown second changes
                handler.postDelayed(this, (left - 1) % 1000 + 1);
                return;
            }
            // Reached once the end has passed, whether through a tick or the end alarm catching
            // up. The alarm broadcast goes out before any restart.
            sendAlarm(this);
            launchApp(this, 1);
            // With auto restart on, a TimerRepeatNum of 0 restarts at every end without limit.
            // Otherwise repeatsLeft counts down: 2 gives two restarts, and the third end stops.
            int repeatNum = intent.getIntExtra("TimerRepeatNum", 0);
            if (intent.getIntExtra("TimerAutoStateNum", 0) == 1 && (repeatNum == 0 || repeatsLeft > 0)) {
                repeatsLeft--;
                begin(duration);
                // begin has already reset the end alarm and row. run draws the fresh full time and
                // posts the next tick.
                run();
            } else {
                stopWidget(this, true);
                stopIfIdle();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // -1 means no stored background colour, and the layout default is kept.
        int background = SettingsStore.getInt(this, "BgColor", -1);
        // The channel must exist on O and later before a notification can use it. Low importance
        // keeps this notice silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("millenium_silent",
                    "Background " + getString(R.string.TaskNotif), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "millenium_silent");
        builder.setSmallIcon(R.drawable.ic_empt_notif);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0));
        String text = getText(R.string.Timer) + " [" + getText(R.string.Widget) + "]";
        // Uses the custom layout, falling back to a plain title when the RemoteViews cannot be
        // built.
        try {
            RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.background_notif);
            notificationView.setTextViewText(R.id.status_text, text);
            if (background != -1)
                notificationView.setInt(R.id.TimerNotifLay, "setBackgroundColor", background);
            builder.setCustomContentView(notificationView);
        } catch (Exception e) {
            builder.setContentTitle(text);
        }
        try {
            // A failure to enter the foreground is swallowed, so the countdowns still start.
            startForeground(4190, builder.build());
        } catch (Exception ignored) {
        }
        handler = new Handler(Looper.getMainLooper());
        // Fresh lists on every creation. A sticky restart therefore begins with nothing running
        // and stops itself in onStartCommand.
        widgetIds = new ArrayList<>();
        timerRunning = new ArrayList<>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        // Cancels every pending tick before the shared lists are cleared.
        handler.removeCallbacksAndMessages(null);
        widgetIds = null;
        timerRunning = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getIntExtra("AddTime", 0) == 1) {
            Ticker ticker = tickers.get(intent.getIntExtra("widgetId", 0));
            if (ticker != null) {
                // Removes the pending tick so that the run below does not leave the same ticker
                // posted twice. A widget with no ticker ignores AddTime.
                handler.removeCallbacks(ticker);
                // For example, 12 s left and TimersBackDur 30 give begin(42000), which also moves
                // the end alarm and the stored start time.
                ticker.begin(ticker.endAt - SystemClock.elapsedRealtime() + SettingsStore.getInt(this, "TimersBackDur", 30) * 1000L);
                ticker.run();
            }
        } else if (intent != null && intent.getExtras() != null) {
            // Button intents from the widget: reset (StartTimer 0) only stops and redraws, while
            // StartTimer 2 stops any running ticker and starts anew. A missing id reads as 0 and
            // starts nothing.
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            Ticker ticker = tickers.get(widgetId);
            if (ticker != null) stopWidget(ticker, true);
            if (widgetId != 0 && intent.getIntExtra("StartTimer", 0) == 2) {
                ticker = new Ticker(widgetId, intent);
                tickers.put(widgetId, ticker);
                // Reuses a widget's slot when it ran before, so the parallel lists hold each id
                // once.
                int index = widgetIds.indexOf(widgetId);
                if (index > -1) {
                    timerRunning.set(index, true);
                } else {
                    widgetIds.add(widgetId);
                    timerRunning.add(true);
                }
                // Progress is time already spent. For example, duration 60000 and progress 20000
                // start with 40 s left.
                int progress = intent.getIntExtra("TimerProgress", 0);
                ticker.begin(ticker.duration - progress);
                // A restore after reboot carries progress and is no fresh start
                if (progress == 0) launchApp(ticker, 0);
                ticker.run();
            }
        } else {
            // The end alarm (no extras): catch up tickers the sleeping device held back
            for (Ticker ticker : new ArrayList<>(tickers.values())) {
                handler.removeCallbacks(ticker);
                ticker.run();
            }
        }
        // Checked after every command, including a reset of the last widget or a sticky restart
        // with a null intent.
        stopIfIdle();
        // On a sticky restart the system passes a null intent, which takes the last branch.
        return START_STICKY;
    }

    private void stopIfIdle() {
        // An empty list counts as idle; null means the service is already destroyed.
        if (timerRunning != null && !timerRunning.contains(true)) {
            try {
                stopForeground(true);
            } catch (Exception ignored) {
            }
            stopSelf();
        }
    }

    private PendingIntent endIntent(int widgetId) {
        // TimerWidgetProvider cancels this one (same request code, no extras) when the widget goes
        return PendingIntent.getService(this, 50000 + widgetId, new Intent(this, TimerWidgetService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void stopWidget(Ticker ticker, boolean redraw) {
        handler.removeCallbacks(ticker);
        tickers.remove(ticker.widgetId);
        int index = widgetIds == null ? -1 : widgetIds.indexOf(ticker.widgetId);
        if (index > -1) timerRunning.set(index, false);
        // Marks the row not running with start time 0.
        writeRow(ticker.widgetId, 0, 0);
        try {
            ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(endIntent(ticker.widgetId));
        } catch (Exception ignored) {
        }
        // Redraws with the full TimerTime text, so a stopped widget shows its whole duration
        // again.
        if (redraw) drawWidget(ticker, ticker.intent.getStringExtra("TimerTime"));
    }

    private void writeRow(int widgetId, int run, long startTime) {
        // Only updates an existing row: a widget without a row gets none, and database errors are
        // swallowed.
        try (TimerDbHelper timerDbHelper = new TimerDbHelper(this)) {
            ContentValues values = new ContentValues();
            values.put("TimerWidgetRun", run);
            values.put("TimerWidgetStartTime", startTime);
            timerDbHelper.getWritableDatabase().update("TimersWidgets", values, "TimerWidgetAppID=?", new String[]{String.valueOf(widgetId)});
        } catch (Exception ignored) {
        }
    }

    // The alarm extras TimerSnoozeReceiver, TimerNotifService and TimerAlarm read
    private void sendAlarm(Ticker ticker) {
        Intent intent = ticker.intent;
        Intent alarm = new Intent(this, TimerSnoozeReceiver.class);
        // TimerID equals the end alarm's request code; the notification id uses 500000 plus the
        // widget id.
        alarm.putExtra("TimerID", 50000 + ticker.widgetId);
        alarm.putExtra("TimerNotifID", 500000 + ticker.widgetId);
        alarm.putExtra("mAppWidgetId", ticker.widgetId);
        alarm.putExtra("StartTime", intent.getStringExtra("TimerTime"));
        alarm.putExtra("TimerTitle", intent.getStringExtra("TimerTitle"));
        alarm.putExtra("TimerRingName", ticker.ringTitle);
        alarm.putExtra("TimerRingtonePath", intent.getStringExtra("TimerRingtonePath"));
        // The defaults apply when the start intent lacks these extras.
        alarm.putExtra("TimerRingDuration", intent.getIntExtra("TimerRingDuration", 300));
        alarm.putExtra("TimerVibrDuration", intent.getIntExtra("TimerVibrDuration", 60000));
        // Some keys change on the way: TimerVolValue becomes TimerVolValueNumb, TimerRingCheckNum
        // becomes TimerRingtoneNum, TimerVibrStateNum becomes TimerVibration and TimerAutoStateNum
        // becomes AutoRestartNum.
        alarm.putExtra("TimerVolValueNumb", intent.getIntExtra("TimerVolValue", 50));
        alarm.putExtra("TimerRingtoneNum", intent.getIntExtra("TimerRingCheckNum", 0));
        alarm.putExtra("TimerVibration", intent.getIntExtra("TimerVibrStateNum", 0));
        alarm.putExtra("AutoRestartNum", intent.getIntExtra("TimerAutoStateNum", 0));
        sendBroadcast(alarm);
    }

    // Opens the packed app when its choice (0 start, 1 end, 2 both) covers this moment
    private void launchApp(Ticker ticker, int moment) {
        // For example, choice 1 opens the app only at the end (moment 1), while choice 2 opens it
        // at both start and end.
        if (ticker.appPackage == null || (ticker.appChoice != moment && ticker.appChoice != 2)) return;
        try {
            // getLaunchIntentForPackage returns null for a package with no launch activity. The
            // exception that follows is swallowed and nothing opens.
            Intent app = getPackageManager().getLaunchIntentForPackage(ticker.appPackage);
            app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(app);
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws the widget as TimerWidgetProvider does, with the given time text, since an update
     * replaces everything the provider set.
     */
    private void drawWidget(Ticker ticker, String time) {
        int widgetId = ticker.widgetId;
        Intent intent = ticker.intent;
        int layout = SettingsStore.getBoolean(this, "TimerWidgetBig", false) ? R.layout.timer_widget_big : R.layout.timer_widget;
        RemoteViews views = new RemoteViews(getPackageName(), layout);
        try {
            views.setInt(R.id.label_bg, "setColorFilter", ticker.color);
        } catch (Exception ignored) {
        }
        try {
            // Turns a transparency percent into an alpha of 0 to 255 by integer math; for example,
            // 100 gives 255 and 50 gives 127.
            views.setInt(R.id.label_bg, "setImageAlpha", SettingsStore.getInt(this, "TimerWidgetTransparency", 100) * 255 / 100);
        } catch (Exception ignored) {
        }
        views.setTextViewText(R.id.TimerTime, time);
        views.setTextViewText(R.id.TimerTitle, intent.getStringExtra("TimerTitle"));
        boolean repeat = intent.getIntExtra("TimerAutoStateNum", 0) == 1;
        int repeatNum = intent.getIntExtra("TimerRepeatNum", 0);
        views.setViewVisibility(R.id.TimerRepeatNumTxt, repeatNum != 0 && repeat ? View.VISIBLE : View.GONE);
        // Shows the configured count plus one, not repeatsLeft; for example, TimerRepeatNum 2
        // shows [3].
        views.setTextViewText(R.id.TimerRepeatNumTxt, "[" + (repeatNum + 1) + "]");
        views.setViewVisibility(R.id.TimerAlarmIcon, intent.getIntExtra("TimerRingCheckNum", 0) == 1 ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.VibrateIcon, intent.getIntExtra("TimerVibrStateNum", 0) == 1 ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.NotifIcon, intent.getIntExtra("TimerNotifStateNum", 0) == 1 ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.RepeatIcon, repeat ? View.VISIBLE : View.GONE);

        // The same intents and request codes as TimerWidgetProvider
        Intent startIntent = new Intent(intent).putExtra("TimerProgress", 0);
        // Start resends the ticker's own extras with progress 0, so it restarts from the full
        // duration. Reset sends StartTimer 0, which stops the timer. Request codes widgetId,
        // -widgetId and widgetId + 150000 keep the three buttons apart.
        Intent resetIntent = new Intent(this, TimerWidgetService.class).putExtra("StartTimer", 0)
                .putExtra("TimerTime", intent.getStringExtra("TimerTime")).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Intent addTimeIntent = new Intent(this, TimerWidgetService.class).putExtra("AddTime", 1).putExtra("widgetId", widgetId);
        Intent configIntent = new Intent(this, TimerWidgetConfigActivity.class).putExtras(intent)
                .putExtra("BgColor", ticker.color).putExtra("TimerTimeStr", intent.getStringExtra("TimerTime"))
                .putExtra("TimerLabel", intent.getStringExtra("TimerTitle")).putExtra("TimerRingTitle", intent.getStringExtra("TimerRingName"))
                .putExtra("TimerWidgetAppID", widgetId);
        // The data is unique to the current millisecond, so this settings PendingIntent with
        // request code 0 is not shared with, or overwritten by, other widgets' buttons.
        configIntent.setData(Uri.parse("tel:/" + (int) System.currentTimeMillis()));
        // On O and later the buttons start the service as a foreground service, since the widget
        // starts it from the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            views.setOnClickPendingIntent(R.id.StartTimer, PendingIntent.getForegroundService(this, widgetId, startIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            views.setOnClickPendingIntent(R.id.ResetTimer, PendingIntent.getForegroundService(this, -widgetId, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            views.setOnClickPendingIntent(R.id.AddTime, PendingIntent.getForegroundService(this, widgetId + 150000, addTimeIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            views.setOnClickPendingIntent(R.id.StartTimer, PendingIntent.getService(this, widgetId, startIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            views.setOnClickPendingIntent(R.id.ResetTimer, PendingIntent.getService(this, -widgetId, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            views.setOnClickPendingIntent(R.id.AddTime, PendingIntent.getService(this, widgetId + 150000, addTimeIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        views.setOnClickPendingIntent(R.id.btnStartApp, PendingIntent.getActivity(this, widgetId + 250000, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.btnTimerSettings, PendingIntent.getActivity(this, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        try {
            // Each update replaces the whole widget view; failures are swallowed.
            AppWidgetManager.getInstance(this).updateAppWidget(widgetId, views);
        } catch (Exception ignored) {
        }
    }
}
