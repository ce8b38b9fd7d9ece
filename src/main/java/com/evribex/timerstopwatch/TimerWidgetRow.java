/*
 * Holds one row of the TimersWidgets table as fields that the constructor sets once and nothing
 * changes afterwards; it has no behaviour of its own.
 */
package com.evribex.timerstopwatch;

/**
 * One TimersWidgets row; the fields follow the table's column order.
 */
final class TimerWidgetRow {

    final String title;
    final int run;
    final String time;
    final String ringName;
    final String ringPath;
    final int ringDuration;
    final int vibrDuration;
    final int ringVolume;
    final int soundCheck;
    final int vibrateCheck;
    final int notifCheck;
    final int restartCheck;
    final int repeatNum;
    final int color;
    final int appWidgetId;
    final long startTime;
    final long snoozeTimeMillis;

    /**
     * Arguments come in field order, which follows the table's columns. Since most are int, two
     * swapped arguments still compile, so callers must keep that order.
     */
    TimerWidgetRow(String title, int run, String time, String ringName, String ringPath,
                   int ringDuration, int vibrDuration, int ringVolume, int soundCheck,
                   int vibrateCheck, int notifCheck, int restartCheck, int repeatNum, int color,
                   int appWidgetId, long startTime, long snoozeTimeMillis) {
        this.title = title;
        this.run = run;
        this.time = time;
        this.ringName = ringName;
        this.ringPath = ringPath;
        this.ringDuration = ringDuration;
        this.vibrDuration = vibrDuration;
        this.ringVolume = ringVolume;
        this.soundCheck = soundCheck;
        this.vibrateCheck = vibrateCheck;
        this.notifCheck = notifCheck;
        this.restartCheck = restartCheck;
        this.repeatNum = repeatNum;
        this.color = color;
        this.appWidgetId = appWidgetId;
        this.startTime = startTime;
        this.snoozeTimeMillis = snoozeTimeMillis;
    }
}
