/*
 * Robolectric tests that open the widget configuration screen and the main settings page and check
 * the ad behaviour there. When no ad is delivered, the banner stays hidden and empty,
 * LastAdTimeMillis stays 0 and no activity starts. With SoundMute set, the ad views are removed
 * outright. The tests treat SoundMute as the flag that turns ads off, and a purchase click that
 * does not finish must leave it false. Both setup helpers idle the main looper so pending work
 * ends before any assertion.
 */
package com.evribex.timerstopwatch;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    // The home screen adds a timer widget and opens its configuration.
    private static TimerWidgetConfigActivity configureWidget() {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        TimerWidgetConfigActivity config = Robolectric.buildActivity(TimerWidgetConfigActivity.class, intent).setup().get();
        // Idling first lets the dialog appear, so getLatestDialog finds it.
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().cancel(); // the first-run label dialog
        ShadowLooper.idleMainLooper();
        return config;
    }

    private static MainActivity settingsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        // Page index 2 is the settings page whose views the tests click.
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void widgetConfigAdsGetNoFillAndTheBannerIsHidden() {
        TimerWidgetConfigActivity config = configureWidget();
        ViewGroup banner = config.findViewById(R.id.BannerAds);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());

        // Closing a label dialog the user opened asks for an interstitial.
        config.findViewById(R.id.TimerLabelSel).performClick();
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        // A zero LastAdTimeMillis means no interstitial was recorded as shown.
        assertEquals(0L, SettingsStore.getLong(config, "LastAdTimeMillis", 0L));
        assertNull(shadowOf(config).getNextStartedActivity());
    }

    @Test
    public void mainInterstitialGetsNoFillAndAnUnpaidPurchaseLeavesAdsOn() {
        MainActivity main = settingsPage();
        main.findViewById(R.id.FamousSelection).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0L, SettingsStore.getLong(main, "LastAdTimeMillis", 0L));
        assertNull(shadowOf(main).getNextStartedActivity());

        // The purchase flow does not complete here, so ads must stay on.
        main.findViewById(R.id.ProTimerStopwatch).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(SettingsStore.getBoolean(main, "SoundMute", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.FamousSelection).getVisibility());
    }

    @Test
    public void nothingIsShownWhileSoundMuteIsOn() {
        SettingsStore.putBoolean(RuntimeEnvironment.getApplication(), "SoundMute", true);
        ViewGroup banner = configureWidget().findViewById(R.id.BannerAds);
        assertEquals(0, banner.getChildCount());
        // A height of 0, on top of having no children, shows that the banner area takes no space.
        assertEquals(0, banner.getLayoutParams().height);

        MainActivity main = settingsPage();
        assertEquals(View.GONE, main.findViewById(R.id.FamousSelection).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.Title2).getVisibility());
    }
}
