/*
 * Robolectric tests for the home-screen stopwatch widget. ShadowAppWidgetManager creates widgets
 * and renders their current views. A tap clicks a button in that view, picks up the service intent
 * its PendingIntent queued, and runs it on one StopwatchWidgetService instance shared across taps.
 * Each test then checks the times and button visibility in the re-rendered view. widgetId selects
 * which widget tap and the text helpers act on, so a test can switch between two widgets that
 * share the service.
 */
package com.evribex.timerstopwatch;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopwatchWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Built on the first tap and reused after that, so the running count lives in one instance. It
     * is set back to null only once the service has stopped itself.
     */
    private ServiceController<StopwatchWidgetService> service;
    private int widgetId;

    /** Taps a button of the widget as the home screen shows it, and runs the service it starts. */
    private void tap(int id) {
        widgets.getViewFor(widgetId).findViewById(id).performClick();
        // Every tapped button is expected to start exactly one service, so the next queued intent
        // belongs to this tap.
        Intent next = shadowOf(app).getNextStartedService();
        if (service == null) service = Robolectric.buildService(StopwatchWidgetService.class, next).create();
        service.withIntent(next).startCommand(0, 1);
        // Idling lets the update the service posts reach the widget before the test reads it.
        shadowOf(getMainLooper()).idle();
    }

    private View shown(int id) {
        // The view is looked up again on every call rather than kept, so each read reflects the
        // latest widget update.
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) shown(id)).getText().toString();
    }

    @Test
    public void startLapPauseResetFromTheWidgetButtons() {
        widgetId = widgets.createWidget(StopwatchWidgetProvider.class, R.layout.stopwatch_widget);
        tap(R.id.StartStopwatch);
        // While running, Lap is shown and Reset is hidden. The widget shows whole seconds with no
        // fraction, so zero reads "00:00:00".
        assertEquals(View.VISIBLE, shown(R.id.LapStopwatch).getVisibility());
        assertEquals(View.GONE, shown(R.id.ResetStopwatch).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals("00:00:00", text(R.id.StopWatchTime));

        tap(R.id.LapStopwatch);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After one lap and 1.5 s more, the top row is numbered "[1] ".
        assertTrue(text(R.id.time_text1), text(R.id.time_text1).startsWith("[1] "));

        // A pause before the resumed count's first tick keeps the total.
        tap(R.id.StartStopwatch);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        String paused = text(R.id.StopWatchTime);
        // The pause adds row 2, whose total after the slash must lie between 2 and 5 s. The
        // expected value is 3 s before the lap plus 1.5 s after it, about 4.5 s, and the range
        // allows for rounding.
        assertTrue(text(R.id.time_text1), text(R.id.time_text1).matches("\\[2] .* / 00:00:0[2-5]"));
        assertEquals(View.VISIBLE, shown(R.id.ResetStopwatch).getVisibility());
        assertEquals(View.GONE, shown(R.id.LapStopwatch).getVisibility());
        // Two more seconds pass with no change, which shows that the pause holds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(paused, text(R.id.StopWatchTime));

        tap(R.id.ResetStopwatch);
        assertEquals("00:00:00", text(R.id.StopWatchTime));
        // Reset zeroes the display, and the service must have stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void resetRightAfterALapStaysReset() {
        widgetId = widgets.createWidget(StopwatchWidgetProvider.class, R.layout.stopwatch_widget);
        tap(R.id.StartStopwatch);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        tap(R.id.LapStopwatch);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        tap(R.id.ResetStopwatch);
        // After a reset 0.5 s after a lap, three seconds of ticks must not bring back a nonzero
        // time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:00:00", text(R.id.StopWatchTime));
    }

    @Test
    public void twoQuickLapsLeaveOneCountRunning() {
        widgetId = widgets.createWidget(StopwatchWidgetProvider.class, R.layout.stopwatch_widget);
        tap(R.id.StartStopwatch);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Two laps with no looper time between them. Once paused, the top row is expected to start
        // with "[2] ", the same as one lap and a pause give in the first test.
        tap(R.id.LapStopwatch);
        tap(R.id.LapStopwatch);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        tap(R.id.StartStopwatch);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(text(R.id.time_text1), text(R.id.time_text1).startsWith("[2] "));
    }

    @Test
    public void resetOfOneWidgetKeepsTheTimeOfAnotherPausedOne() {
        int first = widgets.createWidget(StopwatchWidgetProvider.class, R.layout.stopwatch_widget);
        int second = widgets.createWidget(StopwatchWidgetProvider.class, R.layout.stopwatch_widget);
        widgetId = first;
        tap(R.id.StartStopwatch);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        tap(R.id.StartStopwatch);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The first widget is paused after 5 s of running. Its shown time is kept for comparison
        // after the second widget has been run and reset.
        String paused = text(R.id.StopWatchTime);
        widgetId = second;
        tap(R.id.StartStopwatch);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        tap(R.id.StartStopwatch);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        tap(R.id.ResetStopwatch);
        // The system ends a service that has stopped itself.
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        widgetId = first;
        tap(R.id.StartStopwatch);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The times are zero-padded HH:MM:SS strings, so comparing them as strings orders them by
        // time. After resuming for 3 s, the first widget must show more than its paused total, not
        // a count from zero.
        assertTrue(paused + " then " + text(R.id.StopWatchTime), text(R.id.StopWatchTime).compareTo(paused) > 0);
    }
}
