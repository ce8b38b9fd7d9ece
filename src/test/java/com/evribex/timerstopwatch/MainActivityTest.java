/*
 * Checks MainActivity's pager. It should have three titled pages, backed by TimerFragment,
 * StopwatchFragment and MoreAppsFragment. It should open on Timers by default and on Stopwatch
 * when the StopWatchOpen extra is 1.
 */
package com.evribex.timerstopwatch;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheThreePagesAndStopWatchOpenPicksThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Timers", pager.getAdapter().getPageTitle(0));
        assertEquals("Stopwatch", pager.getAdapter().getPageTitle(1));
        assertEquals("Settings", pager.getAdapter().getPageTitle(2));
        // Assumes the fragment manager lists the pages in pager order, with all three already
        // created by setup().
        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        assertTrue(pages.get(0) instanceof TimerFragment);
        assertTrue(pages.get(1) instanceof StopwatchFragment);
        assertTrue(pages.get(2) instanceof MoreAppsFragment);
        assertEquals(0, pager.getCurrentItem());

        Intent intent = new Intent(activity, MainActivity.class).putExtra("StopWatchOpen", 1);
        // A second activity is built from an intent carrying StopWatchOpen 1, and it must start on
        // page 1.
        MainActivity stopwatch = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(1, ((ViewPager) stopwatch.findViewById(R.id.pager)).getCurrentItem());
    }
}
