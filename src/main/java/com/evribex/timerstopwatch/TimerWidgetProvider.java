/*
 * Draws and wires the home-screen timer widgets, and cleans up after removed ones. On update,
 * updateWidgets reads every row of the TimersWidgets table and matches rows to the given widget
 * IDs by their TimerWidgetAppID column. For each match it builds a RemoteViews whose buttons fire
 * PendingIntents: start, reset and add-time go to TimerWidgetService, the settings button opens
 * TimerWidgetConfigActivity with the row's values, and another button opens MainActivity. On
 * deletion, cleanupWidgets stops the matching timers in TimerWidgetService's shared lists, cancels
 * their alarms and deletes their table rows.
 */
package com.evribex.timerstopwatch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimerWidgetProvider extends AppWidgetProvider {

    /**
     * Widgets with no matching row are left untouched, and only the first matching row per widget
     * is used because of the break after updateAppWidget.
     */
    private void updateWidgets(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
        // configIntent and the service intent are created once and reused for every widget; each
        // match overwrites all of their extras before new PendingIntents are made from them.
        final Intent configIntent = new Intent(context, TimerWidgetConfigActivity.class);
        final Intent appIntent = new Intent(context, MainActivity.class);

        final Intent intent = new Intent(context, TimerWidgetService.class);
        // StartTimer 2 marks the start button, while pauseIntent below sends 0 for the reset
        // button; the value is set again inside the loop for each widget.
        intent.putExtra("StartTimer", 2);

        String TimerTime, TimerTitle, TimeRingName, TimerRingtone;
        int TimerRingDuration, TimerVibDuration, TimerVol, TimerRingCheckNum, TimerVibStateNum, TimerNotifStateNum, TimerAutoStateNum;
        int TimerAppID, TimerRepeatNum;

        // The projection order fixes the column indexes read below: 0 is TWidmid, 1 the title, 3
        // the time, up to 14 the colour and 15 the widget ID, so inserting a column shifts every
        // later index.
        try (TimerDbHelper timerDbHelper = new TimerDbHelper(context);
             Cursor widgetCursor = timerDbHelper.getWritableDatabase().query( // Query TimersWidgets table, returns all widgets
                     "TimersWidgets",
                     new String[]{"TWidmid", "TimerWidgetTitle", "TimerWidgetRun", "TimerWidgetTime", "TimerWidgetRingName", "TimerWidgetRingPath", "TimerWidgetRingDuration",
                             "TimerWidgetVibrDuration", "TimerWidgetRingVolume", "TimerWidgetSoundCheck",
                             "TimerWidgetVibrateCheck", "TimerWidgetNotifCheck", "TimerWidgetRestartCheck", "TimerWidgetRepeatNum", "TimerWidgetColor", "TimerWidgetAppID"},
                     null,
                     null,
                     null,
                     null,
                     null,
                     null)
        ) {
            if (widgetCursor != null) {
                // An exception anywhere in the loop ends the update of the remaining widgets in
                // this call, and the catch below does not report it.
                try {
                    // The row count is read once, and each widget ID scans the rows from position
                    // 0, so the work grows as widgets times rows.
                    int count = widgetCursor.getCount();
                    // For every Widget ID
                    for (int i = 0, appWidgetIdsLength = appWidgetIds.length; i < appWidgetIdsLength; i++) {
                        int appWidgetId = appWidgetIds[i];

                        // Look for the row of this widget
                        for (int j = 0; j < count; j++) {
                            widgetCursor.moveToPosition(j);
                            // Column 15 is TimerWidgetAppID, the home-screen widget ID the row was
                            // saved for.
                            TimerAppID = widgetCursor.getInt(15);
                            // If current Widget ID == The Widget ID from the DB, then read its values
                            if (appWidgetId == TimerAppID) {
                                // Fetch Widget info from DB
                                TimerTitle = widgetCursor.getString(1);
                                TimerTime = widgetCursor.getString(3);
                                TimeRingName = widgetCursor.getString(4);
                                TimerRingtone = widgetCursor.getString(5);
                                TimerRingDuration = widgetCursor.getInt(6);
                                TimerVibDuration = widgetCursor.getInt(7);
                                TimerVol = widgetCursor.getInt(8);
                                TimerRingCheckNum = widgetCursor.getInt(9);
                                TimerVibStateNum = widgetCursor.getInt(10);
                                TimerNotifStateNum = widgetCursor.getInt(11);
                                TimerAutoStateNum = widgetCursor.getInt(12);
                                TimerRepeatNum = widgetCursor.getInt(13);
                                // Column 14, the colour, is passed to the config screen and also
                                // tints the label background below.
                                int TimerWidgetBgColor = widgetCursor.getInt(14);
                                // PutExtra - sent to Config Activity
                                configIntent.putExtra("BgColor", TimerWidgetBgColor); //BG colour
                                configIntent.putExtra("TimerTimeStr", TimerTime); // Time
                                configIntent.putExtra("TimerLabel", TimerTitle); // Label
                                configIntent.putExtra("TimerRingTitle", TimeRingName); // Ringtone Name
                                configIntent.putExtra("TimerRingtonePath", TimerRingtone); // Ring Path
                                configIntent.putExtra("TimerRingDuration", TimerRingDuration); // Duration
                                configIntent.putExtra("TimerVibrDuration", TimerVibDuration); // Vibration Duration
                                configIntent.putExtra("TimerVolValue", TimerVol); // Volume
                                configIntent.putExtra("TimerRingCheckNum", TimerRingCheckNum); //PlaySound CHK
                                configIntent.putExtra("TimerVibrStateNum", TimerVibStateNum); //Vibrate CHK
                                configIntent.putExtra("TimerNotifStateNum", TimerNotifStateNum); //Notification CHK
                                configIntent.putExtra("TimerAutoStateNum", TimerAutoStateNum); //Restart as New CHK
                                configIntent.putExtra("TimerRepeatNum", TimerRepeatNum); //Timer Circular Repeat
                                configIntent.putExtra("TimerWidgetAppID", TimerAppID); // Widget App ID
                                // Give to the service
                                intent.putExtra("StartTimer", 2); // For start timer
                                intent.putExtra("TimerTime", TimerTime);
                                intent.putExtra("TimerTitle", TimerTitle);
                                intent.putExtra("TimerRingName", TimeRingName); // Ringtone Name
                                intent.putExtra("TimerRingtonePath", TimerRingtone);
                                intent.putExtra("TimerRingDuration", TimerRingDuration); // Duration
                                intent.putExtra("TimerVibrDuration", TimerVibDuration); // Vibration Duration
                                intent.putExtra("TimerVolValue", TimerVol); // Volume
                                intent.putExtra("TimerRingCheckNum", TimerRingCheckNum); //PlaySound CHK
                                intent.putExtra("TimerVibrStateNum", TimerVibStateNum); //Vibrate CHK
                                intent.putExtra("TimerNotifStateNum", TimerNotifStateNum); //Notification CHK
                                intent.putExtra("TimerAutoStateNum", TimerAutoStateNum); //Restart as New CHK
                                intent.putExtra("TimerRepeatNum", TimerRepeatNum); //Timer Circular Repeat
                                intent.putExtra("TimerProgress", 0);
                                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId); // Widget ID

                                // The reset intent carries only the command, the time string and
                                // the widget ID.
                                final Intent pauseIntent = new Intent(context, TimerWidgetService.class);
                                pauseIntent.putExtra("StartTimer", 0);
                                pauseIntent.putExtra("TimerTime", TimerTime);
                                pauseIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                                PendingIntent startPendingIntent;
                                PendingIntent pausePendingIntent;

                                // From Android O a service started from the background has to be
                                // started as a foreground service, so getForegroundService is used
                                // there and getService on older versions.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // Request codes keep each widget's PendingIntents apart: start
                                    // uses the widget ID and reset its negative, so widget 42 gets
                                    // 42 and -42. Two widgets with the same code would share one
                                    // PendingIntent, and FLAG_UPDATE_CURRENT would let the later
                                    // widget overwrite its extras.
                                    startPendingIntent = PendingIntent.getForegroundService(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    pausePendingIntent = PendingIntent.getForegroundService(context, -appWidgetId, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                } else {
                                    startPendingIntent = PendingIntent.getService(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    pausePendingIntent = PendingIntent.getService(context, -appWidgetId, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                }

                                // The config activity receives the widget ID both as
                                // TimerWidgetAppID and under the standard widget-ID extra key.
                                configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                                final Intent addTimeIntent = new Intent(context, TimerWidgetService.class);
                                // The add-time intent uses its own keys, AddTime and widgetId,
                                // rather than StartTimer and the standard widget-ID extra.
                                addTimeIntent.putExtra("AddTime", 1);
                                addTimeIntent.putExtra("widgetId", appWidgetId);

                                // A fresh data URI makes the intent differ by filterEquals, and the
                                // widget ID as request code keeps widgets updated in the same
                                // millisecond apart, so each gets a PendingIntent carrying its own
                                // extras. The int cast of the millisecond time may wrap to a
                                // negative value, which is harmless here.
                                configIntent.setData(Uri.parse("tel:/" + (int) System.currentTimeMillis())); // Avoid Intents to be reused on multiple clicks
                                final PendingIntent configPendingIntent = PendingIntent.getActivity(context, appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                // The offsets move these request codes away from the bare widget
                                // IDs used by start and config; for widget 42 the app button uses
                                // 250042 and add-time uses 150042.
                                final PendingIntent appPendingIntent = PendingIntent.getActivity(context, appWidgetId + 250000, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                PendingIntent addTimePendingIntent;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    addTimePendingIntent = PendingIntent.getForegroundService(context, appWidgetId + 150000, addTimeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                } else {
                                    addTimePendingIntent = PendingIntent.getService(context, appWidgetId + 150000, addTimeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                }

                                // One shared setting picks the big or normal layout, so every
                                // widget updated here gets the same layout.
                                boolean BigWidget = SettingsStore.getBoolean(context, "TimerWidgetBig", false);
                                int TimerWidget;
                                TimerWidget = BigWidget ? R.layout.timer_widget_big : R.layout.timer_widget;

                                RemoteViews views = new RemoteViews(context.getPackageName(), TimerWidget);

                                // Failures in setting the tint are ignored, so the text and
                                // buttons are still set.
                                try {
                                    views.setInt(R.id.label_bg, "setColorFilter", TimerWidgetBgColor);
                                } catch (Exception e) {
                                }
                                try {
                                    // The stored transparency is a percentage scaled to an alpha
                                    // of 0–255 with integer math: the default 100 gives 255, 60
                                    // gives 153 and 0 gives fully transparent.
                                    views.setInt(R.id.label_bg, "setImageAlpha", SettingsStore.getInt(context, "TimerWidgetTransparency", 100) * 255 / 100);
                                } catch (Exception e) {
                                }

                                views.setTextViewText(R.id.TimerTime, TimerTime);
                                views.setTextViewText(R.id.TimerTitle, TimerTitle);

                                // Widget Settings State Icons
                                boolean PlaySound = TimerRingCheckNum == 1;
                                boolean VibrateIcon = TimerVibStateNum == 1;
                                boolean NotifIcon = TimerNotifStateNum == 1;
                                boolean RepeatIcon = TimerAutoStateNum == 1;

                                // Set Repeat Num Text
                                if (TimerRepeatNum == 0) {
                                    views.setViewVisibility(R.id.TimerRepeatNumTxt, View.GONE);
                                } else {
                                    views.setViewVisibility(R.id.TimerRepeatNumTxt, RepeatIcon ? View.VISIBLE : View.GONE);
                                    views.setTextViewText(R.id.TimerRepeatNumTxt, "[" + (TimerRepeatNum + 1) + "]");
                                }

                                // Set Images Views
                                views.setViewVisibility(R.id.TimerAlarmIcon, PlaySound ? View.VISIBLE : View.GONE);
                                views.setViewVisibility(R.id.VibrateIcon, VibrateIcon ? View.VISIBLE : View.GONE);
                                views.setViewVisibility(R.id.NotifIcon, NotifIcon ? View.VISIBLE : View.GONE);
                                views.setViewVisibility(R.id.RepeatIcon, RepeatIcon ? View.VISIBLE : View.GONE);

                                // Click Listeners
                                views.setOnClickPendingIntent(R.id.btnStartApp, appPendingIntent);
                                views.setOnClickPendingIntent(R.id.btnTimerSettings, configPendingIntent);

                                views.setOnClickPendingIntent(R.id.StartTimer, startPendingIntent); // Start button
                                views.setOnClickPendingIntent(R.id.ResetTimer, pausePendingIntent); // Reset button

                                views.setOnClickPendingIntent(R.id.AddTime, addTimePendingIntent); // Add Time Widget
                                // Pushes the complete view, replacing whatever this widget showed
                                // before.
                                mgr.updateAppWidget(appWidgetId, views);

                                // Stops scanning rows for this widget and moves on to the next ID.
                                break;
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // The system passes the widget IDs that need an update, and all of them are served from
        // the single query in updateWidgets.
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(@NonNull final Context context, @NonNull final int[] appWidgetIds) {
        // Cleanup runs before the base call, using the IDs just removed from the home screen.
        cleanupWidgets(context, appWidgetIds);
        super.onDeleted(context, appWidgetIds);
    }

    private void cleanupWidgets(@NonNull final Context context, @NonNull final int[] appWidgetIds) {
        // Boxes the removed IDs into a list so contains() can test them. Arrays.asList over a
        // sized array of nulls gives a list of the right length to fill by index.
        final List<Integer> osAppWidgetIds = new ArrayList<>(Arrays.asList(new Integer[appWidgetIds.length]));
        for (int i = 0; i < appWidgetIds.length; i++) {
            osAppWidgetIds.set(i, appWidgetIds[i]);
        }

        // TimerWidgetService.widgetIds and timerRunning are used as parallel lists: position i in
        // both refers to the same widget, so the running flag is cleared at the index where the ID
        // was found.
        if (TimerWidgetService.widgetIds != null) {
            for (int i = 0, rLength = TimerWidgetService.widgetIds.size(); i < rLength; i++) {
                int appWidgetId = TimerWidgetService.widgetIds.get(i);
                if (osAppWidgetIds.contains(appWidgetId)) {
                    // Stop any currently-active timer of this widget
                    TimerWidgetService.timerRunning.set(i, false);
                    // Rebuilds a PendingIntent with request code 50000 plus the widget ID, so
                    // widget 42 uses 50042, and cancels any alarm registered under a matching one.
                    // Extras take no part in that match, so a bare intent to the service is
                    // enough.
                    PendingIntent pi = PendingIntent.getService(context, 50000 + appWidgetId, new Intent(context, TimerWidgetService.class), 0);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (pi != null) {
                        alarmManager.cancel(pi);
                    }
                }
            }
        }

        // Remove a widget configuration no longer associated with an active app widget
        try (TimerDbHelper timerDbHelper = new TimerDbHelper(context)) {
            try (Cursor widgetCursor = timerDbHelper.getWritableDatabase().query(
                    "TimersWidgets", new String[]{"TWidmid", "TimerWidgetAppID"},
                    null, null, null, null, null, null)) {
                if (widgetCursor != null) {
                    // A failure here ends the row scan silently, and rows not yet reached keep
                    // their data.
                    try {
                        int count = widgetCursor.getCount();
                        for (int i = 0; i < count; i++) {
                            widgetCursor.moveToPosition(i);
                            int rowId = widgetCursor.getInt(0);
                            // Deletes the rows of every deleted widget ID.
                            if (osAppWidgetIds.contains(widgetCursor.getInt(1))) {
                                timerDbHelper.getWritableDatabase().delete(
                                        "TimersWidgets",
                                        "TWidmid=?",
                                        new String[]{String.valueOf(rowId)}
                                );
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }
}
