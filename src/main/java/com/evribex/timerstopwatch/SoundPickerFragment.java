/*
 * Lists device audio tracks from the MediaStore so one can be picked as the alarm sound, next to a
 * "random" choice with a repeat toggle, and records the choice in static fields of
 * SoundPickerActivity. onCreateView builds the view once and starts LoadSoundsTask, which runs
 * loadSounds to fill soundItems, build checkedStates at the same size, copy the rows into
 * soundAdapter.allSounds and preselect the row matching the saved alarm. onPostExecute then
 * attaches the adapter and either selects random or scrolls to that row. SoundFilter swaps in
 * filtered copies of soundItems and checkedStates, and restoreSoundList puts the full list back.
 * Row clicks and the random option both rewrite selectedPos, alarmTab, alarmRingPath,
 * alarmRingTitle and alarmType.
 */
package com.evribex.timerstopwatch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.evribex.timerstopwatch.helper.WrapGridLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class SoundPickerFragment extends Fragment {

    /**
     * playingPosition is the index of the row that matched the saved alarm during loading, or -1
     * when none did; onPostExecute scrolls to it and then resets it.
     */
    private int playIconRes, pauseIconRes, repeatOnRes, repeatOffRes, playingPosition;
    /**
     * randomSoundKey is the page tab as text, for example "2" on the music page; it is stored as
     * alarmRingPath when random is chosen.
     */
    private String randomSoundKey, randomLabel, repeatDaysLabel, repeatOffLabel;
    private LinearLayout randomLayout;
    private ProgressBar loadingIndicator;
    private RecyclerView soundsRecyclerView;
    /**
     * Rows currently shown. Each row is a map with keys such as "SoundName", "SoundPath",
     * "SoundInfo", "SoundDuration", "SoundDurationNum", "SoundPlay" (1 while playing, else 0) and
     * "Position" (index at load time).
     */
    ArrayList<HashMap<String, Object>> soundItems;
    private AppCompatRadioButton randomCheckBox;
    /**
     * Checked flag per row, index-aligned with soundItems; every place that replaces soundItems
     * also rebuilds or replaces this list at the same size.
     */
    ArrayList<Boolean> checkedStates;
    SoundAdapter soundAdapter;
    private View rootView, repeatView;
    private Activity hostActivity;
    private Context appContext;
    private ImageView repeatButton;
    /**
     * pendingRandomSelect tells onPostExecute to select the random option, because nothing matched
     * the saved alarm on this page or nothing was loaded. repeatEnabled is the inverse of the
     * stored "ChangeRandomMusic" setting.
     */
    private boolean pendingRandomSelect = false, repeatEnabled = false;
    // The loud-sound (tab 0) and ringtone (tab 1) pages set these and override querySounds; the
    // random path is the tab index and its AlarmType 6 + tab.
    int pageTab = 2, pickType = 1, titleRes = R.string.SelectMusic;
    String pathPrefix = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/";

    // ── Utility ────────────────────────────────────────────────────────────────

    private void uncheckRandom() {
        try {
            if (randomCheckBox.isChecked()) {
                randomCheckBox.setChecked(false);
                // Skips the check-mark animation so the box shows unchecked at once.
                randomCheckBox.jumpDrawablesToCurrentState();
            }
        } catch (Exception ignored) {
        }
    }

    private void scrollToPosition(int position) {
        try {
            soundsRecyclerView.smoothScrollToPosition(position);
        } catch (Exception ignored) {
        }
    }

    private void onRandomCheckedChanged(CompoundButton checkBox, boolean visible) {
        // The repeat controls are shown only while the random option is checked, because this
        // listener follows its checked state.
        setRepeatVisible(visible);
    }

    private void onRepeatClick(View clickedView) {
        // The flag is toggled in memory, shown on the button, announced by a toast and then
        // persisted inverted.
        repeatEnabled = !repeatEnabled;
        repeatButton.setImageResource(repeatEnabled ? repeatOnRes : repeatOffRes);
        Toast.makeText(appContext,
                repeatEnabled ? repeatDaysLabel : repeatOffLabel,
                Toast.LENGTH_SHORT).show();

        // "ChangeRandomMusic" = true → repeatEnabled false  |  false → true
        SettingsStore.putBoolean(appContext,
                "ChangeRandomMusic", !repeatEnabled);
    }

    private void onRandomClick(View clickedView) {
        // Does nothing if random is already chosen, and refuses with a toast when no sounds were
        // loaded.
        if (randomCheckBox.isChecked()) return;
        if (warnIfNoSounds()) return;

        randomCheckBox.setChecked(true);

        // If the current selection belongs to this page, its row is unchecked here; otherwise the
        // activity clears the selection that lives on another page.
        if (SoundPickerActivity.alarmTab == pageTab) {
            // Bounds check, because selectedPos may index a list that a search has since
            // shortened.
            if (SoundPickerActivity.selectedPos > -1
                    && SoundPickerActivity.selectedPos < checkedStates.size()) {
                checkedStates.set(SoundPickerActivity.selectedPos, false);
                soundAdapter.notifyItemChanged(SoundPickerActivity.selectedPos, "1");
            }
        } else {
            ((SoundPickerActivity) requireActivity()).clearSelection(-1);
        }

        // selectedPos -1 marks the random choice. On the music page (pageTab 2) the path becomes
        // "2" and alarmType becomes 8.
        SoundPickerActivity.selectedPos = -1;
        SoundPickerActivity.alarmTab    = pageTab;
        SoundPickerActivity.alarmRingTitle = randomLabel;
        SoundPickerActivity.alarmRingPath  = randomSoundKey;
        SoundPickerActivity.alarmType      = 6 + pageTab;
    }

    /**
     * Returns true and shows a long toast when the list is empty or not built yet; the caller then
     * stops.
     */
    private boolean warnIfNoSounds() {
        if (soundItems != null && soundItems.size() != 0) return false;

        String msg = "No sound!";
        // If getString throws, for example when the fragment is detached, the plain fallback text
        // is shown instead.
        try {
            msg = getString(R.string.AlarmSelectSndNature)
                    + " (" + getString(titleRes) + ")";
            msg += "!";
        } catch (Exception ignored) {
        }
        try {
            Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
        return true;
    }

    private void selectSound(int position) {
        // position indexes the list as currently shown, which may be a filtered list.
        HashMap<String, Object> item = soundItems.get(position);
        String name = (String) item.get("SoundName");
        String path = (String) item.get("SoundPath");
        String durationLabel = (String) item.get("SoundDuration");
        // The duration in seconds is stored as an Integer, so a missing value throws here instead
        // of failing at unboxing.
        int durationSeconds = (int) Objects.requireNonNull(item.get("SoundDurationNum"));
        ((SoundPickerActivity) requireActivity()).saveAlarmState(
                name, path, pickType, durationLabel, durationSeconds, position, pageTab);
    }

    private void setRepeatVisible(boolean visible) {
        // GONE, not INVISIBLE, so the hidden controls take no space in the layout.
        int vis = visible ? View.VISIBLE : View.GONE;
        this.repeatView.setVisibility(vis);
        this.repeatButton.setVisibility(vis);
    }

    // ── Sound loading ──────────────────────────────────────────────────────────

    @SuppressLint("InlinedApi")
    private void loadSounds(int recursionCount) {
        // The first call (recursionCount 0) lists only rows flagged as music. If that yields no
        // rows, the finally block calls again with 1, which drops the filter so any audio row is
        // listed; a second empty result turns on random.
        Uri uriMedia = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DURATION
        };
        // A null selection means no WHERE clause, so every audio row is returned.
        String selection = recursionCount > 0
                ? null : MediaStore.Audio.Media.IS_MUSIC + " != 0";

        try {
            // Gives this app package read access to the audio collection URI; failures are ignored
            // and the query still runs.
            hostActivity.grantUriPermission("com.evribex.timerstopwatch",
                    uriMedia, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
        }

        // The saved alarm is only matched when it was chosen on this page; otherwise curPath and
        // curTitle stay empty and no row is preselected.
        playingPosition = -1;
        boolean atAlarmSound = SoundPickerActivity.alarmTab == pageTab;
        String curPath = atAlarmSound ? SoundPickerActivity.alarmRingPath : "";
        String curTitle = atAlarmSound ? SoundPickerActivity.alarmRingTitle : "";
        int curIndex = 0, curDuration = 10 * 60000;
        String durationText = "10:00";

        Cursor cur = null;
        try {
            // A failing query leaves cur null, which the loop treats as no rows.
            cur = querySounds(uriMedia, projection, selection);
        } catch (Exception ignored) {
        }

        try {
            if (cur != null && cur.moveToFirst()) {
                do {
                    String title = cur.getString(
                            cur.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String artist = cur.getString(
                            cur.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String album = cur.getString(
                            cur.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    String mediaId = cur.getString(
                            cur.getColumnIndex(MediaStore.Audio.Media._ID));

                    // Builds "Artist     - Album" from the two columns, skipping null, empty or
                    // "<unknown>" values. For example artist "Band" with album "<unknown>" gives
                    // "Band", and a missing artist with album "Live" gives "Live".
                    String description = "";
                    boolean noDescription = true;
                    if (artist != null && artist.length() > 0
                            && !artist.equals("<unknown>")) {
                        description = artist;
                        noDescription = false;
                    }

                    String separator = "     ";
                    if (album != null && album.length() > 0
                            && !album.equals("<unknown>")) {
                        if (!noDescription) {
                            description += separator + "- " + album;
                        } else {
                            description = album;
                        }
                    }

                    // The stored path is pathPrefix (on the music page the external audio content
                    // URI plus "/") and the row _ID. alarmRingPath is compared against this form.
                    String sndPath = pathPrefix + mediaId;
                    // Ten minutes, in the seconds the parsed value is turned into below.
                    int duration = 10 * 60;
                    // DURATION holds milliseconds as text. For example "185000" parses to 185000
                    // and becomes 185 seconds; unreadable text keeps the ten-minute default.
                    try {
                        String durationStr = cur.getString(
                                cur.getColumnIndex(MediaStore.Audio.Media.DURATION));
                        duration = (int) Long.parseLong(durationStr);
                        duration = duration / 1000;
                    } catch (Exception ignored) {
                    }

                    String durationLabel = "10:00";
                    try {
                        // 185 seconds formats as "3:05".
                        durationLabel = formatDuration(duration, 0);
                    } catch (Exception ignored) {
                    }

                    HashMap<String, Object> item = new HashMap<>();
                    item.put("ItemType", 1);
                    item.put("ExpandState", 0);
                    item.put("SoundPath", sndPath);
                    item.put("SoundName", title);
                    item.put("SoundInfo", description);
                    item.put("SoundDuration", durationLabel);
                    item.put("SoundDurationNum", duration);
                    item.put("SoundPlay", 0);
                    item.put("Position", curIndex);
                    item.put("SoundID", mediaId);
                    // Rows arrive in title order from querySounds, so "Position" is the row's
                    // index in load order.
                    soundItems.add(item);

                    // Matching does not stop at the first hit; a later row with the same path
                    // overwrites playingPosition. A title-only match counts only while no row has
                    // matched, and adopts that row's path, so the saved state points at a row that
                    // exists.
                    if (atAlarmSound) {
                        boolean match;
                        // An exact path match wins and takes over the displayed title.
                        if (sndPath.equals(curPath)) {
                            playingPosition = curIndex;
                            curTitle = title;
                            match = true;
                        } else if (playingPosition == -1 && title.equals(curTitle)) {
                            playingPosition = curIndex;
                            curPath = sndPath;
                            match = true;
                        } else {
                            match = false;
                        }
                        // Only a matched row supplies the duration saved below, so the defaults
                        // set above are replaced whenever playingPosition is set.
                        if (match) {
                            curDuration = duration;
                            durationText = durationLabel;
                        }
                    }
                    curIndex++;
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null) {
                // Closing the cursor happens even when reading a row throws.
                cur.close();
            }

            // Also runs when reading the cursor fails, before the error is rethrown
            if (soundItems != null) {
                // Arrays.asList over a new Boolean array gives a list of nulls, so the fill to
                // false is needed before any get is unboxed.
                checkedStates = new ArrayList<>(Arrays.asList(new Boolean[soundItems.size()]));
                Collections.fill(checkedStates, false);
                // allSounds is a separate copy, so later swaps of soundItems by the filter leave
                // the full list intact.
                soundAdapter.allSounds = new ArrayList<>(soundItems);
            }

            try {
                // Saving again makes the activity hold the matched row's path, title, duration and
                // index, including a path taken over from a title-only match.
                if (playingPosition > -1) {
                    checkedStates.set(playingPosition, true);
                    ((SoundPickerActivity) requireActivity()).saveAlarmState(
                            curTitle, curPath, pickType, durationText, curDuration,
                            playingPosition, pageTab);
                    pendingRandomSelect = false;
                } else if (atAlarmSound) {
                    pendingRandomSelect = true;
                }
            } catch (Exception ignored) {
                if (atAlarmSound) {
                    pendingRandomSelect = true;
                }
            }

            // An empty first pass retries once without the music filter; an empty second pass asks
            // for random, which onPostExecute then turns into a "no sound" toast.
            if (soundItems == null || soundItems.size() == 0) {
                if (recursionCount == 0) {
                    loadSounds(1);
                } else {
                    pendingRandomSelect = true;
                }
            }
        }
    }

    /**
     * Package-private so other pages can supply their own cursor. The result is sorted by the
     * TITLE column, and loadSounds reads its columns by name.
     */
    Cursor querySounds(Uri uriMedia, String[] projection, String selection) {
        return hostActivity.getContentResolver().query(uriMedia, projection, selection, null,
                MediaStore.Audio.Media.TITLE);
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private void scrollToPositionDelayed(int position, long delay) {
        // The Handler uses the calling thread's looper; on a thread without one, requireNonNull
        // throws NullPointerException.
        new Handler(Objects.requireNonNull(Looper.myLooper())).postDelayed(
                () -> scrollToPosition(position), delay);
    }

    /**
     * Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown "1:02:05"; 185 gives
     * "3:05". Minutes are padded to two digits only when hours are shown.
     */
    private String formatDuration(int totalSeconds, int forceShowSeconds) {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        // Taking the remainder by 3600 first does not change the result; this equals totalSeconds
        // % 60.
        int seconds = (totalSeconds % 3600) % 60;
        // With forceShowSeconds 0, a zero length is shown as "0:01"; passing 1, as the
        // elapsed-time binding does, lets "0:00" through.
        if (forceShowSeconds == 0 && hours == 0 && minutes == 0 && seconds == 0) {
            seconds = 1;
        }

        String secDigit = String.format(Locale.US, "%02d", seconds);
        String minPlain = String.format(Locale.US, "%d", minutes);
        String minPadded = String.format(Locale.US, "%02d", minutes);
        String result = (hours > 0 ? minPadded : minPlain) + ":" + secDigit;
        if (hours > 0) {
            String hourStr = String.format(Locale.US, "%d", hours);
            result = hourStr + ":" + result;
        }
        return result;
    }

    // ── Package-private helpers ────────────────────────────────────────────────

    void restoreSoundList() {
        // Puts the full list back after a search, but only when fewer rows are shown than
        // allSounds holds; with the full list already shown it does nothing.
        try {
            if (soundItems.size() < soundAdapter.allSounds.size()) {
                boolean restoreSelection = false;
                if (SoundPickerActivity.selectedPos > -1
                        && SoundPickerActivity.alarmTab == pageTab) {
                    restoreSelection = true;
                    // Converts selectedPos to an index in the full list, using the "Position"
                    // stored at load time of the row with the chosen path; a search that hid the
                    // sound left selectedPos pointing into an earlier list. "Position" equals the
                    // row's index in allSounds, because allSounds is copied from soundItems in
                    // load order.
                    for (HashMap<String, Object> sound : soundAdapter.allSounds) {
                        if (SoundPickerActivity.alarmRingPath.equals(sound.get("SoundPath"))) {
                            SoundPickerActivity.selectedPos =
                                    (int) Objects.requireNonNull(sound.get("Position"));
                        }
                    }
                }

                // Clearing empties only the filtered list object, since allSounds is a separate
                // list and the next line copies every row from it.
                soundItems.clear();
                soundItems = new ArrayList<>(soundAdapter.allSounds);
                checkedStates = new ArrayList<>(
                        Arrays.asList(new Boolean[soundItems.size()]));
                Collections.fill(checkedStates, false);
                // selectedPos is now an index into the full list, so it addresses the same row as
                // in allSounds.
                if (restoreSelection) {
                    checkedStates.set(SoundPickerActivity.selectedPos, true);
                }

                notifyAdapterChanged();
                if (restoreSelection) {
                    // The short delay lets the list rebind after the data change before scrolling.
                    scrollToPositionDelayed(SoundPickerActivity.selectedPos, 50L);
                }
            }
        } catch (Exception ignored) {
        }
    }

    void uncheckRandomDelayed() {
        // Posts the uncheck 20 ms later on the calling thread's looper, which must exist.
        new Handler(Objects.requireNonNull(Looper.myLooper())).postDelayed(
                () -> uncheckRandom(), 20L);
    }

    void filterSounds(String query) {
        try {
            // The adapter hands back a new SoundFilter; its filtering runs on a worker thread and
            // its results are published later, so soundItems changes after this call returns.
            soundAdapter.getFilter().filter(query);
        } catch (Exception ignored) {
        }
    }

    void notifyAdapterChanged() {
        try {
            soundAdapter.notifyDataSetChanged();
        } catch (Exception ignored) {
        }
    }

    // ── Fragment lifecycle ─────────────────────────────────────────────────────

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nothing to attach to, so no view is returned.
        if (container == null) {
            return null;
        }

        // The view and all state are built only once; later calls reuse rootView and detach it
        // from its old parent, since a view may have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.soundfragment, container, false);
            hostActivity = getActivity();
            appContext = Objects.requireNonNull(hostActivity)
                    .getApplicationContext();
            super.onCreate(savedInstanceState);

            playIconRes = R.drawable.ic_start;
            pauseIconRes = R.drawable.ic_pause;
            repeatOnRes = R.drawable.btn_repeat_focused;
            repeatOffRes = R.drawable.btn_repeat;
            // On the music page this is "2", the value alarmRingPath takes for random.
            randomSoundKey = String.valueOf(pageTab);
            randomLabel = getString(R.string.Random2);
            repeatDaysLabel = getString(R.string.TimeDialogRepeatDays);
            repeatOffLabel = getString(R.string.AlarmNoRepeat);
            soundItems = new ArrayList<>();
            soundsRecyclerView =
                    rootView.findViewById(R.id.SoundsRecyclerview);
            randomLayout = rootView.findViewById(R.id.RandSndMainLayout);
            repeatView = rootView.findViewById(R.id.RepeatView);
            repeatButton = rootView.findViewById(R.id.BtnRepeat);
            // This local view is the click target for random, while the field randomLayout is the
            // section made visible after loading.
            LinearLayout randomLayout =
                    rootView.findViewById(R.id.RandSndLayout);

            // The list gets its adapter once the background load has filled soundItems.
            soundAdapter = new SoundAdapter();

            GridLayoutManager layoutManager =
                    new WrapGridLayoutManager(appContext, 1, 1, false);
            layoutManager.findLastVisibleItemPosition();
            soundsRecyclerView.setLayoutManager(layoutManager);

            loadingIndicator =
                    rootView.findViewById(R.id.LoadingIndic);
            randomCheckBox =
                    rootView.findViewById(R.id.RandSndCheckBox);
            randomCheckBox.setOnCheckedChangeListener(
                    (checkBox, isChecked) ->
                            onRandomCheckedChanged(checkBox, isChecked));

            // Load "ChangeRandomMusic" — true means repeat is OFF, so invert
            repeatEnabled = !SettingsStore.getBoolean(
                    appContext, "ChangeRandomMusic", false);
            repeatButton.setOnClickListener(v -> onRepeatClick(v));
            repeatButton.setImageResource(
                    repeatEnabled ? repeatOnRes : repeatOffRes);
            randomLayout.setOnClickListener(v -> onRandomClick(v));

            // Loading starts here, and the list, loading indicator and random section are updated
            // in onPostExecute once it finishes.
            new LoadSoundsTask().execute();
        } else {
            try {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            } catch (Exception ignored) {
            }
        }

        return rootView;
    }

    // ── Sound filter ───────────────────────────────────────────────────────────

    class SoundFilter extends Filter {
        /**
         * foundIndex is the row to scroll to after publishing, or -1; matchIndex is where the
         * saved sound sits in the filtered list and is copied into selectedPos. getFilter creates
         * a new filter for each search, so both start fresh.
         */
        int foundIndex, matchIndex = -1;
        // Built on the filter's worker thread; publishResults hands them to the list on the UI
        // thread, which binds the rows.
        ArrayList<HashMap<String, Object>> filteredItems;
        ArrayList<Boolean> filteredStates;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String query = constraint.toString();
            foundIndex = -1;
            filteredItems = new ArrayList<>();

            // An empty query gives a copy of the full list in load order.
            if (query.isEmpty()) {
                filteredItems = new ArrayList<>(soundAdapter.allSounds);
            } else {
                HashMap<String, Object> item = new HashMap<>();
                for (int i = 0; i < soundAdapter.allSounds.size(); i++) {
                    item = soundAdapter.allSounds.get(i);
                    String name = (String) item.get("SoundName");
                    String desc = (String) item.get("SoundInfo");
                    // The search text is the lowercased name and info joined by a space; a null
                    // name or info throws NullPointerException.
                    String searchText = Objects.requireNonNull(name)
                            .toLowerCase(Locale.ROOT)
                            + " "
                            + Objects.requireNonNull(desc)
                            .toLowerCase(Locale.ROOT);
                    // The joining space alone has length 1, so a row with empty name and empty
                    // info never matches.
                    if (searchText.length() > 1
                            && searchText.contains(query)) {
                        // The row maps are shared between allSounds and the shown lists, so this
                        // reset shows the play icon wherever the row appears.
                        item.put("SoundPlay", 0);
                        filteredItems.add(item);
                    }
                }
            }

            filteredStates = new ArrayList<>(
                    Arrays.asList(new Boolean[filteredItems.size()]));
            Collections.fill(filteredStates, false);

            // When a row on this page is selected, its path is searched for in the filtered rows
            // so the same sound stays checked.
            if (SoundPickerActivity.selectedPos > -1
                    && SoundPickerActivity.alarmTab == pageTab) {
                HashMap<String, Object> item = new HashMap<>();
                String path = SoundPickerActivity.alarmRingPath;
                for (int i = 0; i < filteredItems.size(); i++) {
                    item = filteredItems.get(i);
                    if (path.equals(item.get("SoundPath"))) {
                        foundIndex = i;
                        filteredStates.set(foundIndex, true);
                        matchIndex = foundIndex;
                        break;
                    }
                }
                // Scrolling is kept only when the filtered list holds as many rows as the full
                // list, as it does for an empty query.
                if (filteredItems.size() < soundAdapter.allSounds.size()) {
                    foundIndex = -1;
                }
            }

            // The results object is empty; the data travels in this filter's fields instead.
            return new FilterResults();
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Both lists are swapped together on the UI thread so the adapter never sees rows and
            // checked flags of different sizes.
            hostActivity.runOnUiThread(() -> {
                soundItems = filteredItems;
                checkedStates = filteredStates;
                // selectedPos now indexes the filtered list; restoreSoundList converts it back
                // through "Position".
                if (matchIndex > -1) {
                    SoundPickerActivity.selectedPos = matchIndex;
                }
                try {
                    // Cached row views are dropped before the full rebind of the new list.
                    soundsRecyclerView
                            .getRecycledViewPool().clear();
                } catch (Exception ignored) {
                }
                soundAdapter.notifyDataSetChanged();
                if (foundIndex > -1) {
                    scrollToPositionDelayed(foundIndex, 0L);
                }
            });
        }
    }

    // ── ViewHolder ─────────────────────────────────────────────────────────────

    private class SoundViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText, durationText, infoText;
        final ImageView playButton;
        final CardView cardView;
        final AppCompatRadioButton checkBox;

        /**
         * Each holder wires its own play button and card, and looks up its row by position at
         * click time.
         */
        SoundViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.SoundCardView);
            cardView.setBackgroundResource(R.drawable.layout_checkbox2);
            nameText = itemView.findViewById(R.id.SoundName);
            durationText = itemView.findViewById(R.id.SoundDuration);
            infoText = itemView.findViewById(R.id.SoundInfo);
            checkBox = itemView.findViewById(R.id.SoundCheckBox);
            playButton = itemView.findViewById(R.id.SoundPlay);

            playButton.setOnClickListener(v -> onPlayClick(v));
            cardView.setOnClickListener(v -> onItemClick(v));
        }

        private int getCurrentPosition() {
            // Falls back to the layout position when the adapter position is -1; the result is
            // still -1 if both are unknown, and callers then return.
            int pos = getAdapterPosition();
            return pos == -1 ? getLayoutPosition() : pos;
        }

        /**
         * Toggles preview playback for the clicked row: a read state of 0 starts playSound for
         * this index, and any other value, including a failed read (-1), calls stopPlayer.
         */
        private void onPlayClick(View playView) {
            int position = getCurrentPosition();
            if (position == -1) return;
            if (warnIfNoSounds()) return;

            int playState = -1;
            try {
                playState = (int) Objects.requireNonNull(
                        soundItems.get(position).get("SoundPlay"));
            } catch (Exception ignored) {
            }

            // Resets the first row marked as playing and redraws it; the loop stops there, so at
            // most one row is reset per click. If the clicked row itself was playing, it is the
            // one reset.
            for (int i = 0; i < soundItems.size(); i++) {
                int itemPlayState = -1;
                try {
                    itemPlayState = (int) Objects.requireNonNull(
                            soundItems.get(i).get("SoundPlay"));
                } catch (Exception ignored) {
                }
                if (itemPlayState == 1) {
                    soundItems.get(i).put("SoundPlay", 0);
                    try {
                        soundAdapter.notifyItemChanged(i);
                    } catch (Exception ignored) {
                        soundAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }

            try {
                soundAdapter.notifyItemChanged(position);
            } catch (Exception ignored) {
            }

            SoundPickerActivity activity =
                    (SoundPickerActivity) requireActivity();
            if (playState == 0) {
                activity.playSound(position);
            } else {
                activity.stopPlayer();
            }
        }

        /**
         * Selects the clicked row as the alarm sound; clicking a row that is already checked does
         * nothing.
         */
        private void onItemClick(View itemView) {
            int position = getCurrentPosition();
            if (position == -1) return;

            boolean isChecked = false;
            try {
                // If the flags list is missing or too short, it is rebuilt all false at the size
                // of soundItems and the row counts as unchecked.
                isChecked = checkedStates.get(position);
            } catch (Exception ignored) {
                try {
                    if (soundItems == null) {
                        soundItems = new ArrayList<>();
                    }
                    checkedStates = new ArrayList<>(
                            Arrays.asList(new Boolean[soundItems.size()]));
                    Collections.fill(checkedStates, false);
                } catch (NullPointerException ignored2) {
                }
            }

            if (!isChecked) {
                try {
                    checkedStates.set(position, true);
                } catch (Exception ignored) {
                    // If the index is still out of range, a true flag is appended instead.
                    checkedStates.add(true);
                }

                // Payload "-1" only ticks the box, without a full rebind of the row.
                soundAdapter.notifyItemChanged(position, "-1");

                // On the same page the previously selected row is unchecked with payload "1"; a
                // selection on another page is cleared by the activity instead.
                if (SoundPickerActivity.alarmTab == pageTab) {
                    if (SoundPickerActivity.selectedPos == -1) {
                        randomCheckBox.setChecked(true);
                    } else if (SoundPickerActivity.selectedPos
                            < checkedStates.size()) {
                        checkedStates.set(SoundPickerActivity.selectedPos,
                                false);
                        soundAdapter.notifyItemChanged(
                                SoundPickerActivity.selectedPos, "1");
                    }
                } else {
                    ((SoundPickerActivity) requireActivity())
                            .clearSelection(-1);
                }

                // Unchecking random also hides the repeat controls through the checked-change
                // listener.
                if (randomCheckBox != null && randomCheckBox.isChecked()) {
                    randomCheckBox.setChecked(false);
                }

                try {
                    // The save uses the index in the list as shown, which may be filtered.
                    selectSound(position);
                    checkedStates.set(position, true);
                } catch (Exception ignored) {
                }
            }
        }
    }

    // ── Sound adapter ──────────────────────────────────────────────────────────

    class SoundAdapter extends RecyclerView.Adapter<SoundViewHolder>
            implements Filterable {
        /**
         * Full list in load order, copied from soundItems when loading finishes; the filter
         * searches it and restoreSoundList restores from it.
         */
        ArrayList<HashMap<String, Object>> allSounds;

        @Override
        public SoundViewHolder onCreateViewHolder(ViewGroup parent,
                                                  int viewType) {
            View cardView = LayoutInflater.from(hostActivity)
                    .inflate(R.layout.sound_card2, parent, false);
            return new SoundViewHolder(cardView);
        }

        /**
         * RecyclerView binds through the overload that takes payloads, whose default forwards
         * here; since that overload is overridden below, this one stays empty.
         */
        @Override
        public void onBindViewHolder(SoundViewHolder holder,
                                     int position) {
        }

        @Override
        public void onBindViewHolder(SoundViewHolder holder,
                                     int position,
                                     List<Object> payloads) {
            try {
                // Uses the holder's current position in place of the passed one; an unknown
                // position leaves the row unbound.
                position = holder.getAdapterPosition();
                if (position == -1) {
                    position = holder.getLayoutPosition();
                }
            } catch (Exception ignored) {
            }

            if (position <= -1) return;

            try {
                // Payload "-1" checks the box, "1" unchecks it, "2" resets the play icon and "0"
                // rewrites only the duration text; no matching payload means a full bind.
                if (payloads.contains("-1")) {
                    holder.checkBox.setChecked(true);
                } else if (payloads.contains("1")) {
                    holder.checkBox.setChecked(false);
                } else if (payloads.contains("2")) {
                    holder.playButton.setImageResource(playIconRes);
                } else {
                    HashMap<String, Object> item = new HashMap<>();
                    item = soundItems.get(position);

                    if (payloads.contains("0")) {
                        // Shows the activity's elapsed playback time in the duration field; for
                        // example 65 seconds shows "1:05", and 0 shows "0:00" because
                        // forceShowSeconds is 1.
                        String timerText = formatDuration(
                                ((SoundPickerActivity)
                                        requireActivity()).elapsedSeconds, 1);
                        holder.durationText.setText(timerText);
                        holder.durationText.setSelected(true);
                        return;
                    }

                    String name = (String) item.get("SoundName");
                    holder.nameText.setText(name);
                    holder.nameText.setSelected(true);

                    String duration =
                            (String) item.get("SoundDuration");
                    holder.durationText.setText(duration);
                    holder.durationText.setSelected(true);

                    String info = (String) item.get("SoundInfo");
                    holder.infoText.setText(info);
                    holder.infoText.setSelected(true);

                    try {
                        // Rows beyond the flags list show unchecked.
                        if (checkedStates != null
                                && position < checkedStates.size()) {
                            holder.checkBox.setChecked(
                                    checkedStates.get(position));
                        } else {
                            holder.checkBox.setChecked(false);
                        }
                    } catch (Exception ignored) {
                    }

                    // A play state of 1 shows the pause icon, and any other value shows the play
                    // icon.
                    if ((int) Objects.requireNonNull(item.get("SoundPlay")) == 1) {
                        holder.playButton.setImageResource(pauseIconRes);
                    } else {
                        holder.playButton.setImageResource(playIconRes);
                    }
                }
            } catch (Exception e) {
                // Any failure while binding is reported in a long Snackbar with the exception
                // text.
                Snackbar.make(soundsRecyclerView,
                        "Error! Can't load Musics: " + e,
                        Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        public int getItemCount() {
            // Counts the shown list, so the item count follows the current search.
            return soundItems != null ? soundItems.size() : 0;
        }

        @Override
        public Filter getFilter() {
            // A new filter per call, so each search starts with cleared match fields.
            return new SoundFilter();
        }
    }

    // ── Background loading task ────────────────────────────────────────────────

    private class LoadSoundsTask extends AsyncTaskBase<String, String> {
        @Override
        public String doInBackground(String... params) {
            // Fills soundItems, checkedStates and allSounds and sets playingPosition and
            // pendingRandomSelect for onPostExecute.
            loadSounds(0);
            return "Executed";
        }

        @Override
        public void onPostExecute(String result) {
            // Nothing is attached or selected while the activity is finishing.
            if (!hostActivity.isFinishing()) {
                // The adapter is attached only now, after the rows exist.
                soundsRecyclerView.setAdapter(soundAdapter);
                notifyAdapterChanged();
                try {
                    loadingIndicator.setVisibility(View.GONE);
                    randomLayout.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }

                if (pendingRandomSelect) {
                    // With no sounds loaded this shows the toast and leaves random unchecked and
                    // the shared state unchanged.
                    if (warnIfNoSounds()) return;
                    randomCheckBox.setChecked(true);
                    SoundPickerActivity.alarmTab = pageTab;
                    // Same shared values as a click on random: on the music page alarmType becomes
                    // 8 and the path becomes "2".
                    SoundPickerActivity.alarmType = 6 + pageTab;
                    SoundPickerActivity.selectedPos = -1;
                    SoundPickerActivity.alarmRingTitle = randomLabel;
                    SoundPickerActivity.alarmRingPath = randomSoundKey;
                    pendingRandomSelect = false;
                } else if (playingPosition > -1) {
                    // Scrolls to the preselected row after a 50 ms delay so the list has laid out,
                    // then clears the index so the scroll happens once.
                    scrollToPositionDelayed(playingPosition, 50L);
                    playingPosition = -1;
                }
            }
        }
    }
}
