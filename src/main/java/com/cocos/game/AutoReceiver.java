/*
 * Posts a local notification when a broadcast's "myAction" extra is "notify" and the app is not in
 * the foreground. onReceive first calls isAppForeground. If the app is in the background, the
 * channel ID, notification ID, title and text come from the intent extras. The notification is
 * then posted under that ID and opens AppActivity when tapped.
 */
package com.cocos.game;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;

import com.igs.starparty.aos.R;

public class AutoReceiver extends BroadcastReceiver {

        /**
         * Scans the running processes for one named exactly like the package with foreground
         * importance. A null process list counts as background.
         */
        private boolean isAppForeground(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            if (runningAppProcesses == null) {
                return false;
            }
            String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
            return false;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
             // This runs for every broadcast, so the log line appears even without the notify
             // action.
             boolean isForeground = isAppForeground(context);
            Log.d("AutoReceiver", "isForeground:" + isForeground);
            // The null test keeps equals from running on a missing extra. Any other action value
            // is ignored.
            if(null != intent.getStringExtra("myAction") && intent.getStringExtra("myAction").equals("notify")){
                if(isForeground) return;

                Log.d("AutoReceiver", "onReceive Enter");
                String notificationChannelID = intent.getStringExtra("notificationChannelID");
                // A missing ID becomes 0, and a later notification with the same ID replaces the
                // earlier one.
                int notificationID = intent.getIntExtra("notificationID",0);
                String contentTitle = intent.getStringExtra("contentTitle");
                String contentText = intent.getStringExtra("contentText");

                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setColorized(true)
                        .setColor(Color.BLUE)
                        .setOngoing(false)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true);

                Intent openActivityIntent = new Intent(context, AppActivity.class);
                // Android 12 (S) and later require a mutability flag, so FLAG_MUTABLE is set
                // there. Older versions get FLAG_ONE_SHOT, so the tap intent can fire only once.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_ONE_SHOT;
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openActivityIntent, flags);
                builder.setContentIntent(pendingIntent);

                manager.notify(notificationID,builder.build());
            }
        }
 }
