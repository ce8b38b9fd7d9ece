/*
 * Exercises SoundPickerActivity, the tabbed sound chooser with a Loud sounds page and a device
 * Ringtones page, against a fake media store. Most tests reach it as a user does: Settings page,
 * default timer dialog, then TimerSelectRing. The captured start request is used to build the
 * picker, and pressOk hands the picker's result back to MainActivity so the dialog and saved
 * settings can be checked. Other tests build the picker directly with AlarmType 5. settle() drains
 * work on background loopers and what they post to the main thread before anything is read.
 */
package com.evribex.timerstopwatch;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundPickerPagesTest {

    /** The device's media store: two internal ringtones, no music. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns follow the caller's projection. addRow throws unless that projection has
            // exactly four columns, matching the four values per row.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the internal audio URI gets rows, with IDs 3 and 7. Any other URI, such as
            // external music, gets an empty cursor.
            if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)) {
                cursor.addRow(new Object[]{3, "Alarm Beep", "Alarm Beep", "alarm beep"});
                cursor.addRow(new Object[]{7, "Bell", "Bell", "bell"});
            }
            return cursor;
        }

        /**
         * Returning true marks the provider as loaded, so queries reach it.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Set by openPickerFromSettings and reused by openPickerFromDialog and pressOk, so each test
     * calls openPickerFromSettings before the other two helpers.
     */
    private MainActivity main;
    private Dialog timerDialog;
    /**
     * The request MainActivity started for a result; pressOk delivers the result against this same
     * request so MainActivity can match it.
     */
    private Intent pickRequest;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    @Test
    public void loudSoundPickedForTheDefaultTimerIsSaved() {
        ActivityController<SoundPickerActivity> picker = openPickerFromSettings();
        selectTab(picker, 0);
        // Position 1 on the loud page is the second loud sound. It shows in the dialog as "Loud 2"
        // and is saved as the raw/ringtone_2 resource URI.
        rows(picker, LoudSoundListFragment.class).findViewHolderForAdapterPosition(1).itemView.performClick();
        pressOk(picker);

        assertEquals("Loud 2", ((TextView) timerDialog.findViewById(R.id.TimerSelectRing)).getText().toString());
        timerDialog.findViewById(R.id.EditTimerBtn).performClick();
        assertEquals("android.resource://com.evribex.timerstopwatch/raw/ringtone_2",
                SettingsStore.getString(main, "TimerRingtonePath", null));
        assertFalse(SettingsStore.getBoolean(main, "TimerMusicState", true));
    }

    @Test
    public void deviceRingtonePickedForTheDefaultTimerIsSavedAndTickedOnReopen() {
        ActivityController<SoundPickerActivity> picker = openPickerFromSettings();
        selectTab(picker, 1);
        // Position 1 on the ringtone page is Bell, row ID 7 in the fake store, so the saved path
        // is the internal audio URI ending in /7.
        rows(picker, RingtoneListFragment.class).findViewHolderForAdapterPosition(1).itemView.performClick();
        pressOk(picker);

        assertEquals("Bell", ((TextView) timerDialog.findViewById(R.id.TimerSelectRing)).getText().toString());
        timerDialog.findViewById(R.id.EditTimerBtn).performClick();
        assertEquals("content://media/internal/audio/media/7",
                SettingsStore.getString(main, "TimerRingtonePath", null));

        // The picker is reopened from the same dialog, which still holds Bell. It must land on the
        // ringtone tab with only Bell ticked.
        ActivityController<SoundPickerActivity> again = openPickerFromDialog();
        assertEquals(1, ((ViewPager) again.get().findViewById(R.id.viewpager)).getCurrentItem());
        RecyclerView ringtones = rows(again, RingtoneListFragment.class);
        assertFalse(tick(ringtones.findViewHolderForAdapterPosition(0).itemView).isChecked());
        assertTrue(tick(ringtones.findViewHolderForAdapterPosition(1).itemView).isChecked());
    }

    @Test
    public void randomRowsReturnZeroAndOneAndUntickEachOther() {
        ActivityController<SoundPickerActivity> picker = openPickerFromSettings();
        selectTab(picker, 0);
        // RandSndLayout is the random row. On the loud page it saves the path "0", and on the
        // ringtone page "1", as the assertions below show.
        page(picker, LoudSoundListFragment.class).getView().findViewById(R.id.RandSndLayout).performClick();
        pressOk(picker);
        timerDialog.findViewById(R.id.EditTimerBtn).performClick();
        assertEquals("0", SettingsStore.getString(main, "TimerRingtonePath", null));

        // Reopened on the loud page with its random row ticked; random on the ringtone page unticks it.
        picker = openPickerFromDialog();
        CompoundButton loudRandom = page(picker, LoudSoundListFragment.class).getView().findViewById(R.id.RandSndCheckBox);
        assertTrue(loudRandom.isChecked());
        selectTab(picker, 1);
        page(picker, RingtoneListFragment.class).getView().findViewById(R.id.RandSndLayout).performClick();
        // The untick happens through posted work, so settle runs it before the loud page's box is
        // read.
        settle();
        assertFalse(loudRandom.isChecked());
        pressOk(picker);
        timerDialog.findViewById(R.id.EditTimerBtn).performClick();
        assertEquals("1", SettingsStore.getString(main, "TimerRingtonePath", null));
    }

    @Test
    public void searchWithNoMatchShowsNoRows() {
        Intent intent = new Intent().putExtra("AlarmType", 5);
        ActivityController<SoundPickerActivity> picker =
                Robolectric.buildActivity(SoundPickerActivity.class, intent).setup();
        // Lets the loud page load its rows before they are counted.
        settle();
        RecyclerView loud = rows(picker, LoudSoundListFragment.class);
        // The loud page lists ten sounds with no filter applied.
        assertEquals(10, loud.getAdapter().getItemCount());

        SearchView search = picker.get().findViewById(R.id.SoundSearch);
        search.setIconified(false);
        // Passing false filters as the user types, without submitting the query.
        search.setQuery("no such sound", false);
        settle();
        // No rows are laid out when nothing matches the query.
        assertEquals(0, loud.getChildCount());

        // A search that hides the chosen sound is undone, with the sound still ticked, when the page is shown again.
        search.setQuery("", false);
        settle();
        // Row 1 is ticked while the list is unfiltered; the "loud 3" query then leaves one row and
        // hides it.
        loud.findViewHolderForAdapterPosition(1).itemView.performClick();
        search.setQuery("loud 3", false);
        settle();
        assertEquals(1, loud.getAdapter().getItemCount());
        // Leaving the loud page and coming back must clear the filter, bringing back all ten rows
        // with row 1 still ticked.
        selectTab(picker, 1);
        selectTab(picker, 0);
        assertEquals(10, loud.getAdapter().getItemCount());
        assertTrue(tick(loud.findViewHolderForAdapterPosition(1).itemView).isChecked());
    }

    @Test
    public void previewsReleaseTheirPlayers() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every source reports a length of 3000 ms and no preparation delay, so previews can
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Records each MediaPlayer the picker creates, so the players left unreleased can be
        // counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<SoundPickerActivity> picker = Robolectric.buildActivity(
                SoundPickerActivity.class, new Intent().putExtra("AlarmType", 5)).setup();
        settle();
        RecyclerView loud = rows(picker, LoudSoundListFragment.class);
        loud.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.SoundPlay).performClick();
        loud.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.SoundPlay).performClick();
        settle();
        // Players in END have been released. Starting the second preview must release the first,
        // leaving one player open.
        long open = players.stream().filter(p -> shadowOf(p).getState() != ShadowMediaPlayer.State.END).count();
        assertEquals(1, open);
    }

    @Test
    public void choiceAndDoNotDisturbOutliveARecreation() {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        // Do Not Disturb is set to NONE, with access granted, before the picker opens.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ActivityController<SoundPickerActivity> picker = Robolectric.buildActivity(
                SoundPickerActivity.class, new Intent().putExtra("AlarmType", 5)).setup();
        settle();
        rows(picker, LoudSoundListFragment.class).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Recreates the activity as a configuration change would, after row 1 has been chosen.
        picker.recreate();
        settle();
        picker.get().findViewById(R.id.OkBtn).performClick();
        // The result expects 3, matching the 3000 ms length every source reports, after the
        // recreation.
        assertEquals(3, shadowOf(picker.get()).getResultIntent().getIntExtra("RingDurationNum", 0));
        // The filter set before the picker opened must still be NONE after the recreation and OK.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void loadedRowsReachTheListOnTheMainThread() throws InterruptedException {
        CountDownLatch loading = new CountDownLatch(1);
        // Keeps BackgroundExecutor busy on a task blocked on the latch, so the picker's load
        // cannot run until the latch is released.
        BackgroundExecutor.post(() -> {
            try { loading.await(); } catch (InterruptedException ignored) { }
        });
        ActivityController<SoundPickerActivity> picker = Robolectric.buildActivity(
                SoundPickerActivity.class, new Intent().putExtra("AlarmType", 5)).setup();
        RecyclerView loud = rows(picker, LoudSoundListFragment.class);
        loading.countDown();
        runBackground();
        // After the background work finishes, the rows must not reach the list until the main
        // looper runs.
        assertTrue(loud.getAdapter() == null || loud.getAdapter().getItemCount() == 0);
        settle();
        // Running the main looper delivers all ten loud rows.
        assertEquals(10, loud.getAdapter().getItemCount());
    }

    private ActivityController<SoundPickerActivity> openPickerFromSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        settle();
        // Fragment index 2 is the Settings page, whose TimersProfileSel row opens the default
        // timer dialog.
        main.getSupportFragmentManager().getFragments().get(2).getView()
                .findViewById(R.id.TimersProfileSel).performClick();
        timerDialog = ShadowDialog.getLatestDialog();
        return openPickerFromDialog();
    }

    private ActivityController<SoundPickerActivity> openPickerFromDialog() {
        timerDialog.findViewById(R.id.TimerSelectRing).performClick();
        // Robolectric records the start request instead of launching it; the picker is built from
        // the recorded intent.
        pickRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<SoundPickerActivity> picker =
                Robolectric.buildActivity(SoundPickerActivity.class, pickRequest).setup();
        settle();
        return picker;
    }

    private void pressOk(ActivityController<SoundPickerActivity> picker) {
        picker.get().findViewById(R.id.OkBtn).performClick();
        Intent result = shadowOf(picker.get()).getResultIntent();
        // The picker is torn down before its result is delivered, as when the user goes back.
        // receiveResult then hands the result to MainActivity with the original request.
        picker.pause().stop().destroy();
        shadowOf(main).receiveResult(pickRequest, Activity.RESULT_OK, result);
        settle();
    }

    /**
     * settle runs after the tab change, so the newly shown page can load and bind its rows.
     */
    private void selectTab(ActivityController<SoundPickerActivity> picker, int tab) {
        ((TabLayout) picker.get().findViewById(R.id.tabs)).getTabAt(tab).select();
        settle();
    }

    /**
     * Matches the exact fragment class, so subclasses do not count, and throws AssertionError when
     * the page is not among the fragments.
     */
    private static Fragment page(ActivityController<SoundPickerActivity> picker, Class<?> pageClass) {
        for (Fragment fragment : picker.get().getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == pageClass) return fragment;
        }
        throw new AssertionError(pageClass + " not shown");
    }

    private static RecyclerView rows(ActivityController<SoundPickerActivity> picker, Class<?> pageClass) {
        return page(picker, pageClass).getView().findViewById(R.id.SoundsRecyclerview);
    }

    private static CompoundButton tick(View row) {
        return row.findViewById(R.id.SoundCheckBox);
    }

    /** Runs the background loads and search filters, then the main thread, until all is done. */
    private static void settle() {
        // Four rounds let a chain of background work and main-thread posts, each starting the
        // next, run to the end. Each round also moves the main clock 100 ms so delayed posts fire.
        for (int i = 0; i < 4; i++) {
            runBackground();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Idles every other looper whose thread is still alive, waiting for its queued work to finish;
     * loopers on dead threads are skipped.
     */
    private static void runBackground() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }
}
