/*
 * On each broadcast it receives, logs the intent's extras and posts one notification with a fixed
 * title and text that opens NotificationActivity when tapped; the extras are only logged and never
 * reach the notification.
 */
package com.selnolix.globalachatgratuit.FCM;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.activities.NotificationActivity;

public class FirebaseDataReceiver extends WakefulBroadcastReceiver {
    private final String TAG = "FirebaseDataReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "I'm in!!!");
        Log.d(TAG, String.valueOf(intent.getExtras()));

        Intent inten = new Intent(context, NotificationActivity.class);
        // CLEAR_TOP: if NotificationActivity is already in the task, the activities above it are
        // finished and that instance comes forward.
        inten.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, inten, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_check_black_24dp)
                .setContentTitle("ff")
                .setContentText("fdfjj")
                .setAutoCancel(true)
                .setVibrate(new long[]{500, 500, 500, 500, 500})
                .setLights(Color.BLUE, 1, 1)
                .setSound(notificationSoundURI)
                .setContentIntent(pIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // FirebaseMessagingService also uses id 0, so a notification from either side replaces the
        // other's.
        notificationManager.notify(0, mNotificationBuilder.build());
    }
}
