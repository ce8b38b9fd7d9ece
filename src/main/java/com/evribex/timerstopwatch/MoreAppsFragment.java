/*
 * Builds a settings screen whose toggles each flip a checkbox and write its new state through
 * SettingsStore at once, and whose other rows open store listings, a backup screen, colour pickers
 * or a purchase flow in MainActivity. It also hosts an editor for the default timer profile.
 * showAddTimerDialog loads the stored profile into fields and views, nested dialogs (quick time
 * picker, label, volume, repeat, wave, timer buttons) change those fields, and saveTimerSettings
 * writes them all back when Save is pressed. The int flags quickDialogOpen, addTimerOpen and
 * settingsDialogOpen are set to 1 when a dialog of their group opens and reset by its dismiss
 * handlers, so a second tap cannot stack a duplicate dialog. Sound choice first passes a
 * storage-permission check, then leaves for another activity whose result returns in
 * onActivityResult by request code and updates ringtonePath and ringTitle.
 */
package com.evribex.timerstopwatch;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerTabStrip;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class MoreAppsFragment extends Fragment{
    /**
     * Application context of the hosting activity, set on the first onCreateView; used for every
     * SettingsStore read and write, for toasts and for system services.
     */
    private Context context;
    /**
     * Hosting activity, set with context in onCreateView; dialog builders and inflaters use it
     * instead of context because they need the activity's theme and window.
     */
    private Activity activity;
    /**
     * Inflated once and cached, so later onCreateView calls return the same view tree, with
     * listeners already attached, instead of building it again.
     */
    private View rootView;

    /**
     * bgColor and headerColor are only filled by showColorPicker. repeatCount, volume and
     * waveIndex are the editor's working values; volume and repeatCount are persisted only by
     * saveTimerSettings, while waveIndex is written straight away by onWaveSelected.
     */
    private int bgColor, headerColor, repeatCount, volume, waveIndex;
    /**
     * Working copy of the profile's text values. A null ringtonePath means no sound has been
     * chosen, and one-character values are markers that toggleMusic and openSoundPicker test.
     * cancelLabel and okLabel are button texts filled in showAddTimerDialog and reused by the
     * nested dialogs.
     */
    private String label, ringTitle, ringtonePath, ringtoneUri, cancelLabel, okLabel;
    /**
     * Time parts as two-digit text; timeStr joins them as "HH:MM:SS", the form stored under
     * "TimerTimeStr".
     */
    private String hourStr, minStr, secStr, timeStr;
    /**
     * Checkbox states copied out of the editor on load and save; muteSound is reloaded from
     * "SoundMute" each time the screen, the editor or the label dialog opens.
     */
    private boolean vibrateState, notifState, increaseVolume, autoState, muteSound, ringCheckState;

    /**
     * Views of the editor dialog, reassigned by findViewById on every showAddTimerDialog call, so
     * they point at the most recently built editor. volumeText belongs to the volume dialog
     * instead.
     */
    private TextView hourText, minText, secText, labelText,
            volumeText, ringtoneText, ringVolumeText, repeatText, waveText;

    /**
     * Show the ring and vibration durations as two-digit minutes and seconds.
     */
    private TextView ringDurMinText, ringDurSecText,
            vibrMinText, vibrSecText;

    /**
     * Rows whose visibility follows the ring, vibrate and auto checkboxes.
     */
    private LinearLayout ringDurLayout, ringLayout, vibDurLayout,
            ringVolLayout, repeatLayout;

    /**
     * Edit field of the label dialog, kept in a field so clearLabel, saveLabel and showKeyboard,
     * which get no view argument, can reach it.
     */
    private EditText labelEdit;

    /**
     * The editor dialog built in showAddTimerDialog; saveTimerSettings and cancelTimerDialog close
     * it through this field.
     */
    private AlertDialog dialog;

    /**
     * Editor checkboxes; their checked state is read back by saveTimerSettings, so toggling them
     * alone persists nothing, except musicCheck, which toggleMusic saves at once.
     */
    private CheckedTextView alarmCheck, musicCheck,
            vibrateCheck, notifCheck, autoCheck, progressCheck;

    /**
     * ringDuration is in seconds and vibrDuration in milliseconds once loaded. quickDialogOpen is
     * 1 while the quick time picker or the label dialog shows; the two share it, so only one of
     * them can be open at a time.
     */
    private int ringDuration, vibrDuration, quickDialogOpen = 0;

    /**
     * 1 while the editor dialog is open, so repeated taps on the profile row open one editor only.
     */
    private int addTimerOpen = 0;
    /**
     * Shared gate for the wave picker, the timer buttons dialog and the volume dialog; each clears
     * it on OK, cancel or dismiss.
     */
    private int settingsDialogOpen = 0;

    /**
     * Handles the next button. Focus steps hours → minutes → seconds, and a press while seconds
     * has focus applies the input and closes the picker. In mode 1 the hour field is hidden, so
     * any press away from seconds jumps straight to seconds.
     */
    private void advanceTimeField(int navMode, EditText secField, EditText hourField, EditText minField, int ringType, AlertDialog dialog, View view) {
        // Mode 1 is the minutes-and-seconds duration picker, where the hour field is hidden.
        if (navMode == 1) {
            if (!secField.isFocused()) {
                secField.requestFocus();
            } else {
                // The fields are read before cancel(); cancelling then fires onQuickPickCancelled,
                // which resets quickDialogOpen so the picker can open again.
                applyTimeInput(hourField, minField, secField, navMode, ringType);
                try {
                    dialog.cancel();
                } catch (Exception ignored) {
                }
            }
        } else if (!secField.isFocused()) {
            // Modes with visible hours: from hours focus goes to minutes, from minutes or from no
            // focused field it goes to seconds.
            if (hourField.isFocused()) {
                minField.requestFocus();
            } else {
                secField.requestFocus();
            }
        } else {
            applyTimeInput(hourField, minField, secField, navMode, ringType);
            try {
                dialog.cancel();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Opens a store listing: first through the market: scheme, which a store app handles, then
     * through the web address in a browser, and finally a toast when neither intent can be
     * started.
     */
    private void openWaveFlashlightPage(View view){
        Uri uri = Uri.parse("market://details?id=com.example.waveflashlightfree");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // startActivity throws ActivityNotFoundException when no installed app handles the URI;
        // the catch turns that into the web fallback.
        try {
            startActivity(goToMarket);
        } catch (Exception e) {
            Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.waveflashlightfree");
            Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
            try {
                startActivity(webIntent);
            } catch (Exception ex) {
                Toast.makeText(context, "Not found! Please try to look for it on Google Play", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Single-choice list of the wave options with the current waveIndex preselected. Unlike most
     * editor rows, a choice is written to settings right away by onWaveSelected rather than
     * waiting for Save.
     */
    private void showWavePicker(ArrayAdapter<String> arrayAdapter, String[] waveNames , View view) {
        if (settingsDialogOpen == 0) {
            settingsDialogOpen = 1;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(R.string.WaveTo));
            // The listener receives the tapped position, so item indexes waveNames directly; with
            // three names it ranges from 0 to 2.
            builder.setSingleChoiceItems(arrayAdapter, waveIndex, (dialog, item) -> onWaveSelected(waveNames, dialog, item));
            builder.setNegativeButton(cancelLabel, (dialog, _id) -> onWaveCancel(dialog, _id));
            builder.setOnCancelListener(dialog -> onWaveDismissed(dialog));
            builder.create();
            builder.show();
        }
    }

    /**
     * Clears only the edit field; labelText changes only when OK runs saveLabel, so Cancel after
     * clearing keeps the old label.
     */
    private void clearLabel(View view) {
        labelEdit.setText("");
    }

    /**
     * When sound is not muted the row starts MainActivity's purchase flow; when muted it opens the
     * listing with the same market-then-web fallback as openStoreLink. muteSound here is the value
     * read when the view was created or a dialog last reloaded it.
     */
    private void onTimerAppClick(View view) {
        if (!muteSound) {
            Activity ma = requireActivity();
            ((MainActivity) ma).startPurchaseFlow();
        } else {
            Uri uri = Uri.parse("market://details?id=com.example.timerstopwatch");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (Exception e) {
                Uri uri2 = Uri.parse("https://play.google.com/store/apps/details?id=com.example.timerstopwatch");
                Intent goToMarket2 = new Intent(Intent.ACTION_VIEW, uri2);
                try {
                    startActivity(goToMarket2);
                } catch (Exception e3) {
                    Toast.makeText(context, "Not found! Please try to look for it on Google Play", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Edits two durations in seconds: "TimersBackDur" (default 30) and "TimersForwardDur", where
     * -1 means the forward option is off. Each is split into minute and second fields, so a stored
     * 95 shows as 1 and 35.
     */
    private void showTimerButtonsDialog(View view) {
        if (settingsDialogOpen == 0) {
            settingsDialogOpen = 1;
            LayoutInflater inflater = LayoutInflater.from(activity);
            View layout = inflater.inflate(R.layout.timer_buttons, null);

            int min = 0, sec = 0;

            final LinearLayout MinusTimeLayout = layout.findViewById(R.id.MinusTimeLay);
            final CheckedTextView addTimeCheck = layout.findViewById(R.id.AddTimeBtn);

            final EditText backMinEdit = layout.findViewById(R.id.TimerMin);
            final EditText backSecEdit = layout.findViewById(R.id.TimerSec);

            final EditText forwardMinEdit = layout.findViewById(R.id.TimerMin2);
            final EditText forwardSecEdit = layout.findViewById(R.id.TimerSec2);

            int backtime = SettingsStore.getInt(context,"TimersBackDur",30);
            int addTime = SettingsStore.getInt(context,"TimersForwardDur",-1);
            // -1 is the off marker that saveTimerDurations writes when the checkbox is cleared.
            boolean forwardOff = (addTime == -1);

            MinusTimeLayout.setVisibility(forwardOff ? View.GONE : View.VISIBLE);

            min = backtime / 60;
            sec = backtime % 60;

            backMinEdit.setText(String.valueOf(min));
            backSecEdit.setText(String.valueOf(sec));

            // When forward is off, min and sec still hold the back values, so the forward fields
            // start as a copy of them; with back 95 and forward -1 both pairs show 1 and 35.
            if (!forwardOff) {
                min = addTime / 60;
                sec = addTime % 60;
                addTimeCheck.setChecked(true);
            }

            forwardMinEdit.setText(String.valueOf(min));
            forwardSecEdit.setText(String.valueOf(sec));

            // CheckedTextView does not toggle itself on click, so the listener flips the state and
            // shows or hides the forward fields to match.
            addTimeCheck.setOnClickListener(view1 -> {
                final boolean flag = !addTimeCheck.isChecked();
                addTimeCheck.setChecked(flag);
                MinusTimeLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(R.string.menu_settings));
            builder.setView(layout);
            // Save parses the four fields in saveTimerDurations; cancel and back only reset the
            // dialog gate.
            builder.setPositiveButton(getString(R.string.Save), (dialog, item) -> saveTimerDurations(backMinEdit,backSecEdit,addTimeCheck,forwardMinEdit,forwardSecEdit,dialog, item));
            builder.setNegativeButton(cancelLabel, (dialog, _id) -> onTimerButtonsCancel(dialog, _id));
            builder.setOnCancelListener(dialog -> onSettingsDismissed(dialog));
            builder.create();
            builder.show();
        }
    }

    /**
     * Copies the edited text into the editor's label view; it reaches settings only when
     * saveTimerSettings reads labelText. setSelected(true) lets a long label scroll as a marquee.
     */
    private void saveLabel(DialogInterface dialog, int _id) {
        quickDialogOpen = 0;
        String newLabel = labelEdit.getText().toString();
        labelText.setText(newLabel);
        labelText.setSelected(true);
        // cancel() also fires onLabelCancelled, which clears quickDialogOpen again; the reset
        // above makes the flag free even when dialog is null.
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * Flips the checkbox and persists it straight away under "TimerSnoozeCount", the pattern every
     * settings-screen toggle in this class follows.
     */
    private void toggleSnoozeCount(CheckedTextView snoozeCheck, View v) {
        boolean snoozeState = !snoozeCheck.isChecked();
        snoozeCheck.setChecked(snoozeState);
        SettingsStore.putBoolean(context, "TimerSnoozeCount", snoozeState);
    }


    /**
     * Pulls the editor's views back into the fields and writes every profile value under its own
     * key, then may show an interstitial through MainActivity before closing the editor.
     */
    private void saveTimerSettings(View view) {
        addTimerOpen = 0;
        hourStr = hourText.getText().toString();
        minStr = minText.getText().toString();
        secStr = secText.getText().toString();
        // Built from the displayed texts, not from the fields, so values left in hourStr by a mode
        // 1 quick pick do not leak in; "00", "05" and "00" give "00:05:00", the form
        // showAddTimerDialog splits on load.
        timeStr = hourStr + ":" + minStr + ":" + secStr;

        label = labelText.getText().toString();

        ringCheckState = alarmCheck.isChecked();
        vibrateState = vibrateCheck.isChecked();
        notifState = notifCheck.isChecked();
        // progressCheck is saved as the increasing-volume option.
        increaseVolume = progressCheck.isChecked();
        autoState = autoCheck.isChecked();

        SettingsStore.putBoolean(context, "TimerRingCheckState", ringCheckState);
        SettingsStore.putBoolean(context, "TimerVibrState", vibrateState);
        SettingsStore.putBoolean(context, "TimerNotifState", notifState);
        SettingsStore.putBoolean(context, "IncreaseTimerVolume", increaseVolume);
        SettingsStore.putBoolean(context, "TimerAutoState", autoState);

        SettingsStore.putString(context, "TimerTimeStr", timeStr);
        SettingsStore.putString(context, "TimerLabel", label);
        // ringTitle and ringtonePath come from onActivityResult, not from a view, so an unsaved
        // pick is lost if the editor is cancelled.
        SettingsStore.putString(context, "TimerRingTitle", ringTitle);
        SettingsStore.putString(context, "TimerRingtonePath", ringtonePath);

        // ringDuration is stored in seconds and vibrDuration in milliseconds, as applyTimeInput
        // leaves them.
        SettingsStore.putInt(context, "TimerRingDuration", ringDuration);
        SettingsStore.putInt(context, "TimerVibrDuration", vibrDuration);
        // volume is set by onVolumeOk and repeatCount by onRepeatPicked; both stay unsaved until
        // this point.
        SettingsStore.putInt(context, "TimerVolValue", volume);
        SettingsStore.putInt(context, "TimerRepeatNum", repeatCount);

        // Code 0 tells MainActivity which place asked for the interstitial; any failure is
        // swallowed so the settings are still saved and the dialog still closes.
        if (!muteSound) {
            try {
                Activity ma = requireActivity();
                ((MainActivity) ma).maybeShowInterstitial(context, 0);
            } catch (Exception ignored) {
            }
        }
        try {
            dialog.cancel();
        } catch (Exception ignored) {
        }
    }

    /**
     * Negative button of the label dialog: discards the edit and frees the shared quick-dialog
     * gate.
     */
    private void dismissLabelDialog(DialogInterface dialog, int _id) {
        quickDialogOpen = 0;
        dialog.cancel();
    }

    /**
     * Delegates to MainActivity with code 1; a missing or differently typed activity is ignored.
     */
    private void openMainSettings(View view) {
        try {
            ((MainActivity) requireActivity()).maybeShowInterstitial(context, 1);
        }catch (Exception ignored){

        }
    }

    /**
     * Closes the editor without saving. ringtonePath is cleared, and the next showAddTimerDialog
     * reloads it from "TimerRingtonePath" in any case.
     */
    private void cancelTimerDialog(View view) {
        addTimerOpen = 0;
        try {
            ringtonePath = null;
            dialog.cancel();
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on every cancel of the label dialog, from back or outside taps as well as from the
     * button handlers that call cancel().
     */
    private void onLabelCancelled(DialogInterface dialog) {
        quickDialogOpen = 0;
    }

    /**
     * Persists the auto-delete option under "AutoDeleteTimerState" at click time.
     */
    private void toggleAutoDelete(CheckedTextView autoCheck, View v) {
        boolean autoState = !autoCheck.isChecked();
        autoCheck.setChecked(autoState);
        SettingsStore.putBoolean(context, "AutoDeleteTimerState", autoState);
    }

    /**
     * Back or outside-tap close of the editor; performs the same reset as cancelTimerDialog.
     */
    private void onTimerDialogCancelled(DialogInterface dialog) {
        addTimerOpen = 0;
        ringtonePath = null;
    }

    /**
     * Called from the label dialog's show listener, when its window exists, so the request for the
     * soft keyboard can reach labelEdit; SHOW_IMPLICIT and swallowed failures keep it a hint only.
     */
    private void showKeyboard(DialogInterface dialog) {
        try {
            InputMethodManager imm = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(labelEdit, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception ignored) {
        }
    }

    /**
     * Persists the speakers option under "SpeakersSound" at click time.
     */
    private void toggleSpeakersSound(CheckedTextView speakersCheck, View checkbox) {
        boolean state = !speakersCheck.isChecked();
        speakersCheck.setChecked(state);
        SettingsStore.putBoolean(context, "SpeakersSound", state);
    }

    /**
     * Builds and shows the profile editor. Every stored value is loaded with a default, shown in
     * its view, and each row is wired to a toggle or nested dialog. Changes live only in fields
     * and views until saveTimerSettings runs, except the wave choice and the music toggle, which
     * save themselves.
     */
    private void showAddTimerDialog() {
        if (addTimerOpen == 0) {
            addTimerOpen = 1;
            LayoutInflater inflater = LayoutInflater.from(activity);

            View layout = inflater.inflate(R.layout.add_timer_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(layout);

            // Reloaded so saveTimerSettings decides on the interstitial with the current mute
            // setting.
            muteSound = SettingsStore.getBoolean(context,"SoundMute",false);

            repeatText = layout.findViewById(R.id.TimerSelRepeat);

            RelativeLayout MainLayout = layout.findViewById(R.id.TimerMainLayout);
            // A local bgColor shadows the field; only the dialog background uses it.
            int bgColor = SettingsStore.getInt(context, "BgColor", 0xFF0277BD);
            MainLayout.setBackgroundColor(bgColor);

            LinearLayout TimerPickerLayout = layout.findViewById(R.id.TimerPickerLayout);

            hourText = layout.findViewById(R.id.TimerTimePickHour);
            minText = layout.findViewById(R.id.TimerTimePickMin);
            secText = layout.findViewById(R.id.TimerTimePickSec);

            labelText = layout.findViewById(R.id.TimerLabelSel);

            alarmCheck = layout.findViewById(R.id.TimerAlarmCheck);
            musicCheck = layout.findViewById(R.id.TimerMusicCheck);
            vibrateCheck = layout.findViewById(R.id.TimerVibrateTxt);

            ringtoneText = layout.findViewById(R.id.TimerSelectRing);

            LinearLayout ringDurLay = layout.findViewById(R.id.TimerSelRingDurLay);
            LinearLayout vibrDurLay = layout.findViewById(R.id.TimerSelVibrDurLay);

            ringDurMinText = layout.findViewById(R.id.TimerRingDurMin);
            ringDurSecText = layout.findViewById(R.id.TimerRingDurSec);

            vibrMinText = layout.findViewById(R.id.TimerVibrDurMin);
            vibrSecText = layout.findViewById(R.id.TimerVibrDurSec);

            ringDurLayout = layout.findViewById(R.id.TimerRingDurLayout);
            ringLayout = layout.findViewById(R.id.TimerRingLayout);
            vibDurLayout = layout.findViewById(R.id.TimerVibLayDuration);

            ringVolumeText = layout.findViewById(R.id.TimerSelectRingVolume);
            ringVolLayout = layout.findViewById(R.id.TimerRingVolLay);

            notifCheck = layout.findViewById(R.id.TimerNotifTxt);
            autoCheck = layout.findViewById(R.id.TimerAutoTxt);
            repeatLayout = layout.findViewById(R.id.TimerRepeatLayout);
            progressCheck = layout.findViewById(R.id.TimerProgressCheck);

            TextView editTitle = layout.findViewById(R.id.TimerEditTitle);
            Button editTimerBtn = layout.findViewById(R.id.EditTimerBtn);
            Button DuplicateBtn = layout.findViewById(R.id.DuplicateBtn);
            Button CancelBtn = layout.findViewById(R.id.CancelBtn);

            // The profile editor offers only save and cancel, so the duplicate button of the
            // shared layout is hidden.
            DuplicateBtn.setVisibility(View.GONE);

            editTitle.setText(getString(R.string.TimersProfileDefault));

            LinearLayout waveLayout = layout.findViewById(R.id.WaveLayout);
            LinearLayout buttonsLayout = layout.findViewById(R.id.ButtonsLayout);
            waveLayout.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.VISIBLE);
            final TextView waveTitle = layout.findViewById(R.id.TimerWaveTxt);
            final TextView buttonsTitle = layout.findViewById(R.id.ButtonsTxt);

            waveText = layout.findViewById(R.id.TimerWaveSel);
            final TextView buttonCount = layout.findViewById(R.id.ButtonsSel);

            // Defaults for a first run: ring on; vibration, notification, rising volume and auto
            // repeat off.
            ringCheckState = SettingsStore.getBoolean(context, "TimerRingCheckState", true);
            vibrateState = SettingsStore.getBoolean(context, "TimerVibrState", false);
            notifState = SettingsStore.getBoolean(context, "TimerNotifState", false);
            increaseVolume = SettingsStore.getBoolean(context, "IncreaseTimerVolume", false);
            autoState = SettingsStore.getBoolean(context, "TimerAutoState", false);

            timeStr = SettingsStore.getString(context, "TimerTimeStr", "00:05:00");

            label = SettingsStore.getString(context, "TimerLabel", "");
            ringTitle = SettingsStore.getString(context, "TimerRingTitle", "");
            // Default null means no sound chosen; the title view then keeps its layout text.
            ringtonePath = SettingsStore.getString(context, "TimerRingtonePath", null);

            // Defaults are 300 seconds of ringing and 60,000 ms of vibration, each five and one
            // minutes.
            ringDuration = SettingsStore.getInt(context, "TimerRingDuration", 300);
            vibrDuration = SettingsStore.getInt(context, "TimerVibrDuration", 60 * 1000);

            volume = SettingsStore.getInt(context, "TimerVolValue", 50);
            repeatCount = SettingsStore.getInt(context, "TimerRepeatNum", 0);

            // waveIndex indexes waveNames below, so a stored value outside 0 to 2 would make that
            // lookup throw.
            waveIndex = SettingsStore.getInt(context, "TimerWave", 0);

            String rowTitle = getString(R.string.WaveTo) + " :";
            waveTitle.setText(rowTitle);

            rowTitle = getString(R.string.Timer) + " (" + getString(R.string.TaskNotif) + ")" + " :";
            buttonsTitle.setText(rowTitle);

            cancelLabel = getString(R.string.Cancel);
            okLabel = getString(R.string.Ok);

            // A stored time with fewer than three parts, such as "10:30", throws on time[2] and
            // falls back to 00:05:00, as does a null string.
            try {
                String[] time = timeStr.split(":");
                hourStr = time[0];
                minStr = time[1];
                secStr = time[2];
            } catch (Exception e) {
                hourStr = "00";
                minStr = "05";
                secStr = "00";
            }

            hourText.setText(hourStr);
            minText.setText(minStr);
            secText.setText(secStr);

            labelText.setText(label);
            labelText.setSelected(true);

            boolean musicClick;

            // The saved title is shown only when a sound path was also saved.
            if (ringtonePath != null) {
                ringtoneText.setText(ringTitle);
                ringtoneText.setTextColor(ContextCompat.getColor(context, R.color.TextColor20));
                ringtoneText.setSelected(true);
            }

            // 300 seconds gives min 5 and sec 0, shown as "05" and "00".
            int min = ringDuration / 60;
            int sec = ringDuration % 60;

            // These locals shadow the minStr and secStr fields, which keep the timer's time parts.
            String minStr = String.format(Locale.US, "%02d", min);
            String secStr = String.format(Locale.US, "%02d", sec);

            ringDurMinText.setText(minStr);
            ringDurSecText.setText(secStr);

            // The volume is shown as a plain percentage, 50 giving "50 %"; onVolumeOk later
            // rebuilds the same form.
            String volumeStr = String.format(Locale.US, "%d", volume) + " %";
            ringVolumeText.setText(volumeStr);

            alarmCheck.setOnClickListener(view1 -> toggleRingDurations(view1));

            alarmCheck.setChecked(ringCheckState);
            progressCheck.setVisibility(View.VISIBLE);

            // Only the off case is set here; toggleRingDurations switches all three ring rows
            // together afterwards.
            if (!ringCheckState) {
                ringDurLayout.setVisibility(View.GONE);
                ringVolLayout.setVisibility(View.GONE);
                ringLayout.setVisibility(View.GONE);
            }

            vibrateCheck.setChecked(vibrateState);
            notifCheck.setChecked(notifState);
            progressCheck.setChecked(increaseVolume);
            autoCheck.setChecked(autoState);

            // Values below 1000 are stored as minutes, not milliseconds
            if (vibrDuration < 1000) {
                // A stored 4 becomes (4 + 1) × 60 × 1000 = 300,000 ms, which updateVibrDisplay
                // shows as 05:00.
                vibrDuration = (vibrDuration + 1) * 60 * 1000;
            }

            updateVibrDisplay(vibrDuration);

            if (vibrateState) {
                vibDurLayout.setVisibility(View.VISIBLE);
            }else{
                vibDurLayout.setVisibility(View.GONE);
            }

            vibrateCheck.setOnClickListener(view1 -> toggleVibrateDuration(view1));

            TimerPickerLayout.setOnClickListener(view1 -> showTimeQuickPick(view1));
            labelText.setOnClickListener(view1 -> editLabel(view1));

            String TimerMusic = getString(R.string.SelectMusic) + " :";
            String RingNotMusic = getString(R.string.AlarmRingtone);
            // The music state defaults to true and chooses the checkbox's text; toggleMusic keeps
            // the text and state in step afterwards.
            musicClick = SettingsStore.getBoolean(context, "TimerMusicState", true);
            musicCheck.setChecked(musicClick);
            if (musicClick)
                musicCheck.setText(TimerMusic);
            else
                musicCheck.setText(RingNotMusic);

            musicCheck.setOnClickListener(view1 -> toggleMusic(TimerMusic, RingNotMusic, view1));

            // Long press goes to pickRingtonePermission (audio list or system ringtone picker);
            // short press opens SoundPickerActivity after the storage-permission check.
            // onRingtoneLongClick returns true so a long press does not also fire the click.
            ringtoneText.setOnLongClickListener(view1 -> onRingtoneLongClick(view1));
            ringtoneText.setOnClickListener(view1 -> onRingtoneClick(view1));
            ringDurLay.setOnClickListener(view1 -> showRingDurationQuick(view1));
            ringVolumeText.setOnClickListener(view1 -> showVolumeDialog(view1));
            vibrDurLay.setOnClickListener(view1 -> showVibrDurationQuick(view1));
            progressCheck.setOnClickListener(view1 -> toggleProgressCheck(view1));
            notifCheck.setOnClickListener(view1 -> toggleNotifCheck(view1));
            autoCheck.setOnClickListener(view1 -> toggleAutoState(view1));

            String unlimitedTimer = getString(R.string.Unlimited);

            String timers = getString(R.string.Timers);
            String repStr = String.valueOf(repeatCount);

            // A repeat count of 2 reads "2 [3 " plus the Timers string and "]"; 0 keeps the
            // Unlimited text.
            if (repeatCount != 0) {
                repStr = String.valueOf(repeatCount) + " [" + String.valueOf(repeatCount + 1) + " " + timers + "]";
                unlimitedTimer = repStr;
            }

            repeatText.setText(unlimitedTimer);
            repeatText.setSelected(true);
            repeatText.setOnClickListener(view1 -> showRepeatPicker(view1));

            // The repeat row makes sense only with auto restart on, so it starts hidden when
            // autoCheck is off.
            if (!autoCheck.isChecked()) {
                repeatLayout.setVisibility(View.GONE);
            }

            // Three options; the third reuses the cancel text. The same array feeds the label
            // below and the list in showWavePicker.
            final String[] waveNames = {getString(R.string.Disabled), getString(R.string.AlarmSelectSndNature), cancelLabel};

            waveText.setText(waveNames[waveIndex]);
            waveText.setSelected(true);

            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, waveNames);

            waveText.setOnClickListener(view1 -> showWavePicker(arrayAdapter, waveNames, view1));

            buttonCount.setOnClickListener(view1 -> showTimerButtonsDialog(view1));
            editTimerBtn.setOnClickListener(view1 -> saveTimerSettings(view1));
            CancelBtn.setOnClickListener(view1 -> cancelTimerDialog(view1));

            // Back or an outside tap goes through onTimerDialogCancelled, which frees
            // addTimerOpen.
            builder.setOnCancelListener(dialog -> onTimerDialogCancelled(dialog));

            // Kept in the field so saveTimerSettings and cancelTimerDialog can close this editor.
            dialog = builder.create();
            // Showing a dialog on a finishing activity fails, so the editor is skipped then; other
            // show failures are swallowed.
            if (!activity.isFinishing()) {
                try {
                    dialog.show();
                    final Window window = dialog.getWindow();
                    // MATCH_PARENT and WRAP_CONTENT: full screen width, height of
                    // the content. It is set after show() so the window exists.
                    Objects.requireNonNull(window).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } catch (Exception e) {
                }

            }
        }
    }

    /**
     * volumeText holds the seek bar progress as a bare number (written by VolumeSeekListener), so
     * it parses straight back; "70" gives the label "70 %" and volume 70. The value is saved only
     * with the editor.
     */
    private void onVolumeOk(DialogInterface dialog, int _id) {
        settingsDialogOpen = 0;
        String volumeLabel = volumeText.getText().toString();
        volumeLabel += " %";
        ringVolumeText.setText(volumeLabel);
        volume = Integer.parseInt(volumeText.getText().toString());
    }

    /**
     * Generic OK/Cancel prompt: OK runs the given listener, Cancel has no listener and only
     * dismisses.
     */
    private void showConfirmDialog(final String title,final DialogInterface.OnClickListener clickListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String okText = getString(R.string.Ok);
        String cancelText = getString(R.string.Cancel);

        builder.setMessage(title)
                .setPositiveButton(okText, clickListener)
                .setNegativeButton(cancelText, null)
        ;

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens BackupActivity; nothing is returned to this fragment.
     */
    private void openBackup(View view) {
        Intent intent = new Intent(context, BackupActivity.class);
        startActivity(intent);
    }

    /**
     * Chooses the alarmType passed to SoundPickerActivity from the music checkbox and the current
     * path. Music on: path "2" gives 8, anything else or null gives 1. Music off: "0" gives 6, "1"
     * gives 7, a path containing "/raw/ringtone_" gives 5, anything else or null gives 0.
     */
    private void openSoundPicker() {
        int alarmType = 0;

        try {
            boolean musicOn = musicCheck.isChecked();
            if (musicOn) {
                if (ringtonePath != null) {
                    if (ringtonePath.equals("2"))
                        alarmType = 8;
                    else
                        alarmType = 1;
                } else {
                    alarmType = 1;
                }
            } else {
                if (ringtonePath != null) {
                    if (ringtonePath.equals("0"))
                        alarmType = 6;
                    else if (ringtonePath.equals("1"))
                        alarmType = 7;
                    else if (ringtonePath.contains("/raw/ringtone_"))
                        alarmType = 5;
                    else
                        alarmType = 0;
                }else{
                    alarmType = 0;
                }
            }
        } catch (Exception e) {
            // Any failure while reading the state falls back to type 0, so the picker still opens.
            alarmType = 0;
        }
        Intent intent = new Intent(context, SoundPickerActivity.class);
        intent.putExtra("AlarmRingTitle", ringTitle);
        intent.putExtra("AlarmRingPath", ringtonePath);
        intent.putExtra("AlarmType", alarmType);
        intent.putExtra("IsAlarmClock", 0);
        // CLEAR_TOP with SINGLE_TOP reuses a SoundPickerActivity already on top of the task
        // instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The result comes back to onActivityResult under this request code, which also updates
        // the music checkbox.
        startActivityForResult(intent, 41767);
    }

    /**
     * Negative button of the volume dialog: drops the seek bar value and frees the settings-dialog
     * gate.
     */
    private void onVolumeCancel(DialogInterface dialog, int _id) {
        settingsDialogOpen = 0;
        dialog.cancel();
    }

    /**
     * Opens ReliabilityTipsActivity; the row is hidden below API 23 in onCreateView.
     */
    private void openReliabilityTips(View view) {
        Intent intent = new Intent(context, ReliabilityTipsActivity.class);
        startActivity(intent);
    }

    /**
     * Back or outside-tap close of the volume dialog.
     */
    private void onVolumeDismissed(DialogInterface dialog) {
        settingsDialogOpen = 0;
    }

    /**
     * Type 0 selects the background colour in showColorPicker.
     */
    private void onBgColorClick(View view) {
        showColorPicker(0);
    }

    /**
     * OK of the repeat picker. clearFocus commits any pending edit inside the NumberPicker before
     * getValue reads it; the count is saved only with the editor.
     */
    private void onRepeatPicked(NumberPicker mNumberPicker, String unlimitedTimer, String timers, DialogInterface dialog, int which) {
        mNumberPicker.clearFocus();
        repeatCount = mNumberPicker.getValue();

        if (repeatCount == 0) {
            repeatText.setText(unlimitedTimer);
        } else {
            // Uses square brackets like the editor's initial text, while the picker rows use
            // parentheses; 4 reads "4 [5 " plus the Timers string and "]".
            String item = String.valueOf(repeatCount) + " [" + String.valueOf(repeatCount + 1) + " " + timers + "]";
            repeatText.setText(item);
            repeatText.setSelected(true);
        }
    }


    /**
     * Opens the profile editor; a second tap while it is open does nothing because of
     * addTimerOpen.
     */
    private void onAddTimerClick(View view) {
        showAddTimerDialog();
    }

    /**
     * Stores the choice at once under "TimerWave", then closes the list.
     */
    private void onWaveSelected(String[] waveNames, DialogInterface dialog, int item) {
        settingsDialogOpen = 0;
        waveIndex = item;
        waveText.setText(waveNames[item]);
        waveText.setSelected(true);
        SettingsStore.putInt(context, "TimerWave", waveIndex);
        dialog.cancel();
    }

    /**
     * Delegates sharing to MainActivity.
     */
    private void onShareClick(View view) {
        ((MainActivity) requireActivity()).shareApp();
    }

    /**
     * Negative button of the wave picker: leaves waveIndex unchanged.
     */
    private void onWaveCancel(DialogInterface dialog, int _id) {
        settingsDialogOpen = 0;
        dialog.cancel();
    }

    /**
     * Opens this app's details page in system settings, where a denied permission can be granted
     * by hand; NEW_TASK starts it in its own task.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(i, 3246);
    }

    /**
     * Back or outside-tap close of the wave picker.
     */
    private void onWaveDismissed(DialogInterface dialog) {
        settingsDialogOpen = 0;
    }

    /**
     * Ring duration, volume and sound rows only make sense with ringing on, so all three follow
     * the checkbox.
     */
    private void toggleRingDurations(View view) {
        boolean ringtoneCheckState = !alarmCheck.isChecked();
        alarmCheck.setChecked(ringtoneCheckState);

        ringDurLayout.setVisibility(ringtoneCheckState ? View.VISIBLE : View.GONE);
        ringVolLayout.setVisibility(ringtoneCheckState ? View.VISIBLE : View.GONE);
        ringLayout.setVisibility(ringtoneCheckState ? View.VISIBLE : View.GONE);
    }

    /**
     * Shared form of the store-link pattern: the market URI first, the web URI if no app handles
     * it, and a toast if neither can start.
     */
    private void openStoreLink(String primaryUrl, String fallbackUrl) {
        Uri uri = Uri.parse(primaryUrl);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (Exception e) {
            Uri webUri = Uri.parse(fallbackUrl);
            Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
            try {
                startActivity(webIntent);
            } catch (Exception ex) {
                Toast.makeText(context, "Not found! Please try to look for it on Google Play", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Parses the timer buttons dialog into seconds. Each pair starts at 0 min 30 s; an empty field
     * keeps its default and a zero total becomes 30. Back "1" with "" gives 1 × 60 + 30 = 90.
     * Seconds are parsed before minutes, so "abc" minutes with "15" seconds throws after sec is
     * set and gives 15.
     */
    private void saveTimerDurations(EditText backMinEdit, EditText backSecEdit, CheckedTextView addTimeCheck, EditText forwardMinEdit, EditText forwardSecEdit, DialogInterface dialog, int _id) {
        settingsDialogOpen = 0;
        int backtime, addTime;
        int min = 0;
        int sec = 30;

        try {
            String minStr = backMinEdit.getText().toString();
            String secStr = backSecEdit.getText().toString();

            if (!secStr.isEmpty())
                sec = Integer.parseInt(secStr);

            if (!minStr.isEmpty())
                min = Integer.parseInt(minStr);
        } catch (Exception e) {
        }

        if(min == 0 && sec == 0)
         sec = 30;

        backtime = 60 * min + sec;

        // Reset so the forward pair gets the same defaults and is not seeded by the back values.
        min = 0;
        sec = 30;

        if(addTimeCheck.isChecked()) {
            try {
                String minStr = forwardMinEdit.getText().toString();
                String secStr = forwardSecEdit.getText().toString();

                if (!secStr.isEmpty())
                    sec = Integer.parseInt(secStr);

                if (!minStr.isEmpty())
                    min = Integer.parseInt(minStr);
            } catch (Exception e) {
            }

            if(min == 0 && sec == 0)
                sec = 30;

            addTime = 60 * min + sec;
        }else{
            // -1 marks the forward option as off; showTimerButtonsDialog reads it back to hide
            // those fields.
            addTime = -1;
        }

        SettingsStore.putInt(context,"TimersBackDur",backtime);
        SettingsStore.putInt(context,"TimersForwardDur",addTime);

        dialog.cancel();
    }

    /**
     * Shows the vibration duration row only while vibration is checked; the state is saved with
     * the editor.
     */
    private void toggleVibrateDuration(View view) {
        boolean state = !vibrateCheck.isChecked();
        vibrateCheck.setChecked(state);
        vibDurLayout.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true below API 23 or when write access is already granted. Otherwise it asks for
     * permission and returns false, so the caller stops; the answer arrives in
     * onRequestPermissionsResult under 3246, which opens openSoundPicker whichever caller asked.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3246);
                return false;
            }
        return true;
    }

    /**
     * Applies the mode to the given window through WindowHelper, then passes the activity's window
     * and the flag to updateFullScreen; toggleFullScreen passes that same activity window as the
     * first argument.
     */
    private void applyFullScreen(Window window, boolean fullscreen) {
        if (fullscreen)
            WindowHelper.enterFullScreen(window);
        else
            WindowHelper.exitFullScreen(window);

        WindowHelper.updateFullScreen(activity.getWindow(), fullscreen);
    }

    /**
     * Negative button of the timer buttons dialog: nothing is saved.
     */
    private void onTimerButtonsCancel(DialogInterface dialog, int _id) {
        settingsDialogOpen = 0;
        dialog.cancel();
    }

    /**
     * Mode 2 edits the timer's hours, minutes and seconds; ringType is only read in mode 1, so the
     * 0 here has no effect.
     */
    private void showTimeQuickPick(View v) {
        final int mode = 2;

        showQuickTimePicker(mode, label, 0);
    }

    /**
     * FLAG_KEEP_SCREEN_ON keeps the display on while this window is visible; clearing it lets the
     * normal timeout apply again.
     */
    private void setKeepScreenOn(Window window, boolean keepscreen) {
        try {
            if (keepscreen) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Compact time entry. Mode 1 enters a minutes-and-seconds duration with the hour field hidden,
     * for ringing (ringType 0) or vibration (ringType 1); modes 0 and 2 show hours too, and mode 2
     * updates the editor's time views. Input is applied by two valid second digits, Enter, the
     * save button or Next on seconds, each ending with cancel().
     */
    private void showQuickTimePicker(final int mode, final String title, final int ringType) {
        if (quickDialogOpen == 0) {
            quickDialogOpen = 1;
            LayoutInflater inflater = LayoutInflater.from(activity);

            View layout = inflater.inflate(R.layout.timer_quick_pick, null);
            LinearLayout main = layout.findViewById(R.id.TimerTimePick);
            int backgroundColor = SettingsStore.getInt(context, "BgColor", 0xFF0277BD);
            main.setBackgroundColor(backgroundColor);

            EditText hourEditText = layout.findViewById(R.id.TimerHours);
            EditText minEditText = layout.findViewById(R.id.TimerMin);
            EditText secEditText = layout.findViewById(R.id.TimerSec);

            ImageButton prevBtn = layout.findViewById(R.id.PrevEdit);
            ImageButton nextBtn = layout.findViewById(R.id.NextEdit);
            ImageButton SaveBtn = layout.findViewById(R.id.SaveBtn);

            if (mode == 1) {
                TextView hourTextView = layout.findViewById(R.id.TimerHoursDivider);
                TextView TextHour = layout.findViewById(R.id.TimerTimeTxtHr);

                hourEditText.setVisibility(View.GONE);
                hourTextView.setVisibility(View.GONE);
                TextHour.setVisibility(View.GONE);
            } else {
                // Sets the focus chain hours → minutes → seconds for keyboard navigation; in mode
                // 1 the chain starts at minutes.
                hourEditText.setNextFocusDownId(minEditText.getId());
            }

            minEditText.setNextFocusDownId(secEditText.getId());
            // Minutes get first focus even when hours are visible; the show listener then asks for
            // the keyboard on this field.
            minEditText.requestFocus();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(layout);

            // In mode 1 the title names the duration type; the vibration text loses its last
            // character, and a non-empty title is put in front, so "Tea" gives "Tea, " followed by
            // the duration text.
            if (mode == 1) {
                String Ring = getString(R.string.AlarmRingDuration);
                if (ringType == 1) {
                    String vibr = getString(R.string.AlarmVibrateDuration);
                    Ring = vibr.substring(0, vibr.length() - 1);
                }

                if (title != null && title.length() > 0)
                    Ring = title + ", " + Ring;

                builder.setTitle(Ring);
            } else {
                builder.setTitle(title);
            }

            builder.setOnCancelListener(dialog -> onQuickPickCancelled(dialog));

            AlertDialog dialog = builder.create();

            // Hours only advance focus after two characters, with no range check.
            if (mode == 0 || mode == 2)
                hourEditText.addTextChangedListener(new AutoAdvanceWatcher(hourEditText, minEditText));

            // Minutes advance only for two digits with a first digit below 6; typing 7 then 5
            // gives "75", which is cut back to "7".
            minEditText.addTextChangedListener(new TimeFieldWatcher(minEditText, secEditText));

            secEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String temp = secEditText.getText().toString();
                    // Two valid second digits finish the entry: "45" applies the input and closes
                    // the dialog, while "82" is cut back to "8".
                    if (temp.length() == 2) {
                        int firstDigit = Integer.parseInt(temp.substring(0, 1));
                        if (firstDigit < 6) {
                            applyTimeInput(hourEditText, minEditText, secEditText, mode, ringType);
                            try {
                                dialog.cancel();
                            } catch (Exception ignored) {
                            }
                        } else {
                            // Emptying first and then setting one character re-enters this watcher
                            // with a short text that neither branch acts on, so there is no loop.
                            secEditText.setText("");
                            secEditText.setText(String.valueOf(firstDigit));
                        }
                    }
                }
            });

            // Enter on the seconds field applies and closes as well.
            secEditText.setOnKeyListener((view, keyCode, event) -> onQuickPickKey(hourEditText, minEditText, secEditText, mode,ringType, dialog, view, keyCode, event));

            SaveBtn.setOnClickListener(view -> onQuickPickOk(hourEditText,minEditText,secEditText,mode,ringType, dialog, view));

            // The keyboard request waits for the show listener because the window and focus exist
            // only then.
            dialog.setOnShowListener((dd) -> showKeyboardFor(minEditText, dd));

            // Previous and Next walk focus through the visible fields; Next on seconds also saves
            // and closes.
            prevBtn.setOnClickListener(new FocusOnClickListener(mode, secEditText, minEditText, hourEditText));
            nextBtn.setOnClickListener((v) -> advanceTimeField(mode, secEditText, hourEditText, minEditText, ringType, dialog, v));

            try {
                dialog.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Back, cancel or outside-tap close of the timer buttons dialog.
     */
    private void onSettingsDismissed(DialogInterface dialog) {
        settingsDialogOpen = 0;
    }

    /**
     * Opens the label dialog seeded from the editor's current label text.
     */
    private void editLabel(View v) {
        showLabelDialog(labelText);
    }

    /**
     * Reads the three fields, taking empty ones as 0; if all are zero nothing changes. Otherwise
     * it formats two-digit parts and timeStr, then in mode 1 sets a duration and in mode 2 updates
     * the editor's time views.
     */
    private void applyTimeInput(EditText hourEdit, EditText minEdit, EditText secEdit, int mode, int ringType) {
        int hour, min, sec;
        String hourInput = hourEdit.getText().toString();
        String minInput = minEdit.getText().toString();
        String secInput = secEdit.getText().toString();

        hour = (hourInput.length() > 0) ? Integer.parseInt(hourInput) : 0;
        min = (minInput.length() > 0) ? Integer.parseInt(minInput) : 0;
        sec = (secInput.length() > 0) ? Integer.parseInt(secInput) : 0;

        if (hour != 0 || min != 0 || sec != 0) {
            // 1, 5 and 0 give "01", "05" and "00", so timeStr becomes "01:05:00". In mode 1 these
            // fields are overwritten too, but saveTimerSettings rebuilds them from the views.
            hourStr = String.format(Locale.US, "%02d", hour);
            minStr = String.format(Locale.US, "%02d", min);
            secStr = String.format(Locale.US, "%02d", sec);

            timeStr = hourStr + ":" + minStr + ":" + secStr;

            if (mode == 1) {
                // Mode 1 ignores hours: 2 minutes 5 seconds gives 125 seconds.
                int dur = min * 60 + sec;
                if(ringType == 1) {
                    vibrDuration = dur;
                    // A zero duration falls back to 60 seconds before being turned into
                    // milliseconds; 90 seconds becomes 90,000 ms and shows as 01:30.
                    if (vibrDuration == 0)
                        vibrDuration = 60;
                    vibrDuration = vibrDuration * 1000;
                    updateVibrDisplay(vibrDuration);
                }else{
                    ringDuration = dur;
                    // Ringing keeps seconds: 125 gives "02" and "05"; a zero falls back to 60,
                    // shown as 01:00.
                    if(ringDuration == 0)
                        ringDuration = 60;

                    int ringMin = ringDuration / 60;
                    int ringSec = ringDuration % 60;

                    String ringMinStr = String.format(Locale.US, "%02d", ringMin);
                    String ringSecStr = String.format(Locale.US, "%02d", ringSec);

                    ringDurMinText.setText(ringMinStr);
                    ringDurSecText.setText(ringSecStr);
                }
            } else if (mode == 2) {
                // These views are what saveTimerSettings reads back, so the new time persists only
                // on Save.
                hourText.setText(hourStr);
                minText.setText(minStr);
                secText.setText(secStr);
            }
        }
    }


    /**
     * Edits a copy of the given view's text in a dialog; OK writes it back through saveLabel,
     * Cancel drops it. It shares quickDialogOpen with the quick time picker.
     */
    private void showLabelDialog(final TextView labelView) {
        if (quickDialogOpen == 0) {
            quickDialogOpen = 1;
            muteSound = SettingsStore.getBoolean(context,"SoundMute",false);
            LayoutInflater inflater = LayoutInflater.from(activity);

            View layout = inflater.inflate(R.layout.addalarm_label_dialog, null);
            LinearLayout main = layout.findViewById(R.id.LabelMainLayout);

            int alarmOnBgColor = SettingsStore.getInt(context, "BgColor", 0xFF0277BD);
            main.setBackgroundColor(alarmOnBgColor);

            labelEdit = layout.findViewById(R.id.AlarmLabel);
            String txtLabel = labelView.getText().toString();
            labelEdit.setText(txtLabel);
            try {
                // Puts the cursor at the end of the existing text so typing appends.
                labelEdit.setSelection(labelEdit.getText().length());
            } catch (Exception e) {
            }

            ImageView labelDeleteBtn = layout.findViewById(R.id.AlarmDelLabelBtn);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(layout);
            String labelTitle = getString(R.string.LabelTitle);

            builder.setTitle(labelTitle);

            labelDeleteBtn.setOnClickListener(view -> clearLabel(view));

            builder.setPositiveButton(okLabel, (dialog, _id) -> saveLabel(dialog, _id))
                    .setNegativeButton(cancelLabel, (dialog, _id) -> dismissLabelDialog(dialog,_id))
            ;

            builder.setOnCancelListener(dialog -> onLabelCancelled(dialog));

            Dialog dialog = builder.create();

            // Asks for the keyboard once the dialog is shown and labelEdit is attached.
            dialog.setOnShowListener(dialog1 -> showKeyboard(dialog1));
            try {
                dialog.show();
                final Window window = dialog.getWindow();
                Objects.requireNonNull(window).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Persists the time-notification option under "TimeNotification" at click time.
     */
    private void toggleTimeNotification(CheckedTextView notifyCheck, View v) {
        boolean timeNotify = !notifyCheck.isChecked();
        notifyCheck.setChecked(timeNotify);
        SettingsStore.putBoolean(context, "TimeNotification", timeNotify);
    }

    /**
     * Switches between music and ringtone sources and saves that state at once. A one-character
     * path marker is rewritten to match: music on gives "2", off gives "1"; longer paths such as
     * URIs are kept. Path "0" turned to music becomes "2", which openSoundPicker maps to type 8.
     */
    private void toggleMusic(String TimerMusic, String RingNotMusic, View v) {
        boolean musicClick;
        musicClick = !musicCheck.isChecked();
        if (musicClick) {
            musicCheck.setText(TimerMusic);
            if (ringtonePath != null && ringtonePath.length() == 1)
                ringtonePath = String.valueOf(2);
        } else {
            musicCheck.setText(RingNotMusic);
            if (ringtonePath != null && ringtonePath.length() == 1)
                ringtonePath = String.valueOf(1);
        }
        musicCheck.setChecked(musicClick);
        SettingsStore.putBoolean(context, "TimerMusicState", musicClick);
    }

    /**
     * Shows a millisecond duration as minutes and seconds with no hour part: 90,000 gives "01" and
     * "30", and 3,900,000 gives "65" and "00".
     */
    private void updateVibrDisplay(int duration) {
        int dur = duration / 1000;

        int min = dur / 60;
        int sec = dur % 60;

        String minStr = String.format(Locale.US, "%02d", min);
        String secStr = String.format(Locale.US, "%02d", sec);

        vibrMinText.setText(minStr);
        vibrSecText.setText(secStr);
    }

    /**
     * Opens the system ringtone picker for ringtone and alarm sounds, preselecting ringtoneUri
     * when one is set; the result returns under request code 118.
     */
    private void pickRingtone() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_ALARM);

        Uri currentRingtone = null;
        if (ringtoneUri != null) {
            currentRingtone = Uri.parse(ringtoneUri);
        }

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentRingtone);

        try {
            startActivityForResult(intent, 118);
        } catch (Exception e) {
            Toast.makeText(context, "Error! Can't pick ringtone", Toast.LENGTH_LONG).show();
        }
    }

    private void toggleVoice(CheckedTextView timerVoiceCheck, View v) {
        boolean voiceCheck = !timerVoiceCheck.isChecked();
        timerVoiceCheck.setChecked(voiceCheck);
        SettingsStore.putBoolean(context, "TimersVoiceCheck", voiceCheck);
    }

    /**
     * Returning true consumes the long press, so the short-click handler does not run as well.
     */
    private boolean onRingtoneLongClick(View v) {
        pickRingtonePermission();
        return true;
    }

    /**
     * Reads the stored music state, not the checkbox. With music on it checks permission, then
     * offers an audio list through a chooser (result 292), falling back to the system ringtone
     * picker if that fails. With music off it opens the ringtone picker directly without a
     * permission check.
     */
    private void pickRingtonePermission() {
        if (SettingsStore.getBoolean(context, "TimerMusicState", true)) {
            if (checkStoragePermission()) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_PICK);
                    intent.setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/audio");
                    startActivityForResult(Intent.createChooser(intent, "Ringtone"), 292);
                } catch (Exception e) {
                    try {
                        pickRingtone();
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(context, "No Ringtone picker found! Please upgrade your system or install one.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            try {
                pickRingtone();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "No Ringtone picker found! Please upgrade your system or install one.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Type 1 selects the header colour in showColorPicker.
     */
    private void onHeaderColorClick(View view) {
        showColorPicker(1);
    }

    /**
     * With permission already held the sound picker opens now; otherwise it opens from
     * onRequestPermissionsResult once the user grants.
     */
    private void onRingtoneClick(View view) {
        if (checkStoragePermission())
            openSoundPicker();
    }

    /**
     * Flips the checkbox, then reads the new state back so the window change and the stored
     * "FullScreenState" always agree.
     */
    private void toggleFullScreen(CheckedTextView fullCheck, View v) {
        Window window = activity.getWindow();

        fullCheck.setChecked(!fullCheck.isChecked());
        boolean fullscreen = fullCheck.isChecked();

        applyFullScreen(window, fullscreen);

        SettingsStore.putBoolean(context, "FullScreenState", fullscreen);
    }

    /**
     * Mode 1 with ringType 0 sets the ring duration; the label is passed as a title prefix.
     */
    private void showRingDurationQuick(View v) {
        final int mode = 1;
        showQuickTimePicker(mode, label,0);
    }

    /**
     * Persists the exit-dialog option under "ShowExitDialog" at click time.
     */
    private void toggleExitDialog(CheckedTextView exitCheck, View v) {
        boolean exitState = !exitCheck.isChecked();
        exitCheck.setChecked(exitState);
        SettingsStore.putBoolean(context, "ShowExitDialog", exitState);
    }

    /**
     * Volume dialog whose seek bar starts at the current volume. When volume is below 0, the
     * starting value is parsed from the layout's text instead. The chosen value reaches volume
     * only when OK runs onVolumeOk.
     */
    private void showVolumeDialog(View v) {
        if (settingsDialogOpen == 0) {
            settingsDialogOpen = 1;
            LayoutInflater inflater = LayoutInflater.from(activity);

            View layout = inflater.inflate(R.layout.addalarm_volume_dialog, null);
            LinearLayout main = layout.findViewById(R.id.VolumeMainLayout);

            int alarmOnBgColor = SettingsStore.getInt(context, "BgColor", 0xFF0277BD);
            main.setBackgroundColor(alarmOnBgColor);

            volumeText = layout.findViewById(R.id.AlarmVolume);
            SeekBar volumeSeekBar = layout.findViewById(R.id.VolumeSeekBar);

            int progressItem;
            if (volume > -1) {
                volumeText.setText(String.valueOf(volume));
                progressItem = volume;
            } else {
                progressItem = Integer.parseInt(volumeText.getText().toString());
            }

            volumeSeekBar.setProgress(progressItem);
            // Mirrors every progress change into volumeText, the view onVolumeOk parses.
            volumeSeekBar.setOnSeekBarChangeListener(new VolumeSeekListener());

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(layout);

            builder.setTitle(getString(R.string.TimeDialogVolume));

            builder.setPositiveButton(okLabel, (dialog, _id) -> onVolumeOk(dialog, _id))
                    .setNegativeButton(cancelLabel, (dialog, _id) -> onVolumeCancel(dialog, _id))
            ;

            builder.setOnCancelListener(dialog -> onVolumeDismissed(dialog));

            builder.create();
            builder.show();
        }
    }

    /**
     * Only progress changes matter; touch start and stop need no handling.
     */
    private class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            volumeText.setText(String.valueOf(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Colour picker for the header (type 1) or background (any other value), starting from the
     * stored colour. OK stores the new colour and repaints at once; cancel changes nothing.
     */
    private void showColorPicker(final int ColorType) {
        int initialColor = 0;
        if(ColorType == 1){
            initialColor = SettingsStore.getInt(context, "HeaderColor", 0xFF558B2F);
            headerColor = initialColor;
        }else{
            initialColor = SettingsStore.getInt(context, "BgColor", 0xFF0277BD);
            bgColor = initialColor;
        }
        yuku.ambilwarna.AmbilWarnaDialog dialog = new yuku.ambilwarna.AmbilWarnaDialog(activity, initialColor, false, new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {

            }

            @Override
            public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
                if(ColorType == 1){
                    headerColor = color;
                    SettingsStore.putInt(context, "HeaderColor", headerColor);
                    // The tab strip lives in the activity's layout, so it is recoloured directly.
                    PagerTabStrip tabStrip = 
                        requireActivity().findViewById(R.id.pager_tab_strip);
                    tabStrip.setBackgroundColor(headerColor);
                    try{
                        FragmentManager fm =
                            requireActivity().getSupportFragmentManager();
                        // Takes the first fragment in the manager's list as a TimerFragment; a
                        // wrong type or an empty list throws, is swallowed, and leaves only the
                        // tab strip recoloured.
                        TimerFragment frag = (TimerFragment) fm.getFragments().get(0);
                        frag.applyHeaderColor();
                    }catch(Exception e){

                    }
                }else{
                    bgColor = color;
                    SettingsStore.putInt(context, "BgColor", bgColor);
                    // MainActivity repaints itself from the stored background colour; failures are
                    // ignored.
                    try{
                        ((MainActivity) requireActivity()).applyBackgroundColor();
                    }catch(Exception e){}
                }
            }
        });
        dialog.show();

        // The dialog's buttons exist only after show(), so styling happens here; any failure
        // leaves the default look.
        try{
            int buttonColor = ContextCompat.getColor(context, R.color.colorFAB);
            dialog.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(buttonColor);
            dialog.getDialog().getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(buttonColor);

            final Window window = dialog.getDialog().getWindow();
            Objects.requireNonNull(window).setBackgroundDrawableResource(R.drawable.background_09);
        }catch(Exception e){}
    }

    /**
     * Persists the delete-button option, then asks MainActivity to restart so the screens are
     * rebuilt with it.
     */
    private void toggleDeleteButton(CheckedTextView deleteCheck, View v) {
        boolean applyDelete = !deleteCheck.isChecked();
        deleteCheck.setChecked(applyDelete);
        SettingsStore.putBoolean(context, "ShowDeleteButton", applyDelete);
        try {
            ((MainActivity) requireActivity()).restartActivity();
        } catch (Exception e) {
        }
    }

    /**
     * Mode 1 with ringType 1 sets the vibration duration.
     */
    private void showVibrDurationQuick(View v) {
        final int mode = 1;
        showQuickTimePicker(mode, label,1);
    }

    /**
     * Every closing path of the quick picker in this class calls cancel(), so this listener is
     * where its gate is reset.
     */
    private void onQuickPickCancelled(DialogInterface dialog) {
        quickDialogOpen = 0;
    }

    /**
     * Applies keep-screen-on to the activity window at once and stores it under
     * "CheckKeppScreenOnState".
     */
    private void toggleKeepScreenOn(CheckedTextView keepScreenCheck, View v) {
        Window window = activity.getWindow();

        boolean keepScreenOn = !keepScreenCheck.isChecked();
        keepScreenCheck.setChecked(keepScreenOn);
        setKeepScreenOn(window, keepScreenOn);

        SettingsStore.putBoolean(context, "CheckKeppScreenOnState", keepScreenOn);
    }

    /**
     * Only flips the checkbox; saveTimerSettings reads it back on Save.
     */
    private void toggleNotifCheck(View v) {
        boolean notifCheckState = !notifCheck.isChecked();
        notifCheck.setChecked(notifCheckState);
    }

    /**
     * Acts on ACTION_DOWN only, so one Enter press applies the input once and the key-up event is
     * ignored. Returning true consumes Enter; other keys return false and reach the field as
     * usual.
     */
    private boolean onQuickPickKey(EditText hourEdit, EditText minEdit, EditText secEdit, int mode, int ringType, final AlertDialog dialog, View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    // Cleared here directly as well as by the cancel listener, so the gate is free
                    // even if cancel() fails.
                    quickDialogOpen = 0;
                    applyTimeInput(hourEdit, minEdit, secEdit, mode, ringType);
                    try {
                        dialog.cancel();
                    } catch (Exception e) {
                    }
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Store listing with the market-then-web fallback of openStoreLink.
     */
    private void openTasksStore(View view) {
        openStoreLink("market://details?id=com.example.tasksfreemillenium",
                "https://play.google.com/store/apps/details?id=com.example.tasksfreemillenium");
    }

    /**
     * Only flips the checkbox; its state is saved as the rising-volume option on Save.
     */
    private void toggleProgressCheck(View v) {
        boolean progressCheckState = !progressCheck.isChecked();
        progressCheck.setChecked(progressCheckState);
    }

    /**
     * Save button of the quick picker: applies the fields and closes.
     */
    private void onQuickPickOk(EditText hourEdit, EditText minEdit, EditText secEdit, int mode, int ringType, AlertDialog dialog,View view) {
        applyTimeInput(hourEdit, minEdit, secEdit, mode, ringType);
        try {
            dialog.cancel();
        } catch (Exception e) {
        }
    }

    /**
     * Store listing with the market-then-web fallback of openStoreLink.
     */
    private void openAlarmClockStore(View view) {
        openStoreLink("market://details?id=com.example.freealarmclock",
                "https://play.google.com/store/apps/details?id=com.example.freealarmclock");
    }

    /**
     * Shows the repeat row while auto restart is on; the state itself is saved with the editor.
     */
    private void toggleAutoState(View v) {
        boolean autoCheckState = !autoCheck.isChecked();
        autoCheck.setChecked(autoCheckState);
        repeatLayout.setVisibility(autoCheckState ? View.VISIBLE : View.GONE);
        if (autoCheckState)
            autoCheck.setChecked(true);
    }

    /**
     * Same keyboard request as showKeyboard, for any given field; failures are ignored.
     */
    private void showKeyboardFor(EditText editText,DialogInterface dialog) {
        try {
            InputMethodManager imm = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
        }
    }

    /**
     * Store listing with the market-then-web fallback of openStoreLink.
     */
    private void openAlarmPlusStore(View view) {
        openStoreLink("market://details?id=com.example.milleniumalarmplus",
                "https://play.google.com/store/apps/details?id=com.example.milleniumalarmplus");
    }

    /**
     * Picker for the repeat count from 0 to 1000. Row 0 shows the Unlimited text and row i shows i
     * with i + 1 timers in parentheses. Blocking descendant focus stops keyboard entry, so values
     * come only from scrolling.
     */
    private void showRepeatPicker(View v) {
        final NumberPicker mNumberPicker;
        mNumberPicker = new NumberPicker(new androidx.appcompat.view.ContextThemeWrapper(activity, R.style.NumberPickerText));
        // setDisplayedValues needs exactly max − min + 1 labels, here 1000 − 0 + 1 = 1001.
        String strRange[] = new String[1001];

        RelativeLayout relativeLayout = new RelativeLayout(context);
        mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        String unlimitedTimer = getString(R.string.Unlimited);

        String timers = getString(R.string.Timers);

        strRange[0] = unlimitedTimer;
        for (int i = 1; i < 1001; i++) {
            String item = String.valueOf(i) + " (" + String.valueOf(i + 1) + " " + timers + ")";
            strRange[i] = item;
        }

        mNumberPicker.setMaxValue(1000);
        mNumberPicker.setMinValue(0);
        mNumberPicker.setDisplayedValues(strRange);

        mNumberPicker.setValue(repeatCount);

        final RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(50, 50);

        RelativeLayout.LayoutParams pickerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pickerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        relativeLayout.setLayoutParams(containerParams);
        relativeLayout.addView(mNumberPicker, pickerParams);

        int backgroundColor = SettingsStore.getInt(context, "BgColor", 0xFF0277BD);
        relativeLayout.setBackgroundColor(backgroundColor);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        String repeatTitle = getString(R.string.AlarmRepNb);
        builder.setTitle(repeatTitle);
        builder.setView(relativeLayout);

        // Not cancelable: back and outside taps do nothing, so the dialog closes only through OK
        // or Cancel; OK copies the value into repeatCount without saving it.
        builder.setCancelable(false)
                .setPositiveButton(okLabel, (dialog, _id) -> onRepeatPicked(mNumberPicker,unlimitedTimer,timers, dialog, _id))
                .setNegativeButton(cancelLabel, new CancelClickListener())
        ;

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Static, so it holds no reference to the fragment; it only cancels the dialog it is attached
     * to.
     */
    private static class CancelClickListener implements android.content.DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int _id) {
            dialog.cancel();
        }
    }

    /**
     * Handles results only with RESULT_OK: 118 from the system ringtone picker, 292 from the audio
     * chooser, and 41767 from SoundPickerActivity. Each branch updates ringtonePath, ringTitle and
     * the ringtone view; they are stored only when saveTimerSettings runs.
     */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        String ringtitle;
        super.onActivityResult(reqCode, resCode, data);

        // ringtone-selection case
        if (reqCode == 118 && resCode == Activity.RESULT_OK) {
            // Choosing silent returns no URI, which leaves the previous choice in place.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri == null) {
                return;
            }

            ringtoneUri = uri.toString();
            // The last path segment is the fallback title: a URI ending in /media/42 gives "42"
            // when no Ringtone can be built.
            String[] parts = ringtoneUri.split("/");

            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
            ringtitle = parts[parts.length - 1];
            if (ringtone != null) {
                ringtitle = ringtone.getTitle(context);
            }

            try {
                ringtoneText.setText(ringtitle);
                ringtoneText.setTextColor(ContextCompat.getColor(context,R.color.TextColor20));
                ringtoneText.setSelected(true);
                // Set after the view calls, so if the editor's views were never created the
                // NullPointerException returns before ringtonePath and ringTitle change.
                ringtonePath = ringtoneUri;
            } catch (NullPointerException nulle) {
                return;
            }
            ringTitle = ringtitle;
        } else if (reqCode == 292 && resCode == Activity.RESULT_OK) {
            Uri uri = null;
            try {
                uri = data.getData();
            } catch (Exception e) {
                uri = null;
            }

            Ringtone ringtone = null;
            if (uri != null) {
                ringtone = RingtoneManager.getRingtone(context, uri);
            }
            // Starts as the select-music text and becomes the sound's title; with no Ringtone a
            // toast appears and the check below leaves the previous choice untouched.
            ringtitle = getString(R.string.SelectMusic);

            if (ringtone != null) {
                ringtitle = ringtone.getTitle(context);
            } else {
                String nosupp = getString(R.string.NoSupport);
                Toast.makeText(context, nosupp, Toast.LENGTH_LONG).show();
            }


            if (uri != null && ringtitle.length() > 0 && ringtone != null) {
                try {
                    String pickedPath = uri.toString();
                    ringtoneText.setText(ringtitle);
                    ringtoneText.setTextColor(ContextCompat.getColor(context,R.color.TextColor20));
                    ringtoneText.setSelected(true);
                    ringtonePath = pickedPath;
                } catch (NullPointerException nulle) {
                    return;
                }
                ringTitle = ringtitle;
            }

        } else if (reqCode == 41767 && resCode == Activity.RESULT_OK) {
            int alarmType;
            try {
                // Extras from SoundPickerActivity; missing extras throw, show the error text and
                // return without touching the music state.
                ringTitle = data.getExtras().getString("AlarmRingTitle");
                ringtonePath = data.getExtras().getString("AlarmRingPath");
                alarmType = data.getExtras().getInt("AlarmType");
                // Keeping ringtoneUri equal to the path lets pickRingtone preselect this sound
                // next time.
                ringtoneUri = ringtonePath;
                try {
                    ringtoneText.setText(ringTitle);
                    ringtoneText.setTextColor(ContextCompat.getColor(context, R.color.TextColor20));
                    ringtoneText.setSelected(true);
                } catch (NullPointerException ignored) {

                }
            } catch (Exception e) {
                Toast.makeText(context, "Error!" + e.toString(), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                String musicText = getString(R.string.AlarmRingtone);
                boolean musicOn = false;
                // Types 1 and 8 are the music cases, as in openSoundPicker's mapping; the checkbox
                // text and state follow, and the state is saved at once.
                if (alarmType == 1 || alarmType == 8) {
                    musicText = getString(R.string.SelectMusic) + " :";
                    musicOn = true;
                }

                musicCheck.setText(musicText);
                musicCheck.setChecked(musicOn);
                SettingsStore.putBoolean(context, "TimerMusicState", musicOn);
            } catch (Exception ignored){

            }


        }

    }


    /**
     * Returns null with no container. The first call inflates the screen, sets activity and
     * context and wires every row from stored defaults. Later calls reuse the cached view, first
     * detaching it from its old parent, since a view can have only one parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null)
            return null;
        if(rootView == null) {

            rootView = inflater.inflate(R.layout.more_apps, container, false);

            super.onCreate(savedInstanceState);

            activity = getActivity();
            Objects.requireNonNull(activity);
            // The application context outlives the activity and serves settings reads, toasts and
            // package queries.
            context = activity.getApplicationContext();

            muteSound = SettingsStore.getBoolean(context,"SoundMute",false);

            CheckedTextView alarmClockBtn = rootView.findViewById(R.id.AlarmClockMillenium);
            CheckedTextView TasksBtn = rootView.findViewById(R.id.TasksMillenium);
            CheckedTextView AlarmPlusBtn = rootView.findViewById(R.id.AlarmPlusMillenium);
            CheckedTextView FlashlightBtn = rootView.findViewById(R.id.Flashlight);
            CheckedTextView ProTimerBtn = rootView.findViewById(R.id.ProTimerStopwatch);

            CheckedTextView TodaysSelection = rootView.findViewById(R.id.TodaysSelection);
            CheckedTextView FamousSelection = rootView.findViewById(R.id.FamousSelection);
            CheckedTextView AppSelectList = rootView.findViewById(R.id.AppSelectList);
            CheckedTextView fullCheck = rootView.findViewById(R.id.CheckFullScreen);
            CheckedTextView exitCheck = rootView.findViewById(R.id.ShowExit);
            CheckedTextView deleteCheck = rootView.findViewById(R.id.ApplyShowDelete);
            CheckedTextView keepScreenCheck = rootView.findViewById(R.id.CheckKeppScreenOn);
            CheckedTextView headercolor = rootView.findViewById(R.id.ChangeHeaderColor);
            CheckedTextView bgcolor = rootView.findViewById(R.id.ChangeBgColor);
            CheckedTextView notifyCheck = rootView.findViewById(R.id.TimeNotifCheck);
            CheckedTextView voiceCheck = rootView.findViewById(R.id.VoiceCheck);

            CheckedTextView snoozeCheck = rootView.findViewById(R.id.SnoozeTimerCheck);
            CheckedTextView autoDeleteCheck = rootView.findViewById(R.id.AutoDeleteTimerCheck);

            CheckedTextView speakersCheck = rootView.findViewById(R.id.SpeakersSound);

            CheckedTextView recommandCheck = rootView.findViewById(R.id.RecommandTips);

            CheckedTextView BackupAndRestore = rootView.findViewById(R.id.BackupAndRestore);
            CheckedTextView timersAppBtn = rootView.findViewById(R.id.TimersProfileSel);

            LinearLayout ShareLayout = rootView.findViewById(R.id.ShareApp);

            // Each toggle starts from its stored value with the default shown; its click handler
            // saves the flip straight away.
            boolean timersNotificationState = SettingsStore.getBoolean(context,"TimeNotification",true);
            notifyCheck.setChecked(timersNotificationState);
            notifyCheck.setOnClickListener(view -> toggleTimeNotification(notifyCheck,view));


            boolean timersVoiceState = SettingsStore.getBoolean(context,"TimersVoiceCheck",false);

            voiceCheck.setChecked(timersVoiceState);
            voiceCheck.setOnClickListener(view -> toggleVoice(voiceCheck,view));

            boolean snoozeState = SettingsStore.getBoolean(context,"TimerSnoozeCount",true);

            snoozeCheck.setChecked(snoozeState);
            snoozeCheck.setOnClickListener(view -> toggleSnoozeCount(snoozeCheck,view));
            String strSnoozeCount = getString(R.string.AlarmSnoozeBtn) +
                    " -> " + getString(R.string.NewTimer);

            snoozeCheck.setText(strSnoozeCount);

            boolean autoDeleteState = SettingsStore.getBoolean(context,"AutoDeleteTimerState",true);

            autoDeleteCheck.setChecked(autoDeleteState);
            autoDeleteCheck.setOnClickListener(view -> toggleAutoDelete(autoDeleteCheck,view));

            boolean speakersState = SettingsStore.getBoolean(context,"SpeakersSound",true);

            speakersCheck.setChecked(speakersState);
            speakersCheck.setOnClickListener(view -> toggleSpeakersSound(speakersCheck,view));



            BackupAndRestore.setOnClickListener(view -> openBackup(view));

            recommandCheck.setOnClickListener(view -> openReliabilityTips(view));

            // Reliability tips are hidden below API 23.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                recommandCheck.setVisibility(View.GONE);
            }

            // The voice option is hidden when no installed activity handles the speech-recognition
            // intent.
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(
                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            if (activities.size() == 0) {
                voiceCheck.setVisibility(View.GONE);
            }

            bgcolor.setOnClickListener(view -> onBgColorClick(view));
            timersAppBtn.setOnClickListener(view -> onAddTimerClick(view));
            ShareLayout.setOnClickListener(view -> onShareClick(view));
            headercolor.setOnClickListener(view -> onHeaderColorClick(view));

            boolean fullscreen = SettingsStore.getBoolean(context, "FullScreenState", false);

            fullCheck.setChecked(fullscreen);
            fullCheck.setOnClickListener(view -> toggleFullScreen(fullCheck,view));

            boolean exitState = SettingsStore.getBoolean(context, "ShowExitDialog", true);

            exitCheck.setChecked(exitState);
            exitCheck.setOnClickListener(view -> toggleExitDialog(exitCheck,view));

            boolean deleteState = SettingsStore.getBoolean(context, "ShowDeleteButton", false);

            deleteCheck.setChecked(deleteState);
            deleteCheck.setOnClickListener(view -> toggleDeleteButton(deleteCheck,view));

            boolean keepScreenState = SettingsStore.getBoolean(context, "CheckKeppScreenOnState", false);

            keepScreenCheck.setChecked(keepScreenState);
            keepScreenCheck.setOnClickListener(view -> toggleKeepScreenOn(keepScreenCheck,view));
            TasksBtn.setOnClickListener(view -> openTasksStore(view));
            alarmClockBtn.setOnClickListener(view -> openAlarmClockStore(view));
            AlarmPlusBtn.setOnClickListener(view -> openAlarmPlusStore(view));
            FlashlightBtn.setOnClickListener(view -> openWaveFlashlightPage(view));


            ProTimerBtn.setOnClickListener(view -> onTimerAppClick(view));
            // TodaysSelection and AppSelectList are always hidden; the rest of the list stays
            // visible.
            TodaysSelection.setVisibility(View.GONE);
            FamousSelection.setOnClickListener(view -> openMainSettings(view));

            // With sound muted the second title and FamousSelection are hidden.
            if(muteSound){
                TextView title2 = rootView.findViewById(R.id.Title2);
                title2.setVisibility(View.GONE);

                FamousSelection.setVisibility(View.GONE);
            }

            try {
                AppSelectList.setVisibility(View.GONE);
            }catch (Exception e){

            }
        }else{
            // The cached view may still be attached to the container it was first added to;
            // removing it lets the fragment manager attach it again.
            try {
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            }catch (Exception e){

            }
        }

        return rootView;
    }

    /**
     * 3246 is the request code checkStoragePermission uses. A grant opens the sound picker; a
     * denial, or an empty result from an interrupted request, offers a jump to app settings. Other
     * codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions,
                                           int[] grantResults) {
        if (reqCode == 3246) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openSoundPicker();
            } else {
                String permissionWarn = getString(R.string.PermissionsWarn);
                showConfirmDialog(permissionWarn, (dialog, id) -> openAppSettings(dialog, id));
            }
        } else {
            super.onRequestPermissionsResult(reqCode, permissions, grantResults);
        }
    }


    /**
     * Handles the quick picker's previous button. Focus steps seconds → minutes → hours. With no
     * hour field (mode 1) it only steps from seconds back to minutes.
     */
    private static class FocusOnClickListener implements View.OnClickListener {
        private final int mode;
        private final EditText secField;
        private final EditText minField;
        private final EditText hourField;

        FocusOnClickListener(int mode, EditText secField, EditText minField, EditText hourField) {
            this.mode = mode;
            this.secField = secField;
            this.minField = minField;
            this.hourField = hourField;
        }

        @Override
        public void onClick(View v) {

            // In mode 1 only seconds → minutes moves; in other modes nothing happens while hours
            // already has focus, and from minutes or no focus it goes to hours.
            if(mode==1){
                if (secField.isFocused()) {
                    minField.requestFocus();
                }
            }else if(!hourField.isFocused()){
                if(secField.isFocused()){
                    minField.requestFocus();
                }else{
                    hourField.requestFocus();
                }
            }
        }
    }

    /**
     * Minutes watcher: two digits with a first digit below 6 move focus to the next field;
     * otherwise the field is cut back to its first digit. The two setText calls re-enter the
     * watcher with zero and one character, which neither branch acts on.
     */
    private static class TimeFieldWatcher implements TextWatcher {
        private final EditText sourceField;
        private final EditText rightField;

        TimeFieldWatcher(EditText sourceField, EditText rightField) {
            this.sourceField = sourceField;
            this.rightField = rightField;
        }

        @Override
        public void afterTextChanged(Editable s) {
            final String minTemp = sourceField.getText().toString();
            if (minTemp.length() == 2) {
                int firstDigit = Integer.parseInt(minTemp.substring(0, 1));

                if (firstDigit < 6) {
                    rightField.requestFocus();
                } else {
                    sourceField.setText("");
                    sourceField.setText(String.valueOf(firstDigit));
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    }

    /**
     * Hours watcher: after two characters focus moves to minutes, with no range check, so "99" is
     * accepted.
     */
    private static class AutoAdvanceWatcher implements TextWatcher {
        private final EditText sourceField;
        private final EditText rightField;

        AutoAdvanceWatcher(EditText sourceField, EditText rightField) {
            this.sourceField = sourceField;
            this.rightField = rightField;
        }

        @Override
        public void afterTextChanged(Editable s) {
            final String hourTemp = sourceField.getText().toString();

            if (hourTemp.length() == 2) {
                rightField.requestFocus();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    }

}
