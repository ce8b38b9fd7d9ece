/*
 * Exercises the Settings page of MainActivity: the default timer dialog and its time picker, the
 * notification buttons dialog, the colour pickers that repaint the activity, the window toggles,
 * and the share and store links. Each test opens MainActivity on the Stopwatch page and moves the
 * pager to page 2. Every click idles the main looper, so dialogs and posted UI changes exist
 * before the next step looks them up. Results are read back through SettingsStore, the activity's
 * views and its window flags.
 */
package com.evribex.timerstopwatch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
    private MainActivity activity;

    @Before
    public void openSettingsPage() {
        // Opened from the stopwatch notification, then swiped to Settings.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("StopWatchOpen", 1)).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        // Lets the pager attach the Settings page so its rows can be found by ID.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idling after the click runs anything the click posted, such as showing a dialog, so
     * ShadowDialog.getLatestDialog returns it.
     */
    private void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        click(activity.findViewById(id));
    }

    /**
     * setText fires the field's text watchers, which is how the picker reacts to digits without
     * any OK press.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void defaultTimerDialogSavesItsValues() {
        click(R.id.TimersProfileSel);
        // The latest dialog is the default timer dialog; the picker opened from it becomes the
        // latest one in turn.
        Dialog timerDialog = ShadowDialog.getLatestDialog();
        click(timerDialog.findViewById(R.id.TimerPickerLayout));
        Dialog picker = ShadowDialog.getLatestDialog();
        type(picker, R.id.TimerMin, "10");
        type(picker, R.id.TimerSec, "30"); // two digits close the picker
        // The picker closes itself once the seconds field holds two digits.
        assertFalse(picker.isShowing());
        click(timerDialog.findViewById(R.id.TimerVibrateTxt));
        click(timerDialog.findViewById(R.id.EditTimerBtn));

        assertFalse(timerDialog.isShowing());
        // Ten minutes and thirty seconds are saved as the HH:MM:SS string 00:10:30.
        assertEquals("00:10:30", SettingsStore.getString(activity, "TimerTimeStr", null));
        assertTrue(SettingsStore.getBoolean(activity, "TimerVibrState", false));
        // No ring duration is chosen in this test, so 300 is the value the dialog saves when that
        // choice is left as it is.
        assertEquals(300, SettingsStore.getInt(activity, "TimerRingDuration", 0));
    }

    @Test
    public void notificationButtonsDialogSavesDurationsAndZeroBecomes30s() {
        click(R.id.TimersProfileSel);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.ButtonsSel));
        // This dialog is the appcompat AlertDialog, whose getButton gives the positive button that
        // saves both durations.
        androidx.appcompat.app.AlertDialog buttons = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        type(buttons, R.id.TimerMin, "0");
        type(buttons, R.id.TimerSec, "0");
        click(buttons.findViewById(R.id.AddTimeBtn));
        type(buttons, R.id.TimerMin2, "2");
        type(buttons, R.id.TimerSec2, "5");
        click(buttons.getButton(DialogInterface.BUTTON_POSITIVE));

        assertEquals(30, SettingsStore.getInt(activity, "TimersBackDur", 0));
        assertEquals(125, SettingsStore.getInt(activity, "TimersForwardDur", 0));
    }

    // Drags on the colour dialog's hue bar, as a user picks a colour, then presses OK.
    private int pickColour(int row) {
        click(row);
        // The colour picker is a platform AlertDialog, so it is fetched through ShadowAlertDialog
        // rather than as the appcompat type used above.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        View hue = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at x 1, a third of the way down the hue bar, is enough to choose a
        // new hue. The bar has already been measured, so getMeasuredHeight is not zero.
        hue.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, hue.getMeasuredHeight() / 3f, 0));
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The new-colour swatch shows the colour that was picked, and the callers compare the
        // saved setting and the repainted views against it.
        return ((ColorDrawable) dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_newColor).getBackground()).getColor();
    }

    @Test
    public void backgroundAndHeaderColoursRepaintMainActivity() {
        int bg = pickColour(R.id.ChangeBgColor);
        // The drag must give a colour other than 0xFF0277BD, so the checks below cannot pass on
        // that colour alone.
        assertNotEquals(0xFF0277BD, bg);
        assertEquals(bg, SettingsStore.getInt(activity, "BgColor", 0));
        assertEquals(bg, ((ColorDrawable) activity.findViewById(R.id.pager).getBackground()).getColor());

        int header = pickColour(R.id.ChangeHeaderColor);
        assertEquals(header, SettingsStore.getInt(activity, "HeaderColor", 0));
        assertEquals(header, ((ColorDrawable) activity.findViewById(R.id.pager_tab_strip).getBackground()).getColor());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        assertEquals(header, ((ColorDrawable) activity.findViewById(R.id.TimersHeader).getBackground()).getColor());
    }

    @Test
    public void togglesApplyAndAreKept() {
        click(R.id.CheckFullScreen);
        click(R.id.CheckKeppScreenOn);
        // Both toggles act on the window straight away, as well as being saved.
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(SettingsStore.getBoolean(activity, "FullScreenState", false));
        assertTrue(SettingsStore.getBoolean(activity, "CheckKeppScreenOnState", false));

        click(R.id.ShowExit);
        // With ShowExit clicked, Back finishes the activity at once and no exit dialog appears.
        activity.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());

        click(R.id.ApplyShowDelete); // restarts the activity
        // The restart must keep the value saved by the click.
        assertTrue(SettingsStore.getBoolean(activity, "ShowDeleteButton", false));
    }

    @Test
    public void shareOffersTheStorePage() {
        click(R.id.ShareApp);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share goes through a chooser, so the ACTION_SEND intent is carried in the chooser's
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.evribex.timerstopwatch"));
    }

    @Test
    public void storeLinksFallBackToTheWebPage() {
        // No store app is installed, only a browser.
        shadowOf(activity.getApplication()).checkActivities(true);
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // The browser is faked by registering an activity with a VIEW filter for the https scheme.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        pm.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, web);

        // TasksMillenium is one of the store links on this page, so it must open the web page in
        // the browser.
        click(R.id.TasksMillenium);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://play.google.com/"));
    }
}
