/*
 * Handles a timer alarm broadcast by bringing up the TimerAlarm screen while holding a wake lock.
 * onReceive drops intents with no StartTime string, closes system dialogs, copies every extra into
 * an intent for TimerAlarm and hands it to dispatchAlarm. That either sets an immediate
 * alarm-clock entry through AlarmManager or, on Android Q and later with the screen off or
 * WindowHelper not ready, starts TimerNotifService in the foreground. The wake lock is released at
 * the end unless the screen was off or the version is below Q, where it stays held.
 */
package com.evribex.timerstopwatch;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import java.util.Objects;

public class TimerSnoozeReceiver extends BroadcastReceiver {
    /**
     * pendingAlarm is a flag for the current broadcast (1 keeps the wake lock) and is reset to 0
     * at its end; EditPos carries the edit position into scheduleAlarm.
     */
    private int pendingAlarm = 0, EditPos = 0;

    /**
     * BaseBundle exists from API 21; below that the Bundle is read directly.
     */
    private boolean hasBaseBundle() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            WakeLockHelper.acquire(context);
            boolean hasBaseBundle = hasBaseBundle();
            Bundle extras = intent.getExtras();
            BaseBundle baseBundle = null;
            if (hasBaseBundle)
                baseBundle = getExtrasBundle(intent);
            try {
                // getStringExtra turns any read failure, such as missing extras, into null, so an
                // intent without StartTime exits here with the lock released.
                String text = getStringExtra(extras, baseBundle, hasBaseBundle, "StartTime");
                if (text == null) {
                    WakeLockHelper.release();
                    return;
                }
            } catch (NullPointerException e) {
            }
            try {
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            } catch (Exception e) { }
            try {
                // Missing ints read as 0, so a timer without TimerID uses request code 0.
                int ID = getIntExtra(extras, baseBundle, hasBaseBundle, "TimerID");
                EditPos = getIntExtra(extras, baseBundle, hasBaseBundle, "EditTimerPosition");
                Intent open = new Intent(context, TimerAlarm.class);
                open.putExtras(Objects.requireNonNull(intent.getExtras()));
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Read before dispatching; below Android Q this is always false.
                boolean screenOn = isScreenOn(context);
                dispatchAlarm(context, open, ID);
                pendingAlarm = 1;
                if (screenOn)
                    pendingAlarm = 0;
            } catch (NullPointerException e) { }
            // Keep the wake lock while the alarm is being shown with the screen off
            if (pendingAlarm == 0)
                WakeLockHelper.release();
            pendingAlarm = 0;
        }
    }

    /**
     * Asks PowerManager only on Q and later; older versions report off, which leaves the wake lock
     * held after dispatch.
     */
    private boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            screenOn = pm.isInteractive();
        return screenOn;
    }

    @TargetApi(21)
    private BaseBundle getExtrasBundle(Intent intent) {
        return intent.getExtras();
    }

    @SuppressLint("NewApi")
    private int getIntExtra(Bundle extras, BaseBundle baseBundle, boolean hasBaseBundle, String id) {
        if (hasBaseBundle)
            return baseBundle.getInt(id);
        else
            return extras.getInt(id);
    }

    @SuppressLint("NewApi")
    private String getStringExtra(Bundle extras, BaseBundle baseBundle, boolean hasBaseBundle, String key) {
        String text;
        try {
            if (hasBaseBundle) {
                text = baseBundle.getString(key);
            } else {
                text = extras.getString(key);
            }
        } catch (Exception e) {
            text = null;
        }
        return text;
    }

    private void startAlarmService(Context context, Intent intent) {
        // Starts TimerNotifService with the alarm's extras plus StartPlyer 1 and IsWidget 0;
        // ContextCompat uses startForegroundService on Android O and later, so that service must
        // call startForeground in time.
        Intent serviceIntent = new Intent(context, TimerNotifService.class);
        serviceIntent.putExtras(Objects.requireNonNull(intent.getExtras()));
        serviceIntent.putExtra("StartPlyer", 1);
        serviceIntent.putExtra("IsWidget", 0);
        ContextCompat.startForegroundService(context, serviceIntent);
    }

    private void scheduleAlarm(Context context, Intent intent, int ID) {
        // The trigger time is now, so the alarm is due at once.
        long futureRtc = System.currentTimeMillis();
        AlarmManager am =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same request code ID as the show intent below but a different target activity, so the
        // two PendingIntents stay separate.
        PendingIntent pending = PendingIntent.getActivity(context, ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The alarm-clock info opens MainActivity at the timer's edit position when the shown
            // alarm is tapped.
            Intent intentOpen = new Intent(context, MainActivity.class);
            intentOpen.putExtra("EditTimerPosition", EditPos);
            intentOpen.putExtra("StopWatchOpen",0);
            intentOpen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent viewIntent =
                    PendingIntent.getActivity(context, ID, intentOpen, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager.AlarmClockInfo info =
                    new AlarmManager.AlarmClockInfo(futureRtc, viewIntent);
            am.setAlarmClock(info, pending);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, futureRtc, pending);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, futureRtc, pending);
        }
    }

    /**
     * On Android Q and later the alarm clock is used only with the screen on and
     * WindowHelper.isReady() true, otherwise the foreground service starts; below Q the alarm
     * clock path is always taken.
     */
    private void dispatchAlarm(Context context, Intent intent, int ID) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean screenOn = pm.isInteractive();
            if (screenOn) {
                if (WindowHelper.isReady()) {
                    scheduleAlarm(context, intent, ID);
                    return;
                }
            }
            startAlarmService(context, intent);
        } else {
            scheduleAlarm(context, intent, ID);
        }
    }

}
