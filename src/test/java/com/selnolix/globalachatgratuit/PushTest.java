/*
 * Drives the app's push handling end to end. Each test first sets up backend state through api()
 * calls. It then builds a push whose "type" is either a server-written notification row's own type
 * or a string "entreprise-<merchant id>-<notification id>-<title>", and hands it to the messaging
 * service. Transaction and transfer pushes start a screen at once, which nextStarted reads from
 * the application. Entreprise pushes and data-receiver broadcasts post a system notification
 * instead, and tap opens it through its content intent. The tests then check the screen, the
 * server-side status and that the referenced notification row reads "lu".
 */
package com.selnolix.globalachatgratuit;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.selnolix.globalachatgratuit.FCM.FirebaseMessagingService;
import com.selnolix.globalachatgratuit.activities.AccueilAdminActivity;
import com.selnolix.globalachatgratuit.activities.AccueilUserActivity;
import com.selnolix.globalachatgratuit.activities.AffichageMarchandActivity;
import com.selnolix.globalachatgratuit.activities.NotificationActivity;
import com.selnolix.globalachatgratuit.activities.ValidationActivity;
import com.selnolix.globalachatgratuit.activities.VirementActivity;
import com.selnolix.globalachatgratuit.models.Commerce;
import com.selnolix.globalachatgratuit.models.Transaction;
import com.selnolix.globalachatgratuit.models.Virement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Acting on a push (FCM.FirebaseMessagingService, FCM.FirebaseDataReceiver): a transaction or a transfer validated from its push. */
public class PushTest extends AppTest {

    /** Hands a push to the app's messaging service, as the host does. */
    private void push(String type, String message) {
        // The push data carries just two keys: "type" holds the kind and ids that choose the
        // handling, and "message" holds the text that ends up on screen or in the notification.
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("message", message);
        // A fresh service is built and created for each push, and onMessageReceived is called
        // directly on the test thread, so no platform delivery is involved.
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** A merchant "Boutique" (phone 781111111, rates 5 to 10) in a new category. */
    private Commerce shop() {
        // The category must exist before createMerchant names it; each test calls shop() once.
        call(api().addCategorie("Alimentation"));
        return createMerchant("781111111", "Boutique", "Alimentation", 5, 10);
    }

    /** The user's notification row of that kind (the server writes one per event). */
    private static com.selnolix.globalachatgratuit.models.Notification row(long userId, String kind) {
        // Returns the first row, in the server's order, whose type starts with kind plus "-", e.g.
        // "transaction-..." for kind "transaction"; its type becomes a push type, and its id is
        // embedded in entreprise pushes.
        for (com.selnolix.globalachatgratuit.models.Notification n : call(api().listNotification(userId)))
            if (n.getType().startsWith(kind + "-"))
                return n;
        // A missing row fails the test right here rather than producing a malformed push.
        throw new AssertionError("no " + kind + " notification");
    }

    private List<Notification> posted() {
        // The shadow of the NotificationManager records what the app posted, so count, icon, title
        // and text can be checked without a device.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the only posted notification: the screen its intent names. */
    private Activity tap() {
        // Exactly one posting is required so that get(0) is the notification under test; the saved
        // Intent inside its PendingIntent is what a tap would deliver.
        waitFor(() -> posted().size() == 1);
        return open(shadowOf(posted().get(0).contentIntent).getSavedIntent());
    }

    /** Taps the confirm button of a validation screen and waits for the success message. */
    private void validate(Activity screen) {
        // The decor view covers the whole window, so both the button and the snackbar are found
        // from it.
        View root = screen.getWindow().getDecorView();
        root.findViewById(R.id.btn_valider).performClick();
        // The validation answer arrives asynchronously; polling for the success text ensures later
        // server reads see the new status.
        waitFor(() -> "Validation effectuée avec succès".equals(snackbar(root)));
    }

    /** The screen the service started. */
    private Intent nextStarted() {
        // The service has no activity of its own, so the screen it starts is recorded on the
        // Application's shadow.
        return shadowOf((Application) context).getNextStartedActivity();
    }

    @Test
    public void aTransactionPushOpensItsValidationScreenWhichValidatesItAndReadsTheNotification() {
        register("771234567");
        // register stores the server's user id in prefs; 0 would mean nothing was stored and row()
        // would find no rows.
        long userId = prefs().getLong("id", 0);
        Commerce shop = shop();
        Transaction t = call(api().addTransaction("771234567", "10000", shop.getId(), 5f));
        // Reusing the row's own type makes the push point at the exact notification the server
        // wrote for this transaction.
        push(row(userId, "transaction").getType(), "Achat de 10000 F CFA");

        Intent started = nextStarted();
        assertEquals(ValidationActivity.class.getName(), started.getComponent().getClassName());
        Activity screen = open(started);
        assertEquals("Achat de 10000 F CFA", text(screen.getWindow().getDecorView(), R.id.message));
        validate(screen);
        // Only one transaction exists, so get(0) is the one created above.
        Transaction validated = call(api().listTransUser(userId)).get(0);
        assertEquals(t.getId(), validated.getId());
        assertEquals("validé", validated.getStatut());
        assertEquals("lu", row(userId, "transaction").getEtat());
    }

    @Test
    public void aVirementPushOpensTheTransferScreenWhichValidatesTheTransfer() {
        registerAdmin();
        long adminId = prefs().getLong("id", 0);
        Commerce shop = shop();
        // A customer phone is registered so the sale below has a buyer, while the admin stays the
        // app's signed-in user.
        call(api().registrer("771234567", ""));
        // A validated 10000 sale at 5 % gives the shop a rebate; checkVirement then returns a
        // transfer for it, which envoyerVirement sends, producing the admin's "virement" row used
        // below.
        call(api().validerTransaction(call(api().addTransaction("771234567", "10000", shop.getId(), 5f)).getId()));
        Virement v = call(api().envoyerVirement(call(api().checkVirement(shop.getId())).getId()));
        push(row(adminId, "virement").getType(), "Boutique a envoyé un virement de 500 F CFA.");

        Intent started = nextStarted();
        assertEquals(VirementActivity.class.getName(), started.getComponent().getClassName());
        Activity screen = open(started);
        validate(screen);
        // The snackbar's action leads back to the admin's home, and unlike a customer's validation
        // no rating dialog follows.
        screen.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(AccueilAdminActivity.class.getName(), started(screen).getComponent().getClassName());
        assertNull("no rating dialog", ShadowDialog.getLatestDialog());
        // Only one transfer exists, so get(0) is v whatever the null filter selects.
        Virement validated = call(api().listVirement(null)).get(0);
        assertEquals(v.getId(), validated.getId());
        assertEquals("validé", validated.getEtat());
        assertEquals("lu", row(adminId, "virement").getEtat());
    }

    @Test
    public void anEntreprisePushForAnActiveMerchantPostsANotificationOpeningItsPage() {
        registerAdmin();
        long adminId = prefs().getLong("id", 0);
        Commerce shop = shop();
        // The suggestion gives the admin a "sugestion" row; its id is the push's second number,
        // and the last segment "Nouveau marchand" becomes the notification title asserted below.
        call(api().addSugestion(adminId, "Boutique", "781111111"));
        push("entreprise-" + shop.getId() + "-" + row(adminId, "sugestion").getId() + "-Nouveau marchand", "Boutique a rejoint GAG");

        waitFor(() -> posted().size() == 1);
        Activity page;
        // On a phone the first frame, and with it the admin's menu, comes before the merchant has
        // loaded: hold the server's answer back (it serves under its own lock) until that frame ran.
        synchronized (server) {
            page = tap();
            // While the lock is held, 100 ms of main-looper time lets the page's first frame run
            // before the merchant's answer can arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(R.mipmap.logo_gag, posted().get(0).getSmallIcon().getResId());
        assertEquals("Nouveau marchand", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(AffichageMarchandActivity.class, page.getClass());
        View root = page.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.nom).equals("Boutique"));
        assertEquals("Alimentation", text(root, R.id.categorie));
        assertEquals("Entre 5.0 %  et 10.0 % ", text(root, R.id.taux));
        // After the merchant has loaded, another 100 ms lets the toolbar menu be rebuilt for an
        // active merchant, whose third item is activer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(R.id.activer, ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().getItem(2).getItemId());
        // Marking the row read happens in the background after the page opens, so it is polled.
        waitFor(() -> row(adminId, "sugestion").getEtat().equals("lu"));
    }

    @Test
    public void anEntreprisePushForAnInactiveMerchantOpensTheRolesHome() {
        register("771234567");
        long userId = prefs().getLong("id", 0);
        Commerce shop = shop();
        call(api().addTransaction("771234567", "10000", shop.getId(), 5f));
        // Deactivation comes after the sale so the customer's "transaction" row already exists to
        // reference.
        call(api().desactiverEntreprise(shop.getId()));
        push("entreprise-" + shop.getId() + "-" + row(userId, "transaction").getId() + "-Marchand", "Boutique est fermé");

        Activity home = tap();
        assertEquals(AccueilUserActivity.class, home.getClass());
        waitFor(() -> row(userId, "transaction").getEtat().equals("lu"));
    }

    @Test
    public void anEntreprisePushWithoutATitleStillPostsItsNotification() {
        register("771234567");
        Commerce shop = shop();
        call(api().addTransaction("771234567", "10000", shop.getId(), 5f));
        // With only three segments the type has no title, yet the message still becomes the
        // notification text.
        push("entreprise-" + shop.getId() + "-" + row(prefs().getLong("id", 0), "transaction").getId(), "Boutique a rejoint GAG");
        assertEquals(AffichageMarchandActivity.class, tap().getClass());
        assertEquals("Boutique a rejoint GAG", posted().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aMerchantDeletedSinceThePushClosesItsPageWithAMessage() {
        register("771234567");
        long userId = prefs().getLong("id", 0);
        Commerce shop = shop();
        call(api().addTransaction("771234567", "10000", shop.getId(), 5f));
        push("entreprise-" + shop.getId() + "-" + row(userId, "transaction").getId() + "-Marchand", "Boutique");
        waitFor(() -> posted().size() == 1);
        // The merchant is deleted after the notification is posted but before the tap, so the page
        // loads a merchant that no longer exists.
        call(api().supprimerEntreprise(shop.getId()));

        Activity page = tap();
        waitFor(page::isFinishing);
        assertEquals("Erreur de connexion, veuillez réessayer.", snackbar(page.getWindow().getDecorView()));
    }

    @Test
    public void aBroadcastToTheDataReceiverPostsANotificationOpeningTheNotificationList() {
        register("771234567");
        Commerce shop = shop();
        call(api().addTransaction("771234567", "10000", shop.getId(), 5f));
        // The broadcast uses the messaging transport's receive action with the data as extras,
        // reaching the app's data receiver rather than the service.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", "user-1-2-Titre").putExtra("message", "Bonjour"));
        // Idling runs the receiver and whatever posting it triggers on the main looper.
        idle();

        Activity list = tap();
        assertEquals(NotificationActivity.class, list.getClass());
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.notif_list);
        // The list loads asynchronously; one item means only the sale's notification row is shown.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
    }
}
