/*
 * Checks that the assistant's SHOW_TIMERS intent, handled by GoogleNowActivity, closes that
 * activity and sends an already open MainActivity from the Stopwatch page back to the Timers page.
 */
package com.evribex.timerstopwatch;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleNowTest {

    @Test
    public void showTimersOpensTheTimersPageAndFinishes() {
        // The app is open on the stopwatch page when the assistant asks to show the timers.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("StopWatchOpen", 1)).setup();
        GoogleNowActivity now = Robolectric.buildActivity(GoogleNowActivity.class,
                new Intent("android.intent.action.SHOW_TIMERS")).setup().get();
        // The activity finishes right after setup and passes the request on instead of showing a
        // screen of its own.
        assertTrue(now.isFinishing());
        Intent open = shadowOf(now).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // The forwarded intent reaches the existing MainActivity as a new intent, which must move
        // the pager from page 1 to page 0.
        main.newIntent(open);
        assertEquals(0, ((ViewPager) main.get().findViewById(R.id.pager)).getCurrentItem());
    }
}
