/*
 * Rings a finished timer as a foreground service. A start command whose StartPlyer extra is 1
 * reads the timer's settings from the intent, saves stream volumes and may loosen the Do Not
 * Disturb filter. It then picks a sound, starts a MediaPlayer 500 ms later with an optional
 * stepwise volume ramp, starts vibration and, on API 29 and above, posts a full-screen alarm
 * notification with dismiss, edit and snooze actions. Calls pause and resume sound and vibration
 * through a phone state listener, and failures walk a short chain of fallback sounds before ending
 * in a plain vibration. A StartPlyer of 2 stops the service, and onDestroy tears everything down
 * and restores the saved interruption filter 300 ms later.
 */
package com.evribex.timerstopwatch;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * Serves as the error listener of every player it creates, so onError shares the retry budget and
 * fallback chain with startPlayback. onBind returns null, so the service is only started, never
 * bound.
 */
public class TimerNotifService extends Service implements MediaPlayer.OnErrorListener {
    /**
     * Package-visible flag, true from onCreate until the end of onDestroy, readable from elsewhere
     * in the package to tell whether the ringing service exists.
     */
    static boolean ServiceRunning=false;
    private MediaPlayer mediaPlayer;
    /**
     * Carries only the vibration stopper posted by startVibration; because that stopper is not on
     * vibrationHandler, clearing vibrationHandler leaves it queued.
     */
    private final Handler mainHandler;
    /**
     * Holds the single stopPlayback that ends the sound after the ring duration; onStartCommand
     * clears it before posting, so a repeated start replaces the stop rather than adding a second
     * one.
     */
    private final Handler timerHandler;
    /**
     * Shared budget of three fallback attempts for every playback failure in this service
     * instance; it is only ever decremented, so once spent each later failure goes straight to the
     * error notice or the vibration fallback.
     */
    private int retryCount=3;
    /**
     * Created lazily on the first ring and used only for the 500 ms delayed start of playback,
     * which onDestroy removes.
     */
    private Handler startHandler;
    private String ringtonePath;
    private Uri ringtoneUri;
    /**
     * Set from TimerNotifID on each ring start; the alarm notification is posted under
     * -timerNotifId and cancelled by that same id in stopTimerService.
     */
    private int timerNotifId;
    /**
     * Milliseconds between ramp levels: 5000 normally, 500 when the volume counts as boosted; set
     * on each startPlayback.
     */
    private int volumeStepDelay;
    /**
     * Percentage of the stream's maximum volume, read from TimerVolValueNumb; startPlayback turns
     * it into targetVolume.
     */
    private int volumeValue;
    /**
     * When true, playback starts near silence and climbs to targetVolume; read from the
     * IncreaseTimerVolume setting and forced on by startPlayback after a filter change.
     */
    private boolean increaseVolume = false;
    /**
     * Created by the first filter change and registered on each change that passes the checks;
     * onDestroy unregisters it.
     */
    private BroadcastReceiver interruptionReceiver;
    /**
     * Frame used while inflating the alarm layout; set back to null when inflation succeeds, and
     * onDestroy hands whatever is left to WindowHelper.releaseLayout.
     */
    private ViewGroup notifLayout;
    /**
     * While true, the call listener's next callback is ignored.
     */
    private boolean skipFirstCallback=true;
    /**
     * True once this service has changed the interruption filter; it triggers the restore in
     * onDestroy and the forced ramp in startPlayback.
     */
    private boolean doNotDisturbChanged=false;
    /**
     * Makes enterDoNotDisturb act only once for ordinary calls; calls with external set pass
     * regardless.
     */
    private boolean dndChecked=false;
    private CallStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    /**
     * Level the ramp starts from, about 1 percent of the maximum and at least 1.
     */
    private int startVolume;
    /**
     * Level the ramp ends at, or the fixed level without a ramp; at least 1.
     */
    private int targetVolume;
    private final Handler volumeHandler;
    /**
     * Selects 500 ms ramp steps; set on the first filter change or when startPlayback forces the
     * ramp.
     */
    private boolean volumeBoosted=false;
    /**
     * Filter put back by onDestroy: the value read before the first change, overwritten by later
     * changes that did not come from this service.
     */
    private int savedInterruptionFilter;
    /**
     * Filter this service last set, which the receiver uses to tell its own change apart from the
     * user's.
     */
    private int appliedInterruptionFilter;
    private AudioFocusRequest audioFocusRequest;
    /**
     * Mode digit taken from a one-character ringtone path: 0 bundled random, 1 random system
     * ringtone, 2 random music track; it stays 0 for any other path.
     */
    private int ringtoneMode;
    /**
     * Index of the music track last chosen; it starts at 0, so the first repeat-avoiding draw also
     * steers away from index 0.
     */
    private int lastTrackIndex;
    private Vibrator vibrator;
    /**
     * Pattern built by startVibration and replayed by repeatVibration after a call ends and after
     * the gradual opening.
     */
    private long[] vibrationPattern;
    private final Handler vibrationHandler;
    /**
     * 0 until enterDoNotDisturb first changes the filter, then 1; at 1 the gradual opening
     * vibration plays and the ramp restarts when a call ends.
     */
    private int ringStage;
    /**
     * Values below 1000 count in minutes, plus one, so 0 vibrates for one minute; 1000 and above
     * are milliseconds.
     */
    private int vibrationDuration;
    /**
     * Lets the gradual opening waveform play at most once per service instance.
     */
    private boolean firstVibration=true;
    /**
     * Volumes read before any change, -1 while unread; passed on as extras to the alarm activity.
     */
    private int initialAlarmVolume=-1;
    private int initialMusicVolume=-1;
    private int initialSystemVolume=-1;
    /**
     * True only when SpeakersSound is on and wired or Bluetooth output is connected; the alarm
     * stream is then used and the filter is opened fully.
     */
    private boolean externalOutputConnected;
    /**
     * Stream whose volume is set and ramped: alarm with an external output, music otherwise; -1
     * until startPlayback runs.
     */
    private int streamType=-1;
    private boolean speakersSound;
    /**
     * Set when a call is already off hook as the ring starts; the prepared listener then starts
     * and pauses the player at once and clears it.
     */
    private boolean callActive=false;
    private boolean use24HourFormat;

    /**
     * All four handlers bind to the looper of the constructing thread, and requireNonNull throws
     * if that thread has none; their posted steps therefore run one after another on that thread.
     */
    public TimerNotifService() {
        mainHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
        timerHandler=new Handler(Objects.requireNonNull(Looper.myLooper()));
        volumeHandler=new Handler(Objects.requireNonNull(Looper.myLooper()));
        vibrationHandler=new Handler(Objects.requireNonNull(Looper.myLooper()));
    }

    /**
     * Gives the wall-clock time durationMs ago, or now for zero or negative input, in 24-hour or
     * 12-hour form per use24HourFormat. For example, at 14:05:09 it returns "14:05:09", or
     * "2:05:09" followed by the locale's afternoon marker.
     */
    private String formatTime(long durationMs) {
        String timeString;
        Calendar cal= Calendar.getInstance();
        if(durationMs>0)cal.setTimeInMillis(cal.getTimeInMillis()-durationMs);
        if(use24HourFormat) {
            SimpleDateFormat format24 = new SimpleDateFormat("HH:mm:ss", Locale.US);
            timeString = format24.format(cal.getTime());
        }
        else {
            // Only this formatter uses the default locale, so the am/pm text follows the device
            // language while the digits follow US rules.
            SimpleDateFormat format_am_pm = new SimpleDateFormat("aaa");
            SimpleDateFormat format12 = new SimpleDateFormat("h:mm:ss", Locale.US);
            Date time=cal.getTime();
            timeString= format12.format(time)+" "+format_am_pm.format(time);
        }
        return timeString;
    }

    /**
     * Starts the sound once prepareAsync finishes; it acts on the mediaPlayer field rather than
     * the player argument and does nothing if the field was released meanwhile.
     */
    private class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer player) {
            if(mediaPlayer!=null) {
                try {
                    // Audio focus is requested only when no call is active.
                    if (!callActive) requestAudioFocus();
                    mediaPlayer.start();
                    // With a call already in progress the player is started and paused at once,
                    // the ramp is cancelled and callActive cleared, so the call listener's resume
                    // later starts it again.
                    if (callActive) {
                        mediaPlayer.pause();
                        cancelVolumeRamp();
                        callActive = false;
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Media Player can't start!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns the intent's extras as a BaseBundle; called only when CanTake21Extras is true.
     */
    @TargetApi(VERSION_CODES.LOLLIPOP)
    private BaseBundle getIntentExtras(Intent i){
        return i.getExtras();
    }

    /**
     * Reads an int from take21Extras when canTake21Extras is set, else from extras; a missing key
     * gives 0.
     */
    @SuppressLint("NewApi")
    private int getIntExtra(Bundle extras, BaseBundle take21Extras, boolean canTake21Extras, String name){
        return canTake21Extras ? take21Extras.getInt(name) : extras.getInt(name);
    }

    /**
     * Binding is not supported, so no client interface is returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Goes to the foreground with a general notice before any start command is handled;
     * showFullScreenAlarm later replaces it with the alarm notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ServiceRunning=true;
        startForegroundNotice("Alarm"); // text of the foreground notification
    }

    /**
     * Same source choice as getIntExtra, for strings; a missing key or any exception gives null.
     */
    @SuppressLint("NewApi")
    private String getStringExtra(Bundle extras, BaseBundle take21Extras, boolean canTake21Extras, String name){
        String retValue=null;
        try{
            retValue= canTake21Extras ? take21Extras.getString(name) : extras.getString(name);
        }
        catch (Exception e){
            retValue=null;
        }
        return retValue;
    }

    /**
     * Builds a URI to the bundled raw sound; parsing does not check that the resource exists, so a
     * bad result shows up only as a playback error.
     */
    private Uri getFallbackUri() {
        Uri uri = null;

        try {
            uri = Uri.parse("android.resource://com.evribex.timerstopwatch/raw/ringtone_3");
        } catch (Exception ignored) {
        }

        return uri;
    }
    /**
     * Handles StartPlyer 1 to ring and 2 to stop; any other value, including 0 for a missing
     * extra, or a null intent from a sticky restart changes nothing and keeps the service sticky.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle take20Extras=null;
        BaseBundle take21Extras=null;
        int ringtoneNumb;
        int timerId;
        String title;
        boolean sound;
        boolean vibration;
        int ringDuration;
        int startPlayer;
        int appWidgetId;
        // True on API 21 and above; set back to false below when the intent yields no extras that
        // way, so reads go to take20Extras.
        boolean canTake21Extras=CanTake21Extras();
        if(intent!=null) {
            take20Extras=intent.getExtras();
            if(canTake21Extras) {
                if(take20Extras!=null) take20Extras.clear();
                take21Extras=getIntentExtras(intent);
                // When getIntentExtras yields null, reads fall back to a fresh getExtras.
                if(take21Extras==null) {
                    canTake21Extras=false;
                    take20Extras=intent.getExtras();
                }
            }
            timerId = getIntExtra(take20Extras, take21Extras, canTake21Extras,"TimerID");
            timerNotifId = getIntExtra(take20Extras, take21Extras, canTake21Extras, "TimerNotifID");
            startPlayer = getIntExtra(take20Extras, take21Extras, canTake21Extras, "StartPlyer");
            if (startPlayer == 1) {
                // When WindowHelper reports the ring channel disabled, no sound plays: the
                // ShowNotifHelp flag is stored and a short test vibration runs instead.
                if(!WindowHelper.isChannelEnabled(getApplicationContext(),"millenium_ring")){
                    try {
                        SettingsStore.putBoolean(getApplicationContext(), "ShowNotifHelp", true);
                    }
                    catch (Exception e){}
                    // 4000 is at least 1000, so startVibration takes it as milliseconds, and test
                    // swaps in a 600 ms buzz and 300 ms pause.
                    startVibration(4000,true);
                    return START_STICKY;
                }
                try {
                    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // Only CALL_STATE_OFFHOOK counts as an active call here; a ringing phone does
                    // not.
                    if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) callActive=true;
                    phoneStateListener = new CallStateListener();
                    listenForCalls();
                }
                catch (Exception e){}
                // Read here because formatTime and showFullScreenAlarm both use it later in this
                // command.
                use24HourFormat=DateFormat.is24HourFormat(this);
                speakersSound=SettingsStore.getBoolean(this,"SpeakersSound",true);
                AudioManager am=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
                // Must be known before enterDoNotDisturb(true) below and before startPlayback
                // picks the stream.
                externalOutputConnected = isExternalOutputConnected(am);
                // Saved before any volume is touched, so the alarm activity receives the original
                // levels.
                saveStreamVolumes(am);

                title = getStringExtra(take20Extras, take21Extras, canTake21Extras, "TimerTitle");
                ringtonePath = getStringExtra(take20Extras, take21Extras, canTake21Extras, "TimerRingtonePath");
                ringDuration = getIntExtra(take20Extras, take21Extras, canTake21Extras, "TimerRingDuration");
                volumeValue = getIntExtra(take20Extras, take21Extras, canTake21Extras, "TimerVolValueNumb");
                ringtoneNumb = getIntExtra(take20Extras, take21Extras, canTake21Extras, "TimerRingtoneNum");
                // Sound plays only when TimerRingtoneNum is 1; vibration likewise only when
                // TimerVibration is 1.
                sound = ringtoneNumb == 1;
                vibration = getIntExtra(take20Extras, take21Extras, canTake21Extras, "TimerVibration") == 1;
                vibrationDuration = getIntExtra(take20Extras, take21Extras, canTake21Extras, "TimerVibrDuration");

                // enter the do not disturb mode if DND needed
                if (sound || vibration) enterDoNotDisturb(false);
                // With an external output the filter is examined again, even after the first
                // check, and opened fully if it was not already.
                if (externalOutputConnected) enterDoNotDisturb(true);

                increaseVolume = SettingsStore.getBoolean(this, "IncreaseTimerVolume", false);
                if (sound) {
                    if(ringtonePath!=null) {
                        try {
                            // A one-character path is a mode digit, not a location; a non-digit
                            // makes parseInt throw, which is caught and leaves the path as given,
                            // and other digits match no case and leave it unchanged too.
                            if(ringtonePath.length()==1){ // a single digit selects a random ringtone mode
                                ringtoneMode = Integer.parseInt(ringtonePath);
                                Random random= new Random();
                                switch (ringtoneMode) {
                                    case 2:
                                        // oneTimeLocal true skips repeat avoidance and leaves
                                        // ringtoneUri to the parse below.
                                        pickRandomTrack(random, true);
                                        break;
                                    case 1:
                                        RingtoneManager ringtoneManager = new RingtoneManager(this);
                                        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_ALARM);
                                        Cursor cursor = null;
                                        try {
                                            cursor = ringtoneManager.getCursor();
                                        }
                                        catch (Exception ignore){}
                                        if(cursor!=null){
                                            // With no matching ringtones, ringtonePath stays the
                                            // mode digit.
                                            int ringNum = cursor.getCount();
                                            if (ringNum > 0) {
                                                int ringPos = random.nextInt(ringNum);
                                                cursor.moveToPosition(ringPos);
                                                ringtonePath = ringtoneManager.getRingtoneUri(ringPos).toString();
                                            }
                                        }
                                        break;
                                    case 0:
                                        // nextInt(10)+1 gives 1 to 10, so a draw of 0 selects
                                        // ringtone_1.
                                        int ringtoneNum=random.nextInt(10)+1;
                                        ringtonePath = "android.resource://com.evribex.timerstopwatch/raw/ringtone_"+String.valueOf(ringtoneNum);
                                        break;
                                }
                            }
                        }
                        catch (Exception e){}
                        // A null path leaves ringtoneUri as it was; resolveUri later substitutes
                        // the default alarm sound for a null URI.
                        try{
                            if(ringtonePath!=null) ringtoneUri=Uri.parse(ringtonePath);
                        }
                        catch (Exception e){
                            ringtoneUri=null;
                        }
                    }

                    // Seconds to milliseconds: a TimerRingDuration of 60 stops the sound after
                    // 60000 ms.
                    int stopDuration=ringDuration*1000;
                    if(startHandler==null) startHandler=new Handler(Objects.requireNonNull(Looper.myLooper()));
                    // Playback starts 500 ms later on this thread; onDestroy removes this if the
                    // service ends first.
                    startHandler.postDelayed(this::playStoredUri, 500);
                    try {
                        timerHandler.removeCallbacksAndMessages(null);
                    }
                    catch (Exception ignore){}
                    // The stop ends only sound and call listening; vibration keeps its own timer
                    // and the service stays up.
                    timerHandler.postDelayed(() -> stopPlayback(), stopDuration);
                }
                if (vibration) {
                    startVibration(vibrationDuration,false);
                }
                // A positive widget id marks a widget alarm in showFullScreenAlarm.
                appWidgetId = getIntExtra(take20Extras, take21Extras, canTake21Extras, "mAppWidgetId");

                Intent alarmIntent = new Intent(this, TimerAlarm.class);
                // Carries every original extra forward, then adds IsFullScreen and the three saved
                // volumes for the alarm activity.
                alarmIntent.putExtras(Objects.requireNonNull(intent.getExtras()));
                alarmIntent.putExtra("IsFullScreen",1);

                alarmIntent.putExtra("InitialAlarm", initialAlarmVolume);
                alarmIntent.putExtra("InitialMusic", initialMusicVolume);
                alarmIntent.putExtra("InitialSystem", initialSystemVolume);

                alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                showFullScreenAlarm(this, alarmIntent, title, timerId, timerNotifId, appWidgetId);
            } else if (startPlayer == 2) { // stop the alarm
                // Stops sound, cancels the alarm notification and ends the service;
                // START_NOT_STICKY keeps the system from restarting it.
                stopTimerService(true);
                return START_NOT_STICKY;
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            // Cleared first, so a pending playStoredUri cannot create a new player after
            // stopPlayback has released the old one.
            if (startHandler != null) startHandler.removeCallbacksAndMessages(null);
        }
        catch (Exception ignore){}
        // notifLayout is null after a successful inflation.
        WindowHelper.releaseLayout(getApplicationContext(), notifLayout);
        cancelVolumeRamp();
        stopVibrationCallbacks();
        stopPlayback();
        if (interruptionReceiver != null) {
            unregisterReceiver(interruptionReceiver);
        }
        // The restore runs 300 ms later on a new handler on the current looper; the receiver is
        // already unregistered, so the restored filter is not taken for a user change.
        if (doNotDisturbChanged) {
            new Handler(Objects.requireNonNull(Looper.myLooper())).postDelayed(TimerNotifService.this::restoreInterruptionFilter, 300);
        }
        ServiceRunning=false;
        try {
            super.onDestroy();
        } catch (Exception ignored) {
        }
    }

    /**
     * Releasing and then nulling the field makes the next startPlayback build a fresh player.
     */
    private void releasePlayer(){
        try{
            if(mediaPlayer!=null) mediaPlayer.release();
            mediaPlayer=null;
        }
        catch (Exception e){}
    }

    /**
     * Used by the ring-duration timer, stopTimerService and onDestroy; it stops call listening,
     * stops and releases the player and gives up audio focus, leaving vibration running.
     */
    private void stopPlayback(){
        stopListeningCalls();
        try {
            if(mediaPlayer!=null) {
                if(mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                // Released here, so the field is null before any new ring can create a player.
                releasePlayer();
            }
        }
        catch (Exception e) {}
        releaseAudioFocus();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // A sound that fails to prepare or play falls back as one that fails to load: the next
        // sound of the retry chain, then the one-shot vibration. Returning true marks the error as
        // handled, so MediaPlayer does not go on to call the completion listener.
        if (retryCount > 0) {
            ringtoneUri = null;
            retryCount--;
            startPlayback(getApplicationContext(), resolveUri(ringtoneUri, retryCount == 1 ? 1 : 0), volumeValue);
        } else {
            vibrateFallback();
        }
        return true;
    }

    /**
     * Cancels any running ramp, then posts one step per level from startVolume+1 to targetVolume,
     * each at level times volumeStepDelay from now. With startVolume 1, targetVolume 8 and 500 ms
     * steps, level 2 lands at 1 s and level 8 at 4 s; with 5000 ms, level 2 waits 10 s. A target
     * not above startVolume posts nothing.
     */
    private void scheduleVolumeRamp() {
        cancelVolumeRamp();
        for (int i = startVolume + 1; i < targetVolume + 1; i++) {
            final int newLevel = i;
            volumeHandler.postDelayed(() -> {setRampVolume(newLevel);},newLevel*volumeStepDelay);
        }
    }

    /**
     * Sets the stream chosen in startPlayback, with flags 0 so no volume panel or sound
     * accompanies the step.
     */
    private void setRampVolume(int level){
        try {
            AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(streamType, level,0);
        }
        catch (Exception ignore){}
    }

    /**
     * Removes every pending step; used before a new ramp, when a call starts, when the player is
     * paused for a call at prepare time, and in onDestroy.
     */
    private void cancelVolumeRamp() {
        try{
            volumeHandler.removeCallbacksAndMessages(null);
        }
        catch(Exception ignore){}
    }

    /**
     * Sets a stream volume and drops any exception, so ringing goes on at whatever level the
     * stream had.
     */
    private void setVolumeSafely(AudioManager am, int stream, int targetLevel, int flags) {
        try{
            am.setStreamVolume(stream, targetLevel, flags);
        }
        catch (Exception ignore){}
    }

    /**
     * Posted on vibrationHandler by repeatVibration, so stopVibrationCallbacks removes it along
     * with the other vibration steps.
     */
    private void stopVibrator(){
        vibrator.cancel();
    }

    /**
     * Posted on mainHandler by startVibration to end vibration after the computed time; it checks
     * the vibrator for null.
     */
    private class VibrationStopper implements Runnable{
        @Override
        public void run() {
            if(vibrator!=null) vibrator.cancel();
        }
    }

    /**
     * Cancels vibration and drops every vibrationHandler callback, including the handover from the
     * gradual opening and any repeat stopper; runs when a call starts and in onDestroy, and only
     * once a vibrator exists.
     */
    private void stopVibrationCallbacks(){
        try {
            if (vibrator != null) {
                vibrator.cancel();
                vibrationHandler.removeCallbacksAndMessages(null);
            }
        }
        catch (Exception ignore){}
    }

    /**
     * Posted 25 s after the gradual opening waveform starts; that waveform lasts 23 s in total, so
     * the repeating pattern takes over after a short gap.
     */
    private void stopVibrationLoop(Vibrator vibrator){
        try {
            vibrator.cancel();
            repeatVibration();
        }
        catch (Exception ignore){}
    }

    /**
     * Restarts the stored repeating pattern and schedules its stop; runs after the gradual opening
     * and whenever a call ends. With vibrationDuration 2 the stop follows in 180000 ms; with 4000,
     * in 4000 ms. Does nothing if no vibrator was ever obtained.
     */
    private void repeatVibration(){
        try {
            if(vibrator!=null) {
                vibratePattern(vibrator, vibrationPattern);
                // A vibrationDuration below 1000 is in minutes, plus one, as in startVibration.
                vibrationHandler.postDelayed(this::stopVibrator, vibrationDuration < 1000 ? (vibrationDuration + 1) * 60 * 1000L : vibrationDuration);
            }
        }
        catch (Exception ignore){}
    }

    /**
     * Turns duration into milliseconds (below 1000 means minutes plus one, so 2 gives 180000),
     * builds a pattern of no delay, buzz and pause from the VibrationDurationPosition and
     * VibrationPausePosition settings, each a spinner string times 100 ms, and starts it
     * repeating.
     */
    private void startVibration(int duration, boolean test){
        long mills=0;
        if(duration<1000) {
            mills=(duration+1)*60*1000;
        }
        else mills=duration;
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        int vibrateDurationPos=SettingsStore.getInt(getApplicationContext(), "VibrationDurationPosition", 4);
        int vibratePausePos=SettingsStore.getInt(getApplicationContext(), "VibrationPausePosition", 4);
        // Both positions default to 4 and index the same VibrateParamsSpinner array.
        String[] vibrateValues=getResources().getStringArray(R.array.VibrateParamsSpinner);
        int playingTime=Integer.parseInt(vibrateValues[vibrateDurationPos])*100;
        int sleepTime=Integer.parseInt(vibrateValues[vibratePausePos])*100;
        if(test) {
            playingTime=600;
            sleepTime=300;
        }
        // Index 0 is the initial delay; vibratePattern repeats from index 0, so the buzz and pause
        // cycle without end until cancelled.
        vibrationPattern = new long[]{0, playingTime, sleepTime};
        vibratePattern(vibrator,vibrationPattern);
        mainHandler.postDelayed(new VibrationStopper(), mills);
    }

    /**
     * Plays the pattern repeating from index 0, except once on API 26 and above after the filter
     * was changed (ringStage 1): then a non-repeating rising waveform plays first and a 25 s
     * callback hands over to repeatVibration.
     */
    private void vibratePattern(Vibrator vibrator, long[] pattern){
        // Runs the ordinary filter check, which does nothing after its first run because
        // dndChecked is then set.
        enterDoNotDisturb(false);
        if(VERSION.SDK_INT < VERSION_CODES.O) {
            vibrator.vibrate(pattern, 0);
        }
        else{
            VibrationEffect vibrationEffect = null;
            boolean playRepeatingPattern=true;
            if (firstVibration && ringStage==1) {
                firstVibration=false;
                try {
                    // Off and on times in milliseconds alternate, the buzzes growing from 100 to
                    // 600 ms and the pauses shrinking from 4000 to 1000 ms; the whole waveform
                    // lasts 23 s.
                    long[] vibratePattern = {0, 100, 4000, 200, 4000, 200, 3000, 300, 3000, 300, 2000, 400, 2000, 400, 1000, 500, 1000, 600,};
                    if(vibrator.hasAmplitudeControl()){
                        // Amplitudes pair with the timings: 0 for every pause, rising from 50 to
                        // 255 for the buzzes.
                        int[] amplitudes = {0, 50, 0, 50, 0, 50, 0, 150, 0, 150, 0, 150, 0, 200, 0, 200, 0, 255,};
                        vibrationEffect = VibrationEffect.createWaveform(vibratePattern, amplitudes, -1);
                    }
                    else{
                        vibrationEffect = VibrationEffect.createWaveform(vibratePattern, -1);
                    }
                    // Reached only when the waveform was built, so an exception keeps the ordinary
                    // repeating pattern and posts no handover.
                    playRepeatingPattern=false;
                }
                catch (Exception ignore){}
                if (!playRepeatingPattern) {
                    try {
                        vibrationHandler.postDelayed(() -> stopVibrationLoop(vibrator), 25*1000); // switch to the repeating pattern after the gradual one
                    }
                    catch (Exception ignore){}
                }
            }
            vibrator.vibrate(playRepeatingPattern ? VibrationEffect.createWaveform(pattern, 0) : vibrationEffect);
        }
    }

    /**
     * Last resort when no sound could be played: a single 10-second buzz, creating the vibrator if
     * vibration never started.
     */
    private void vibrateFallback(){
        if(vibrator==null) vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if(VERSION.SDK_INT < VERSION_CODES.O) {
            vibrator.vibrate(10000);
        }
        else{
            VibrationEffect vibrationEffect = VibrationEffect.createOneShot(10000, VibrationEffect.DEFAULT_AMPLITUDE);
            vibrator.vibrate(vibrationEffect);
        }
    }

    /**
     * Chooses the sound to play. attemptNumber 1 returns the bundled sound outright when its URI
     * parses; otherwise a non-null uri is kept, and a null one falls through the default alarm,
     * default ringtone, bundled sound and default notification, taking the first that is not null.
     */
    private Uri resolveUri(Uri uri,int attemptNumber) {
        Uri resultUri=uri;
        if(attemptNumber==1){ // try to use fallback sound
            resultUri=getFallbackUri();
            if(resultUri!=null) return resultUri;
        }
        if(resultUri==null) {
            resultUri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if(resultUri==null){
                resultUri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                if(resultUri==null) {
                    resultUri = getFallbackUri();
                    if (resultUri == null) {
                        resultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
            }
        }
        return resultUri;
    }

    /**
     * Picks a random track among music on external storage, sorted by title, and stores its
     * content URI in ringtonePath, or its file path when the id is empty. With oneTimeLocal false
     * it also steers away from lastTrackIndex and parses ringtoneUri itself. An empty or failed
     * query leaves ringtonePath unchanged.
     */
    private void pickRandomTrack(Random random, boolean oneTimeLocal) {
        Uri allsongsuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID};
        try {
            grantUriPermission("com.evribex.timerstopwatch", allsongsuri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        catch (Exception ignore){}
        Cursor cursor=null;
        try {
            cursor = getApplicationContext().getContentResolver().query(allsongsuri, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        }
        catch (Exception ignore){}
        try {
            if (cursor != null) {
                int ringNum = cursor.getCount();
                if (ringNum > 0) {
                    int ringPos = random.nextInt(ringNum);
                    // Up to three draws try to avoid the previous index; after the third the index
                    // moves down one, and a clash at index 0 draws again plus one. With one track
                    // and lastTrackIndex 0 every draw is 0, the last gives 1, and the clamp below
                    // brings it back to 0, so the lone track repeats.
                    if(!oneTimeLocal) {
                        if(lastTrackIndex==ringPos){
                            ringPos = random.nextInt(ringNum);
                            if(lastTrackIndex==ringPos){

                                ringPos = random.nextInt(ringNum);
                                if(lastTrackIndex==ringPos){
                                    ringPos-=1;
                                    if(ringPos<0) ringPos=0;
                                    if(ringPos==0 && lastTrackIndex==0){
                                        ringPos = random.nextInt(ringNum)+1;
                                    }
                                }
                            }
                        }
                    }
                    // Keeps the plus-one draw inside the cursor.
                    if(ringPos>=ringNum) ringPos=ringNum-1;
                    lastTrackIndex=ringPos;
                    cursor.moveToPosition(ringPos);
                    String trackId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    // The id gives a content URI under the external audio collection; the DATA
                    // column serves only when the id is empty.
                    if(trackId!=null && trackId.length( )>0) {
                        ringtonePath = "content://media/external/audio/media/"+trackId;
                    }
                    else{
                        try {
                            ringtonePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        }
                        catch (Exception ignored){}
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // ringtoneUri is refreshed here only for repeat picks; the one-time pick in
            // onStartCommand is parsed by its caller.
            if(!oneTimeLocal){
                try{
                    if(ringtonePath!=null) ringtoneUri=Uri.parse(ringtonePath);
                }
                catch (Exception e){
                    ringtoneUri=null;
                }
            }
        }
    }

    /**
     * Reuses an existing player, reset so it takes the new source, and creates one only when none
     * exists.
     */
    private void startPlayback(Context context, Uri uri, int volumeValue) {
        AudioManager audioManager;
        int max;
        // The error listener is attached once per new player; later calls reset the existing
        // player to its idle state before giving it a new source.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(this);
        } else {
            mediaPlayer.reset();
        }

        // After a filter change without the ramp setting, the ramp is forced on in its fast 500 ms
        // form.
        if (doNotDisturbChanged && !increaseVolume) {
            increaseVolume = true;
            volumeBoosted=true;
        }
        try {
            mediaPlayer.setDataSource(getApplicationContext(), uri);
            audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
            streamType = externalOutputConnected ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC;
            max = audioManager.getStreamMaxVolume(streamType);
            // Rounded percentage of the maximum, at least 1. For a maximum of 15 and volumeValue
            // 50, 7.5 rounds to 8; volumeValue 0 gives 0, raised to 1.
            targetVolume = (int) Math.round(max * (double) volumeValue / 100);
            if (targetVolume == 0) targetVolume = 1;
            volumeStepDelay = 5000;
            if (!increaseVolume) {
                setVolumeSafely(audioManager, streamType, targetVolume, 0);
            } else {
                if (volumeBoosted) volumeStepDelay = 500;
                // About 1 percent of the maximum: a maximum of 15 gives round(0.15) = 0, raised to
                // 1.
                startVolume = (int) Math.round(max / 100.0);
                if (startVolume == 0) startVolume = 1;
                setVolumeSafely(audioManager, streamType, startVolume, 0);
                scheduleVolumeRamp();
            }
            // Stream and attributes are set before prepareAsync, which MediaPlayer needs for them
            // to apply.
            setPlayerStream(mediaPlayer, streamType);
            mediaPlayer.setOnPreparedListener(new TimerNotifService.PlaybackPreparedListener());
            // With ChangeRandomMusic on and music mode, each finished track leads to another
            // random one; otherwise the one source loops.
            if (SettingsStore.getBoolean(getApplicationContext(), "ChangeRandomMusic", false) && (ringtoneMode == 2)) {
                mediaPlayer.setOnCompletionListener(this::onTrackLooped);
            } else {
                mediaPlayer.setLooping(true);
            }
            // Preparation completes in PlaybackPreparedListener, which starts the sound.
            mediaPlayer.prepareAsync();
        } catch (Exception e) { // try to load fallback checked by ringtone manager
            // With retryCount starting at 3: the first failure leaves 2 and attempt 0, giving the
            // default alarm; the second leaves 1 and attempt 1, giving the bundled sound; the
            // third leaves 0 and attempt 0, giving the default alarm again; a fourth shows the
            // error notice and vibrates. Each retry reuses the same player after reset.
            if (retryCount > 0) {
                ringtoneUri = null;
                retryCount--;
                uri = resolveUri(ringtoneUri, retryCount == 1 ? 1 : 0);
                startPlayback(getApplicationContext(), uri, volumeValue);
            } else {
                // Notice id 14088 on the high-importance channel; if posting throws, the channel
                // is created and posting tried once more before a toast.
                Intent notifIntent = new Intent(this, MainActivity.class);
                try {
                    showAlarmNotification(this, "Media Player not loading error 01! ", e.toString(), notifIntent, 14088);
                } catch (Exception e1) {
                    createLoudChannel(this);
                    try {
                        showAlarmNotification(this, "Media Player not loading error 01! ", e.toString(), notifIntent, 14088);
                    } catch (Exception e2) {
                        Toast.makeText(getApplicationContext(), "Please try to reinstall the App. Error: " + e1.toString(), Toast.LENGTH_LONG).show();
                    }
                }
                vibrateFallback();
            }
        }
    }

    /**
     * Acts on the mapped call state: 1 pauses sound, ramp and vibration; 2 resumes them,
     * restarting the ramp from startVolume when ringStage is 1. The first callback is dropped, and
     * 0, the listener's initial value, does nothing.
     */
    private void onCallStateChange(int state){
        if(skipFirstCallback){
            skipFirstCallback=false;
            return;
        }
        AudioManager am = null;
        if(state==1){ // a call is active: pause
            try {
                if (mediaPlayer != null && mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                }
            }
            catch (Exception ignore){}
            cancelVolumeRamp();
            stopVibrationCallbacks();
        }
        else if(state==2){ // no active call: resume
            try {
                if (mediaPlayer != null && !mediaPlayer.isPlaying()){
                    if(ringStage==1) {
                        try {
                            am = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
                            setVolumeSafely(am, streamType, startVolume, 0);
                            scheduleVolumeRamp();
                        } catch (Exception ignore) {}
                    }
                    mediaPlayer.start();
                }
            }
            catch (Exception ignore){}
            // Vibration restarts even when there is no player, as long as a vibrator exists.
            repeatVibration();
        }
    }

    /**
     * Registers for call-state changes once per ring start; stopPlayback unregisters.
     */
    private void listenForCalls() {
        try{
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        catch (Exception ignore){}
    }

    private void stopListeningCalls() {
        try{
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        catch (Exception ignore){}
    }

    /**
     * Maps platform states to 1 for a call in progress and 2 for idle or ringing; any other state
     * keeps the previous value.
     */
    class CallStateListener extends PhoneStateListener {
        int callState=0;
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    callState=1;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                case TelephonyManager.CALL_STATE_RINGING:
                    callState=2;
                    break;
            }
            onCallStateChange(callState);
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Loosens the interruption filter so the alarm can be heard; without external it acts only on
     * its first call, with external every time, and it needs API 23 and notification policy
     * access. For example, NONE becomes ALARMS, PRIORITY or UNKNOWN becomes ALL, and with external
     * any filter other than ALL becomes ALL.
     */
    private void enterDoNotDisturb(boolean external){
        if(dndChecked==false || external) {
            if (VERSION.SDK_INT >= VERSION_CODES.M) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The user's filter, read before this service first changes it, is restored 300 ms
                // after onDestroy; a second call finds the filter already changed.
                int currentFilter = nm.getCurrentInterruptionFilter();
                if (!doNotDisturbChanged) savedInterruptionFilter = currentFilter;
                boolean priorityOrUnknown = (currentFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY)
                        || (currentFilter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN);
                // && binds tighter than ||, so external only widens the rule to filters other than
                // ALL, such as ALARMS.
                if (currentFilter == NotificationManager.INTERRUPTION_FILTER_NONE
                        || priorityOrUnknown || external && currentFilter != NotificationManager.INTERRUPTION_FILTER_ALL) {
                    if (nm.isNotificationPolicyAccessGranted()) {
                        appliedInterruptionFilter = external || priorityOrUnknown ? NotificationManager.INTERRUPTION_FILTER_ALL :
                                NotificationManager.INTERRUPTION_FILTER_ALARMS;
                        nm.setInterruptionFilter(appliedInterruptionFilter);

                        doNotDisturbChanged = true;

                        // The first change moves ringStage to 1, enabling the gradual opening
                        // vibration and the ramp restart after calls, and marks the volume as
                        // boosted.
                        if (ringStage == 0) {
                            volumeBoosted = true;
                            ringStage = 1;
                        }

                        if (interruptionReceiver == null) {
                            interruptionReceiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    if (intent != null) {
                                        // A change by the user overwrites savedInterruptionFilter,
                                        // so onDestroy restores the last value seen here; the
                                        // broadcast of this service's own change is skipped.
                                        if (Objects.equals(intent.getAction(), NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED)) {
                                            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                            int filter = nm.getCurrentInterruptionFilter();
                                            if (filter != appliedInterruptionFilter) savedInterruptionFilter = filter;
                                        }
                                    }
                                }
                            };
                        }
                        // The receiver is registered on every change that reaches here.
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED);
                        registerReceiver(interruptionReceiver, intentFilter);
                    }
                }
            }
            // Set even when nothing changed or the API is below 23, so later non-external calls
            // return at once.
            dndChecked = true;
        }
    }

    /**
     * Puts back savedInterruptionFilter; any failure is dropped and leaves the filter as it is.
     */
    @TargetApi(VERSION_CODES.M)
    private void restoreInterruptionFilter(){
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.setInterruptionFilter(savedInterruptionFilter);
        }
        catch (Exception ignore){}
    }

    /**
     * Requests transient focus; on API 26 and above the request is kept so releaseAudioFocus can
     * abandon the same one, and below 26 focus is asked for the music stream with no listener.
     */
    private void requestAudioFocus(){
        try {
            AudioManager am = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (VERSION.SDK_INT >= VERSION_CODES.O) {
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .build();
                if (audioFocusRequest != null) am.requestAudioFocus(audioFocusRequest);
            } else {
                am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        }
        catch (Exception ignore){}
    }

    private void releaseAudioFocus(){
        try {
            AudioManager am = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (VERSION.SDK_INT >= VERSION_CODES.O) {
                if (audioFocusRequest != null){
                    am.abandonAudioFocusRequest(audioFocusRequest);
                    audioFocusRequest = null;
                }
            } else {
                am.abandonAudioFocus(null);
            }
        }
        catch (Exception ignore){}
    }

    /**
     * Posts a high-priority error notice on the loud channel that clears when tapped; a null
     * intent opens MainActivity, and the request code equals id, so FLAG_UPDATE_CURRENT refreshes
     * an existing PendingIntent for that id.
     */
    private void showAlarmNotification(Context context, String title, String message, Intent notificationIntent, int id) {
        if (notificationIntent == null) {
            notificationIntent = new Intent(context, MainActivity.class);
        }
        PendingIntent frontPendingIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "millenium_loud");
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_empt_notif);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentIntent(frontPendingIntent);
        builder.setWhen(System.currentTimeMillis());
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(id, builder.build());
    }

    /**
     * Puts the service in the foreground under id 9259 on the low-importance default channel;
     * failures creating the channel or starting the foreground are only printed. The notice opens
     * MainActivity and uses its text as its group.
     */
    private void startForegroundNotice(String text) {
        try {
            createDefaultChannel(this);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            }
            catch (Exception ignore){}
        }
        Intent notifyIntent = new Intent(this, MainActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
        NotificationCompat.Builder notifBuilder=new NotificationCompat.Builder(this,"millenium_default");
        notifBuilder.setSmallIcon(R.drawable.timericon);
        notifBuilder.setContentText(text);
        notifBuilder.setContentIntent(pendingIntent);
        notifBuilder.setWhen(System.currentTimeMillis());
        notifBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notifBuilder.setGroup(text);
        try {
            startForeground(9259,notifBuilder.build());
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
            }
            catch (Exception ignore){}
        }
    }

    private boolean CanTake21Extras(){
        return VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP;
    }

    /**
     * Runs only on API 29+; below that no alarm notification is built here. For a widget alarm,
     * timerId becomes -appWidgetId and the edit button is hidden.
     */
    private void showFullScreenAlarm(Context context, Intent fullScreenIntent, String alarmTitle, int timerId, int notifId, int appWidgetId) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            String NOTIFICATION_CHANNEL_ID="millenium_ring";
            boolean onlyRinging = false;
            if (appWidgetId > 0) {
                onlyRinging = true;
                timerId = -appWidgetId;
            }
            try {
                // On failure the channel id keeps its preset value.
                NOTIFICATION_CHANNEL_ID = ensureRingChannel(context);
            }
            catch (Exception ignore){}
            PendingIntent fullScreenPendingIntent = null;
            // The same pattern is given below to both the 12-hour and 24-hour formats, so the
            // clock shows the app's choice whatever the system mode; 24-hour gives "HH:mm".
            String timeFormat="h:mm aaa";
            if(use24HourFormat) timeFormat="HH:mm";
            // Request code 0 with FLAG_UPDATE_CURRENT, so each alarm refreshes one shared
            // full-screen PendingIntent with the latest extras.
            fullScreenPendingIntent = PendingIntent.getActivity(context, 0, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // formatTime(0) stamps the current time.
            String bodyContent=getString(R.string.TimerFinished) + " " + formatTime(0);
            String content=alarmTitle+" " + bodyContent;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            builder.setOngoing(true);
            builder.setTicker(content);
            builder.setContentTitle(alarmTitle);
            builder.setContentText(bodyContent);
            builder.setSmallIcon(R.drawable.timericon);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setCategory(NotificationCompat.CATEGORY_ALARM);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            // Grouping by timerId keeps each timer's notification apart; widget alarms group under
            // the negative widget id.
            builder.setGroup(String.valueOf(timerId));
            builder.setFullScreenIntent(fullScreenPendingIntent, true);
            builder.setWhen(System.currentTimeMillis());
            builder.setShowWhen(true);

            // The three intents open TimerAlarm with every full-screen extra plus DismissAction 1,
            // 2 or 3; if copying throws, the action and flags stay unset.
            Intent dismissIntent = new Intent(context, TimerAlarm.class);
            Intent editIntent = new Intent(context, TimerAlarm.class);
            Intent snoozeIntent = new Intent(context, TimerAlarm.class);

            PendingIntent dismissPendingIntent = null;
            PendingIntent editPendingIntent = null;
            PendingIntent snoozePendingIntent = null;
            try {
                dismissIntent.putExtras(Objects.requireNonNull(fullScreenIntent.getExtras()));
                dismissIntent.putExtra("DismissAction", 1);
                editIntent.putExtras(Objects.requireNonNull(fullScreenIntent.getExtras()));
                editIntent.putExtra("DismissAction", 2);
                snoozeIntent.putExtras(Objects.requireNonNull(fullScreenIntent.getExtras()));
                snoozeIntent.putExtra("DismissAction", 3);
                dismissIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                snoozeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            catch (Exception ignored){}
            try {
                // Request codes of timerId+10000, +20000 and +30000 keep the three actions apart for
                // each timer. For example, timerId 7 gives 10007, 20007 and 30007, and widget 5 gives
                // 9995, 19995 and 29995.
                dismissPendingIntent = PendingIntent.getActivity(context, (timerId + 10000), dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            catch (Exception ignored){}
            try {
                editPendingIntent = PendingIntent.getActivity(context, (timerId + 20000), editIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            catch (Exception ignored){}
            try {
                snoozePendingIntent = PendingIntent.getActivity(context, timerId + 30000, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            catch (Exception ignored){}
            RemoteViews smallNotificationLayout = new RemoteViews(context.getPackageName(), R.layout.timer_notif);
            smallNotificationLayout.setCharSequence(R.id.TimeDisplay, "setFormat24Hour", timeFormat);
            smallNotificationLayout.setCharSequence(R.id.TimeDisplay, "setFormat12Hour", timeFormat);
            smallNotificationLayout.setTextViewText(R.id.TimerTitle, alarmTitle);
            smallNotificationLayout.setTextViewText(R.id.TimerInfo, bodyContent);
            smallNotificationLayout.setOnClickPendingIntent(R.id.btnEditTimer, editPendingIntent);
            smallNotificationLayout.setOnClickPendingIntent(R.id.btnDismissTimer, dismissPendingIntent);
            smallNotificationLayout.setOnClickPendingIntent(R.id.btnSnoozeTimer, snoozePendingIntent);
            // Widget alarms hide the edit button.
            if (onlyRinging) smallNotificationLayout.setInt(R.id.btnEditTimer, "setVisibility", View.GONE);
            // The same layout serves as both the expanded and the heads-up view.
            builder.setCustomBigContentView(smallNotificationLayout);
            builder.setCustomHeadsUpContentView(smallNotificationLayout);
            builder.setStyle(new NotificationCompat.BigPictureStyle());
            notifLayout = new FrameLayout(context);
            // The alarm notification is posted only when the layout inflates. It becomes the
            // foreground notification with id -notifId, which stopTimerService cancels as
            // -timerNotifId. The 9259 notice is then dropped. On failure notifLayout is kept and
            // released in onDestroy.
            if(WindowHelper.inflateRemoteViews(context, notifLayout, smallNotificationLayout, true)) {
                notifLayout=null;
                startForeground(-notifId, builder.build());
                try {
                    NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(9259);
                }
                catch (Exception ignore){}
            }
        }
    }

    /**
     * On API 29 and above, creates the high-importance ring channel with no sound and no
     * vibration, since the service plays both itself, and without DND bypass; the same id is
     * returned on every path.
     */
    private String ensureRingChannel(Context context) {
            if (VERSION.SDK_INT >= VERSION_CODES.Q) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                String NOTIFICATION_CHANNEL_ID = "millenium_ring";
                String chName="Alarm";
                try {
                    chName=context.getString(R.string.TaskAlarm);
                }
                catch (Exception ignore){}
                NotificationChannel fullScreenChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, chName, NotificationManager.IMPORTANCE_HIGH);
                fullScreenChannel.setSound(null, null);
                fullScreenChannel.setShowBadge(true);
                fullScreenChannel.setAllowBubbles(true);
                fullScreenChannel.setBypassDnd(false);
                fullScreenChannel.enableVibration(false);
                notificationManager.createNotificationChannel(fullScreenChannel);
                return NOTIFICATION_CHANNEL_ID;
            }
        return  "millenium_ring";
    }

    /**
     * Draws a new random track and plays it on the existing player, chaining onTrackCompleted as
     * the next completion listener; with no player it goes through a full startPlayback instead.
     */
    private void playTrack(){
        pickRandomTrack(new Random(), false);
        if(mediaPlayer==null){
            startPlayback(getApplicationContext(), resolveUri(ringtoneUri, 0), volumeValue);
        }
        else {
            mediaPlayer.reset();
            mediaPlayer.setOnCompletionListener(player -> onTrackCompleted(player));
            try {
                Uri soundUri = resolveUri(ringtoneUri, 0);
                mediaPlayer.setDataSource(getApplicationContext(), soundUri);
                mediaPlayer.setOnPreparedListener(new TimerNotifService.PlaybackPreparedListener());
                mediaPlayer.prepareAsync();
            } catch (Exception ex) {
                // Failures spend the same shared retry budget as startPlayback, and the retry goes
                // through startPlayback.
                if (retryCount > 0) {
                    ringtoneUri=null;
                    retryCount--;
                    Uri soundUri = resolveUri(ringtoneUri, retryCount == 1 ? 121 : 120);
                    startPlayback(getApplicationContext(), soundUri, volumeValue);
                } else {
                    Intent notifIntent = new Intent(this, MainActivity.class);
                    try {
                        showAlarmNotification(this, "Media Player not loading error 01! ", ex.toString(), notifIntent, 14088);
                    } catch (Exception e) {
                        createLoudChannel(this);
                        try {
                            showAlarmNotification(this, "Media Player not loading error 01! ", ex.toString(), notifIntent, 14088);
                        } catch (Exception e1) {
                            Toast.makeText(getApplicationContext(), "Please try to reinstall the App. Error: " + e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                    vibrateFallback();
                }
            }
        }
    }

    /**
     * Picks once and playTrack picks again, so the track played is the second draw, which also
     * avoids the first draw's index.
     */
    private void onTrackCompleted(MediaPlayer player) {
        pickRandomTrack(new Random(), false);
        playTrack();
    }

    /**
     * Completion listener set by startPlayback in music mode; playTrack then installs
     * onTrackCompleted for the tracks after it.
     */
    private void onTrackLooped(MediaPlayer player) {
        playTrack();
    }

    /**
     * Delayed start posted by onStartCommand; attempt 0 keeps a parsed ringtoneUri or substitutes
     * the default alarm for a null one.
     */
    private void playStoredUri() {
        startPlayback(getApplicationContext(), resolveUri(ringtoneUri, 0), volumeValue);
    }

    /**
     * Below API 21 sets the legacy stream type; otherwise alarm usage with streamType as the
     * legacy stream ties playback to the stream whose volume startPlayback and the ramp set.
     */
    private void setPlayerStream(MediaPlayer player, int streamType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioStreamType(streamType);
        } else {
            player.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setLegacyStreamType(streamType)
                            .build()
            );
        }
    }

    /**
     * Creates the low-importance channel for the foreground notice, named from the alarm and
     * notification strings, on API 26 and above only.
     */
    private void createDefaultChannel(Context context){ // for notifications
        if(VERSION.SDK_INT >= VERSION_CODES.O){
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            String NOTIFICATION_CHANNEL_ID = "millenium_default";
            String alarmStr="Alarm";
            String notifStr="Notification";
            try {
                alarmStr=getString(R.string.TaskAlarm);
            }
            catch (Exception ignore){}
            try {
                notifStr=getString(R.string.TaskNotif);
            }
            catch (Exception ignore){}
            alarmStr = alarmStr + " " + notifStr;
            CharSequence name = alarmStr;
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.canShowBadge();

            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Creates the high-importance channel used by showAlarmNotification; it is called only after a
     * first posting attempt throws.
     */
    private void createLoudChannel(Context context){
        if(VERSION.SDK_INT >= VERSION_CODES.O){
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            String NOTIFICATION_CHANNEL_ID = "millenium_loud";
            String chName="Notification";
            try {
                chName=getString(R.string.TaskNotif);
            }
            catch (Exception ignore){}
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, chName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.canShowBadge();
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Stops sound and, when stopService is set, cancels the alarm notification by its negative id,
     * leaves the foreground and ends the service, which then runs onDestroy.
     */
    private void stopTimerService(boolean stopService){
        stopPlayback();
        if(stopService) {
            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(-timerNotifId);
            try {
                stopForeground(true);
            }
            catch (Exception ignore){}
            try {
                stopSelf();
            }
            catch (Exception ignore){}
        }
    }

    /**
     * Returns false whenever SpeakersSound is off. Below API 23 it checks for a wired headset or
     * Bluetooth A2DP; from 23 it scans the outputs for wired headphones or headset and Bluetooth
     * A2DP or SCO. Any exception yields false.
     */
    private boolean isExternalOutputConnected(AudioManager am) {
        if(!speakersSound) return false;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return am.isWiredHeadsetOn() || am.isBluetoothA2dpOn();
            }
            AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true;
                }
            }
        }
        catch (Exception ignore){}
        return false;
    }

    /**
     * Reads music, alarm and system volumes in that order; an exception leaves the ones not yet
     * read at -1.
     */
    private void saveStreamVolumes(AudioManager am) {
        try {
            initialMusicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            initialAlarmVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
            initialSystemVolume = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
        }
        catch (Exception ex){}
    }
}
