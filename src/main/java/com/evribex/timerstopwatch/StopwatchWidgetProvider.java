/*
 * Builds each home-screen stopwatch widget's views and wires its buttons to StopwatchWidgetService
 * commands: 1 start, 7 reset and 4 lap, plus a tap that opens MainActivity. onUpdate passes the
 * widget ids to updateWidgets, which reads the size and color settings and pushes the views to
 * each widget.
 */
package com.evribex.timerstopwatch;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

public class StopwatchWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Request codes keep each widget's intents apart. For example, widget 42 uses 42 for start,
     * -42 for reset, 150042 for lap and 250042 for opening the app.
     */
    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent appIntent=new Intent(context, MainActivity.class);
        Intent startIntent = new Intent(context, StopwatchWidgetService.class);
        startIntent.putExtra("StopWatchStart",1);
        for (int widgetId : appWidgetIds) {
            // startIntent is shared across the loop; its widgetId extra is rewritten before each
            // widget's PendingIntent is created.
            startIntent.putExtra("widgetId",widgetId);
            //reset
            Intent resetIntent = new Intent(context, StopwatchWidgetService.class);
            resetIntent.putExtra("StopWatchStart",7);
            resetIntent.putExtra("widgetId",widgetId);
            PendingIntent startPendingIntent;
            PendingIntent resetPendingIntent;
            // From API 26 the service is started as a foreground service, because plain service
            // starts from the background are restricted there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startPendingIntent = PendingIntent.getForegroundService(context, widgetId, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                resetPendingIntent = PendingIntent.getForegroundService(context, -widgetId, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                startPendingIntent = PendingIntent.getService(context, widgetId, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                resetPendingIntent = PendingIntent.getService(context, -widgetId, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            //lap
            Intent lapIntent=new Intent(context, StopwatchWidgetService.class);
            lapIntent.putExtra("StopWatchStart",4);
            lapIntent.putExtra("widgetId",widgetId);
            PendingIntent appPendingIntent=PendingIntent.getActivity(context, 250000+widgetId, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent lapPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) lapPendingIntent = PendingIntent.getForegroundService(context, 150000+ widgetId, lapIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            else lapPendingIntent = PendingIntent.getService(context, 150000+ widgetId, lapIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The big layout is chosen by a setting read again for each widget. The background
            // tint uses the stored color, with a fixed default.
            boolean bigWidget=SettingsStore.getBoolean(context, "TimerWidgetBig", false);
            int layout = R.layout.stopwatch_widget;
            if (bigWidget) layout = R.layout.stopwatch_widget_big;
            RemoteViews views = new RemoteViews(context.getPackageName(), layout);
                try {views.setInt(R.id.label_bg, "setColorFilter", SettingsStore.getInt(context, "BgColor", -16615491));}catch (Exception e){}
                views.setOnClickPendingIntent(R.id.btnStartApp, appPendingIntent);
                views.setOnClickPendingIntent(R.id.StartStopwatch, startPendingIntent);
                views.setOnClickPendingIntent(R.id.ResetStopwatch, resetPendingIntent);
                views.setOnClickPendingIntent(R.id.LapStopwatch, lapPendingIntent);
                appWidgetManager.updateAppWidget(widgetId, views);
        }
    }
}
