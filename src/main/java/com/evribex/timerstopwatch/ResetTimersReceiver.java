/*
 * Starts ResetTimersService as a foreground service when a broadcast whose action concerns boot
 * arrives. If the start throws, it posts an error notification that asks the user to restart
 * timers manually and opens MainActivity when tapped. createErrorChannel must run before
 * showErrorNotification, because from Android O a notification is shown only on a channel that
 * exists, and both methods use the same channel id.
 */
package com.evribex.timerstopwatch;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class ResetTimersReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           if(action!=null) {
               // Besides the standard boot action, any action whose string contains BOOT also
               // starts the service.
               if(action.equals(Intent.ACTION_BOOT_COMPLETED) || action.contains("BOOT")) {
                   Intent serviceIntent = new Intent(context, ResetTimersService.class);
                   try {
                       // ContextCompat calls startForegroundService from Android O and
                       // startService below it.
                       ContextCompat.startForegroundService(context, serviceIntent);
                   }
                   catch (Exception e){
                       // Notification errors are swallowed so that a failure here does not stop
                       // the stack trace below from being printed.
                       try{
                           createErrorChannel(context);
                               showErrorNotification(context,
                                       "Error(IllegalStateException)!",
                                       "Permission to restart Timers was denied! You need to restart them manually");
                       }
                       catch (Exception ignored){
                       }
                       e.printStackTrace();
                   }
               }
           }
       }

       private void createErrorChannel(Context context) {
           // Channels exist only from Android O; below it this does nothing and the builder's
           // channel id is not used.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               NotificationManager mNotificationManager =
                       (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
               CharSequence name = "Error Notication";
               // This id must equal the one passed to NotificationCompat.Builder in
               // showErrorNotification.
               String id = "millenium_warning";
               final int importance = NotificationManager.IMPORTANCE_LOW;
               NotificationChannel mChannel = new NotificationChannel(id, name, importance);
               mChannel.canShowBadge();
               mNotificationManager.createNotificationChannel(mChannel);
           }
       }
       private void showErrorNotification(Context context, String title, String text) {
           final Intent intent = new Intent(context, MainActivity.class);
           final PendingIntent pendingIntent;
           // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity and
           // replaces its extras each time.
           pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
           final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "millenium_warning")
               .setAutoCancel(true)
               .setSmallIcon(R.drawable.ic_empt_notif)
               .setContentTitle(title)
               .setContentText(text)
               .setContentIntent(pendingIntent)
               .setWhen(System.currentTimeMillis());
           // A fixed id means a repeated failure replaces the existing error notification instead
           // of adding another.
           final int warningId = 18850;
           final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
           notificationManager.notify(warningId, builder.build());
       }
   }
