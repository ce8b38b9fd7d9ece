/*
 * Starts MainActivity, moves the pager through each page, and prints that page's title and every
 * visible non-empty text in its fragment. It ends by checking that there are exactly three pages.
 * collectTexts walks the view tree depth first and skips any subtree that is not visible.
 */
package com.evribex.timerstopwatch;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

/** The README's start command: launches MainActivity as the launcher does and prints what each page shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            ShadowLooper.idleMainLooper();
            System.out.println("== page " + page + ": " + pager.getAdapter().getPageTitle(page));
            StringBuilder texts = new StringBuilder();
            // Relies on the fragment manager listing the page fragments in page order.
            collectTexts(activity.getSupportFragmentManager().getFragments().get(page).getView(), texts);
            System.out.println(texts);
        }
        assertEquals(3, pager.getAdapter().getCount());
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A gone or invisible view hides its whole subtree from the output.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
