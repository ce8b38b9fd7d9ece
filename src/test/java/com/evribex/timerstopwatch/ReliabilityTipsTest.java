/*
 * Checks ReliabilityTipsActivity, opened from the Settings page's RecommandTips row. Each of its
 * three grant rows has full alpha when the grant is in place and 0.4 when it is not. Each settings
 * button starts the matching system settings screen. The grants are faked through Robolectric
 * shadows before the activity is built. Do Not Disturb access is then granted while the user is
 * away, to show the rows are read again when the activity returns to the front.
 */
package com.evribex.timerstopwatch;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReliabilityTipsTest {

    @Test
    public void switchesShowTheGrantsAndButtonsOpenTheirSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        // Page 2 of the pager is Settings, where the RecommandTips row lives.
        main.findViewById(R.id.RecommandTips).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ReliabilityTipsActivity.class.getName(), open.getComponent().getClassName());

        // Battery optimisation ignored and overlays allowed; no Do Not Disturb access.
        shadowOf(main.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(main.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<ReliabilityTipsActivity> controller = Robolectric.buildActivity(ReliabilityTipsActivity.class, open).setup();
        ReliabilityTipsActivity tips = controller.get();
        assertEquals(1f, tips.findViewById(R.id.BatteryActivate).getAlpha(), 0);
        // 0.4 alpha marks a grant that is missing; Do Not Disturb access has not been granted yet.
        assertEquals(0.4f, tips.findViewById(R.id.DNDActivate).getAlpha(), 0);
        assertEquals(1f, tips.findViewById(R.id.OverlayActivate).getAlpha(), 0);

        tips.findViewById(R.id.BatterySettings).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(tips).getNextStartedActivity().getAction());
        tips.findViewById(R.id.OverlaySettings).performClick();
        Intent overlay = shadowOf(tips).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay screen is opened for this app alone, so its data URI carries the package
        // name.
        assertEquals("package:com.evribex.timerstopwatch", overlay.getDataString());
        tips.findViewById(R.id.DNDSettings).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(tips).getNextStartedActivity().getAction());

        // The user grants Do Not Disturb access there and comes back.
        shadowOf((NotificationManager) tips.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        // Runs the full return-from-another-screen sequence, so the rows can be refreshed in
        // onRestart, onStart or onResume.
        controller.pause().stop().restart().start().resume();
        // Lets any update posted during that sequence reach the views before the alpha is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1f, tips.findViewById(R.id.DNDActivate).getAlpha(), 0);
    }
}
