/*
 * Shows the timer list, lets the user add, edit, duplicate, delete, start, pause and reset timers,
 * and adds timers from spoken durations. Rows live in the static TimerListHolder.timersList, which
 * is loaded once from table Timers. Each new timer is inserted into the table first, and its new
 * Tmid becomes the row's TimerID. Start, pause and reset go to TimerService as intents, and the
 * service writes progress back into the same row maps. A one-second refresh redraws those rows
 * while the page is resumed. The static helpers loadTimers, addTimer and startTimer need only a
 * Context, so they work without the page being shown.
 */
package com.evribex.timerstopwatch;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Timers page: the rows of TimerListHolder.timersList (table Timers), which TimerService keeps
 * current while they run.
 */
public class TimerFragment extends Fragment {
    /**
     * Request code that onActivityResult matches, to tell the speech recognizer's answer from
     * other results.
     */
    private static final int VOICE_REQUEST = 5801;

    /**
     * Null until onCreateView runs, which is why applyHeaderColor checks it.
     */
    private View header;
    private TimersAdapter adapter;
    /**
     * The field of the latest askText dialog. Every OK listener reads its text from here, so it
     * reads whichever askText dialog was opened last.
     */
    private EditText textEdit;
    /**
     * Main-looper handler, so refresh touches the list views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Redraws every row once a second, so the time left and the progress bars follow what
     * TimerService writes into the row maps. onResume posts it and onPause removes it, so it runs
     * only while the page is resumed.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.timers, container, false);
        final Context context = requireContext();
        header = root.findViewById(R.id.TimersHeader);
        applyHeaderColor();
        // The list is filled before the adapter is made, as getItemCount reads its size.
        loadTimers(context);

        RecyclerView list = root.findViewById(R.id.TimersList);
        list.setLayoutManager(new LinearLayoutManager(context));
        adapter = new TimersAdapter();
        list.setAdapter(adapter);

        // Adds a timer from the default profile with the saved TimerTimeStr duration, or five
        // minutes when none is saved, and does not start it.
        root.findViewById(R.id.TimersAddBtn).setOnClickListener(v -> {
            addTimer(context, defaultLabel(context), SettingsStore.getString(context, "TimerTimeStr", "00:05:00"));
            adapter.notifyDataSetChanged();
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = requireContext();
        // The header colour and the voice option follow the Settings page.
        applyHeaderColor();
        // Free-form speech intent; its results come back to onActivityResult under VOICE_REQUEST.
        Intent voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        View voiceButton = requireView().findViewById(R.id.TimersVoiceBtn);
        // The button shows only when the setting is on and some installed activity can handle the
        // speech intent, so it stays hidden when no recognizer is present.
        voiceButton.setVisibility(SettingsStore.getBoolean(context, "TimersVoiceCheck", false)
                && !context.getPackageManager().queryIntentActivities(voice, 0).isEmpty() ? View.VISIBLE : View.GONE);
        voiceButton.setOnClickListener(v -> startActivityForResult(voice, VOICE_REQUEST));
        // A restore from backup empties the list, which then reloads from the table.
        loadTimers(context);
        // onPause removes this again, so a resume and pause pair leaves no pending refresh behind.
        handler.post(refresh);
        // A timer alarm's show intent asks for that timer's edit dialog.
        MainActivity activity = (MainActivity) requireActivity();
        // The range check skips a position that no longer exists, for example after a delete.
        if (activity.pendingEditPosition >= 0 && activity.pendingEditPosition < TimerListHolder.timersList.size()) {
            showEditDialog(activity.pendingEditPosition);
        }
        // Cleared after use, so the same dialog does not reopen on the next resume.
        activity.pendingEditPosition = -1;
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refresh);
    }

    /**
     * Reads the colour on every call, so a change on the Settings page shows on the next resume.
     */
    void applyHeaderColor() {
        if (header != null) {
            header.setBackgroundColor(SettingsStore.getInt(requireContext(), "HeaderColor", 0xFF558B2F));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled recognition and a missing result.
        if (requestCode != VOICE_REQUEST || resultCode != Activity.RESULT_OK || data == null) return;
        ArrayList<String> heard = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // Tries the recognizer's alternatives in the order given and uses the first that yields a
        // positive duration. If none does, nothing is added.
        for (int i = 0; heard != null && i < heard.size(); i++) {
            long millis = parseSpokenDuration(heard.get(i));
            if (millis > 0) {
                Context context = requireContext();
                // The duration goes through formatTime, so "90 seconds" becomes a 00:01:30 timer,
                // which is then started at once.
                startTimer(context, addTimer(context, defaultLabel(context), TimerService.formatTime(millis)));
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    // "1 hour 5 minutes 30 seconds" or "90 seconds" in milliseconds; 0 when no duration is heard.
    static long parseSpokenDuration(String words) {
        // Each run of digits followed by a word starting with h, m or s counts. For "1 hour 5
        // minutes 30 seconds" the matches give 3600 + 300 + 30 = 3930 s, returned as 3,930,000 ms.
        // Numbers spelled out as words are not matched.
        Matcher matcher = Pattern.compile("(\\d+)\\s*([hms])").matcher(words.toLowerCase(Locale.ROOT));
        long seconds = 0;
        while (matcher.find()) {
            long number = Long.parseLong(matcher.group(1));
            char unit = matcher.group(2).charAt(0);
            // Only the first letter is used, so "min", "minutes" and "m" all count as minutes. A
            // unit that appears twice adds up.
            seconds += unit == 'h' ? number * 3600 : unit == 'm' ? number * 60 : number;
        }
        return seconds * 1000;
    }

    /**
     * Uses the TimerLabel setting, or the Timer string resource when that setting is null or
     * empty.
     */
    private static String defaultLabel(Context context) {
        String label = SettingsStore.getString(context, "TimerLabel", "");
        return label == null || label.length() == 0 ? context.getString(R.string.Timer) : label;
    }

    // Fills the list from table Timers, in rowid order, when it is empty.
    static void loadTimers(Context context) {
        // Creates the list when it is null, so the size check below always has a list to read.
        if (TimerListHolder.timersList == null) TimerListHolder.timersList = new ArrayList<>();
        // A non-empty list is taken as already loaded, so repeated calls from onCreateView,
        // onResume and addTimer never add rows twice.
        if (TimerListHolder.timersList.size() > 0) return;
        // Both the helper and the cursor are closed when the block ends.
        try (TimerDbHelper helper = new TimerDbHelper(context);
             Cursor cursor = helper.getWritableDatabase().query("Timers", null, null, null, null, null, "Tmid")) {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                // The Tmid column becomes the row's TimerID, the key that every service intent
                // uses.
                addRow(values.getAsInteger("Tmid"), values);
            }
        }
    }

    /**
     * Copies the kept columns into a new list row and resets the running state: nothing passed,
     * not running, progress 0. The progress maximum is the duration in ms, so "00:05:00" gives
     * 300000; the int cast holds durations up to about 596 hours. Returns the new row's index,
     * which is the last one.
     */
    private static int addRow(int id, ContentValues values) {
        HashMap<String, Object> row = new HashMap<>();
        row.put("TimerID", id);
        row.put("TimerTitle", values.getAsString("TimerTitle"));
        row.put("TimerTime", values.getAsString("TimerTime"));
        row.put("TimerPassedTime", "00:00:00");
        row.put("TimerRun", 0);
        row.put("StartTimer", 0);
        row.put("TimerSoundCheck", values.getAsInteger("TimerSoundCheck"));
        row.put("TimerRestartCheck", values.getAsInteger("TimerRestartCheck"));
        row.put("TimerVibrateCheck", values.getAsInteger("TimerVibrateCheck"));
        row.put("TimerNotifCheck", values.getAsInteger("TimerNotifCheck"));
        row.put("TimerProgressNum", 0);
        row.put("TimerProgressMaxNum", (int) TimerService.parseTime(values.getAsString("TimerTime")));
        row.put("TimerRepeatNum", values.getAsInteger("TimerRepeatNum"));
        TimerListHolder.timersList.add(row);
        return TimerListHolder.timersList.size() - 1;
    }

    /**
     * Writes a stopped state into the table row before the insert. It then adds the list row,
     * using the rowid that insert returns as its TimerID.
     */
    private static int insertTimer(Context context, ContentValues values) {
        values.put("TimerRun", 0);
        values.put("TimerStartTime", 0);
        values.put("TimerSnoozeTimeMillis", 0);
        try (TimerDbHelper helper = new TimerDbHelper(context)) {
            return addRow((int) helper.getWritableDatabase().insert("Timers", null, values), values);
        }
    }

    /** Adds a timer from the default profile the Settings page saves; returns its list index. */
    static int addTimer(Context context, String title, String time) {
        // An empty override set keeps every profile value.
        return addTimer(context, title, time, new ContentValues());
    }

    // As addTimer, with the columns in sound taken from there instead of the profile.
    static int addTimer(Context context, String title, String time, ContentValues sound) {
        // Profile values from the Settings page. The switches are stored as 1 or 0, as the table
        // and the edit dialog expect.
        ContentValues values = new ContentValues();
        values.put("TimerTitle", title);
        values.put("TimerTime", time);
        values.put("TimerRingName", SettingsStore.getString(context, "TimerRingTitle", ""));
        values.put("TimerRingPath", SettingsStore.getString(context, "TimerRingtonePath", null));
        values.put("TimerRingDuration", SettingsStore.getInt(context, "TimerRingDuration", 300));
        values.put("TimerVibrDuration", SettingsStore.getInt(context, "TimerVibrDuration", 60000));
        values.put("TimerRingVolume", SettingsStore.getInt(context, "TimerVolValue", 50));
        values.put("TimerSoundCheck", SettingsStore.getBoolean(context, "TimerRingCheckState", true) ? 1 : 0);
        values.put("TimerVibrateCheck", SettingsStore.getBoolean(context, "TimerVibrState", false) ? 1 : 0);
        values.put("TimerNotifCheck", SettingsStore.getBoolean(context, "TimerNotifState", false) ? 1 : 0);
        values.put("TimerRestartCheck", SettingsStore.getBoolean(context, "TimerAutoState", false) ? 1 : 0);
        values.put("TimerRepeatNum", SettingsStore.getInt(context, "TimerRepeatNum", 0));
        // Keys in sound replace the profile's values, since putAll overwrites existing keys.
        values.putAll(sound);
        // The list must be loaded before the new row is added. Once the list is non-empty,
        // loadTimers skips the table, so the older timers would never appear.
        loadTimers(context);
        return insertTimer(context, values);
    }

    // The Timers row of a Tmid; empty when there is none.
    private static ContentValues readTimer(Context context, int id) {
        // Read fresh from the table, so the start intent carries the row's stored sound choices,
        // which the list row does not keep.
        ContentValues values = new ContentValues();
        try (TimerDbHelper helper = new TimerDbHelper(context);
             Cursor cursor = helper.getWritableDatabase().query("Timers", null, "Tmid=?",
                     new String[]{String.valueOf(id)}, null, null, null)) {
            if (cursor.moveToFirst()) DatabaseUtils.cursorRowToContentValues(cursor, values);
        }
        return values;
    }

    /** Starts (or resumes) the timer at a list position with the extras ResetTimersService sends. */
    static void startTimer(Context context, int position) {
        HashMap<String, Object> row = TimerListHolder.timersList.get(position);
        int id = (Integer) row.get("TimerID");
        ContentValues values = readTimer(context, id);
        // A row deleted from the table gives an empty set, and the start is dropped.
        if (values.size() == 0) return;
        int total = (Integer) row.get("TimerProgressMaxNum");
        Intent intent = new Intent(context, TimerService.class);
        // Extra names follow the keys TimerService reads, and some differ from the column names:
        // TimerNotifCheck is sent as TimerNotifState, for example.
        intent.putExtra("StartTimer", 1);
        intent.putExtra("TimerRun", 1);
        intent.putExtra("TimerTitle", values.getAsString("TimerTitle"));
        intent.putExtra("TimerRestartCheck", values.getAsInteger("TimerRestartCheck"));
        intent.putExtra("TimerNotifState", values.getAsInteger("TimerNotifCheck"));
        intent.putExtra("TimerVibrState", values.getAsInteger("TimerVibrateCheck"));
        intent.putExtra("TimerRingCheckState", values.getAsInteger("TimerSoundCheck"));
        intent.putExtra("TimerRingDuration", values.getAsInteger("TimerRingDuration"));
        intent.putExtra("TimerVolValueNumb", values.getAsInteger("TimerRingVolume"));
        intent.putExtra("TimerVibrDuration", values.getAsInteger("TimerVibrDuration"));
        intent.putExtra("TimerRingName", values.getAsString("TimerRingName"));
        intent.putExtra("TimerRingtonePath", values.getAsString("TimerRingPath"));
        // Milliseconds left, so a paused timer resumes where it stopped. With 300000 total and
        // 120000 passed, it starts with 180000.
        intent.putExtra("TimerTime", (long) (total - (Integer) row.get("TimerProgressNum")));
        intent.putExtra("TimerTotalTime", values.getAsString("TimerTime"));
        intent.putExtra("TimerTotalTimeMillis", (long) total);
        intent.putExtra("TimerID", id);
        intent.putExtra("TimerRepeatNum", values.getAsInteger("TimerRepeatNum"));
        context.startService(intent);
    }

    /**
     * Sends a StartTimer command for one timer: 0 pauses it and 2 resets it to its full duration.
     */
    private void sendCommand(int id, int command) {
        Context context = requireContext();
        context.startService(new Intent(context, TimerService.class).putExtra("TimerID", id).putExtra("StartTimer", command));
    }

    private void deleteTimer(int position) {
        int id = (Integer) TimerListHolder.timersList.get(position).get("TimerID");
        // The reset goes out before the rows are removed, so the service stops counting this timer
        // and cancels its notification.
        sendCommand(id, 2);
        try (TimerDbHelper helper = new TimerDbHelper(requireContext())) {
            helper.getWritableDatabase().delete("Timers", "Tmid=?", new String[]{String.valueOf(id)});
        }
        // Removing by position shifts the later rows up, and the adapter then rebinds them all.
        TimerListHolder.timersList.remove(position);
        adapter.notifyDataSetChanged();
    }

    // A one-line text dialog; onOk reads textEdit.
    private void askText(int title, String text, DialogInterface.OnClickListener onOk) {
        // Inflated without a parent, since the dialog supplies its own.
        View layout = LayoutInflater.from(requireContext()).inflate(R.layout.addalarm_label_dialog, null);
        layout.findViewById(R.id.LabelMainLayout).setBackgroundColor(SettingsStore.getInt(requireContext(), "BgColor", 0xFF0277BD));
        final EditText edit = layout.findViewById(R.id.AlarmLabel);
        edit.setText(text);
        // Clears the field without closing the dialog.
        layout.findViewById(R.id.AlarmDelLabelBtn).setOnClickListener(v -> edit.setText(""));
        textEdit = edit;
        new AlertDialog.Builder(requireContext()).setTitle(title).setView(layout)
                .setPositiveButton(R.string.Ok, onOk).setNegativeButton(R.string.Cancel, null).show();
    }

    /** Edits what a row keeps: label, duration and its sound, vibration, notification and restart switches. */
    void showEditDialog(final int position) {
        final Context context = requireContext();
        final HashMap<String, Object> row = TimerListHolder.timersList.get(position);
        View layout = LayoutInflater.from(context).inflate(R.layout.add_timer_dialog, null);
        layout.findViewById(R.id.TimerMainLayout).setBackgroundColor(SettingsStore.getInt(context, "BgColor", 0xFF0277BD));
        ((TextView) layout.findViewById(R.id.TimerEditTitle)).setText(R.string.Timer);
        // The sound, volume and repeat choices belong to the default profile only.
        for (int id : new int[]{R.id.TimerRingLayout, R.id.TimerRingDurLayout, R.id.TimerRingVolLay,
                R.id.TimerProgressCheck, R.id.TimerVibLayDuration, R.id.TimerRepeatLayout}) {
            layout.findViewById(id).setVisibility(View.GONE);
        }
        final TextView label = layout.findViewById(R.id.TimerLabelSel);
        final TextView hour = layout.findViewById(R.id.TimerTimePickHour);
        final TextView min = layout.findViewById(R.id.TimerTimePickMin);
        final TextView sec = layout.findViewById(R.id.TimerTimePickSec);
        label.setText((String) row.get("TimerTitle"));
        // Expects an HH:mm:ss string and splits it into the three picker fields.
        String[] time = ((String) row.get("TimerTime")).split(":");
        hour.setText(time[0]);
        min.setText(time[1]);
        sec.setText(time[2]);
        final String[] keys = {"TimerSoundCheck", "TimerVibrateCheck", "TimerNotifCheck", "TimerRestartCheck"};
        final int[] checkIds = {R.id.TimerAlarmCheck, R.id.TimerVibrateTxt, R.id.TimerNotifTxt, R.id.TimerAutoTxt};
        for (int i = 0; i < keys.length; i++) {
            CheckedTextView check = layout.findViewById(checkIds[i]);
            // The switches are stored as 1 or 0, and only 1 shows as checked.
            check.setChecked((Integer) row.get(keys[i]) == 1);
            check.setOnClickListener(v -> ((CheckedTextView) v).toggle());
        }
        // Opens a text dialog holding the current label. OK copies the new text into the label
        // view only; nothing is stored until a save button is pressed.
        label.setOnClickListener(v -> askText(R.string.LabelTitle, label.getText().toString(),
                (d, w) -> label.setText(textEdit.getText())));
        // Edits the duration as one HH:mm:ss string, prefilled from the three fields.
        layout.findViewById(R.id.TimerPickerLayout).setOnClickListener(v -> askText(R.string.Timer,
                hour.getText() + ":" + min.getText() + ":" + sec.getText(), (d, w) -> {
                    try {
                        // An entry without three colon-separated numbers throws, and the catch
                        // leaves the fields as they were.
                        long millis = TimerService.parseTime(textEdit.getText().toString().trim());
                        // An all-zero entry keeps the time the dialog had, as the other time pickers do.
                        if (millis == 0) return;
                        // Going through formatTime normalises the entry: "0:90:0" is 5,400,000 ms
                        // and shows as 01:30:00.
                        String[] parts = TimerService.formatTime(millis).split(":");
                        hour.setText(parts[0]);
                        min.setText(parts[1]);
                        sec.setText(parts[2]);
                    } catch (Exception ignored) {
                    }
                }));

        final AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).create();
        // Shared by the edit and duplicate buttons, which are told apart by the clicked view's id.
        // It collects the label, the joined duration and the four switches as 1 or 0.
        final View.OnClickListener save = v -> {
            ContentValues values = new ContentValues();
            values.put("TimerTitle", label.getText().toString());
            values.put("TimerTime", hour.getText() + ":" + min.getText() + ":" + sec.getText());
            for (int i = 0; i < keys.length; i++) {
                values.put(keys[i], ((CheckedTextView) layout.findViewById(checkIds[i])).isChecked() ? 1 : 0);
            }
            int id = (Integer) row.get("TimerID");
            try (TimerDbHelper helper = new TimerDbHelper(context)) {
                SQLiteDatabase db = helper.getWritableDatabase();
                if (v.getId() == R.id.DuplicateBtn) {
                    // The copy keeps the row's sound choices too.
                    ContentValues copy = readTimer(context, id);
                    // Dropping Tmid lets the insert assign a new rowid. The edited values then
                    // replace the copied ones, and insertTimer adds the copy at the end of the
                    // list.
                    copy.remove("Tmid");
                    copy.putAll(values);
                    insertTimer(context, copy);
                } else {
                    // A changed timer starts again from its new duration.
                    sendCommand(id, 2);
                    db.update("Timers", values, "Tmid=?", new String[]{String.valueOf(id)});
                    // The list row takes the same keys as the table update. Its progress maximum
                    // is then recomputed from the new duration and its progress cleared.
                    for (String key : values.keySet()) row.put(key, values.get(key));
                    row.put("TimerProgressMaxNum", (int) TimerService.parseTime(values.getAsString("TimerTime")));
                    row.put("TimerProgressNum", 0);
                }
            }
            // Redraws all rows, since a duplicate adds a row and an edit changes one.
            adapter.notifyDataSetChanged();
            dialog.dismiss();
        };
        layout.findViewById(R.id.EditTimerBtn).setOnClickListener(save);
        layout.findViewById(R.id.DuplicateBtn).setOnClickListener(save);
        layout.findViewById(R.id.CancelBtn).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Binds each row map to a timer_item view. It reads the static list directly, so every change
     * to that list needs a notifyDataSetChanged.
     */
    private class TimersAdapter extends RecyclerView.Adapter<TimersAdapter.Holder> {
        class Holder extends RecyclerView.ViewHolder {
            final TextView label, time, left;
            final ProgressBar progress;
            final Button start, reset, delete;

            Holder(View item) {
                super(item);
                label = item.findViewById(R.id.TimerItemLabel);
                time = item.findViewById(R.id.TimerItemTime);
                left = item.findViewById(R.id.TimerItemLeft);
                progress = item.findViewById(R.id.TimerItemProgress);
                start = item.findViewById(R.id.TimerItemStart);
                reset = item.findViewById(R.id.TimerItemReset);
                delete = item.findViewById(R.id.TimerItemDelete);
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.timer_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            HashMap<String, Object> row = TimerListHolder.timersList.get(position);
            int id = (Integer) row.get("TimerID");
            int max = (Integer) row.get("TimerProgressMaxNum");
            int passed = (Integer) row.get("TimerProgressNum");
            // StartTimer is 1 while TimerService counts the timer down, as its updateRow sets it.
            boolean running = (Integer) row.get("StartTimer") == 1;
            holder.label.setText((String) row.get("TimerTitle"));
            holder.time.setText((String) row.get("TimerTime"));
            // Seconds left are rounded up, so a started timer still shows its full duration.
            holder.left.setText(TimerService.formatTime(max - passed + 999));
            // The bar works in ms of the same row values. For example, max 300000 and passed 400
            // fill the bar by 400 and still show 00:05:00 left.
            holder.progress.setMax(max);
            holder.progress.setProgress(passed);
            holder.start.setText(running ? R.string.Pause : R.string.Start);
            // running is fixed when the row is bound. The one-second refresh rebinds the row, so
            // the button follows the service's state.
            holder.start.setOnClickListener(v -> {
                if (running) {
                    sendCommand(id, 0);
                } else {
                    // The position is looked up at click time, since rows may have moved since
                    // binding.
                    startTimer(requireContext(), holder.getAdapterPosition());
                }
            });
            holder.reset.setOnClickListener(v -> sendCommand(id, 2));
            // The delete button's visibility follows the setting on every bind.
            holder.delete.setVisibility(SettingsStore.getBoolean(requireContext(), "ShowDeleteButton", false) ? View.VISIBLE : View.GONE);
            holder.delete.setOnClickListener(v -> deleteTimer(holder.getAdapterPosition()));
            // Tapping the label or the time left opens the edit dialog.
            holder.label.setOnClickListener(v -> showEditDialog(holder.getAdapterPosition()));
            holder.left.setOnClickListener(v -> showEditDialog(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return TimerListHolder.timersList.size();
        }
    }
}
