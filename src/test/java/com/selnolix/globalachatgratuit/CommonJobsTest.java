/*
 * Robolectric tests that drive the app's screens against the per-test backend that AppTest starts.
 * They cover the jobs a customer shares with the other roles: start routing, number change, PIN,
 * notifications and the home menus. Most tests first build a registered customer who has accepted
 * the convention with customer(), then reach screens through nav() and next(). started() only
 * peeks at the queue of started activities, while next() pops it, so a test that waits with
 * started() and then reads with next() leaves the queue ready for the following start. Between
 * roles, the preferences are cleared so that registration and launch routing start over.
 */
package com.selnolix.globalachatgratuit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selnolix.globalachatgratuit.activities.AccueilAdminActivity;
import com.selnolix.globalachatgratuit.activities.AccueilMarchandActivity;
import com.selnolix.globalachatgratuit.activities.AccueilUserActivity;
import com.selnolix.globalachatgratuit.activities.ChangeActivity;
import com.selnolix.globalachatgratuit.activities.ConventionActivity;
import com.selnolix.globalachatgratuit.activities.NotificationActivity;
import com.selnolix.globalachatgratuit.activities.ProfilActivity;
import com.selnolix.globalachatgratuit.activities.RegistrerActivity;
import com.selnolix.globalachatgratuit.activities.SoldeActivity;
import com.selnolix.globalachatgratuit.models.Commerce;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The routing of the start, the number change, the PIN, the notifications and the home menus: the jobs every role shares, for a customer. */
public class CommonJobsTest extends AppTest {

    static final String CLIENT = "771234567";

    /** Registers a customer from the start and accepts the convention; returns the home's intent. */
    static Intent customer(AppTest test, String phone) {
        // AppTest.register returns the convention screen's intent for a new number; validating it
        // is what sends the customer on to a home.
        Activity convention = open(test.register(phone));
        convention.findViewById(R.id.btn_valider).performClick();
        test.waitFor(convention::isFinishing);
        // Peeked before the loop below pops every queued start, the home intent included.
        Intent home = test.started(convention);
        while (next(convention) != null) {
            // the screens started on the way are left behind
        }
        return home;
    }

    static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Selects a drawer item as a tap does. */
    static void nav(Activity home, int id) {
        // Calls the activity's own drawer listener instead of touching the drawer, so the home
        // must implement the listener or this cast throws.
        NavigationView.OnNavigationItemSelectedListener listener = (NavigationView.OnNavigationItemSelectedListener) home;
        listener.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(id));
    }

    static Intent next(Activity activity) {
        // Removes the intent it returns, so successive calls walk through the starts one by one
        // and null means the queue is empty.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lays the list out and returns its number of rows. */
    static int rows(RecyclerView list) {
        // A measure spec of 0 is UNSPECIFIED with size 0; the fixed layout that follows is what
        // lets the adapter's rows exist.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The count comes from the adapter, not from the laid-out children; a list with no adapter
        // yet counts 0, which keeps waitFor polling.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void theStartSendsEachRoleToItsScreen() {
        // Before acceptance, both the fresh registration and a later launch route to the
        // convention; only after the preference "convention" reads "lu" does launch go to the
        // customer home.
        assertEquals(ConventionActivity.class.getName(), name(register(CLIENT)));
        assertEquals(ConventionActivity.class.getName(), name(launch()));
        Activity convention = open(launch());
        convention.findViewById(R.id.btn_valider).performClick();
        waitFor(convention::isFinishing);
        assertEquals("lu", prefs().getString("convention", ""));
        assertEquals(AccueilUserActivity.class.getName(), name(launch()));

        // The merchant needs an existing category, and clearing the preferences makes the next
        // registration start from nothing, so routing follows the role the server reports for that
        // phone.
        call(api().addCategorie("Restaurant"));
        createMerchant("772222222", "Chez Ali", "Restaurant", 5, 10);
        prefs().edit().clear().commit();
        assertEquals(AccueilMarchandActivity.class.getName(), name(register("772222222")));
        assertEquals(AccueilMarchandActivity.class.getName(), name(launch()));

        prefs().edit().clear().commit();
        assertEquals(AccueilAdminActivity.class.getName(), name(registerAdmin()));
        assertEquals(AccueilAdminActivity.class.getName(), name(launch()));
    }

    @Test
    public void aCustomerChangesNumberFromTheProfileAndConfirmsTheNewCode() {
        Activity home = open(customer(this, CLIENT));
        // Kept to show at the end that the new number still belongs to the same account; 0 would
        // mean no id was stored.
        long id = prefs().getLong("id", 0);
        nav(home, R.id.nav_profil);
        Activity profil = open(next(home));
        assertEquals(ProfilActivity.class, profil.getClass());
        profil.findViewById(R.id.changerNumero).performClick();
        Activity change = open(next(profil));
        assertEquals(ChangeActivity.class, change.getClass());
        type(change.getWindow().getDecorView(), R.id.inputPhone, CLIENT);
        type(change.getWindow().getDecorView(), R.id.inputPhone1, "779876543");
        change.findViewById(R.id.btn_valider).performClick();
        waitFor(change::isFinishing);
        assertEquals("779876543", prefs().getString("telephone", ""));
        // "codeRecu" stays empty until the code sent to the new number is confirmed, and becomes
        // "oui" afterwards.
        assertEquals("", prefs().getString("codeRecu", ""));

        Activity confirm = open(started(change));
        assertEquals(RegistrerActivity.class, confirm.getClass());
        type(confirm.getWindow().getDecorView(), R.id.code, prefs().getString("code", ""));
        confirm.findViewById(R.id.btn_valider).performClick();
        waitFor(confirm::isFinishing);
        assertEquals(AccueilUserActivity.class.getName(), name(started(confirm)));
        assertEquals("oui", prefs().getString("codeRecu", ""));
        // Registering the new number again returns the existing account's id rather than a new
        // one.
        assertEquals(id, call(api().registrer("779876543", null)).getId());
    }

    @Test
    public void aNumberChangeIsRefusedForAWrongOldNumberOrATakenNewOne() {
        // Registered beforehand so that it counts as taken when offered as the new number.
        call(api().registrer("775555555", null));
        open(customer(this, CLIENT));
        Activity change = open(new Intent(context, ChangeActivity.class));
        View root = change.getWindow().getDecorView();
        type(root, R.id.inputPhone, "770000001");
        type(root, R.id.inputPhone1, "779876543");
        change.findViewById(R.id.btn_valider).performClick();
        // Read after a single idle with no wait, so the wrong old number is caught before any
        // answer from the network could arrive.
        assertEquals("L'ancien numéro renseigné n'est pas correct!", snackbar(root));

        type(root, R.id.inputPhone, CLIENT);
        type(root, R.id.inputPhone1, "775555555");
        change.findViewById(R.id.btn_valider).performClick();
        // A taken new number is refused by the backend; the screen shows only the connection
        // error, keeps the old phone and confirmed state, and starts nothing.
        waitFor(() -> "Erreur de connexion, veuillez réessayer.".equals(snackbar(root)));
        assertEquals(CLIENT, prefs().getString("telephone", ""));
        assertEquals("oui", prefs().getString("codeRecu", ""));
        assertNull(started(change));
    }

    /** Types a PIN in the latest PIN dialog and validates it. */
    static Dialog pin(String code) {
        // The latest dialog is returned so the caller can check whether it is still showing or
        // read its snackbar.
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.getWindow().getDecorView(), R.id.pin, code);
        dialog.findViewById(R.id.btn_valider).performClick();
        return dialog;
    }

    @Test
    public void theFirstPinIsSetAndTheRightPinOpensTheBalance() throws IOException {
        Activity home = open(customer(this, CLIENT));
        nav(home, R.id.nav_solde);
        // With no stored password, the first PIN typed becomes the PIN.
        Dialog first = pin("1234");
        waitFor(() -> started(home) != null);
        assertEquals(SoldeActivity.class.getName(), name(next(home)));
        assertTrue(!first.isShowing());
        assertEquals("1234", prefs().getString("password", ""));
        // The backend refusing a different PIN with 403 shows the first PIN was also saved on the
        // server.
        assertEquals(403, api().pass(CLIENT, "9999").execute().code());

        nav(home, R.id.nav_solde);
        pin("1234");
        // This waits for a new start, since next() above already popped the first one.
        waitFor(() -> started(home) != null);
        assertEquals(SoldeActivity.class.getName(), name(next(home)));
    }

    @Test
    public void aWrongOrEmptyPinOpensNothing() {
        // The PIN is set on the server before the app registers the phone, and the assertion below
        // shows the app picks it up into its preferences.
        call(api().registrer(CLIENT, null));
        call(api().pass(CLIENT, "1234"));
        Activity home = open(customer(this, CLIENT));
        assertEquals("1234", prefs().getString("password", ""));
        nav(home, R.id.nav_solde);
        Dialog dialog = pin("9999");
        assertEquals("Erreur! Veuillez renseigner le bon code", snackbar(dialog.getWindow().getDecorView()));
        // An empty PIN is caught on the field itself with an error, instead of a snackbar.
        pin("");
        assertEquals(context.getString(R.string.error_pin),
                ((android.widget.EditText) dialog.findViewById(R.id.pin)).getError().toString());
        idle();
        assertTrue(dialog.isShowing());
        assertNull(started(home));
    }

    @Test
    public void myNotificationsListTheRowTheServerCreated() {
        call(api().addCategorie("Restaurant"));
        Commerce ali = createMerchant("772222222", "Chez Ali", "Restaurant", 5, 10);
        Activity home = open(customer(this, CLIENT));
        // A purchase the merchant records for this customer is what makes the server create the
        // notification row.
        call(api().addTransaction(CLIENT, "10000", ali.getId(), 5f));
        nav(home, R.id.nav_notif);
        idle();
        RecyclerView list = home.findViewById(R.id.notif_list);
        waitFor(() -> rows(list) == 1);
        // The amount appears in float form, 10000 as "10000.0".
        assertTrue(text(row(list, 0), R.id.message).startsWith("Chez Ali a enregistré un achat de 10000.0 F CFA"));
        assertEquals("Non lue", text(row(list, 0), R.id.etat));

        // The standalone notification screen must list the same row as the home's drawer entry.
        Activity screen = open(new Intent(context, NotificationActivity.class));
        RecyclerView again = screen.findViewById(R.id.notif_list);
        waitFor(() -> rows(again) == 1);
        assertEquals(text(row(list, 0), R.id.message), text(row(again, 0), R.id.message));
    }

    @Test
    public void theHomeSharesTheAppShowsAboutAndOffers() {
        Activity home = open(customer(this, CLIENT));
        nav(home, R.id.nav_share);
        Intent chooser = next(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text travels inside the chooser as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=com.selnolix.globalachatgratuit"));

        shadowOf(home).clickMenuItem(R.id.apropos);
        ShadowDialog.getLatestDialog().findViewById(R.id.call).performClick();
        Intent dial = next(home);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The about dialog's call button opens the dialer on a fixed number instead of calling.
        assertEquals("tel:+22900000000", dial.getDataString());

        shadowOf(home).clickMenuItem(R.id.offre);
        android.app.AlertDialog offers = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        offers.getListView().performItemClick(null, 0, 0);
        assertEquals("market://details?id=com.globalserviceimmobilier.globalimmobilier", next(home).getDataString());
        // The offers dialog is opened again for the second item; positions 0 and 1 each open a
        // different link.
        shadowOf(home).clickMenuItem(R.id.offre);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("http://offres.example/", next(home).getDataString());
    }
}
