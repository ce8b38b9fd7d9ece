package com.evribex.timerstopwatch;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

public class TimerWidgetService extends Service {
    // Parallel lists: the widget at index i runs while timerRunning.get(i) is true.
    static List<Integer> widgetIds;
    static List<Boolean> timerRunning;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
