/*
 * Holds a single app-wide partial wake lock in a static field. acquire does nothing while the
 * field is set, creates a lock and holds it for at most 30 seconds, and shows a notification if
 * the system refuses it with a SecurityException. release lets go of the lock if it is still held
 * and clears the field, so the next acquire makes a new one.
 */
package com.evribex.timerstopwatch;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

class WakeLockHelper {

    private static @Nullable PowerManager.WakeLock wakeLock;

    static void acquire(@NonNull Context context) {
        // The field stays set after the 30-second timeout expires, so acquire keeps returning here
        // until release is called.
        if (wakeLock != null) return;
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "timerstopwatch:mywakelocktag");
        if (!wakeLock.isHeld()) {
            try {
                // The timeout lets the lock expire on its own even if release is never reached.
                wakeLock.acquire(30000);
            } catch (SecurityException e) {
                try {
                    // Failures while posting the notification are ignored, so acquire itself never
                    // throws from here.
                    showWakeLockError(context, e.toString());
                } catch (Exception ignored) {
                }
            }
        }
    }

    static void release() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                try {
                    wakeLock.release();
                } catch (Throwable ignored) {
                }
            }
            // Cleared even when the lock had already timed out, so the helper can acquire again.
            wakeLock = null;
        }
    }

    private static void showWakeLockError(@NonNull Context context, String errorMessage) {
        final String CHANNEL_ID = "millenium_warning";
        final String errorText = "WakeLock is missing! " + errorMessage;
        // Notifications need a channel from Android O, so one is created first; creating an
        // existing channel again does not add a second one.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Error Notication", NotificationManager.IMPORTANCE_LOW);
            channel.canShowBadge();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_empt_notif)
                .setContentTitle("Missing Permission!")
                .setContentText(errorText)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis());
        // The fixed notification ID means repeated errors replace one notification rather than
        // stacking.
        NotificationManagerCompat.from(context).notify(3404, notification.build());
    }

}
