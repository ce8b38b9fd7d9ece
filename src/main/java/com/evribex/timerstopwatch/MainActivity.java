/*
 * Main screen: a three-page pager whose colours and window flags come from SettingsStore. Incoming
 * intents can select a page, ask the Timers page to open a timer's editor, or create and start a
 * timer at once. The same handling runs at creation and for intents that reach the activity while
 * it is already on top. It also offers sharing, an exit confirmation, a timed interstitial ad and
 * a purchase that turns the ads off.
 */
package com.evribex.timerstopwatch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.android.billingclient.api.BillingStandIn;

import java.util.Calendar;

/**
 * Hosts the Timers, Stopwatch and Settings pages; StopWatchOpen picks the page.
 */
public class MainActivity extends AppCompatActivity {

    static class AppFlags {
        int reservedCounter;
    }

    // Set by TimerWidgetConfigActivity when a widget's row changed.
    static AppFlags appFlags = new AppFlags();

    // A timer whose edit dialog the Timers page opens when it shows, or -1.
    int pendingEditPosition = -1;
    private static final String PRO_PRODUCT_ID = "remove_ads";
    private ViewPager viewPager;

    /**
     * Builds a new fragment for each position; position 2 or higher gets MoreAppsFragment. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches the resumed state, and
     * the others stay started.
     */
    private static class MainPagerAdapter extends FragmentPagerAdapter {
        private final String[] titles;

        MainPagerAdapter(FragmentManager fm, String[] titles) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) return new TimerFragment();
            if (position == 1) return new StopwatchFragment();
            return new MoreAppsFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags and features are set before super.onCreate and setContentView, because a
        // window feature can no longer be requested once content is set.
        final Window window = getWindow();
        if (SettingsStore.getBoolean(this, "CheckKeppScreenOnState", false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        try {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ignored) {
        }
        final boolean fullScreen = SettingsStore.getBoolean(this, "FullScreenState", false);
        if (fullScreen) {
            WindowHelper.setFullScreen(window, true);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (fullScreen) {
            WindowHelper.refreshFullScreen(window);
        }

        viewPager = findViewById(R.id.pager);
        // A limit of 2 with three pages keeps every page's fragment alive while the user pages
        // between them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), new String[]{
                getString(R.string.Timers), getString(R.string.StopWatch), getString(R.string.menu_settings)}));
        PagerTabStrip tabStrip = findViewById(R.id.pager_tab_strip);
        tabStrip.setBackgroundColor(SettingsStore.getInt(this, "HeaderColor", 0xFF558B2F));
        tabStrip.setTabIndicatorColor(0xFFFFFFFF);
        applyBackgroundColor();
        openRequestedPage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, so a later read, such as after a recreate,
        // sees it and not the launching intent.
        setIntent(intent);
        openRequestedPage(intent);
    }

    private void openRequestedPage(Intent intent) {
        if (intent == null) return;
        // StopWatchOpen is a page index, applied without animation, and it stays on the intent.
        if (intent.hasExtra("StopWatchOpen")) {
            viewPager.setCurrentItem(intent.getIntExtra("StopWatchOpen", 0), false);
        }
        // -1 means absent. -8 creates a timer from TimerLabel and TimerTimeSeconds; for example,
        // 90 seconds reaches formatTime as 90000 ms. Zero or above is a list position kept until
        // the Timers page shows. Any other negative value does nothing.
        int editPosition = intent.getIntExtra("EditTimerPosition", -1);
        if (editPosition == -8) {
            // A voice timer from GoogleNowActivity: added from the default profile and started.
            TimerFragment.startTimer(this, TimerFragment.addTimer(this, intent.getStringExtra("TimerLabel"),
                    TimerService.formatTime(intent.getIntExtra("TimerTimeSeconds", 0) * 1000L)));
        } else if (editPosition >= 0) {
            pendingEditPosition = editPosition;
        }
        // Handled once, not again when the activity is recreated.
        intent.removeExtra("EditTimerPosition");
    }

    @Override
    public void onBackPressed() {
        // With ShowExitDialog off, Back behaves as usual. Otherwise Ok finishes the activity and
        // Cancel just closes the dialog.
        if (!SettingsStore.getBoolean(this, "ShowExitDialog", true)) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.ExitQuestion))
                .setPositiveButton(R.string.Ok, (dialog, which) -> finish())
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    void shareApp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)
                + " https://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(Intent.createChooser(share, getString(R.string.ShareApp)));
    }

    /**
     * Called from onCreate, and callable again to repaint with a changed BgColor without
     * recreating the activity.
     */
    void applyBackgroundColor() {
        viewPager.setBackgroundColor(SettingsStore.getInt(this, "BgColor", 0xFF0277BD));
    }

    void restartActivity() {
        // Runs onCreate again, so window flags, colours and the pager setup read the settings
        // afresh.
        recreate();
    }

    /**
     * Mode 0 shows an interstitial only when the last one is 20 minutes old, mode 1 at once;
     * none while SoundMute (ads removed) is on.
     */
    void maybeShowInterstitial(Context context, int mode) {
        if (SettingsStore.getBoolean(context, "SoundMute", false)) {
            return;
        }
        // Math.abs counts a clock set backwards as elapsed time as well. Example: a last ad at
        // 1,000,000 and now 2,500,000 gives 1,500,000, which is above 1,200,000, so an ad loads.
        // At now 1,900,000 the gap is 900,000, and mode 0 shows nothing.
        final long now = Calendar.getInstance().getTimeInMillis();
        long timeDiff = Math.abs(now - SettingsStore.getLong(context, "LastAdTimeMillis", 0L));
        if (mode == 1 || timeDiff > 1200000) {
            try {
                final InterstitialAd interstitialAd = new InterstitialAd(this);
                interstitialAd.setListener(new DefaultAdListener() {
                    @Override
                    public void onAdLoaded(Ad ad, AdProperties adProperties) {
                        interstitialAd.showAd();
                        // The time is saved only once an ad has loaded and been shown, so a failed
                        // load does not restart the 20-minute wait.
                        SettingsStore.putLong(context, "LastAdTimeMillis", now);
                    }
                });
                AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
                interstitialAd.loadAd();
            } catch (Exception ignored) {
            }
        }
    }

    // Only a completed purchase removes the ads.
    void startPurchaseFlow() {
        BillingStandIn.launchPurchaseFlow(this, PRO_PRODUCT_ID, purchased -> {
            if (purchased) {
                // Stored under SoundMute, the key that maybeShowInterstitial checks before loading
                // anything.
                SettingsStore.putBoolean(this, "SoundMute", true);
            }
        });
    }
}
