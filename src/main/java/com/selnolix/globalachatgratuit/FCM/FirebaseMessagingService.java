/*
 * Turns FCM data messages into screens or notifications. onMessageReceived splits the "type" value
 * on dashes. For transaction or virement it starts the matching screen at once with the message
 * text and two parsed ids, and for entreprise it passes the parts to sendNotification. That method
 * reads the stored user role from shared preferences. For entreprise it also fetches the business
 * over Retrofit and, inside the asynchronous callback, picks the tap target from the business
 * state and that role. The role-based branches put their target in the shared intent field before
 * wrapping it in a PendingIntent.
 */
package com.selnolix.globalachatgratuit.FCM;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.net.HttpURLConnection;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.activities.AccueilAdminActivity;
import com.selnolix.globalachatgratuit.activities.AccueilMarchandActivity;
import com.selnolix.globalachatgratuit.activities.AccueilUserActivity;
import com.selnolix.globalachatgratuit.activities.AdministrationActivity;
import com.selnolix.globalachatgratuit.activities.AffichageMarchandActivity;
import com.selnolix.globalachatgratuit.activities.NotificationActivity;
import com.selnolix.globalachatgratuit.activities.ValidationActivity;
import com.selnolix.globalachatgratuit.activities.VirementActivity;
import com.selnolix.globalachatgratuit.models.Commerce;
import com.selnolix.globalachatgratuit.utils.Utils;
import com.google.firebase.messaging.RemoteMessage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;


/**
 * Dispatches FCM data messages by the kind found in the "type" payload. transaction opens
 * ValidationActivity and virement VirementActivity directly. entreprise goes through sendNotification. Any other kind is
 * ignored.
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Written by sendNotification's role-based branches, including from the Retrofit callback
     * through the outer instance; onMessageReceived declares local intent variables that shadow
     * it, so the screens it starts never touch this field.
     */
    public Intent intent;

    /**
     * Nothing in this class changes notificationId. So notify posts under id 0 and replaces the
     * previous notification.
     */
    int notificationId = 0;

    /**
     * Example: type "transaction-7-99" gives notif = [transaction, 7, 99] and starts
     * ValidationActivity with id 7 and notif 99. "entreprise-12-345-Promo" calls sendNotification
     * with titre "Promo", idEntity 12 and idNotif "345", while "entreprise-12-345" passes a null
     * titre. A title holding a dash is cut at its first dash because only notif[3] is taken. A
     * message without "type" throws NullPointerException at split. For the handled kinds, fewer
     * than three parts throw ArrayIndexOutOfBoundsException and non-numeric ids throw
     * NumberFormatException.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // "type" is a dash-separated payload: kind-entityId-notifId[-title]
        String[] notif = remoteMessage.getData().get("type").split("-");
        Log.e("Merci jesus", notif[0]);
        if(notif[0].equals("transaction")) {
            Intent intent = new Intent(this, ValidationActivity.class);
            intent.putExtra("message", remoteMessage.getData().get("message"));
            intent.putExtra("id", Long.parseLong(notif[1]));
            intent.putExtra("notif", Long.parseLong(notif[2]));
            intent.putExtra("type", notif[0]);
            // NEW_TASK is required when starting an activity from a Service context. With
            // CLEAR_TASK it first clears any existing task for that activity, and NO_HISTORY below
            // keeps the screen out of the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // Opens the screen directly; no notification is posted for this kind.
            startActivity(intent);
        }
        else if(notif[0].equals("entreprise"))
            sendNotification(remoteMessage.getData().get("message"), notif[0], notif.length > 3 ? notif[3] : null, Long.parseLong(notif[1]), notif[2]);
        else if(notif[0].equals("virement")) {
            // Same extras and flags as the transaction branch; only the target screen differs.
            Intent intent = new Intent(this, VirementActivity.class);
            intent.putExtra("message", remoteMessage.getData().get("message"));
            intent.putExtra("id", Long.parseLong(notif[1]));
            intent.putExtra("notif", Long.parseLong(notif[2]));
            intent.putExtra("type", notif[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }

    /**
     * Branches on type, and only entreprise does network work; the other kinds build their
     * notification at once from the stored role. idNotif stays a String and is parsed inside each
     * branch, so for entreprise a malformed value throws only inside the callback, after the
     * fetch. titre may be null and is passed to setContentTitle as is.
     */
    private void sendNotification(final String message, final String type, final String titre, final long idEntity, final String idNotif) {
        Log.e("Merci jesus", "ok");
        // The role is read once, before any asynchronous work, and held in a final local so the
        // callback can capture it. A missing entry yields the empty default, which matches neither
        // user nor marchand, so chains ending in a plain else send it to the admin home.
        SharedPreferences preferences = getSharedPreferences("gag_preferences", MODE_PRIVATE);
        final String typeUser = preferences.getString("type", "");
        if(type.equals("entreprise")) {

            // enqueue returns at once and the result arrives later in onResponse or onFailure, so
            // sendNotification returns before any notification for this kind is posted.
            Call<Commerce> entreprise = Utils.retrofitBuilder().entreprise(idEntity);
            entreprise.enqueue(new Callback<Commerce>() {
                @Override
                public void onResponse(Call<Commerce> call, Response<Commerce> response) {
                    // Only status 206 (HTTP_PARTIAL) is acted on. Any other status, 200 included,
                    // posts nothing, and a failed request reaches the empty onFailure and also
                    // posts nothing.
                    if(response.code() == HttpURLConnection.HTTP_PARTIAL) {


                        // Exact, accent-sensitive match on the state: an activated business opens
                        // its own page, and any other state opens the home screen for the stored
                        // role.
                        if (response.body().getEtat().equals("activé")) {
                            Intent intent = new Intent(FirebaseMessagingService.this, AffichageMarchandActivity.class);
                            // The business id travels as marchandId and cat is sent empty; the
                            // notification id is parsed to a long here.
                            intent.putExtra("marchandId", idEntity);
                            intent.putExtra("cat", "");
                            intent.putExtra("notif", Long.parseLong(idNotif));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            // With request code 0 and FLAG_UPDATE_CURRENT, an existing
                            // PendingIntent for an equal intent (same target, extras ignored) is
                            // reused and its extras are replaced. An older notification pointing
                            // at the same screen then opens with these newer ids.
                            PendingIntent pendingIntent = PendingIntent.getActivity(FirebaseMessagingService.this, 0 /* Request code */, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            // The vibration pattern alternates wait and vibrate at 500 ms each,
                            // beginning with a wait. setLights asks for a blue blink of 1 ms on
                            // and 1 ms off, and auto-cancel removes the notification once it is
                            // tapped.
                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(FirebaseMessagingService.this)
                                    .setSmallIcon(R.mipmap.logo_gag)
                                    .setContentTitle(titre)
                                    .setContentText(message)
                                    .setAutoCancel(true)
                                    .setVibrate(new long[]{500, 500, 500, 500, 500})
                                    .setLights(Color.BLUE, 1, 1)
                                    .setSound(defaultSoundUri)
                                    .setContentIntent(pendingIntent);

                            NotificationManager notificationManager =
                                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            // Id 0 is shared with every other notify here and with
                            // FirebaseDataReceiver, so this replaces whichever of them was shown
                            // last.
                            notificationManager.notify(0, notificationBuilder.build());
                        }

                        else {
                            // Assigns the shared intent field. user and marchand get their own
                            // home screens, and every other role, including an empty one, gets the
                            // admin home.
                            if (typeUser.equals("user"))
                                intent = new Intent(FirebaseMessagingService.this, AccueilUserActivity.class);
                            else if (typeUser.equals("marchand"))
                                intent = new Intent(FirebaseMessagingService.this, AccueilMarchandActivity.class);
                            else
                                intent = new Intent(FirebaseMessagingService.this, AccueilAdminActivity.class);
                            // Parsing happens here inside the callback, so a non-numeric idNotif
                            // throws after the business was already fetched.
                            intent.putExtra("notif", Long.parseLong(idNotif));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                            PendingIntent pendingIntent = PendingIntent.getActivity(FirebaseMessagingService.this, 0 /* Request code */, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(FirebaseMessagingService.this)
                                    .setSmallIcon(R.mipmap.logo_gag)
                                    .setContentTitle(titre)
                                    .setContentText(message)
                                    .setAutoCancel(true)
                                    .setVibrate(new long[]{500, 500, 500, 500, 500})
                                    .setLights(Color.BLUE, 1, 1)
                                    .setSound(defaultSoundUri)
                                    .setContentIntent(pendingIntent);

                            NotificationManager notificationManager =
                                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            // Uses notificationId where the activated branch uses 0. Both are 0, so
                            // the two notifications replace each other.
                            notificationManager.notify(notificationId, notificationBuilder.build());
                        }
                    }
                }

                @Override
                public void onFailure(Call<Commerce> call, Throwable t) {

                }
            });
        }

        else if(type.equals("sugestion")) {
            // Same role routing as the entreprise fallback, built at once without a network call.
            if (typeUser.equals("user"))
                intent = new Intent(this, AccueilUserActivity.class);
            else if (typeUser.equals("marchand"))
                intent = new Intent(this, AccueilMarchandActivity.class);
            else
                intent = new Intent(this, AccueilAdminActivity.class);
            intent.putExtra("notif", Long.parseLong(idNotif));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.logo_gag)
                    .setContentTitle(titre)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{500, 500, 500, 500, 500})
                    .setLights(Color.BLUE, 1, 1)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        else if(type.equals("reset")) {
            // Routes only two roles: user to the user home and admin to AdministrationActivity,
            // not the admin home used by the other branches.
            if (typeUser.equals("user"))
                intent = new Intent(this, AccueilUserActivity.class);
            else if (typeUser.equals("admin"))
                intent = new Intent(this, AdministrationActivity.class);
            intent.putExtra("notif", Long.parseLong(idNotif));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.logo_gag)
                    .setContentTitle(titre)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{500, 500, 500, 500, 500})
                    .setLights(Color.BLUE, 1, 1)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        else if(type.equals("user")) {
            // Routing and notification are the same as in the sugestion branch; only the kind
            // string that selects this branch differs.
            if (typeUser.equals("user"))
                intent = new Intent(this, AccueilUserActivity.class);
            else if (typeUser.equals("marchand"))
                intent = new Intent(this, AccueilMarchandActivity.class);
            else
                intent = new Intent(this, AccueilAdminActivity.class);
            intent.putExtra("notif", Long.parseLong(idNotif));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.logo_gag)
                    .setContentTitle(titre)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{500, 500, 500, 500, 500})
                    .setLights(Color.BLUE, 1, 1)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Posts a notification that opens NotificationActivity, with a fixed title and the given body.
     * It has no vibration or lights and uses the same id 0 as the others.
     */
    private void createNotification(String messageBody, String type) {

        Intent intent = new Intent(this, NotificationActivity.class);
        // If NotificationActivity already sits in the task, CLEAR_TOP finishes the activities
        // above it and brings that instance forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resultIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_check_black_24dp)
                .setContentTitle("Transaction Global Achat Gratuit")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(notificationSoundURI)
                .setContentIntent(resultIntent);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, mNotificationBuilder.build());
    }
}
