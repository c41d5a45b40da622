/*
 * Drives the merchant side of the app end to end under Robolectric against the test server that
 * api() talks to. Each test seeds data through api() calls, opens the merchant home registered
 * with MERCHANT, works its drawer, dialogs and lists, then checks both the screens and what the
 * server stored. Before every test a Restaurant category and the shop "Chez Ali", with rates from
 * 2 to 10, are created and kept in shop. The helpers feed each other: shown() gives the home's
 * current fragment view, rows() waits on and lays out a list inside it, and confirm() closes a
 * form once its Snackbar appears.
 */
package com.selnolix.globalachatgratuit;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.selnolix.globalachatgratuit.activities.AccueilMarchandActivity;
import com.selnolix.globalachatgratuit.activities.ProfilMarchandActivity;
import com.selnolix.globalachatgratuit.fragments.TransactionMarchandFragment;
import com.selnolix.globalachatgratuit.models.Commerce;
import com.selnolix.globalachatgratuit.models.Transaction;
import com.selnolix.globalachatgratuit.models.User;
import com.selnolix.globalachatgratuit.models.Virement;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The merchant's jobs, each from a merchant that the admin created (server-side, the admin's has its own
 * test) and that then registered from the start; customers and their acts are set up server-side.
 */
public class MerchantJobsTest extends AppTest {
    /**
     * The merchant's own phone, plus two customer phones whose sales must stay apart in the lists.
     */
    private static final String MERCHANT = "771000001", CUSTOMER = "772000001", OTHER = "772000002";
    /**
     * Base64 text that pickPhoto decodes and writes as the content of the picked image file.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";
    /**
     * The shop created for MERCHANT before each test; its id keys the server queries and the prefs
     * entries read below.
     */
    private Commerce shop;

    /**
     * The category must exist before createMerchant files the shop under it; the last two
     * arguments set the 2 to 10 rate range that the sale form checks.
     */
    @Before
    public void createShop() {
        call(api().addCategorie("Restaurant"));
        shop = createMerchant(MERCHANT, "Chez Ali", "Restaurant", 2f, 10f);
    }

    /**
     * Registers MERCHANT and opens the screen it starts, which these tests expect to be the
     * merchant home.
     */
    private AccueilMarchandActivity home() {
        return (AccueilMarchandActivity) open(register(MERCHANT));
    }

    /**
     * Registers the customer with an empty second argument, records a sale of montant at rate 5
     * for the shop, and validates it only when asked. The Transaction returned is the validated
     * one in that case. Example: "1000" at 5 gives the 50.0 F CFA that the home shows.
     */
    private static Transaction sale(Commerce to, String customer, String montant, boolean validated) {
        call(api().registrer(customer, ""));
        Transaction t = call(api().addTransaction(customer, montant, to.getId(), 5f));
        return validated ? call(api().validerTransaction(t.getId())) : t;
    }

    /**
     * Calls the activity's drawer listener directly with the menu item, which is what a tap on
     * that NavigationView entry triggers.
     */
    private static void drawer(AccueilMarchandActivity home, int item) {
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(item));
    }

    /** The view of the fragment shown last in the home's mainframe. */
    private static View shown(AccueilMarchandActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.mainframe).getView();
    }

    /** The list once it holds that many rows, laid out as on a screen. */
    private RecyclerView rows(View root, int id, int count) {
        // The adapter is set and filled asynchronously, so the wait covers both a null adapter and
        // a partial count.
        RecyclerView list = root.findViewById(id);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        // Without a measure and layout the RecyclerView creates no child views, so getChildCount
        // and getChildAt would find nothing.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** Waits for the Snackbar with that text in the window, then taps its action. */
    private void confirm(View window, String text) {
        waitFor(() -> text.equals(snackbar(window)));
        // The Snackbar action button is found in the window's view tree; idle lets the work its
        // click posts run before the caller checks results.
        window.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
    }

    /** Taps the photo and answers the gallery pick with a media Uri whose DATA column names a small real image. */
    private static void pickPhoto(Activity screen) throws IOException {
        screen.findViewById(R.id.photo).performClick();
        // The click must start a pick for a result; that intent is kept so the result can be
        // delivered for it.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        // Inserting into MediaStore gives a real content Uri; its DATA column then names the file
        // path that the app reads.
        Uri uri = screen.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor row = screen.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            File image = new File(row.getString(0));
            // The folder named by DATA may not exist yet, and Files.write would fail without it.
            image.getParentFile().mkdirs();
            Files.write(image.toPath(), Base64.getDecoder().decode(PNG));
        }
        // Delivers the pick as a RESULT_OK reply, which reaches the screen's onActivityResult with
        // the Uri as data.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void theHomeListsMySalesFiltersThemAndShowsTheTotalsAndTheAmountToTransfer() {
        // Both sales are at rate 5: 1000 validated gives 50 and 2000 pending gives 100, so the
        // total is 150 while the amount to transfer counts only the validated 50.
        sale(shop, CUSTOMER, "1000", true);
        sale(shop, OTHER, "2000", false);
        View root = shown(home());
        assertEquals(2, rows(root, R.id.list, 2).getChildCount());
        assertEquals("150.0 F CFA", text(root, R.id.total));
        // The amount to transfer arrives separately from the list, so it is waited for instead of
        // read at once.
        waitFor(() -> text(root, R.id.bonis).equals("50.0 F CFA"));

        ((Spinner) root.findViewById(R.id.type)).setSelection(2);
        RecyclerView pending = rows(root, R.id.list, 1);
        waitFor(() -> text(root, R.id.total).equals("100.0 F CFA"));
        assertEquals(OTHER, text(pending.getChildAt(0), R.id.user));
        assertEquals("En attente", text(pending.getChildAt(0), R.id.etat));
    }

    @Test
    public void myHomeBusinessProfileAndReviewsShowOnceWhenTheDeviceTurns() {
        // turned reports how many times the screen from an intent shows after the device turns;
        // the home, the business profile and the reviews must each report 1.
        Intent start = register(MERCHANT);
        assertEquals(1, turned(start));
        AccueilMarchandActivity home = (AccueilMarchandActivity) open(start);
        drawer(home, R.id.nav_profil_marchand);
        assertEquals(1, turned(started(home)));
        drawer(home, R.id.nav_note);
        assertEquals(1, turned(started(home)));
    }

    /** Opens another shop's page from "Marchands", then comes back to the home. */
    private void visitAnotherShop(AccueilMarchandActivity home) {
        // A second shop makes the list hold two rows; the order of those rows is not fixed, so the
        // row to tap is chosen by its name.
        createMerchant("771000002", "Boutique Awa", "Restaurant", 2f, 10f);
        drawer(home, R.id.nav_marchand);
        idle();
        RecyclerView shops = rows(shown(home), R.id.marchand_list, 2);
        tap(shops, text(shops.getChildAt(0), R.id.nom).equals("Boutique Awa") ? 0 : 1);
        Activity page = open(started(home));
        assertEquals("Boutique Awa", text(page.getWindow().getDecorView(), R.id.nom));
        // Finishing the page brings the test back to the home, where the caller records sales
        // next.
        page.finish();
    }

    /** Records a sale for the customer from the form that opens, with the PIN when one is given. */
    private void addSale(Runnable open, String montant, String taux, String pin) {
        // The form opens with taux prefilled with the shop's minimum rate, 2.0, before it is
        // overwritten.
        open.run();
        View form = dialog();
        assertEquals("2.0", text(form, R.id.taux));
        type(form, R.id.tel, CUSTOMER);
        type(form, R.id.montant, montant);
        type(form, R.id.taux, taux);
        form.findViewById(R.id.btn_valider).performClick();
        // A rate above the shop's maximum brings a second dialog asking for the PIN before the
        // sale is sent.
        if (pin != null) {
            View confirm = dialog();
            type(confirm, R.id.pin, pin);
            confirm.findViewById(R.id.btn_valider).performClick();
        }
        // Success is seen as the "Succès" Snackbar in the form's window, and its action is tapped
        // to close the form.
        confirm(form, "Succès");
    }

    @Test
    public void salesInRangeAndAboveTheMaximumWithThePinAreMineAfterVisitingAnotherShop() {
        // Registers the customer whose phone the form takes.
        call(api().registrer(CUSTOMER, ""));
        AccueilMarchandActivity home = home();
        visitAnotherShop(home);
        // 4000 at 7.5, inside the 2 to 10 range, needs no PIN and earns 300.
        addSale(() -> drawer(home, R.id.nav_add_transaction), "4000", "7.5", null);
        // 1000 at 12 is above the maximum of 10, so the PIN step runs; it earns 120, and the two
        // sales together earn 420.
        addSale(() -> drawer(home, R.id.nav_add_transaction), "1000", "12", "1234");

        List<Transaction> sales = call(api().listTransEntreprise(shop.getId()));
        assertEquals(2, sales.size());
        assertEquals(CUSTOMER, sales.get(0).getUser().getTelephone());
        assertEquals(300f + 120f, sales.get(0).getSolde() + sales.get(1).getSolde(), 0);
        // A sale recorded by the merchant waits in the "attente" state for the customer.
        assertEquals("attente", sales.get(0).getStatut());
        // Each OK adds a new list over the last one: it hides and takes the touches of those under it
        Fragment after = home.getSupportFragmentManager().findFragmentById(R.id.mainframe);
        assertTrue(after instanceof TransactionMarchandFragment);
        assertEquals(2, rows(after.getView(), R.id.list, 2).getChildCount());
        assertEquals("420.0 F CFA", text(after.getView(), R.id.total));
        // The list on top must be opaque and clickable so that the lists left under it neither
        // show through nor get taps.
        assertEquals(PixelFormat.OPAQUE, after.getView().getBackground().getOpacity());
        assertTrue(after.getView().isClickable());
    }

    @Test
    public void anEmptyPhoneMyOwnNumberARateBelowTheMinimumOrNoNumberAreRefused() {
        // The customer is registered so that only the form's own checks can refuse the sale.
        call(api().registrer(CUSTOMER, ""));
        AccueilMarchandActivity home = home();
        drawer(home, R.id.nav_add_transaction);
        View form = dialog();
        // The checks run in order: empty phone, the merchant's own number, a rate below 2.0, and a
        // rate that is not a number, each giving its own Snackbar.
        type(form, R.id.montant, "1000");
        form.findViewById(R.id.btn_valider).performClick();
        assertEquals("Entrez le numéro de téléphone de l'utilisateur", snackbar(form));
        type(form, R.id.tel, MERCHANT);
        form.findViewById(R.id.btn_valider).performClick();
        assertEquals("Vous ne pouvez pas effectuer une transaction pour votre numéro", snackbar(form));
        type(form, R.id.tel, CUSTOMER);
        type(form, R.id.taux, "1.5");
        form.findViewById(R.id.btn_valider).performClick();
        assertEquals("Veuillez entrez un taux correct ( compris entre 2.0 % et 10.0 %", snackbar(form));
        type(form, R.id.taux, ".");
        form.findViewById(R.id.btn_valider).performClick();
        assertEquals("Entrez le taux de ristourne pour cette transaction", snackbar(form));
        // No refused attempt reaches the server.
        assertTrue(call(api().listTransEntreprise(shop.getId())).isEmpty());
    }

    @Test
    public void aPendingSaleOffersARemindByTextCallOrWhatsapp() {
        // One validated sale from OTHER, then three pending sales for CUSTOMER recorded through
        // the fab, for four rows in all.
        sale(shop, OTHER, "1000", true);
        call(api().registrer(CUSTOMER, ""));
        AccueilMarchandActivity home = home();
        View fab = shown(home).findViewById(R.id.fab);
        for (int recorded = 0; recorded < 3; recorded++)
            addSale(fab::performClick, "1000", "5", null);
        RecyclerView list = rows(shown(home), R.id.list, 4);
        // The count of dialogs shown so far is the baseline for checking that a tap opens exactly
        // one menu or none.
        int shown = ShadowDialog.getShownDialogs().size();
        // Row 3 holds the validated sale, so tapping it must open no menu.
        tap(list, 3);
        assertEquals("a validated sale needs no reminder", shown, ShadowDialog.getShownDialogs().size());
        Intent[] sent = new Intent[3];
        for (int choice = 0; choice < 3; choice++) {
            // Row 1 is a pending sale; its menu's entries 0, 1 and 2 start a text message, a dial
            // and a WhatsApp message.
            tap(list, 1);
            assertEquals("one menu a tap", ++shown, ShadowDialog.getShownDialogs().size());
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            menu.getListView().performItemClick(null, choice, choice);
            sent[choice] = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SENDTO, sent[0].getAction());
        assertEquals("smsto:" + CUSTOMER, sent[0].getDataString());
        assertTrue(sent[0].getStringExtra("sms_body").contains("valider votre transaction en attente"));
        assertEquals(Intent.ACTION_DIAL, sent[1].getAction());
        assertEquals("tel:" + CUSTOMER, sent[1].getDataString());
        // The WhatsApp entry starts a chooser that wraps the real intent in EXTRA_INTENT.
        Intent whatsapp = sent[2].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("smsto:" + CUSTOMER, whatsapp.getDataString());
    }

    @Test
    public void theAmountToTransferIsSentAfterConfirmingItsPeriod() throws Exception {
        sale(shop, CUSTOMER, "1000", true);
        // madeOn gives the sale the time that the confirmation text must show as the start of the
        // period.
        madeOn("2020-01-06 09:30");
        View root = shown(home());
        waitFor(() -> text(root, R.id.bonis).equals("50.0 F CFA"));
        root.findViewById(R.id.total_bonis).performClick();
        View confirm = dialog();
        // The period runs from the oldest sale not yet transferred to now (not twice the start)
        Virement open = new Gson().fromJson(prefs().getString("virement" + shop.getId(), null), Virement.class);
        assertEquals("Chez Ali Voulez vous vraiment virer la somme de 50.0 F CFA représentant les bonis de la periode allant du 2020-01-06 09:30 au " + open.getDateFin() + " ?", text(confirm, R.id.text_note));
        confirm.findViewById(R.id.btn_valider).performClick();
        waitFor(() -> "Virement effectué avec succès!".equals(snackbar(confirm)));

        // The server then holds one transfer of 50, still in the "attente" state.
        List<Virement> sent = call(api().listVirement("" + shop.getId()));
        assertEquals(1, sent.size());
        assertEquals(50f, sent.get(0).getMontant(), 0);
        assertEquals("attente", sent.get(0).getEtat());
    }

    @Test
    public void myTransfersListOnlyMine() {
        Commerce other = createMerchant("771000002", "Boutique Awa", "Restaurant", 2f, 10f);
        // Both shops get a validated sale of 1000 and a transfer sent for it, so only the shop
        // filter can keep the list to one row.
        for (Commerce c : new Commerce[]{shop, other}) {
            sale(c, CUSTOMER, "1000", true);
            call(api().envoyerVirement(call(api().checkVirement(c.getId())).getId()));
        }
        AccueilMarchandActivity home = home();
        drawer(home, R.id.nav_virement);
        idle();
        View root = shown(home);
        RecyclerView list = rows(root, R.id.list, 1);
        assertEquals("Chez Ali", text(list.getChildAt(0), R.id.marchand));
        assertEquals("50.0 F CFA", text(list.getChildAt(0), R.id.montant));
        // The total of transfers is hidden on the merchant's list.
        assertEquals(View.GONE, root.findViewById(R.id.total_virement).getVisibility());
    }

    @Test
    public void myBusinessProfileIsSavedWithAPhotoAndMyPosition() throws IOException {
        // The GPS provider is on and reports a fixed last position that the edit form is expected
        // to fill in.
        LocationManager gps = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(6.3654);
        here.setLongitude(2.4183);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        AccueilMarchandActivity home = home();
        drawer(home, R.id.nav_profil_marchand);
        // Built with a controller so the profile can be paused and resumed later to reload what
        // was saved.
        ActivityController<ProfilMarchandActivity> profile = Robolectric.buildActivity(ProfilMarchandActivity.class, started(home)).setup();
        profile.get().findViewById(R.id.btn_modifier).performClick();
        Activity edit = open(started(profile.get()));
        View form = edit.getWindow().getDecorView();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("6.3654", text(form, R.id.latitude));
        assertEquals("2.4183", text(form, R.id.longitude));
        pickPhoto(edit);
        type(form, R.id.description, "Grillades et jus frais");
        form.findViewById(R.id.btn_valider).performClick();
        confirm(form, "Succès, Modification du profil effectué avec succès!");
        // After a successful save the edit screen starts the merchant home.
        assertEquals(AccueilMarchandActivity.class.getName(), started(edit).getComponent().getClassName());

        Commerce saved = call(api().checkEntreprise(MERCHANT));
        assertEquals(6.3654f, saved.getLatitude(), 1e-4);
        assertEquals(2.4183f, saved.getLongitude(), 1e-4);
        // The uploaded photo is stored under /uploads/ on the test server.
        assertTrue(saved.getPhoto().startsWith("http://127.0.0.1:" + server.getPort() + "/uploads/"));
        // Pausing and resuming reloads the profile, which must show the saved description and
        // cache the photo URL in prefs.
        profile.pause().resume();
        View shown = profile.get().getWindow().getDecorView();
        assertEquals("Grillades et jus frais", text(shown, R.id.description));
        assertEquals("Chez Ali", text(shown, R.id.nom));
        assertEquals(saved.getPhoto(), prefs().getString("entreprisePhoto", ""));
    }

    @Test
    public void aClearedPositionIsRefusedWithAMessage() {
        AccueilMarchandActivity home = home();
        drawer(home, R.id.nav_profil_marchand);
        Activity profile = open(started(home));
        profile.findViewById(R.id.btn_modifier).performClick();
        View form = open(started(profile)).getWindow().getDecorView();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        type(form, R.id.latitude, "");
        form.findViewById(R.id.btn_valider).performClick();
        assertEquals("Veuillez entrer une latitude et une longitude correctes!", snackbar(form));
    }

    @Test
    public void aPromotionIAddShowsOnMyPage() throws IOException {
        AccueilMarchandActivity home = home();
        drawer(home, R.id.nav_profil);
        Activity profile = open(started(home));
        // The page's add menu item opens the promotion form.
        shadowOf(profile).clickMenuItem(R.id.add);
        Activity add = open(started(profile));
        View form = add.getWindow().getDecorView();
        type(form, R.id.nom, "Menu du jour -20%");
        type(form, R.id.description, "Tous les midis");
        pickPhoto(add);
        form.findViewById(R.id.btn_valider).performClick();
        // The form finishes itself after a successful send.
        waitFor(add::isFinishing);
        assertEquals("Succès, promotion ajoutée!", ShadowToast.getTextOfLatestToast());
        assertTrue(call(api().entreprise(shop.getId())).getPromotions().get(0).getImage().contains("/uploads/"));

        drawer(home, R.id.nav_marchand);
        idle();
        // The merchant's own shop is the only one listed, so row 0 opens its page.
        tap(rows(shown(home), R.id.marchand_list, 1), 0);
        View page = open(started(home)).getWindow().getDecorView();
        RecyclerView promotions = rows(page, R.id.list, 1);
        assertEquals("Menu du jour -20%", text(promotions.getChildAt(0), R.id.titre_promo));
        assertEquals("Tous les midis", text(promotions.getChildAt(0), R.id.description_promo));
    }

    @Test
    public void myReviewsListTheNoteACustomerLeft() {
        User customer = call(api().registrer(CUSTOMER, ""));
        // A rating of 4 must show as "Bien", with the customer's phone in the reviewer's name.
        call(api().addNote(customer.getId(), shop.getId(), 4f, "Très bon accueil"));
        AccueilMarchandActivity home = home();
        // Another shop's page is visited first; the reviews listed must still be this shop's.
        visitAnotherShop(home);
        drawer(home, R.id.nav_note);
        RecyclerView list = rows(open(started(home)).getWindow().getDecorView(), R.id.note_list, 1);
        assertEquals("Très bon accueil", text(list.getChildAt(0), R.id.comment));
        assertEquals("Bien", text(list.getChildAt(0), R.id.note));
        assertTrue(text(list.getChildAt(0), R.id.nameUser).contains(CUSTOMER));
    }

    @Test
    public void aGoodReviewInARowThatShowedABadOneWithAPhotoKeepsNeitherItsColourNorItsPhoto() {
        // Two reviews: 4 from CUSTOMER and 1 from OTHER, who also gets a profile photo.
        call(api().addNote(call(api().registrer(CUSTOMER, "")).getId(), shop.getId(), 4f, "Très bon accueil"));
        call(api().addNote(call(api().registrer(OTHER, "")).getId(), shop.getId(), 1f, "Trop cher"));
        call(api().addProfil(photo(), file("photo.png"), "Diop", "Awa", "", OTHER));
        AccueilMarchandActivity home = home();
        drawer(home, R.id.nav_note);
        // reused gives a row view that showed one review and now shows the other; it must show
        // "Bien" with neither the background nor the photo left over.
        View row = reused(rows(open(started(home)).getWindow().getDecorView(), R.id.note_list, 2), 0, 1);
        assertEquals("Bien", text(row, R.id.note));
        assertNull(row.findViewById(R.id.note).getBackground());
        assertEquals(R.drawable.ic_person_black_24dp, image(row, R.id.drawer_avatar));
    }
}
