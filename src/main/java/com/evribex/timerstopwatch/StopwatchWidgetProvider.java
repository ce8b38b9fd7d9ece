package com.evribex.timerstopwatch;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * Home-screen widget whose buttons send start (1), reset (7) and lap (4) commands, each with the
 * widget id, to StopwatchWidgetService.
 */
public class StopwatchWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent iStart=new Intent(context, MainActivity.class);
        // This Intent is reused for every widget. The widgetId extra is overwritten on each pass,
        // and each PendingIntent keeps the extras as they were when it was created.
        Intent iWidget = new Intent(context, StopwatchWidgetService.class);
        iWidget.putExtra("StopWatchStart",1);
        for (int widgetId : appWidgetIds) {
            iWidget.putExtra("widgetId",widgetId);
            //reset
            Intent iWidget2 = new Intent(context, StopwatchWidgetService.class);
            iWidget2.putExtra("StopWatchStart",7);
            iWidget2.putExtra("widgetId",widgetId);
            PendingIntent pendingIntent3;
            PendingIntent pendingIntent4;
            // From Android O on, services can't be started from the background, so the clicks
            // start a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Request codes keep each widget's actions distinct: widgetId for start, -widgetId
                // for reset, 150000+widgetId for lap, 250000+widgetId for opening the app. Intent
                // matching ignores extras, so equal codes would merge actions.
                pendingIntent3 = PendingIntent.getForegroundService(context, widgetId, iWidget, PendingIntent.FLAG_UPDATE_CURRENT);
                pendingIntent4 = PendingIntent.getForegroundService(context, -widgetId, iWidget2, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent3 = PendingIntent.getService(context, widgetId, iWidget, PendingIntent.FLAG_UPDATE_CURRENT);
                pendingIntent4 = PendingIntent.getService(context, -widgetId, iWidget2, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            //lap
            Intent iWidget3=new Intent(context, StopwatchWidgetService.class);
            iWidget3.putExtra("StopWatchStart",4);
            iWidget3.putExtra("widgetId",widgetId);
            PendingIntent pendingIntent2=PendingIntent.getActivity(context, 250000+widgetId, iStart, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pendingIntent5;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) pendingIntent5 = PendingIntent.getForegroundService(context, 150000+ widgetId, iWidget3, PendingIntent.FLAG_UPDATE_CURRENT);
            else pendingIntent5 = PendingIntent.getService(context, 150000+ widgetId, iWidget3, PendingIntent.FLAG_UPDATE_CURRENT);
            // One preference picks the layout for every widget.
            boolean widgetSize=SettingsStore.getBoolean(context, "TimerWidgetBig", false);
            int layout = R.layout.stopwatch_widget;
            if (widgetSize) layout = R.layout.stopwatch_widget_big;
            RemoteViews views = new RemoteViews(context.getPackageName(), layout);
                try {views.setInt(R.id.label_bg, "setColorFilter", SettingsStore.getInt(context, "BgColor", -16615491));}catch (Exception e){}
                views.setOnClickPendingIntent(R.id.btnStartApp, pendingIntent2);
                views.setOnClickPendingIntent(R.id.StartStopwatch, pendingIntent3);
                views.setOnClickPendingIntent(R.id.ResetStopwatch, pendingIntent4);
                views.setOnClickPendingIntent(R.id.LapStopwatch, pendingIntent5);
                appWidgetManager.updateAppWidget(widgetId, views);
        }
    }
}
