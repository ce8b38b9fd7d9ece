/*
 * Configures one timer home-screen widget. onCreate fills the form fields with defaults, then with
 * last-used preferences or with values from the launching intent, and binds each row to a dialog
 * or picker that writes back into shared activity fields such as timeString, ringPath and the
 * enabled flags. SaveWidget reads those fields to insert or update the widget's database row,
 * returns RESULT_OK with the widget id and broadcasts an update to TimerWidgetProvider. Integer
 * open-flags stop dialogs from stacking, a chosen launch app is packed into the ring title string,
 * and unless sound is muted ads load through a chain of fallback SDKs.
 */
package com.evribex.timerstopwatch;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.internal.settings.AdInternalSettings;
import com.google.android.gms.ads.MobileAds;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Acts as the configuration screen for the widget id found in the launching extras; finishing
 * without SaveWidget leaves the activity's default canceled result, which the widget host treats
 * as a declined configuration.
 */
public class TimerWidgetConfigActivity extends AppCompatActivity {

    /**
     * True until initFacebookAds has run once; that method clears it, so Audience Network is set
     * up only on the first banner fallback.
     */
    private boolean adsInitialized = true;

    /**
     * Chooses the first step of showAd: true means the MoPub SDK still needs initializing, and the
     * init callback sets it false so later requests load the interstitial directly.
     */
    private boolean useMoPub = true;
    private LinearLayout bannerLayout;
    private AdLayout amazonBanner;
    /**
     * Created lazily by loadMoPubInterstitial and set back to null by destroyInterstitial after a
     * dismissal or failure, so the next request builds a fresh instance.
     */
    private MoPubInterstitial interstitial;
    private AdView facebookBanner;

    /**
     * Mirrors the SoundMute preference; when true no ad SDK is set up, the banner area is
     * collapsed and dialogs skip their interstitial check. It is re-read when the label or time
     * dialog is opened from the form.
     */
    private boolean soundMuted;

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching extras carry EXTRA_APPWIDGET_ID; SaveWidget
     * stores it in the row and returns it in the result intent.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Working copy of the timer being edited. timeString is kept as HH:MM:SS with two-digit
     * fields, ringPath may be null when no sound was picked, and ringTitle may hold the packed
     * launch-app string until parseAppData splits it.
     */
    private String label, ringTitle, ringPath, hourStr, minStr, secStr,
            timeString, okText, cancelText;
    /**
     * ringDuration is in seconds, vibrDuration in milliseconds once onCreate has converted it, and
     * repeatCount 0 means unlimited; bgColor stays 0 until a source sets it and then falls back to
     * the header color.
     */
    private int bgColor, transparency, ringDuration, ringVolume,
            vibrDuration, repeatCount;
    /**
     * Each flag is flipped by its check row listener and saved as 1 or 0 in SaveWidget.
     */
    private boolean ringCheckEnabled, vibrateEnabled, notifEnabled, autoRestartEnabled;

    private TextView timerTimeText, pickHourText, pickMinText, pickSecText;
    private ImageView repeatIcon, appIcon;

    private LinearLayout itemsLayout;

    private TextView labelText, titleText, ringSelectText;

    private CheckedTextView musicCheck, biggerWidgetCheck;

    private TextView ringDurMinText, ringDurSecText, vibrDurMinText,
            vibrDurSecText, ringVolumeText, transparencyText;

    private TextView launchAppText, allAppsText;
    /**
     * Index into the RunAppChoice string array; the app dialog cycles it 0, 1, 2 and it is stored
     * as the fourth part of the packed launch-app string.
     */
    private int appChoiceIndex;
    /**
     * Re-entry guards, 0 when closed and 1 while open. appDialogOpen is shared by the app list
     * dialog and the volume/transparency dialog, so only one of them can be open at a time;
     * quickPickOpen and ringQuickPickOpen are always set and cleared together.
     */
    private int labelDialogOpen = 0, appDialogOpen = 0, quickPickOpen = 0, ringQuickPickOpen = 0;
    /**
     * savedAppData is the packed title, package, label and index string, non-null only while a
     * launch app is chosen; ringtoneUri is the last system-picker selection, passed back as the
     * picker's existing URI.
     */
    private String ringtoneUri = null, savedAppData, appLabel, appPackage;
    private List<AppItem> appList;
    private AppListAdapter appListAdapter;
    /**
     * Package name to icon, with null allowed per entry; rebuilt by AppIconLoadTask and set to
     * null once handed to the adapter.
     */
    private Map<String, Drawable> iconCache;
    private AppCompatDialog loadingDialog;
    private AppCompatDialog appListDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.timer_widget_config);
        // All ad setup below is skipped when the SoundMute preference is set.
        soundMuted = SettingsStore.getBoolean(getApplicationContext(),
                "SoundMute", false);
        if(!soundMuted) {
            try {
                // Starts Google Mobile Ads with an empty completion callback; the whole block sits
                // in a Throwable catch so a failing ad SDK cannot stop the form from building.
                MobileAds.initialize(getApplicationContext(), initializationStatus -> {
                });
                AudioManager myAudioManager = null;
                boolean soundMuteState = false;
                try {
                    myAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    // Silent or vibrate ringer mode counts as muted; each system query has its own
                    // catch, so a failing service just leaves the flag false.
                    soundMuteState = myAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                            || myAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
                } catch (Exception e) {
                }
                try {
                    if (!soundMuteState && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23 a Do Not Disturb filter other than INTERRUPTION_FILTER_ALL
                        // also counts as muted.
                        soundMuteState = ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL;
                    }
                } catch (Exception e) {
                }
                // Ad volume depends on the time of day; muted at night and when the phone is silenced
                if (!soundMuteState) {
                    // Worked cases: hour 8 gives ad volume 0.25, hour 15 gives 0.50, and hours 22
                    // to 23 or 0 to 6 mute ads.
                    int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    if(currentHour >= 7) {
                        if (currentHour < 9) MobileAds.setAppVolume(0.25f);
                        else if (currentHour < 22) MobileAds.setAppVolume(0.50f);
                        else MobileAds.setAppMuted(true);
                    } else MobileAds.setAppMuted(true);
                } else MobileAds.setAppMuted(true);

            } catch (Throwable e) {
            }
        }
        bannerLayout = findViewById(R.id.BannerAds);

        boolean showLabelDialogOnStart = false;
        RelativeLayout timerWidgetConfigLayout = findViewById(R.id.TimerWidgetConfigLay);
        itemsLayout = findViewById(R.id.TimerItemsLayout);

        // The screen background uses BgColor; HeaderColor is only the fallback for the widget
        // preview color when no other source provides one.
        int plainColor = SettingsStore.getInt(getApplicationContext(), "BgColor", 0xFF0277BD);
        int highColor = SettingsStore.getInt(getApplicationContext(), "HeaderColor", 0xFF2196F3);

        timerWidgetConfigLayout.setBackgroundColor(plainColor);
        label = "";

        // Defaults for a new timer: five minutes, ringing 300 seconds, vibrating 60000 ms at
        // volume 50, sound on and every other option off; transparency comes from its preference
        // in both launch paths.
        String defaultTimerName = getString(R.string.Timer);
        okText = getString(R.string.Ok);
        cancelText = getString(R.string.Cancel);
        String defaultTimerLabel = defaultTimerName + " ";

        label = defaultTimerLabel;
        timeString = "00:05:00";
        hourStr = "00";
        minStr = "05";
        secStr = "00";
        ringTitle = "";
        ringPath = null;
        ringDuration = 300;
        vibrDuration = 60000;
        ringVolume = 50;
        transparency = SettingsStore.getInt(getApplicationContext(), "TimerWidgetTransparency", 100);
        ringCheckEnabled = true;
        vibrateEnabled = false;
        notifEnabled = false;
        autoRestartEnabled = false;
        repeatCount = 0;

        // A TimerLabel extra means the intent carries a complete timer; without it the form starts
        // from the last-used preferences and opens the label dialog at the end of onCreate.
        Intent launchIntent = getIntent();
        String labelFromIntent = launchIntent != null ? launchIntent.getStringExtra("TimerLabel") : null;
        if (labelFromIntent == null) {
            ringCheckEnabled = SettingsStore.getBoolean(getApplicationContext(), "TimerRingCheckState", true);
            vibrateEnabled = SettingsStore.getBoolean(getApplicationContext(), "TimerVibrState", false);
            notifEnabled = SettingsStore.getBoolean(getApplicationContext(), "TimerNotifState", false);
            autoRestartEnabled = SettingsStore.getBoolean(getApplicationContext(), "TimerAutoState", false);

            timeString = SettingsStore.getString(getApplicationContext(), "TimerTimeStr", "00:05:00");
            label = SettingsStore.getString(getApplicationContext(), "TimerLabel", "");
            ringTitle = SettingsStore.getString(getApplicationContext(), "TimerRingTitle", "");
            ringPath = SettingsStore.getString(getApplicationContext(), "TimerRingtonePath", null);

            ringDuration = SettingsStore.getInt(getApplicationContext(), "TimerRingDuration", 300);
            vibrDuration = SettingsStore.getInt(getApplicationContext(), "TimerVibrDuration", 60000);
            ringVolume = SettingsStore.getInt(getApplicationContext(), "TimerVolValue", 50);
            repeatCount = SettingsStore.getInt(getApplicationContext(), "TimerRepeatNum", 0);
            try {
                // Splits the stored HH:MM:SS string; fewer than three parts throws and resets the
                // picker parts to 00, 05 and 00, while timeString itself is kept.
                String[] timeParts = timeString.split(":");
                hourStr = timeParts[0];
                minStr = timeParts[1];
                secStr = timeParts[2];
            } catch (Exception e) {
                hourStr = "00";
                minStr = "05";
                secStr = "00";
            }

            // Chains the label dialog and then the time picker once all views are bound, at the
            // end of onCreate.
            showLabelDialogOnStart = true;
        } else {
            label = labelFromIntent;

            // A zero BgColor extra counts as absent, leaving bgColor for the header-color fallback
            // below.
            int launchBgColor = launchIntent.getIntExtra("BgColor", 0);
            if (launchBgColor != 0) {
                bgColor = launchBgColor;
            }

            // An empty label is replaced by the default name plus a space, the same text a new
            // timer starts with.
            if (label.length() == 0) {
                label = defaultTimerName + " ";
            }

            // Callers passing TimerLabel also pass TimerTimeStr, since its length is read
            // directly; an empty value falls back to 00:05:00.
            timeString = launchIntent.getStringExtra("TimerTimeStr");
            if (timeString.length() == 0) {
                timeString = "00:05:00";
            }

            ringTitle = launchIntent.getStringExtra("TimerRingTitle");
            ringPath = launchIntent.getStringExtra("TimerRingtonePath");

            // Check states arrive as ints, 1 meaning on and any other value off; missing extras
            // give ring 300 s, vibrate 60000, volume 100 and repeat count 0.
            ringDuration = launchIntent.getIntExtra("TimerRingDuration", 300);
            vibrDuration = launchIntent.getIntExtra("TimerVibrDuration", 60000);
            ringVolume = launchIntent.getIntExtra("TimerVolValue", 100);
            int ringCheckNum = launchIntent.getIntExtra("TimerRingCheckNum", 0);
            int vibrCheckNum = launchIntent.getIntExtra("TimerVibrStateNum", 0);
            int notifCheckNum = launchIntent.getIntExtra("TimerNotifStateNum", 0);
            int autoCheckNum = launchIntent.getIntExtra("TimerAutoStateNum", 0);
            ringCheckEnabled = ringCheckNum == 1;
            vibrateEnabled = vibrCheckNum == 1;
            notifEnabled = notifCheckNum == 1;
            autoRestartEnabled = autoCheckNum == 1;

            repeatCount = launchIntent.getIntExtra("TimerRepeatNum", 0);
        }

        // Applies to both launch paths: without a usable BgColor extra the preview uses
        // HeaderColor.
        if (bgColor == 0) {
            bgColor = highColor;
        }
        // The preview's alpha comes from transparency through withAlpha, not from the color
        // itself.
        itemsLayout.setBackgroundColor(withAlpha(bgColor));

        TextView bgColorLabelText = findViewById(R.id.BgColorTxt);
        TextView transparencyLabelText = findViewById(R.id.TrasparencyTxt);
        String colorLabel = getString(R.string.ChangeBgColor) + " :";
        bgColorLabelText.setText(colorLabel);
        transparencyLabelText.setText(colorLabel);

        TextView bgColorButton = findViewById(R.id.btnBgColorBtn);
        transparencyText = findViewById(R.id.TrasparencySel);
        Button saveButton = findViewById(R.id.btnOk);
        Button cancelButton = findViewById(R.id.btnBack);

        View.OnClickListener bgColorClickListener = view -> {
            showColorPicker();
        };

        View.OnClickListener okClickListener = view -> {
            SaveWidget();
        };

        View.OnClickListener cancelClickListener = view -> {
            finish();
        };

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        String transparencyTextValue = String.format(Locale.US, "%d", transparency) + " %";
        transparencyText.setText(transparencyTextValue);
        // Transparency reuses the volume seek-bar dialog, opened with volumePicker false.
        transparencyText.setOnClickListener(view -> {
            showVolumeDialog(false);
        });

        bgColorButton.setOnClickListener(bgColorClickListener);
        saveButton.setOnClickListener(okClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        timerTimeText = findViewById(R.id.TimerTime);
        pickHourText = findViewById(R.id.TimerTimePickHour);
        pickMinText = findViewById(R.id.TimerTimePickMin);
        pickSecText = findViewById(R.id.TimerTimePickSec);
        repeatIcon = findViewById(R.id.RepeatIcon);
        ImageView vibrateIcon = findViewById(R.id.VibrateIcon);
        ImageView notifIcon = findViewById(R.id.NotifIcon);
        ImageView alarmIcon = findViewById(R.id.TimerAlarmIcon);

        LinearLayout timerTimeLayout = findViewById(R.id.TimerPickerLayout);
        TextView setRepeatNb = findViewById(R.id.TimerSelRepeat);
        titleText = findViewById(R.id.TimerTitle);
        labelText = findViewById(R.id.TimerLabelSel);
        biggerWidgetCheck = findViewById(R.id.BiggerWidgetCheck);
        CheckedTextView setAlarmCheck = findViewById(R.id.TimerAlarmCheck);
        musicCheck = findViewById(R.id.TimerMusicCheck);
        CheckedTextView setVibrateCheck = findViewById(R.id.TimerVibrateTxt);
        ringSelectText = findViewById(R.id.TimerSelectRing);
        ringDurMinText = findViewById(R.id.TimerRingDurMin);
        ringDurSecText = findViewById(R.id.TimerRingDurSec);
        vibrDurMinText = findViewById(R.id.TimerVibrDurMin);
        vibrDurSecText = findViewById(R.id.TimerVibrDurSec);
        LinearLayout selectRingDurLayout = findViewById(R.id.TimerSelRingDurLay);
        LinearLayout selectVibrDurLayout = findViewById(R.id.TimerSelVibrDurLay);
        LinearLayout selectRingDurationLayout = findViewById(R.id.TimerRingDurLayout);
        LinearLayout selectRingLayout = findViewById(R.id.TimerRingLayout);
        LinearLayout selectVibrDurationLayout = findViewById(R.id.TimerVibLayDuration);
        ringVolumeText = findViewById(R.id.TimerSelectRingVolume);
        LinearLayout selectRingVolumeLayout = findViewById(R.id.TimerRingVolLay);

        CheckedTextView setNotifCheck = findViewById(R.id.TimerNotifTxt);
        CheckedTextView setAutoCheck = findViewById(R.id.TimerAutoTxt);

        LinearLayout selectRepeatNbLayout = findViewById(R.id.TimerRepeatLayout);

        LinearLayout selectAppLayout = findViewById(R.id.AlarmLaunchAppSelLay);
        appIcon = findViewById(R.id.appicon);
        launchAppText = findViewById(R.id.AlarmLaunchAppSel);

        // Must run before ringSelectText shows ringTitle: a stored title may be the packed
        // launch-app string, and this splits it back into plain title, package, label and choice
        // index.
        parseAppData(ringTitle);

        View.OnClickListener selectAppClickListener = view -> {
            showAppChooser();
        };

        selectAppLayout.setOnClickListener(selectAppClickListener);

        labelText.setText(label);
        labelText.setSelected(true);

        titleText.setText(label);
        titleText.setSelected(true);

        // Fills the three picker cells from timeString, e.g. 00:05:00 gives 00, 05 and 00.
        setTimeViews(timeString, pickHourText, pickMinText, pickSecText);
        timerTimeText.setText(timeString);
        timerTimeText.setSelected(true);

        // Without a ring path the ring row keeps the hint text and color from the layout.
        if(ringPath != null) {
            ringSelectText.setText(ringTitle);
            ringSelectText.setTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.TextColor20));
            ringSelectText.setSelected(true);
        }

        // Worked example: 300 seconds shows as 05 and 00; 125 seconds as 02 and 05.
        int duration = ringDuration;
        int durationMin = duration / 60;
        int durationSecs = duration % 60;
        String durationMinStr = String.format(Locale.US, "%02d", durationMin);
        String durationSecsStr = String.format(Locale.US, "%02d", durationSecs);
        ringDurMinText.setText(durationMinStr);
        ringDurSecText.setText(durationSecsStr);

        String volumeText = String.format(Locale.US, "%d", ringVolume) + " %";
        ringVolumeText.setText(volumeText);

        // The listener flips ringCheckEnabled and shows or hides the duration, volume and ringtone
        // rows plus the alarm icon; the initial state is applied by hand just below because
        // setChecked does not fire it.
        setAlarmCheck.setOnClickListener(new AlarmCheckClickListener(this,
                setAlarmCheck, selectRingDurationLayout,
                selectRingVolumeLayout, selectRingLayout, alarmIcon));
        setAlarmCheck.setChecked(ringCheckEnabled);

        if (!ringCheckEnabled) {
            selectRingDurationLayout.setVisibility(View.GONE);
            selectRingVolumeLayout.setVisibility(View.GONE);
            selectRingLayout.setVisibility(View.GONE);
            alarmIcon.setVisibility(View.GONE);
        }

        // The bigger-widget choice is a global preference written on each tap, not part of the
        // saved timer row.
        boolean isBigWidget = SettingsStore.getBoolean(getApplicationContext(),
                "TimerWidgetBig", false);

        biggerWidgetCheck.setChecked(isBigWidget);

        biggerWidgetCheck.setOnClickListener(v -> {
            // CheckedTextView does not toggle itself, so each check row reads the current state,
            // inverts it and sets it back.
            boolean check = !biggerWidgetCheck.isChecked();
            SettingsStore.putBoolean(getApplicationContext(), "TimerWidgetBig", check);
            biggerWidgetCheck.setChecked(check);

        });

        setVibrateCheck.setChecked(vibrateEnabled);

        setNotifCheck.setChecked(notifEnabled);
        setAutoCheck.setChecked(autoRestartEnabled);

        // Status icons and the vibrate-duration row follow the loaded flags before any listener
        // has fired.
        notifIcon.setVisibility(notifEnabled ? View.VISIBLE : View.GONE);
        repeatIcon.setVisibility(autoRestartEnabled ? View.VISIBLE : View.GONE);
        vibrateIcon.setVisibility(vibrateEnabled ? View.VISIBLE : View.GONE);
        selectVibrDurationLayout.setVisibility(vibrateEnabled ? View.VISIBLE : View.GONE);
        // Values below 1000 are stored in minutes minus one; convert them to milliseconds
        if (vibrDuration < 1000) vibrDuration = (vibrDuration + 1) * 60000;
        // E.g. a stored 0 becomes 60000 ms and shows 01 and 00; a stored 90000 shows 01 and 30.
        showVibrDuration(vibrDuration);
        setVibrateCheck.setOnClickListener(new VibrateCheckClickListener(this,
                setVibrateCheck, selectVibrDurationLayout, vibrateIcon));

        // labelPicker 0 marks a tap from the form, so closing may show an interstitial; the
        // startup call passes 1.
        labelText.setOnClickListener(view -> showLabelDialog(0, labelText, getApplicationContext()));
        // Type 0 edits the timer time; type 1 further down edits the ring or vibrate duration,
        // chosen by the last argument.
        timerTimeLayout.setOnClickListener(view -> showTimePickerDialog(0, label, getApplicationContext(), 0));

        String musicLabel = getString(R.string.SelectMusic) + " :";
        String ringtoneLabel = getString(R.string.AlarmRingtone);
        // Music mode sets both the row caption and which system picker the long click opens; it is
        // stored globally as soon as it changes.
        boolean musicChecked = SettingsStore.getBoolean(getApplicationContext(), "TimerMusicState", true);
        musicCheck.setChecked(musicChecked);
        if (musicChecked) musicCheck.setText(musicLabel);
        else musicCheck.setText(ringtoneLabel);

        musicCheck.setOnClickListener(view -> {
            boolean check = !musicCheck.isChecked();
            if (check) {
                musicCheck.setText(musicLabel);
                // A one-character ringPath is a built-in choice code; switching modes maps it to 2
                // in music mode and 1 in ringtone mode, e.g. 0 becomes 2 when music is checked.
                // Longer paths such as URIs are left alone.
                if (ringPath != null && ringPath.length() == 1) {
                    ringPath = String.valueOf(2);
                }
            } else {
                musicCheck.setText(ringtoneLabel);
                if (ringPath != null && ringPath.length() == 1) {
                    ringPath = String.valueOf(1);
                }
            }
            musicCheck.setChecked(check);
            SettingsStore.putBoolean(getApplicationContext(), "TimerMusicState", check);
        });

        // A tap opens SoundPickerActivity once storage permission is granted; otherwise the
        // permission is requested and the picker opens from onRequestPermissionsResult.
        ringSelectText.setOnClickListener(view -> {
            if (checkStoragePermission()) {
                openSoundPicker();
            }
        });

        // A long click goes to system pickers instead: the media audio list (request 1092) in
        // music mode, or the ringtone picker (2018) otherwise. Returning true consumes the event,
        // so no plain click follows.
        ringSelectText.setOnLongClickListener(view -> {
            boolean musicMode = SettingsStore.getBoolean(getApplicationContext(),
                    "TimerMusicState", true);
            if (musicMode) {
                if (checkStoragePermission()) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_PICK);
                        intent.setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/audio");
                        startActivityForResult(Intent.createChooser(intent, "Ringtone"), 1092);
                    } catch (Exception e) {
                        // If the audio pick cannot start, the system ringtone picker is tried
                        // instead.
                        openRingtonePickerSafe();
                    }
                }
            } else {
                try {
                    openRingtonePicker();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "No Ringtone picker found! Please upgrade your system or install one.", Toast.LENGTH_LONG).show();
                }
            }

            return true;
        });

        // The same quick picker in duration mode; the last argument 0 targets the ring duration, 1
        // below targets vibration.
        selectRingDurLayout.setOnClickListener(view -> {
            showTimePickerDialog(1, label, getApplicationContext(), 0);
        });

        ringVolumeText.setOnClickListener(view -> {
            showVolumeDialog(true);
        });

        selectVibrDurLayout.setOnClickListener(view -> {
            showTimePickerDialog(1, label, getApplicationContext(), 1);
        });

        setNotifCheck.setOnClickListener(new NotifCheckClickListener(this, setNotifCheck, notifIcon));

        // Auto-restart has no dedicated listener class; besides the flag it toggles the
        // repeat-count row and the repeat icon.
        setAutoCheck.setOnClickListener(view -> {
            boolean check = !setAutoCheck.isChecked();
            autoRestartEnabled = check;
            setAutoCheck.setChecked(check);

            selectRepeatNbLayout.setVisibility(check ?
                    View.VISIBLE : View.GONE);

            repeatIcon.setVisibility(check ?
                    View.VISIBLE : View.GONE);
        });

        // repeatCount 0 shows Unlimited; otherwise the count is followed by the total number of
        // runs, e.g. 2 gives 2 and then 3 with the Timers word in brackets.
        String repeatText = getString(R.string.Unlimited);
        if (repeatCount != 0) {
            String timers = getString(R.string.Timers);
            int count = repeatCount + 1;
            repeatText = repeatCount + " [" + count + " " + timers + "]";
        }
        setRepeatNb.setText(repeatText);
        setRepeatNb.setSelected(true);
        setRepeatNb.setOnClickListener(v -> showRepeatDialog(setRepeatNb, v));

        // The repeat row only matters while auto-restart is checked.
        if (!setAutoCheck.isChecked())
            selectRepeatNbLayout.setVisibility(View.GONE);
        // Banners follow the same mute rule; when muted the banner container is collapsed to zero
        // height instead.
        if (!soundMuted) loadAmazonBanner(bannerLayout, getApplicationContext());
        else {
            if (bannerLayout != null) bannerLayout.getLayoutParams().height = 0;
        }
        // Opened last so the label dialog sees fully bound views; its OK chains into the time
        // picker.
        if (showLabelDialogOnStart) showLabelDialog(1, labelText, getApplicationContext());
    }

    /**
     * Uses cancel rather than dismiss so the dialog's OnCancelListener runs, which clears the
     * open-flags and may trigger the interstitial; errors closing an already gone dialog are
     * ignored.
     */
    private void closeQuietly(DialogInterface dialog) {
        if (dialog != null) {
            try {
                dialog.cancel();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads fixed positions of an HH:MM:SS string, so it needs at least eight characters with
     * two-digit fields; e.g. 01:30:05 gives 01, 30 and 05.
     */
    private void setTimeViews(String timeValue, TextView hourView,
                              TextView minuteView, TextView secondView) {
        String hours = timeValue.substring(0, 2);
        String minutes = timeValue.substring(3, 5);
        String seconds = timeValue.substring(6, 8);
        hourView.setText(hours);
        minuteView.setText(minutes);
        secondView.setText(seconds);
    }

    /**
     * Flips notifEnabled on the owning activity and shows the notification icon only while
     * checked; like the two check listeners after it, it holds an explicit activity reference.
     */
    private static class NotifCheckClickListener implements View.OnClickListener {

        private final TimerWidgetConfigActivity cfg;
        private final CheckedTextView notifCheck;
        private final ImageView notifIcon;

        NotifCheckClickListener(TimerWidgetConfigActivity cfg, CheckedTextView notifCheck,
                ImageView notifIcon) {
            this.cfg = cfg;
            this.notifCheck = notifCheck;
            this.notifIcon = notifIcon;
        }

        @Override
        public void onClick(View v) {
            boolean check = !notifCheck.isChecked();
            cfg.notifEnabled = check;
            notifCheck.setChecked(check);

            notifIcon.setVisibility(check ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * Flips vibrateEnabled and shows the vibrate-duration row and vibrate icon together with the
     * check state.
     */
    private static class VibrateCheckClickListener implements View.OnClickListener {

        private final TimerWidgetConfigActivity cfg;
        private final CheckedTextView setVibrateCheck;
        private final LinearLayout selectVibrDurationLayout;
        private final ImageView vibrateIcon;

        VibrateCheckClickListener(TimerWidgetConfigActivity cfg,
                CheckedTextView setVibrateCheck,
                LinearLayout selectVibrDurationLayout,
                ImageView vibrateIcon) {
            this.cfg = cfg;
            this.setVibrateCheck = setVibrateCheck;
            this.selectVibrDurationLayout = selectVibrDurationLayout;
            this.vibrateIcon = vibrateIcon;
        }

        @Override
        public void onClick(View v) {
            boolean check = !setVibrateCheck.isChecked();
            cfg.vibrateEnabled = check;
            setVibrateCheck.setChecked(check);

            selectVibrDurationLayout.setVisibility(check ?
                    View.VISIBLE : View.GONE);
            vibrateIcon.setVisibility(check ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * Flips ringCheckEnabled; ring-related rows and the alarm icon are hidden while sound is off,
     * but their values stay in the fields and are still saved.
     */
    private static class AlarmCheckClickListener implements View.OnClickListener {

        private final TimerWidgetConfigActivity cfg;
        private final CheckedTextView setAlarmCheck;
        private final LinearLayout selectRingDurationLayout;
        private final LinearLayout selectRingVolumeLayout;
        private final LinearLayout selectRingLayout;
        private final ImageView alarmIcon;

        AlarmCheckClickListener(TimerWidgetConfigActivity cfg,
                CheckedTextView setAlarmCheck,
                LinearLayout selectRingDurationLayout,
                LinearLayout selectRingVolumeLayout,
                LinearLayout selectRingLayout,
                ImageView alarmIcon) {
            this.cfg = cfg;
            this.setAlarmCheck = setAlarmCheck;
            this.selectRingDurationLayout = selectRingDurationLayout;
            this.selectRingVolumeLayout = selectRingVolumeLayout;
            this.selectRingLayout = selectRingLayout;
            this.alarmIcon = alarmIcon;
        }

        @Override
        public void onClick(View v) {
            boolean check = !setAlarmCheck.isChecked();
            cfg.ringCheckEnabled = check;
            setAlarmCheck.setChecked(check);

            selectRingDurationLayout.setVisibility(check ?
                    View.VISIBLE : View.GONE);
            selectRingVolumeLayout.setVisibility(check ?
                    View.VISIBLE : View.GONE);
            selectRingLayout.setVisibility(check ?
                    View.VISIBLE : View.GONE);
            alarmIcon.setVisibility(check ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * Converts milliseconds into two-digit minutes and seconds, dropping any sub-second remainder;
     * e.g. 150000 gives 02 and 30, and 61999 gives 01 and 01.
     */
    private void showVibrDuration(int milliseconds) {
        int totalSeconds = milliseconds / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        String minStr = String.format(Locale.US, "%02d", minutes);
        String secStr = String.format(Locale.US, "%02d", seconds);
        vibrDurMinText.setText(minStr);
        vibrDurSecText.setText(secStr);
    }

    /**
     * Derives the type code for SoundPickerActivity from music mode and ringPath: music mode gives
     * 8 for path 2 and 1 otherwise; ringtone mode gives 6 for 0, 7 for 1, 5 for a path containing
     * /raw/ringtone_, and 0 for anything else or a null path.
     */
    private void openSoundPicker() {
        int alarmType = 0;
        try {
            if (musicCheck.isChecked()) {
                if (ringPath != null) {
                    if (ringPath.equals("2")) alarmType = 8;
                    else alarmType = 1;
                } else {
                    alarmType = 1;
                }
            } else {
                if (ringPath != null) {
                    if (ringPath.equals("0")) alarmType = 6;
                    else if (ringPath.equals("1")) alarmType = 7;
                    else if (ringPath.contains("/raw/ringtone_")) alarmType = 5;
                }
            }
        } catch (Exception e) {
            alarmType = 0;
        }
        // Title, path and type let the picker open on the current selection; its answer comes back
        // as request 46767.
        Intent intentPlaySound = new Intent(getApplicationContext(),
                SoundPickerActivity.class);
        intentPlaySound.putExtra("AlarmRingTitle", ringTitle);
        intentPlaySound.putExtra("AlarmRingPath", ringPath);
        intentPlaySound.putExtra("AlarmType", alarmType);
        intentPlaySound.putExtra("IsAlarmClock", 0);
        // CLEAR_TOP with SINGLE_TOP reuses a running picker instance instead of stacking another.
        intentPlaySound.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intentPlaySound, 46767);
    }

    /**
     * Quick time entry in three modes: pickerType 0 edits the timer time from the form, 2 does the
     * same right after the startup label dialog, and 1 edits a duration, ring when vibrPicker is 0
     * and vibrate when 1. Typing two valid second digits, Enter, the save button or next on the
     * seconds field all save and close.
     */
    private void showTimePickerDialog(int pickerType, String label, Context context, int vibrPicker) {
        // Both guards are set and cleared together, so a second tap while any quick pick is open
        // does nothing.
        if ((pickerType == 0 || pickerType == 2) && quickPickOpen == 0 ||
                pickerType == 1 && ringQuickPickOpen == 0) {
            quickPickOpen = 1;
            ringQuickPickOpen = 1;

            String quickPickTitle = null;
            if (pickerType == 0) {
                // Only a form-opened time picker can show an ad on close, so only it refreshes the
                // mute flag.
                soundMuted = SettingsStore.getBoolean(context, "SoundMute", false);
            }

            View timePickerViewLayout = LayoutInflater.from(this).inflate(R.layout.timer_quick_pick, null);
            final LinearLayout timePickLayout = timePickerViewLayout.findViewById(R.id.TimerTimePick);
            int bgColorPref = SettingsStore.getInt(context, "BgColor", 0xFF0277BD);
            timePickLayout.setBackgroundColor(bgColorPref);

            EditText pickHour = timePickerViewLayout.findViewById(R.id.TimerHours);
            EditText pickMin = timePickerViewLayout.findViewById(R.id.TimerMin);
            EditText pickSec = timePickerViewLayout.findViewById(R.id.TimerSec);

            ImageButton prevEdit = timePickerViewLayout.findViewById(R.id.PrevEdit);
            ImageButton nextEdit = timePickerViewLayout.findViewById(R.id.NextEdit);
            ImageButton saveVal = timePickerViewLayout.findViewById(R.id.SaveBtn);

            // Durations are minutes and seconds only; the hour field stays in the layout but
            // hidden and empty, so it reads as 0.
            if (pickerType == 1) {
                TextView timerTimeHr = timePickerViewLayout.findViewById(R.id.TimerHoursDivider);
                TextView timerTimeTxtHr = timePickerViewLayout.findViewById(R.id.TimerTimeTxtHr);
                pickHour.setVisibility(View.GONE);
                timerTimeHr.setVisibility(View.GONE);
                timerTimeTxtHr.setVisibility(View.GONE);
            } else {
                pickHour.setNextFocusDownId(pickMin.getId());
            }
            pickMin.setNextFocusDownId(pickSec.getId());
            pickMin.requestFocus();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(timePickerViewLayout);
            if (pickerType == 1) {
                quickPickTitle = getString(R.string.AlarmRingDuration);
                if (vibrPicker == 1) {
                    String vibrTitle = getString(R.string.AlarmVibrateDuration);
                    // Drops the last character of the vibrate-duration caption before using it as
                    // the title.
                    quickPickTitle = vibrTitle.substring(0, vibrTitle.length() - 1);
                }
                // A non-empty label prefixes the title, as label, comma, caption.
                if(label != null && label.length() > 0)
                    quickPickTitle = label + ", " + quickPickTitle;
                builder.setTitle(quickPickTitle);
            } else builder.setTitle(label);

            // Runs on every close path, since all of them go through cancel: clears the guards,
            // hides the keyboard on the activity window and, for type 0 only, may show an
            // interstitial.
            builder.setOnCancelListener(dialog -> {
                quickPickOpen = 0;
                ringQuickPickOpen = 0;
                try {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.
                            SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                } catch (Exception e) {
                }
                if (pickerType == 0 && !soundMuted)
                    showInterstitialIfDue(context);
            });

            final AlertDialog dialog = builder.create();

            final EditText hoursField = pickHour;
            final EditText minutesField = pickMin;
            final EditText secondsField = pickSec;
            final int timerType = pickerType;
            final int pickerTarget = vibrPicker;

            // Hours advance to minutes after two digits; the minute and second watchers also cut a
            // two-digit entry starting with 6 or more back to its first digit.
            if (pickerType == 0 || pickerType == 2) {
                hoursField.addTextChangedListener(new AutoAdvanceTextWatcher(hoursField, minutesField));
            }

            minutesField.addTextChangedListener(new TimeFieldWatcher(minutesField, secondsField));

            secondsField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Two digits with a first digit below 6 finish entry at once: the time is
                    // saved and the dialog closed. A first digit of 6 to 9 keeps only that digit,
                    // e.g. 75 becomes 7, so the auto-save only fires for 00 to 59.
                    String value = secondsField.getText().toString();
                    if (value.length() == 2) {
                        int firstDigit = Integer.parseInt(value.substring(0, 1));
                        if (firstDigit < 6) {
                            saveTimeFromFields(hoursField, minutesField, secondsField,
                                    timerType, pickerTarget);
                            closeQuietly(dialog);
                        } else {
                            // Clearing first makes the next text a fresh one-character value; the
                            // watcher runs again for both changes but ignores lengths other than
                            // 2.
                            secondsField.setText("");
                            secondsField.setText(String.valueOf(firstDigit));
                        }
                    }
                }
            });

            // Enter on the seconds field saves whatever is typed, including a single digit, and
            // closes.
            pickSec.setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            quickPickOpen = 0;
                            ringQuickPickOpen = 0;
                            saveTimeFromFields(pickHour, pickMin,
                                    pickSec, timerType, pickerTarget);
                            closeQuietly(dialog);
                            return true;
                        default:
                            break;
                    }
                return false;
            });

            final EditText hourEditText = pickHour;
            final EditText minEditText = pickMin;
            final EditText secEditText = pickSec;

            saveVal.setOnClickListener(view -> {
                saveTimeFromFields(hourEditText, minEditText, secEditText, timerType, pickerTarget);
                closeQuietly(dialog);
            });

            // Previous moves focus backwards through the visible fields; see
            // EditFocusClickListener.
            prevEdit.setOnClickListener(new EditFocusClickListener(timerType,
                    secEditText, minEditText, hourEditText));

            // Next moves focus forward (hours to minutes, anything else to seconds, and in
            // duration mode straight to seconds) and saves only once seconds already has focus.
            nextEdit.setOnClickListener(view -> {
                if (timerType == 1) {
                    if (!secEditText.isFocused()) {
                        secEditText.requestFocus();
                        return;
                    }
                } else if (!secEditText.isFocused()) {
                    if (hourEditText.isFocused()) {
                        minEditText.requestFocus();
                        return;
                    }
                    secEditText.requestFocus();
                    return;
                }
                saveTimeFromFields(hourEditText, minEditText, secEditText,
                        timerType, pickerTarget);
                closeQuietly(dialog);
            });

            // The keyboard is forced visible for the dialog window before showing so digits can be
            // typed at once; failures while showing are swallowed.
            try {
                Window window = dialog.getWindow();
                Objects.requireNonNull(window);
                window.setSoftInputMode(WindowManager.LayoutParams.
                        SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                dialog.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Parses the three fields, treating empty ones as 0, and ignores an all-zero entry so the
     * previous value stays. Duration mode folds minutes and seconds into one length, e.g. 2 and 30
     * give 150 s: the ring duration keeps seconds and shows 02 and 30, the vibrate duration
     * becomes 150000 ms. Time mode rebuilds timeString, e.g. 1, 5 and 0 give 01:05:00, and updates
     * the summary and picker cells.
     */
    private void saveTimeFromFields(EditText hourField,
                                    EditText minuteField,
                                    EditText secondField,
                                    int timerType, int vibrPicker) {
        String hoursText = hourField.getText().toString();
        String minutesText = minuteField.getText().toString();
        String secondsText = secondField.getText().toString();

        int timerHours = 0;
        int timerMinutes = 0;
        int timerSeconds = 0;

        if (hoursText.length() > 0) {
            timerHours = Integer.parseInt(hoursText);
        }

        if (minutesText.length() > 0) {
            timerMinutes = Integer.parseInt(minutesText);
        }

        if (secondsText.length() > 0) {
            timerSeconds = Integer.parseInt(secondsText);
        }

        if (timerHours == 0 && timerMinutes == 0 && timerSeconds == 0) {
            return;
        }
        hourStr = String.format(Locale.US, "%02d", timerHours);
        minStr = String.format(Locale.US, "%02d", timerMinutes);
        secStr = String.format(Locale.US, "%02d", timerSeconds);

        if (timerType == 1) {
            int durationSeconds = timerMinutes * 60 + timerSeconds;
            if (vibrPicker == 1) {
                vibrDuration = durationSeconds;
                // A zero total falls back to 60 seconds before the conversion to milliseconds.
                if (vibrDuration == 0) vibrDuration = 60;
                vibrDuration *= 1000;
                showVibrDuration(vibrDuration);
            } else {
                ringDuration = durationSeconds;
                if (ringDuration == 0) ringDuration = 60;
                int durationMin = ringDuration / 60;
                int durationSecs = ringDuration % 60;
                String durationMinStr = String.format(Locale.US, "%02d", durationMin);
                String durationSecsStr = String.format(Locale.US, "%02d", durationSecs);
                ringDurMinText.setText(durationMinStr);
                ringDurSecText.setText(durationSecsStr);
            }
        } else {
            // Values are zero-padded to two digits, keeping the HH:MM:SS layout that setTimeViews
            // relies on.
            timeString = hourStr + ":" + minStr + ":" + secStr;
            timerTimeText.setText(timeString);
            pickHourText.setText(hourStr);
            pickMinText.setText(minStr);
            pickSecText.setText(secStr);
        }
    }

    /**
     * Moves focus from source to target as soon as source holds two characters; it never edits the
     * text.
     */
    private static class AutoAdvanceTextWatcher implements TextWatcher {

        private final EditText source;
        private final EditText target;

        AutoAdvanceTextWatcher(EditText source, EditText target) {
            this.source = source;
            this.target = target;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String value = source.getText().toString();
            if (value.length() == 2) {
                target.requestFocus();
            }
        }
    }

    /**
     * Minute-style field: two characters with a first digit below 6 advance focus, otherwise the
     * entry is cut back to its first digit, e.g. 80 becomes 8, so focus only moves on at 59 or
     * less.
     */
    private static class TimeFieldWatcher implements TextWatcher {

        private final EditText source;
        private final EditText target;

        TimeFieldWatcher(EditText source, EditText target) {
            this.source = source;
            this.target = target;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String value = source.getText().toString();
            if (value.length() == 2) {
                int firstDigit = Integer.parseInt(value.substring(0, 1));
                if (firstDigit < 6) {
                    target.requestFocus();
                } else {
                    source.setText("");
                    source.setText(String.valueOf(firstDigit));
                }
            }
        }
    }

    /**
     * Handles the previous-field button. Duration mode only acts from seconds, moving to minutes.
     * Time mode does nothing from hours, goes from seconds to minutes, and otherwise, with minutes
     * or no field focused, to hours.
     */
    private static class EditFocusClickListener implements View.OnClickListener {

        private final int timerType;

        private final EditText secondsField;

        private final EditText minutesField;

        private final EditText hoursField;

        EditFocusClickListener(int timerType,
                EditText secondsField,
                EditText minutesField,
                EditText hoursField) {
            this.timerType = timerType;
            this.secondsField = secondsField;
            this.minutesField = minutesField;
            this.hoursField = hoursField;
        }

        @Override
        public void onClick(View v) {
            EditText target;
            if (timerType == 1) {
                if (!secondsField.isFocused()) {
                    return;
                }
                target = minutesField;
            } else {
                if (hoursField.isFocused()) {
                    return;
                }
                target = secondsField.isFocused() ? minutesField : hoursField;
            }
            target.requestFocus();
        }
    }

    /**
     * Builds a NumberPicker from 0 to 1000 with computed labels: 0 shows Unlimited and i shows i
     * with i + 1 timers in parentheses, so 1001 labels cover every value. The dialog is not
     * cancelable, so only OK or Cancel closes it, and only OK writes repeatCount.
     */
    private void showRepeatDialog(TextView targetText, View v) {
        RelativeLayout box = new RelativeLayout(this);
        ContextThemeWrapper wrapper =
                new ContextThemeWrapper(this,
                        R.style.NumberPickerText);
        NumberPicker numberPicker = new NumberPicker(wrapper);
        String[] displayedValues = new String[1001];
        String unlimitedText = getString(R.string.Unlimited);
        String timersText = getString(R.string.Timers);
        displayedValues[0] = unlimitedText;
        for (int i = 1; i < displayedValues.length; i++) {
            int next = i + 1;
            displayedValues[i] = i + " (" + next + " " +
                    timersText + ")";
        }
        numberPicker.setMaxValue(1000);
        numberPicker.setMinValue(0);
        numberPicker.setDisplayedValues(displayedValues);
        // Starts on the current count, so OK without scrolling keeps it.
        numberPicker.setValue(repeatCount);
        // Blocking descendant focus keeps the picker's inner text field from taking focus and
        // raising the keyboard; values are chosen by scrolling.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        RelativeLayout.LayoutParams numPickerParams = new RelativeLayout.LayoutParams(50, 50);
        RelativeLayout.LayoutParams numPickerParamsInfo = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        numPickerParamsInfo.addRule(RelativeLayout.CENTER_HORIZONTAL);
        box.setLayoutParams(numPickerParams);
        box.addView(numberPicker, numPickerParamsInfo);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.AlarmRepNb));
        builder.setView(box);
        builder.setCancelable(false).setPositiveButton(okText, (dialog, which) -> {
            // Clearing focus first lets the picker finish any pending input before the value is
            // read.
            numberPicker.clearFocus();
            repeatCount = numberPicker.getValue();
            // Same text format as onCreate, e.g. 4 gives 4 and then 5 with the Timers word in
            // brackets.
            if (repeatCount == 0) targetText.setText(unlimitedText);
            else {
                targetText.setText(repeatCount + " [" + (repeatCount + 1) + " " +
                        timersText + "]");
                targetText.setSelected(true);
            }
        }).setNegativeButton(cancelText, new CancelDialogClickListener());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shared Cancel handler; cancel closes the dialog and fires any cancel listener set on it.
     */
    private static class CancelDialogClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    /**
     * One seek-bar dialog serves two values: ring volume when volumePicker is true, widget
     * transparency otherwise. The seek bar mirrors its value into a text view and OK parses that
     * text back, so the text is the single hand-off. Transparency applies to the preview and is
     * stored as a preference at once; ring volume waits for SaveWidget.
     */
    private void showVolumeDialog(boolean volumePicker) {
        if (appDialogOpen == 0) {
            appDialogOpen = 1;
            View dialogView = LayoutInflater.from(this).inflate(R.layout.addalarm_volume_dialog, null);
            TextView volText = dialogView.findViewById(R.id.AlarmVolume);
            SeekBar volBar = dialogView.findViewById(R.id.VolumeSeekBar);
            int seekProgress;

            if (volumePicker) {
                // A negative ringVolume starts from the number already printed in the layout's
                // text view.
                if (ringVolume > -1) {
                    volText.setText(String.valueOf(ringVolume));
                    seekProgress = ringVolume;
                } else seekProgress = Integer.parseInt(volText.getText().toString());
            } else {
                volText.setText(String.valueOf(transparency));
                seekProgress = transparency;
            }

            volBar.setProgress(seekProgress);
            volBar.setOnSeekBarChangeListener(new VolumeSeekBarListener(volText));
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
            aBuilder.setView(dialogView);
            aBuilder.setTitle(getString(volumePicker ? R.string.TimeDialogVolume
                    : R.string.ChangeBgColor));
            aBuilder.setPositiveButton(okText, (dialog, which) -> {
                appDialogOpen = 0;
                String valueText = volText.getText().toString();
                if (volumePicker) {
                    ringVolumeText.setText(valueText + " %");
                    ringVolume = Integer.parseInt(valueText);
                } else {
                    transparencyText.setText(valueText + " %");
                    transparency = Integer.parseInt(valueText);
                    updatePreviewBackground();
                    SettingsStore.putInt(getApplicationContext(), "TimerWidgetTransparency", transparency);
                }
            });
            aBuilder.setNegativeButton(cancelText, (dialog, which) -> {
                appDialogOpen = 0;
                dialog.cancel();
            });
            // Back or an outside touch also releases the shared guard.
            aBuilder.setOnCancelListener(dialog -> appDialogOpen = 0);
            aBuilder.create();
            aBuilder.show();
        }
    }

    /**
     * Copies each progress value, from the user or from setProgress, into the dialog's text view,
     * which the OK handler later parses.
     */
    private static class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        private final TextView volText;

        VolumeSeekBarListener(TextView volText) {
            this.volText = volText;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            volText.setText(String.valueOf(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Opens the system ringtone picker with a type mask and the last picked URI so it can
     * preselect it; the pick returns as request 2018. Start failures are caught here and reported
     * with a toast.
     */
    private void openRingtonePicker() {
        Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
        intent.putExtra("android.intent.extra.ringtone.TYPE", 5);
        intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", ringtoneUri != null ? Uri.parse(ringtoneUri) : null);
        try {
            startActivityForResult(intent, 2018);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error! Can't pick ringtone", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fallback used when the media audio pick cannot start.
     */
    private void openRingtonePickerSafe() {
        try {
            openRingtonePicker();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(),
                    "No Ringtone picker found! Please upgrade your system or install one.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Three request codes write sound choices into the form: 2018 from the system ringtone picker,
     * 1092 from the media audio list and 46767 from SoundPickerActivity. The first two fall
     * through to the shared tail that sets ringTitle and repacks the launch-app string; 46767
     * finishes on its own, and any other code or a non-OK result returns with no change.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String soundTitle;
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 2018 && resultCode == RESULT_OK) {
            // A null picked URI, which the ringtone picker returns for a silent choice, leaves
            // everything unchanged.
            Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri == null) {
                return;
            }

            // ringtoneUri is updated so the next system pick preselects this sound.
            ringtoneUri = uri.toString();
            String[] pathParts = ringtoneUri.split("/");
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
            soundTitle = pathParts[pathParts.length - 1];
            if (ringtone != null) {
                try {
                    soundTitle = ringtone.getTitle(getApplicationContext());
                } catch (Exception e) {
                }
            }

            try {
                ringSelectText.setText(soundTitle);
                ringSelectText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.TextColor20));
                ringSelectText.setSelected(true);
                // ringPath keeps the full URI string, unlike the one-character codes the music
                // toggle rewrites.
                ringPath = ringtoneUri;
            } catch (NullPointerException e) {
                return;
            }
        } else if (requestCode == 1092 && resultCode == RESULT_OK) {

            Uri uri = null;
            Ringtone ringtone = null;
            try {
                uri = intent.getData();
            } catch (Exception e) {
            }
            // Without a resolvable ringtone the user is told the file is unsupported and nothing
            // changes.
            if (uri != null) ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
            soundTitle = getString(R.string.SelectMusic);
            if (ringtone != null) {
                try {
                    soundTitle = ringtone.getTitle(getApplicationContext());
                } catch (Exception e) {

                }
            } else Toast.makeText(this, getString(R.string.NoSupport), Toast.LENGTH_LONG).show();
            // Only a URI with a non-empty title and a Ringtone object is accepted; anything else
            // returns before the shared tail.
            if (uri != null && soundTitle.length() > 0 && ringtone != null) {
                try {
                    String pathStr = uri.toString();
                    ringSelectText.setText(soundTitle);
                    ringSelectText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.TextColor20));
                    ringSelectText.setSelected(true);
                    ringPath = pathStr;
                } catch (NullPointerException e) {
                    return;
                }
            } else return;
        } else {
            if (requestCode == 46767
                    && resultCode == RESULT_OK) {
                int alarmType = 0;
                try {
                    // SoundPickerActivity returns title, path and type; a missing extras bundle
                    // throws and is reported in a toast.
                    ringTitle = intent.getExtras().getString("AlarmRingTitle");

                    ringPath = intent.getExtras().getString("AlarmRingPath");

                    alarmType = intent.getExtras().getInt("AlarmType");

                    // Keeps the system picker's preselection in step with the last chosen path.
                    ringtoneUri = ringPath;
                    // The packed launch-app data carries the title, so it takes the new one.
                    buildAppData();
                    try {
                        ringSelectText.setText(ringTitle);
                        ringSelectText.setTextColor(ContextCompat.getColor(getApplicationContext(),
                                R.color.TextColor20));
                        ringSelectText.setSelected(true);
                    } catch (NullPointerException e) {
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error!" + e.toString(), Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    String musicLabel = getString(R.string.AlarmRingtone);
                    boolean check = false;
                    // Types 1 and 8 are the music types from openSoundPicker, so the result also
                    // switches the music check, its caption and the stored preference to match.
                    if (alarmType == 1 || alarmType == 8) {
                        musicLabel = getString(R.string.SelectMusic) + " :";
                        check = true;
                    }
                    musicCheck.setText(musicLabel);
                    musicCheck.setChecked(check);
                    SettingsStore.putBoolean(getApplicationContext(), "TimerMusicState", check);
                    return;
                } catch (Exception e) {
                    return;
                }
            }

            return;
        }
        // This is reached only after a successful system ringtone pick (2018) or media pick
        // (1092). soundTitle holds the title those branches resolved.
        try {
            // A launch app chosen earlier keeps its package and label, now with the new title in
            // front.
            ringTitle = soundTitle;
            buildAppData();
        } catch (NullPointerException e) {
            return;
        }
    }

    /**
     * Edits the label. labelPicker 1 is the startup flow, where OK then opens the time picker in
     * type 2; labelPicker 0 is a tap on the label row and may show an interstitial when the dialog
     * closes. The input is seeded from targetText, not from the label field.
     */
    private void showLabelDialog(int labelPicker, TextView targetText, Context context) {
        if (labelDialogOpen == 0) {
            labelDialogOpen = 1;
            if (labelPicker == 0) {
                soundMuted = SettingsStore.getBoolean(context, "SoundMute", false);
            }

            View inputView = LayoutInflater.from(this).inflate(R.layout.addalarm_label_dialog, null);
            final LinearLayout inputLayout = inputView.findViewById(R.id.LabelMainLayout);

            int bgColorPref = SettingsStore.getInt(context, "BgColor", 0xFF0277BD);

            inputLayout.setBackgroundColor(bgColorPref);

            EditText labelInput = inputView.findViewById(R.id.AlarmLabel);
            String currentLabel = targetText.getText().toString();
            labelInput.setText(currentLabel);

            try {
                // Puts the cursor after the existing text so typing appends.
                labelInput.setSelection(labelInput.getText().length());
            } catch (Exception e) {
            }

            ImageView clearLabelButton = inputView.findViewById(R.id.AlarmDelLabelBtn);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(inputView);
            builder.setTitle(getString(R.string.LabelTitle));

            clearLabelButton.setOnClickListener(new ClearTextClickListener(labelInput));

            // OK copies the input to label, the label row and the title, then closes with cancel,
            // which also runs the cancel listener below; an empty label is kept as typed.
            builder.setPositiveButton(okText, (dialogInterface, i) -> {
                labelDialogOpen = 0;
                label = labelInput.getText().toString();
                labelText.setText(label);
                labelText.setSelected(true);
                titleText.setText(label);
                titleText.setSelected(true);
                dialogInterface.cancel();
                if (labelPicker == 1) {
                    showTimePickerDialog(2, label, getApplicationContext(), 0);
                }
            });
            builder.setNegativeButton(cancelText, (dialogInterface, i) -> {
                labelDialogOpen = 0;
                dialogInterface.cancel();
            });

            // Every close path lands here, including OK, so a form-opened label dialog can show an
            // interstitial whether or not the label changed. In the startup flow the follow-up
            // time picker is type 2, which never shows one.
            builder.setOnCancelListener(dialog -> {
                labelDialogOpen = 0;
                if (labelPicker == 0 && !soundMuted)
                    showInterstitialIfDue(context);
            });

            Dialog labelDialog = builder.create();
            // The keyboard is requested once the dialog window exists, so the input can receive
            // it.
            labelDialog.setOnShowListener(dialog -> {
                showKeyboard(labelInput, dialog);
            });

            try {
                labelDialog.show();
                Window window = labelDialog.getWindow();
                Objects.requireNonNull(window);
                // Sized after show, when the window has been created, so the dialog spans the
                // screen width.
                window.setLayout(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

            } catch (Exception e) {
            }
        }
    }

    /**
     * Empties the label input; label itself changes only on OK.
     */
    private static class ClearTextClickListener implements View.OnClickListener {

        private final EditText labelHolder;

        ClearTextClickListener(EditText labelHolder) {
            this.labelHolder = labelHolder;
        }

        @Override
        public void onClick(View v) {
            labelHolder.setText("");
        }
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it; any service failure is ignored.
     */
    private void showKeyboard(EditText labelInput, DialogInterface dialog) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(labelInput, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
        }
    }

    /**
     * Writes the form into the TimersWidgets table: the row whose TimerWidgetAppID equals
     * appWidgetId is updated, otherwise a new row is inserted. It then returns RESULT_OK with the
     * widget id, which the widget host needs to keep a freshly added widget, broadcasts
     * ACTION_APPWIDGET_UPDATE to TimerWidgetProvider and finishes.
     */
    private void SaveWidget() {

        int ringCheckNum = ringCheckEnabled ? 1 : 0;
        int vibrCheckNum = vibrateEnabled ? 1 : 0;
        int notifCheckNum = notifEnabled ? 1 : 0;
        int autoCheckNum = autoRestartEnabled ? 1 : 0;

        buildAppData();
        // With a launch app chosen the ring name column stores the packed string built by
        // buildAppData; parseAppData splits it again when such a value reaches onCreate as the
        // title.
        if (savedAppData != null) ringTitle = savedAppData;

        TimerDbHelper mTimerDbHelper = new TimerDbHelper(this);
        String[] timersWidgetsProjection = {
                "TWidmid",
                "TimerWidgetAppID"
        };

        SQLiteDatabase db = mTimerDbHelper.getWritableDatabase();
        // Reads only row id and widget id of every row; the match is found in Java by
        // findWidgetRowId.
        Cursor mCursor = db.query(
                "TimersWidgets",
                timersWidgetsProjection,
                null,
                null,
                null,
                null,
                null,
                null);

        int timerMid;

        timerMid = findWidgetRowId(mCursor, appWidgetId);

        // A result of 0 means no match, so only positive row ids take the update path.
        if (timerMid > 0) {
            // update timer
            try {
                final ContentValues widgetUpdateValues = new ContentValues();
                widgetUpdateValues.put("TimerWidgetTime", timeString);
                widgetUpdateValues.put("TimerWidgetTitle", label);
                widgetUpdateValues.put("TimerWidgetRingName", ringTitle);
                widgetUpdateValues.put("TimerWidgetRingPath", ringPath);

                widgetUpdateValues.put("TimerWidgetRingDuration", ringDuration);
                widgetUpdateValues.put("TimerWidgetVibrDuration", vibrDuration);
                widgetUpdateValues.put("TimerWidgetRingVolume", ringVolume);

                widgetUpdateValues.put("TimerWidgetSoundCheck", ringCheckNum);
                widgetUpdateValues.put("TimerWidgetVibrateCheck", vibrCheckNum);
                widgetUpdateValues.put("TimerWidgetNotifCheck", notifCheckNum);
                widgetUpdateValues.put("TimerWidgetRestartCheck", autoCheckNum);
                widgetUpdateValues.put("TimerWidgetRepeatNum", repeatCount);

                // Saving resets the run flag and start time to 0, so an edited widget comes back
                // stopped.
                widgetUpdateValues.put("TimerWidgetRun", 0);
                widgetUpdateValues.put("TimerWidgetColor", bgColor);
                widgetUpdateValues.put("TimerWidgetAppID", appWidgetId);

                widgetUpdateValues.put("TimerWidgetStartTime", 0);

                db.update(
                        "TimersWidgets",
                        widgetUpdateValues,
                        "TWidmid=?",
                        new String[]{String.valueOf(timerMid)});

            } finally {
                // Helper and cursor are closed even if the update throws.
                mTimerDbHelper.close();
                mCursor.close();
                try {
                    // Sets a counter on MainActivity's shared flags object after an update; a
                    // failure there does not affect the save.
                    MainActivity.appFlags.reservedCounter = 1;
                } catch (Exception e) {
                }
            }
        } else {
            // insert new timer
            try {
                final TimerWidgetRow timerWidgetRow = new TimerWidgetRow(label, 0, timeString,
                        ringTitle, ringPath, ringDuration, vibrDuration, ringVolume,
                        ringCheckNum, vibrCheckNum, notifCheckNum, autoCheckNum, repeatCount,
                        bgColor, appWidgetId, 0, 0L);
                // The new row carries the same form values as an update, plus appWidgetId so later
                // saves find it.
                mTimerDbHelper.insert(timerWidgetRow);
            } finally {
                mTimerDbHelper.close();
                mCursor.close();
            }
        }

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);

        Intent intent = new Intent(getApplicationContext(), TimerWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getBaseContext());
        // All widget ids of this provider are sent, not just the edited one, so every instance
        // redraws.
        int ids[] = widgetManager.getAppWidgetIds(new ComponentName(getBaseContext(), TimerWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        finish();
    }

    /**
     * Linear scan over the cursor: column 0 is TWidmid and column 1 TimerWidgetAppID, matching the
     * projection order. Returns the row id of the first row whose widget id matches, or 0 for an
     * empty table or no match.
     */
    private int findWidgetRowId(Cursor mCursor, int widgetId) {
        int rowCounts = mCursor.getCount();
        if (rowCounts == 0) {
            return 0;
        } else {
            for (int i = 0; i < rowCounts; i++) {
                mCursor.moveToPosition(i);
                int rowId = mCursor.getInt(0);
                int rowWidgetId = mCursor.getInt(1);
                if (widgetId == rowWidgetId) {
                    return rowId;
                }
            }
        }
        return 0;
    }

    // Shows an interstitial at most once every 20 minutes
    private void showInterstitialIfDue(Context context) {
        final long now = Calendar.getInstance().getTimeInMillis();
        long lastAdTime = SettingsStore.getLong(context, "LastAdTimeMillis", 0L);
        long timeDiff = now - lastAdTime;
        // The absolute difference also treats a stored time lying in the future as elapsed time.
        timeDiff = timeDiff < 0 ? -timeDiff : timeDiff;
        // Worked case: a last ad 15 minutes ago gives 900000 ms, not above 1200000, so nothing is
        // shown; 25 minutes gives 1500000 and an ad is requested. The stored time is written only
        // by InterstitialLoadListener, so only a shown Amazon interstitial restarts the wait.
        if (timeDiff > 1200000) {
            showAd(context, now);
        }
    }

    private void showAd(Context context, long requestTime) {

        // The first call goes through MoPub initialization; once that completes useMoPub is false
        // and later calls load the interstitial directly.
        if (useMoPub) {
            initMoPubSdk(requestTime);
        } else {
            loadMoPubInterstitial(context, requestTime);
        }
    }

    /**
     * The completion callback does nothing if the activity is finishing; an exception while
     * initializing leaves useMoPub true and shows nothing.
     */
    private void initMoPubSdk(long requestTime) {
        try {
            final SdkConfiguration adConfiguration
                    = new SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID")
                    .withLegitimateInterestAllowed(false)
                    .build();
            MoPub.initializeSdk(getApplicationContext(), adConfiguration,
                    () -> {
                        if (!isFinishing()) {
                            useMoPub = false;
                            loadMoPubInterstitial(getApplicationContext(), requestTime);
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Creates the MoPub interstitial once and loads it. Its listener shows the ad when loaded and
     * ready; a failure or a not-ready load destroys it and falls back to an Amazon interstitial,
     * as does any exception here. After a dismissal the instance is destroyed so the next request
     * starts over.
     */
    private void loadMoPubInterstitial(Context context, long requestTime) {

        try {
            if (interstitial == null) {
                interstitial = new MoPubInterstitial(this, "YOUR_MOPUB_AD_UNIT_ID");
                final MoPubInterstitial.InterstitialAdListener interstitialListner = new MoPubInterstitial.InterstitialAdListener() {

                    @Override
                    public void onInterstitialClicked(MoPubInterstitial interstitial) {
                    }

                    @Override
                    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                        destroyInterstitial();
                    }

                    @Override
                    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                        destroyInterstitial();
                        showInterstitialAd(context, requestTime);
                    }

                    @Override
                    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                        // Checks the activity's field rather than the callback argument, so an
                        // instance already destroyed and cleared counts as not ready.
                        if (TimerWidgetConfigActivity.this.interstitial != null && TimerWidgetConfigActivity.this.interstitial.isReady()) {
                            TimerWidgetConfigActivity.this.interstitial.show();
                        } else {
                            destroyInterstitial();
                            showInterstitialAd(context, requestTime);
                        }
                    }

                    @Override
                    public void onInterstitialShown(MoPubInterstitial interstitial) {
                    }
                };
                interstitial.setInterstitialAdListener(interstitialListner);
            }
            interstitial.load();
        } catch (Exception exception) {
            showInterstitialAd(context, requestTime);
        }
    }

    /**
     * Releases the MoPub interstitial and clears the field, making loadMoPubInterstitial build a
     * new one next time.
     */
    private void destroyInterstitial() {
        try {
            if (interstitial != null) {
                interstitial.destroy();
                interstitial = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Amazon fallback interstitial: the app key is set before loading, and
     * InterstitialLoadListener shows the ad and records the request time once it loads. A failed
     * load shows nothing.
     */
    private void showInterstitialAd(Context context, long requestTime) {
        try {
            final InterstitialAd interstitialAd = new InterstitialAd(context);
            final InterstitialLoadListener listener =
                    new InterstitialLoadListener(interstitialAd, context, requestTime);
            interstitialAd.setListener(listener);
            AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
            interstitialAd.loadAd();
        } catch (Exception e) {
        }
    }

    /**
     * Releases both banner types before the activity goes away; the Facebook view has its own
     * catch so a failure there does not skip the Amazon cleanup.
     */
    @Override
    public void onDestroy() {
        try {
            if (facebookBanner != null) facebookBanner.destroy();
        } catch (Exception e) {
        }
        destroyBanner();
        super.onDestroy();
    }

    /**
     * Empties and hides the banner container; used when the last banner source has failed.
     */
    private void hideBanner(LinearLayout layout) {
        try {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    /**
     * Destroys the Amazon banner and clears the field, so a repeated call does nothing.
     */
    private void destroyBanner() {
        try {
            if (amazonBanner != null) {
                amazonBanner.destroy();
                amazonBanner = null;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Banner chain: an Amazon 320x50 banner is tried first; a load failure or any Throwable during
     * setup replaces it with an Audience Network banner in the same container.
     */
    private void loadAmazonBanner(LinearLayout layout, Context applicationContext) {

        amazonBanner = new AdLayout(applicationContext, AdSize.SIZE_320x50);

        final DefaultAdListener adListener = new DefaultAdListener() {
            @Override
            public void onAdFailedToLoad(final Ad ad, AdError error) {
                // The Facebook banner takes over the container before the Amazon view is
                // destroyed.
                loadFacebookBanner(getApplicationContext(), layout);
                destroyBanner();
            }
        };
        amazonBanner.setListener(adListener);

        try {
            AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
            layout.removeAllViews();
            layout.addView(amazonBanner);
            AdTargetingOptions adOptions = new AdTargetingOptions();
            amazonBanner.loadAd(adOptions);
        } catch (Throwable exception) {
            loadFacebookBanner(getApplicationContext(), layout);
        }
    }

    /**
     * Shows the Amazon interstitial as soon as it loads and stores requestTime as
     * LastAdTimeMillis, which starts the next 20-minute wait in showInterstitialIfDue.
     */
    private static class InterstitialLoadListener extends DefaultAdListener {

        private final InterstitialAd interstitialAd;
        private final Context context;
        private final long requestTime;

        InterstitialLoadListener(InterstitialAd interstitialAd,
                                 Context context,
                                 long requestTime) {

            this.interstitialAd = interstitialAd;
            this.context = context;
            this.requestTime = requestTime;
        }

        @Override
        public void onAdLoaded(Ad ad, AdProperties adProperties) {
            interstitialAd.showAd();
            SettingsStore.putLong(context, "LastAdTimeMillis", requestTime);
        }
    }

    /**
     * Audience Network setup with video autoplay off, done once per activity instance through
     * adsInitialized.
     */
    private void initFacebookAds() {
        try {
            if (adsInitialized) {
                adsInitialized = false;
                AudienceNetworkAds.initialize(this);
                AdInternalSettings.setVideoAutoplay(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Picks the height-90 banner on large and extra-large screens and the height-50 one elsewhere;
     * a setup exception here, or a later load error through FacebookBannerListener, hides the
     * banner area.
     */
    private void loadFacebookBanner(Context context, LinearLayout layout) {
        initFacebookAds();
        com.facebook.ads.AdSize adSize = isTabletLayout(context) ?
                com.facebook.ads.AdSize.BANNER_HEIGHT_90 : com.facebook.ads.AdSize.BANNER_HEIGHT_50;
        try {
            facebookBanner = new AdView(context, "YOUR_FACEBOOK_PLACEMENT_ID",
                    adSize);
            layout.removeAllViews();
            layout.addView(facebookBanner);
            FacebookBannerListener bannerListener = new FacebookBannerListener();
            final AdView.AdViewLoadConfig loadConfig = facebookBanner.buildLoadAdConfig()
                    .withAdListener(bannerListener).build();

            facebookBanner.loadAd(loadConfig);

        } catch (Exception e) {
            try {
                hideBanner(bannerLayout);
            } catch (Exception e2) {
                bannerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only errors matter: they empty and hide the banner container, falling back to plain GONE if
     * that fails.
     */
    private class FacebookBannerListener implements AdListener {

        @Override
        public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
            try {
                hideBanner(bannerLayout);
            } catch (Exception e) {
                bannerLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAdLoaded(com.facebook.ads.Ad ad) {
        }

        @Override
        public void onAdClicked(com.facebook.ads.Ad ad) {
        }

        @Override
        public void onLoggingImpression(com.facebook.ads.Ad ad) {
        }
    }

    /**
     * Reads the screen size bits of the current configuration; LARGE or XLARGE count as tablet,
     * and any failure counts as not.
     */
    private boolean isTabletLayout(Context context) {
        boolean isTablet = false;
        try {
            int screenLayout =
                    context.getResources().getConfiguration().screenLayout;
            boolean isLarge =
                    (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                            Configuration.SCREENLAYOUT_SIZE_LARGE;
            boolean isXLarge =
                    (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                            Configuration.SCREENLAYOUT_SIZE_XLARGE;
            isTablet = isLarge || isXLarge;
        } catch (Exception e) {
        }
        return isTablet;
    }

    /**
     * Opens the color picker on the current bgColor; OK stores the chosen color and repaints the
     * preview with the transparency alpha, Cancel changes nothing. Button colors and the window
     * background are set after show, since an AlertDialog's buttons exist only once it is shown.
     */
    private void showColorPicker() {
        final yuku.ambilwarna.AmbilWarnaDialog colorPicker = new yuku.ambilwarna.AmbilWarnaDialog(TimerWidgetConfigActivity.this, bgColor,
                false, new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {

            @Override
            public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
                bgColor = color;
                itemsLayout.setBackgroundColor(withAlpha(bgColor));
            }

            @Override
            public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {
            }
        });

        colorPicker.show();
        try {
            int textColor = ContextCompat.getColor(getApplicationContext(), R.color.colorFAB);
            colorPicker.getDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(textColor);
            colorPicker.getDialog().getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(textColor);
            Window window = colorPicker.getDialog().getWindow();
            Objects.requireNonNull(window);
            window.setBackgroundDrawableResource(R.drawable.background_09);
        } catch (Exception e) {
        }
    }

    /**
     * Re-applies the current transparency to the existing color, e.g. after the transparency
     * dialog.
     */
    private void updatePreviewBackground() {
        itemsLayout.setBackgroundColor(withAlpha(bgColor));
    }

    // Uses the transparency value as the alpha byte of the color
    private int withAlpha(int colorValue) {
        // The chosen color's own alpha is dropped; e.g. color 0xFF2196F3 with transparency 100
        // (0x64) gives 0x642196F3. Only the low eight bits of transparency survive the shift.
        int color = colorValue & 0x00ffffff;
        try {
            color = color | (transparency << 24);
        } catch (Exception e) {
        }
        return color;
    }

    /**
     * On API 23 and up, requests WRITE_EXTERNAL_STORAGE with code 1246 when missing and returns
     * false, so callers stop and wait for onRequestPermissionsResult; earlier versions and granted
     * states return true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1246);
                return false;
            }
        }
        return true;
    }

    /**
     * Code 1246 continues with openSoundPicker on a grant, whichever ring gesture asked; a denial
     * offers a confirm dialog that leads to the app's settings page. Other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                        String[] permissions,
                                        int[] grantResults) {

        switch (requestCode) {
            case 1246: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openSoundPicker();
                } else {
                    showConfirmDialog(getString(R.string.PermissionsWarn),
                            (dialog, which) -> {
                                openAppSettings(dialog, which);
                            });
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Opens this package's system details screen in a new task; its result comes back as 1246,
     * which onActivityResult passes over.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, 1246);
    }

    /**
     * OK/Cancel message dialog; Cancel only closes it.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String yesText = getString(R.string.Ok);
        String noText = getString(R.string.Cancel);
        builder.setMessage(message)
                .setPositiveButton(yesText, listener)
                .setNegativeButton(noText, null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Icons for the app list on API 21 and up: the first 150 apps get the badged icon of their
     * first launcher activity for the current user, falling back to the package icon, and later
     * apps get a null entry. Each package is still put into iconCache.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void loadAppIconsApi21(PackageManager packageManager) {
        LauncherApps mLauncherApps = (LauncherApps)
                getSystemService(Context.LAUNCHER_APPS_SERVICE);
        int appCounter = 0;
        for (AppItem currentAppItem : appList) {
            String packageName = currentAppItem.getPackageName();
            Drawable icon = null;
            if (appCounter < 150) {
                appCounter++;
                try {
                    icon = mLauncherApps
                            .getActivityList(packageName,
                                    android.os.Process.myUserHandle())
                            .get(0).getBadgedIcon(0);
                } catch (Exception e) {
                }
                if (icon == null) {
                    try {
                        icon = packageManager.getApplicationIcon(packageName);
                    } catch (Exception e) {
                    }
                }
            }

            if (iconCache == null) {
                iconCache = new HashMap<>();
            }
            try {
                iconCache.put(packageName, icon);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each chooser session starts with an empty icon cache.
     */
    private void showAppChooser() {
        iconCache = new HashMap<>();
        showAppListDialog();
    }

    /**
     * Removes the launch-app choice: when the packed string splits into four parts, ringTitle is
     * restored to its first part and package, label and packed string are cleared; otherwise
     * nothing changes.
     */
    private void clearSavedAppData() {
        if (savedAppData != null) {
            try {
                String[] split = savedAppData.split("//>--<//");
                if (split.length == 4) {
                    ringTitle = split[0];
                    appPackage = null;
                    appLabel = null;
                    savedAppData = null;
                }
            } catch (Exception ignored) {
            }
        }
    }

    // Packs ring title, app package, app label and choice index into one string
    private void buildAppData() {
        // Nothing is packed until an app package is known, so savedAppData keeps its previous
        // value. Example: title Bell, package pkg.one, label Clock and index 1 give
        // Bell//>--<//pkg.one//>--<//Clock//>--<//1.
        if (appPackage != null) {
            savedAppData = ringTitle + "//>--<//" + appPackage + "//>--<//" + appLabel + "//>--<//" + appChoiceIndex;
        }
    }

    private void parseAppData(String input) {
        // Resets first so a title without packed data carries no earlier app choice.
        appLabel = "";
        appPackage = null;

        if (input != null) {
            try {
                String[] split = input.split("//>--<//");
                // Only exactly four parts count as packed; any other count leaves ringTitle
                // unchanged and no package set.
                if (split.length == 4) {
                    ringTitle = split[0];
                    appPackage = split[1];
                    appLabel = split[2];
                    appChoiceIndex = Integer.parseInt(split[3]);
                    savedAppData = input;
                }
            } catch (Exception ignored) {
            }
        }

        refreshLaunchAppView();
    }

    /**
     * Creates the non-cancelable loading dialog once and reuses it; it is shown from both the list
     * dialog's show listener and AppListLoadTask.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new AppCompatDialog(this, R.style.progress_dialog);
            loadingDialog.setContentView(R.layout.loading_dialog);
            loadingDialog.setCancelable(false);
        }
        try {
            loadingDialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * App chooser: shows the run-mode choice and the all-apps filter, loads apps in
     * AppListLoadTask and their icons in AppIconLoadTask, and on an item click packs the chosen
     * package and label into savedAppData. A Delete button is offered only when a choice already
     * existed when the dialog opened.
     */
    private void showAppListDialog() {
        if (appDialogOpen == 0) {
            appDialogOpen = 1;

            View dialogView = LayoutInflater.from(this).inflate(R.layout.apps_select_dialog, null);
            LinearLayout appMainLayout = dialogView.findViewById(R.id.AppsMainLayout);

            int bgColorPref = SettingsStore.getInt(getApplicationContext(), "BgColor", 0xFF0277BD);

            appMainLayout.setBackgroundColor(bgColorPref);
            TextView appsChoice = dialogView.findViewById(R.id.AppsChoice);
            allAppsText = dialogView.findViewById(R.id.AllAppsChoice);
            ListView appsListView = dialogView.findViewById(R.id.Appslist);

            String[] appsArray = getResources().getStringArray(R.array.RunAppChoice);

            String[] actionsArray = getResources().getStringArray(R.array.AllAppChoice);

            // pos indexes AllAppChoice; it is 1 while the all-apps filter is on and 0 otherwise,
            // as written by the toggle below.
            int pos = SettingsStore.getInt(getApplicationContext(),
                    "LastAllAppChoice", 0);

            // appChoiceIndex comes from the packed data or stays 0, and indexes RunAppChoice.
            appsChoice.setText(appsArray[appChoiceIndex]);
            appsChoice.setSelected(true);

            allAppsText.setText(actionsArray[pos]);
            allAppsText.setSelected(true);

            boolean showAllApps = SettingsStore.getBoolean(getApplicationContext(), "AllAppsChoice", false);

            // Cycles the run-mode index 0 to 1 to 2 and back to 0.
            appsChoice.setOnClickListener(view -> {
                if (appChoiceIndex != 0) {
                    if (appChoiceIndex == 1) appChoiceIndex = 2;
                    else appChoiceIndex = 0;
                } else appChoiceIndex = 1;

                appsChoice.setText(appsArray[appChoiceIndex]);
                appsChoice.setSelected(true);
            });

            // Starts with an empty list so the dialog can show while the apps load.
            appList = new ArrayList<>();
            appListAdapter = new AppListAdapter(getApplicationContext());

            appListAdapter.setItems(appList);
            appsListView.setAdapter(appListAdapter);

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            builderSingle.setView(dialogView);
            String dialogTitle = getString(R.string.LaunchAppList);
            builderSingle.setTitle(dialogTitle);

            builderSingle.setNegativeButton(getString(R.string.Cancel), (dialog, which) -> {
                appDialogOpen = 0;
                dialog.cancel();
            });

            if (savedAppData != null) {
                builderSingle.setPositiveButton(getString(R.string.Delete), (dialog, which) -> {
                    appDialogOpen = 0;
                    if (savedAppData != null) {
                        clearSavedAppData();
                        launchAppText.setText(dialogTitle);
                        launchAppText.setSelected(true);
                        try {
                            appIcon.setVisibility(View.GONE);
                            appIcon.setImageDrawable(null);
                        } catch (Exception e) {
                        }
                    }
                });
            }
            // Closing the chooser empties list and adapter and dismisses the loading dialog unless
            // the activity is finishing.
            builderSingle.setOnCancelListener(dialog -> {
                appDialogOpen = 0;
                try {
                    appList.clear();
                    appListAdapter.setItems(appList);
                    appListAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
                try {
                    if (!isFinishing()) loadingDialog.dismiss();
                } catch (Exception e) {
                }
            });
            try {
                appListDialog = builderSingle.create();
                // The loading dialog appears as soon as the list dialog shows; the task then
                // fetches apps in the background.
                appListDialog.setOnShowListener(dialog -> showLoading());
                appListDialog.show();
                (new AppListLoadTask(showAllApps)).execute(new String[0]);
            } catch (Exception e) {
            }
            try {
                Window window = appListDialog.getWindow();
                Objects.requireNonNull(window);
                window.setLayout(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            } catch (Exception e) {
            }

            // Flips the all-apps preference, updates its caption and stored index, and reloads the
            // list; e.g. from off, newPos is 1, true is stored and all apps load.
            allAppsText.setOnClickListener(view -> {
                int newPos = SettingsStore.getBoolean(getApplicationContext(),
                        "AllAppsChoice", false) ? 0 : 1;
                allAppsText.setText(actionsArray[newPos]);
                allAppsText.setSelected(true);
                SettingsStore.putInt(getApplicationContext(), "LastAllAppChoice", newPos);
                SettingsStore.putBoolean(getApplicationContext(), "AllAppsChoice", newPos != 0);
                reloadAppList(newPos != 0);
            });

            // Picking an app records its label and package, repacks them with the current ring
            // title and index, updates the launch row and cancels the dialog, which runs the
            // cleanup listener above.
            appsListView.setOnItemClickListener((parent, itemView, position, id) -> {
                AppItem currentAppItem = (AppItem) parent.getItemAtPosition(position);
                appLabel = currentAppItem.getLabel();
                appPackage = currentAppItem.getPackageName();
                buildAppData();
                refreshLaunchAppView();
                try {
                    appListDialog.cancel();
                } catch (Exception e) {
                }
            });
        }
    }

    /**
     * Updates the launch-app row only when a package is set; an empty label leaves the previous
     * text, and the icon comes from WindowHelper with failures ignored. Views are looked up if not
     * yet bound.
     */
    private void refreshLaunchAppView() {
        if (appPackage != null) {
            if (launchAppText == null) launchAppText =
                    findViewById(R.id.AlarmLaunchAppSel);
            if (appIcon == null) appIcon =
                    findViewById(R.id.appicon);
            if (appLabel.length() > 0) {
                launchAppText.setText(appLabel);
                launchAppText.setSelected(true);
            }

            try {
                appIcon.setVisibility(View.VISIBLE);
                appIcon.setImageDrawable(WindowHelper.getAppIcon(getApplicationContext(), appPackage));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds the list for a new filter: caches are dropped, the dialog is dismissed while
     * loading, and AppIconLoadTask shows it again once icons are ready.
     */
    private void reloadAppList(boolean showAllApps) {
        releaseCaches();
        System.gc();
        try {
            appListDialog.dismiss();
        } catch (Exception e) {
        }
        (new AppListLoadTask(showAllApps)).execute(new String[0]);
    }

    /**
     * Empties the icon cache, the list and the adapter's items.
     */
    private void releaseCaches() {
        try {
            iconCache.clear();
            iconCache = null;
            appList.clear();
            appListAdapter.setItems(appList);
            appListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Background step one: replaces appList with WindowHelper's list, all apps or the filtered
     * set, and if the activity is alive and the list non-empty starts the icon task. The
     * constructor shows the loading dialog before work begins.
     */
    private class AppListLoadTask extends AsyncTaskBase<String, String> {

        final boolean loadAllApps;

        AppListLoadTask(boolean loadAllApps) {
            this.loadAllApps = loadAllApps;
            showLoading();
        }

        @Override
        public String doInBackground(String... params) {
            // Runs off the main thread; the returned string carries no data.
            appList = WindowHelper.getAppList(getApplicationContext(), loadAllApps);
            return "Executed";
        }

        @Override
        public void onPostExecute(String result) {
            // Nothing starts once the activity is finishing, so no dialog is touched after the
            // user has left.
            if (!isFinishing()) {
                try {
                    if (appList != null && !appList.isEmpty()) {
                        (new AppIconLoadTask()).execute(new String[0]);
                    }
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Fills a fresh icon cache for the current list; afterwards it hands both to the adapter,
     * shows the list dialog again, closes the loading dialog, and drops the cache.
     */
    private class AppIconLoadTask extends AsyncTaskBase<String, String> {

        @Override
        public String doInBackground(String... params) {
            // Icons are gathered in the background into a fresh cache; the adapter sees neither
            // list nor icons until onPostExecute.
            iconCache = new HashMap<>();
            final PackageManager packageManager = getApplicationContext().getPackageManager();
            if (appList != null && !appList.isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        loadAppIconsApi21(packageManager);
                    } catch (Exception e) {
                    }
                } else {
                    // Before API 21 icons come from each package's launch activity; only resolved
                    // ones count, so up to 200 apps with a launcher entry get icons and the rest
                    // get null.
                    int appCounter = 0;
                    for (AppItem currentAppItem : appList) {
                        String packageName = currentAppItem.getPackageName();
                        Drawable icon = null;
                        if (appCounter < 200) {
                            try {
                                Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
                                if (launchIntent != null) {
                                    ResolveInfo info = packageManager.resolveActivity(launchIntent, 0);
                                    Objects.requireNonNull(info);
                                    icon = info.loadIcon(packageManager);
                                    appCounter++;
                                }
                            } catch (Throwable e) {
                            }
                        }

                        if (iconCache == null) {
                            iconCache = new HashMap<>();
                        }
                        try {
                            iconCache.put(packageName, icon);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            return "Executed";
        }

        @Override
        public void onPostExecute(String result) {
            // Skipped when the activity is finishing, so no dialog is reshown on a closing screen.
            if (!isFinishing()) {
                // The list and its icons reach the adapter here, on the thread the list view
                // reads them on.
                appListAdapter.setItems(appList);
                try {
                    appListAdapter.setIcons(iconCache);
                    appListAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
                try {
                    // Shows the dialog again, since reloadAppList dismisses it, and replaces the
                    // show listener with an empty one for later shows.
                    appListDialog.show();
                    appListDialog.setOnShowListener(dialog -> {
                    });
                } catch (Exception e) {
                }

                try {
                    if (!isFinishing()) loadingDialog.dismiss();
                } catch (Exception e) {
                }

            }
            // The field is cleared once the adapter has been given the icons; System.gc is only a
            // hint to the runtime.
            iconCache = null;
            System.gc();
        }
    }
}
