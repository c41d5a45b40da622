/*
 * Exercises the customer's jobs from the real screens. home() registers USER, accepts the
 * convention and opens AccueilUserActivity. merchant() and createMerchant add merchants, and
 * sale() adds pending 10000 F CFA sales at 5 %, each worth 500. drawer() switches the home's
 * fragment, and lists are read with count(), row() and text(), with asynchronous loads awaited
 * through waitFor. Some tests hold the server's lock, or point the "gag.baseUrl" property at a
 * silent or other port, to control when requests answer or fail; they point it back at the backend
 * afterwards.
 */
package com.selnolix.globalachatgratuit;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.selnolix.globalachatgratuit.activities.AccueilUserActivity;
import com.selnolix.globalachatgratuit.activities.AffichageMarchandActivity;
import com.selnolix.globalachatgratuit.activities.ConventionActivity;
import com.selnolix.globalachatgratuit.activities.ProfilActivity;
import com.selnolix.globalachatgratuit.activities.SoldeActivity;
import com.selnolix.globalachatgratuit.activities.SoldeUserActivity;
import com.selnolix.globalachatgratuit.activities.TransactionActivity;
import com.selnolix.globalachatgratuit.activities.TransactionUserMarchandActivity;
import com.selnolix.globalachatgratuit.models.Commerce;
import com.selnolix.globalachatgratuit.models.Transaction;
import com.selnolix.globalachatgratuit.models.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The customer's jobs, each from his home (reached from the start) through the real screens. */
public class UserJobsTest extends AppTest {
    /**
     * USER is the customer signed in by home(); OTHER is a second customer whose sales must stay
     * out of USER's lists and totals.
     */
    private static final String USER = "771234567";
    private static final String OTHER = "772222222";

    /**
     * Holds the gallery image for the profile test and is emptied after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theAcceptedConventionLeadsHomeNowAndOnEveryStart() {
        Activity convention = open(register(USER));
        assertEquals(ConventionActivity.class, convention.getClass());
        convention.findViewById(R.id.btn_valider).performClick();
        waitFor(convention::isFinishing);
        assertEquals(AccueilUserActivity.class.getName(), started(convention).getComponent().getClassName());
        // Once the convention is accepted, the start resolves straight to the home.
        assertEquals(AccueilUserActivity.class.getName(), launch().getComponent().getClassName());
        // the server keeps it: a new install of the same phone skips the convention
        prefs().edit().clear().commit();
        assertEquals(AccueilUserActivity.class.getName(), register(USER).getComponent().getClassName());
    }

    @Test
    public void theBalanceBehindThePinSumsTheValidatedRebates() {
        AccueilUserActivity home = home();
        Commerce shop = merchant("661111111", "Boutique A");
        // One validated sale (500) and one pending sale; the balance must count only the validated
        // one, so 500.0 and not 1000.0.
        call(api().validerTransaction(sale(USER, shop).getId()));
        sale(USER, shop);
        drawer(home, R.id.nav_solde);
        pin("1234");
        Intent balance = started(home);
        assertEquals(SoldeActivity.class.getName(), balance.getComponent().getClassName());
        View root = open(balance).getWindow().getDecorView();
        waitFor(() -> text(root, R.id.bonis).equals("500.0 F CFA"));

        drawer(home, R.id.nav_solde);
        // The drawer item opens the PIN dialog again, and this time a wrong PIN is typed.
        Dialog wrong = pin("9999");
        assertEquals("Erreur! Veuillez renseigner le bon code", snackbar(wrong.getWindow().getDecorView()));
        // A wrong PIN starts nothing: the last started intent is still the first balance screen.
        assertSame(balance, started(home));
    }

    @Test
    public void twoPendingTransactionsOfMyListAreValidatedOneAfterTheOther() {
        AccueilUserActivity home = home();
        Commerce shop = merchant("661111111", "Boutique A");
        // Four sales: one cancelled, one validated, two pending; the list shows the newest first,
        // so rows 0 and 1 are pending, row 2 validated and row 3 cancelled.
        call(api().annulerTransaction(sale(USER, shop).getId()));
        call(api().validerTransaction(sale(USER, shop).getId()));
        sale(USER, shop);
        sale(USER, shop);
        RecyclerView list = drawer(home, R.id.nav_transaction).getView().findViewById(R.id.ent_trans_list);
        waitFor(() -> count(list) == 4);
        assertEquals("En attente", text(row(list, 0), R.id.statut));
        assertEquals("Validé", text(row(list, 2), R.id.statut));
        assertEquals("Annulé", text(row(list, 3), R.id.statut));
        Dialog before = ShadowDialog.getLatestDialog();
        // Tapping a validated row must open no dialog, so the latest dialog stays the same object.
        tap(list, 2);
        assertSame(before, ShadowDialog.getLatestDialog());
        validate(list, 0);
        // then the merchant can be rated
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.section_action).endsWith("Boutique A"));
        // after the reload, the row just validated opens nothing and the next one a single dialog
        int shown = ShadowDialog.getShownDialogs().size();
        // After the reload row 0 is validated, so a tap adds no shown dialog.
        tap(list, 0);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        validate(list, 1);
        // the one validated before and the two validated here
        assertEquals(3, call(api().listTransUser(prefs().getLong("id", 0))).stream().filter(t -> t.getStatut().equals("validé")).count());
    }

    /** Taps a pending row: exactly one validation dialog opens; confirms it and waits for the row to read Validé. */
    private void validate(RecyclerView list, int position) {
        // Checks that a tap opens exactly one dialog before using the latest one.
        oneDialogForATap(list, position);
        Dialog validation = ShadowDialog.getLatestDialog();
        validation.findViewById(R.id.btn_valider).performClick();
        // The dialog closes first; the list then reloads, and requiring four rows avoids reading a
        // half-rebuilt list.
        waitFor(() -> !validation.isShowing());
        // Matching the position's status shows the reload came after the server's change.
        waitFor(() -> count(list) == 4 && text(row(list, position), R.id.statut).equals("Validé"));
    }

    @Test
    public void aValidationAnsweredOnceIHaveLeftMyTransactionsIsKept() {
        AccueilUserActivity home = home();
        Transaction pending = sale(USER, merchant("661111111", "Boutique A"));
        tap(drawer(home, R.id.nav_transaction).getView().findViewById(R.id.ent_trans_list), 0);
        Dialog validation = ShadowDialog.getLatestDialog();
        // The click sends the validation, and the dialog is cancelled and the home moved to
        // notifications before its answer arrives.
        validation.findViewById(R.id.btn_valider).performClick();
        validation.cancel();
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_notif));
        home.getSupportFragmentManager().executePendingTransactions();
        AdminJobsTest.answered();
        // The server still records the validation, for the same pending transaction.
        assertEquals("validé", call(api().listTransUser(prefs().getLong("id", 0))).get(0).getStatut());
        assertEquals(pending.getId(), call(api().listTransUser(prefs().getLong("id", 0))).get(0).getId());
    }

    @Test
    public void myTransactionsOfAPeriodFilteredByStatus() {
        AccueilUserActivity home = home();
        Commerce shop = merchant("661111111", "Boutique A");
        call(api().validerTransaction(sale(USER, shop).getId()));
        sale(USER, shop);
        // OTHER buys at the same shop; his sale must appear in none of USER's figures.
        call(api().registrer(OTHER, null));
        sale(OTHER, shop);
        drawer(home, R.id.nav_periode);
        SoldeUserActivity all = (SoldeUserActivity) open(started(home));
        // Choosing the weekly menu item stores 1 under "duree" and restarts the screen, so the old
        // instance finishes and a new one is opened.
        assertTrue(shadowOf(all).clickMenuItem(R.id.hebdo));
        assertEquals(1, prefs().getInt("duree", 0));
        assertTrue(all.isFinishing());
        SoldeUserActivity week = (SoldeUserActivity) open(started(all));
        // the customer's own balance and transactions, not the admin's
        Fragment solde = week.getSupportFragmentManager().findFragmentById(R.id.mainframe);
        waitFor(() -> text(solde.getView(), R.id.bonis).equals("500.0 F CFA"));
        solde.getView().findViewById(R.id.btn_transactions).performClick();
        idle();
        View view = solde.getChildFragmentManager().findFragmentById(R.id.solde_frame).getView();
        RecyclerView list = view.findViewById(R.id.list);
        // Two rows and 1000.0 are USER's two sales of 500; OTHER's sale is left out.
        waitFor(() -> count(list) == 2 && text(view, R.id.total).equals("1000.0 F CFA"));
        Spinner status = view.findViewById(R.id.type);
        // Position 1 of the status spinner filters validated rows and position 2 pending ones, as
        // the row states checked below show.
        status.setSelection(1);
        waitFor(() -> count(list) == 1 && text(row(list, 0), R.id.etat).equals("Validé"));
        assertEquals("500.0 F CFA", text(view, R.id.total));
        status.setSelection(2);
        waitFor(() -> count(list) == 1 && text(row(list, 0), R.id.etat).equals("En attente"));
        // validating it reloads the list, whose newer pending row then opens one dialog
        sale(USER, shop);
        tap(list, 0);
        dialog().findViewById(R.id.btn_valider).performClick();
        // Three rows show that the reload after validation, which brings the new sale, has come.
        waitFor(() -> count(list) == 3);
        oneDialogForATap(list, 0);
    }

    /** The totals' and the transactions' tabs: the request of a status left for another one fails after the other one's answer, and changes nothing. */
    @Test
    public void aLateFailureForAStatusLeftMeanwhileLeavesTheChosenOneShown() throws IOException {
        AccueilUserActivity home = home();
        Commerce shop = merchant("661111111", "Boutique A");
        // One validated and two pending sales: the unfiltered total is 1500, validated 500,
        // pending 1000.
        call(api().validerTransaction(sale(USER, shop).getId()));
        sale(USER, shop);
        sale(USER, shop);
        drawer(home, R.id.nav_periode);
        SoldeUserActivity solde = (SoldeUserActivity) open(started(home));
        Fragment soldeFragment = solde.getSupportFragmentManager().findFragmentById(R.id.mainframe);
        // The same race is played on the totals tab, then on the transactions tab.
        for (int tab : new int[]{R.id.btn_total, R.id.btn_transactions}) {
            soldeFragment.getView().findViewById(tab).performClick();
            idle();
            View view = soldeFragment.getChildFragmentManager().findFragmentById(R.id.solde_frame).getView();
            waitFor(() -> text(view, R.id.total).equals("1500.0 F CFA"));
            // Earlier requests must be finished before the base URL changes, or they would go to
            // the silent port.
            settle();
            Spinner status = view.findViewById(R.id.type);
            // The validated filter is asked of the silent port and only shows the loading view;
            // the pending filter then answers 1000.0 from the backend.
            failingLate(() -> {
                status.setSelection(1);
                waitFor(() -> view.findViewById(R.id.loading).getVisibility() == View.VISIBLE);
            }, () -> {
                status.setSelection(2);
                waitFor(() -> text(view, R.id.total).equals("1000.0 F CFA"));
            });
            // After the first request fails late, the pending total remains and no error snackbar
            // appears.
            assertEquals("1000.0 F CFA", text(view, R.id.total));
            assertNull(snackbar(solde.getWindow().getDecorView()));
        }
    }

    /** Runs the first step against a port that leaves its requests unanswered, the second against the backend; then the first step's requests fail. */
    private void failingLate(Runnable unanswered, Runnable answered) throws IOException {
        // Port 0 gives a free port, with a backlog of 10, on loopback; connections are accepted by
        // the system but never answered, so requests hang.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // Requests made while the property points here go to the silent socket.
            System.setProperty("gag.baseUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            unanswered.run();
            // Restored before the second step so that step, and all later ones, reach the backend.
            System.setProperty("gag.baseUrl", "http://127.0.0.1:" + server.getPort() + "/");
            answered.run();
        }
        settle();
    }

    @Test
    public void myPeriodsAndMyProfileShowOnceWhenTheDeviceTurns() {
        AccueilUserActivity home = home();
        drawer(home, R.id.nav_periode);
        // turned() must give 1 for each screen: it shows once after the device turns.
        assertEquals(1, turned(started(home)));
        drawer(home, R.id.nav_profil);
        assertEquals(1, turned(started(home)));
    }

    /**
     * My totals per merchant, then my transactions grouped by merchant, in one run: the list type that the totals store (an int) and the
     * one that the transaction lists read (a String) must stay under two keys.
     */
    @Test
    public void myTotalsPerMerchantThenMyTransactionsGroupedByMerchant() {
        AccueilUserActivity home = home();
        Commerce a = merchant("661111111", "Boutique A");
        // B and C share the category that merchant() added, so it is not added again.
        Commerce b = createMerchant("662222222", "Boutique B", "Alimentation", 5f, 10f);
        Commerce c = createMerchant("663333333", "Boutique C", "Alimentation", 5f, 10f);
        call(api().validerTransaction(sale(USER, a).getId()));
        sale(USER, b);
        sale(USER, b);
        call(api().registrer(OTHER, null));
        // C is sold only to OTHER, so USER's per-merchant totals have two rows: A 500 and B 1000,
        // total 1500.
        sale(OTHER, c);

        drawer(home, R.id.nav_periode);
        SoldeUserActivity solde = (SoldeUserActivity) open(started(home));
        View totals = totals(solde);
        RecyclerView perMerchant = totals.findViewById(R.id.list);
        waitFor(() -> count(perMerchant) == 2);
        assertEquals("1500.0 F CFA", text(totals, R.id.total));
        // The row order is not fixed, so B's row is located by name.
        int rowB = text(row(perMerchant, 0), R.id.nom).equals("Boutique B") ? 0 : 1;
        assertEquals("1000.0 F CFA", text(row(perMerchant, rowB), R.id.solde));
        // a status that fails to load, then Réessayer: the list reloads, and a tap starts one screen
        System.setProperty("gag.baseUrl", "http://127.0.0.1:9/");
        ((Spinner) totals.findViewById(R.id.type)).setSelection(1);
        waitFor(() -> snackbar(totals.getRootView()) != null);
        // The backend is restored before Réessayer, so the retried load succeeds.
        System.setProperty("gag.baseUrl", "http://127.0.0.1:" + server.getPort() + "/");
        totals.getRootView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        settle();
        Intent before = started(solde);
        tap(perMerchant, rowB);
        // Taking the next started intent consumes it; the last started one being still the same
        // object shows that the tap started only one screen.
        Intent intent = shadowOf(solde).getNextStartedActivity();
        assertSame("one screen a tap", before, started(solde));
        assertEquals("Boutique B", intent.getStringExtra("entrepriseNom"));
        TransactionUserMarchandActivity ofB = (TransactionUserMarchandActivity) open(intent);
        RecyclerView listB = ofB.findViewById(R.id.list);
        // B's screen lists USER's two sales there, worth 1000.0 together.
        waitFor(() -> count(listB) == 2);
        assertEquals("Boutique B", text(row(listB, 1), R.id.marchand));
        assertEquals("1000.0 F CFA", text(ofB.getWindow().getDecorView(), R.id.total));

        RecyclerView mine = drawer(home, R.id.nav_transaction).getView().findViewById(R.id.ent_trans_list);
        // Three rows: A's validated sale and B's two; OTHER's sale at C is excluded.
        waitFor(() -> count(mine) == 3);
        RecyclerView grouped = drawer(home, R.id.nav_entreprise).getView().findViewById(R.id.transaction_list);
        // Grouped by merchant, USER's sales give one row for A and one for B.
        waitFor(() -> count(grouped) == 2);
        tap(grouped, 0);
        Intent all = started(home);
        assertEquals(TransactionActivity.class.getName(), all.getComponent().getClassName());
        RecyclerView transactions = open(all).findViewById(R.id.ent_trans_list);
        waitFor(() -> count(transactions) == 3);
        // In the customer's own list the per-user block is hidden.
        assertEquals(View.GONE, row(transactions, 0).findViewById(R.id.block_user).getVisibility());
    }

    /** A merchant's transactions on a slow network: until its answer, B's screen shows none of A's transactions; Valider validates the row tapped. */
    @Test
    public void beforeItsAnswerAMerchantsScreenShowsOnlyItsCachedTransactionsAndValidatesTheRowTapped() {
        AccueilUserActivity home = home();
        sale(USER, merchant("661111111", "Boutique A"));
        Commerce b = createMerchant("662222222", "Boutique B", "Alimentation", 5f, 10f);
        Transaction tapped = sale(USER, b);
        drawer(home, R.id.nav_periode);
        SoldeUserActivity solde = (SoldeUserActivity) open(started(home));
        RecyclerView perMerchant = totals(solde).findViewById(R.id.list);
        waitFor(() -> count(perMerchant) == 2);
        // Two rows, so 1 - rowA is B's row.
        int rowA = text(row(perMerchant, 0), R.id.nom).equals("Boutique A") ? 0 : 1;
        tap(perMerchant, rowA);
        RecyclerView listA = open(started(solde)).findViewById(R.id.list);
        waitFor(() -> count(listA) == 1);
        tap(perMerchant, 1 - rowA);
        Intent ofB = started(solde);
        RecyclerView listB, again;
        synchronized (server) { // the backend answers under its own lock: held here, B's list comes after
            listB = open(ofB).findViewById(R.id.list);
            // -1 means no adapter or a hidden list: before its answer, B's screen shows none of
            // A's transactions.
            assertEquals(-1, count(listB));
        }
        waitFor(() -> count(listB) == 1);
        Transaction later = sale(USER, b);
        // With the lock held, the reopened screen shows only the cached single row, so the tap
        // targets tapped and not the later sale.
        synchronized (server) {
            again = open(ofB).findViewById(R.id.list);
            tap(again, 0);
        }
        Dialog validation = ShadowDialog.getLatestDialog();
        // Once the lock is released the list refreshes to two rows while the dialog stays open;
        // Valider must still validate the tapped row.
        waitFor(() -> count(again) == 2);
        validation.findViewById(R.id.btn_valider).performClick();
        waitFor(() -> !validation.isShowing());
        // Only the tapped sale is validated; the later one stays pending.
        for (Transaction t : call(api().listTransUser(prefs().getLong("id", 0))))
            assertEquals(t.getId() == tapped.getId() ? "validé" : "attente", t.getStatut());
        // the validation reloaded the list: the later sale opens one dialog
        oneDialogForATap(again, 0);
    }

    @Test
    public void aRatingGivenOnTheMerchantPageShowsThere() {
        // The merchant exists before the home opens, so the home's merchant list loads it.
        Commerce shop = merchant("661111111", "Boutique A");
        AccueilUserActivity home = home();
        RecyclerView merchants = home.findViewById(R.id.marchand_list);
        waitFor(() -> count(merchants) == 1);
        tap(merchants, 0);
        AffichageMarchandActivity page = (AffichageMarchandActivity) open(started(home));
        View root = page.getWindow().getDecorView();
        // Before any rating the note field invites one.
        assertEquals("Donner Votre avis", text(root, R.id.note));
        root.findViewById(R.id.note).performClick();
        Dialog rating = ShadowDialog.getLatestDialog();
        View dialog = rating.getWindow().getDecorView();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(4);
        dialog.findViewById(R.id.btn_valider).performClick();
        // A rating without a comment is refused before any request.
        assertEquals("Veuillez ajouter un commentaire", snackbar(dialog));
        type(dialog, R.id.commentaire, "Accueil chaleureux");
        dialog.findViewById(R.id.btn_valider).performClick();
        waitFor(() -> "Avis donné avec succès".equals(snackbar(dialog)));
        dialog.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Four stars show as "Bien", and the comment appears on the page after the success action.
        assertEquals("Bien", text(root, R.id.note));
        assertEquals("Accueil chaleureux", text(root, R.id.comment));
        assertEquals(4f, call(api().checkNote(shop.getId(), prefs().getLong("id", 0))).getNote(), 0f);
    }

    @Test
    public void aSuggestedMerchantJoinsMySuggestionsButNotWithoutAName() {
        AccueilUserActivity home = home();
        // This drawer item both shows the suggestions fragment and opens the add dialog.
        Fragment suggestions = drawer(home, R.id.nav_sugestion);
        Dialog add = ShadowDialog.getLatestDialog();
        View dialog = add.getWindow().getDecorView();
        type(dialog, R.id.tel, "664444444");
        dialog.findViewById(R.id.btn_valider).performClick();
        // A missing name is flagged on the field itself, and nothing reaches the server.
        assertEquals("Veuillez renseigner le nom du marchand", ((EditText) dialog.findViewById(R.id.nom)).getError().toString());
        assertTrue(call(api().listSugestion("" + prefs().getLong("id", 0))).isEmpty());
        type(dialog, R.id.nom, "Pharmacie du Port");
        dialog.findViewById(R.id.btn_valider).performClick();
        waitFor(() -> "Suggestion enregistrée avec succès".equals(snackbar(dialog)));
        dialog.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // The success action closes the dialog, and the list then reloads with the new suggestion.
        assertTrue(!add.isShowing());
        RecyclerView list = suggestions.getView().findViewById(R.id.sugestion_list);
        waitFor(() -> count(list) == 1);
        assertEquals("Nom du Marchand: Pharmacie du Port", text(row(list, 0), R.id.nom));
        assertEquals("664444444", text(row(list, 0), R.id.telephone));
    }

    @Test
    public void myProfileIsSavedWithAPhotoFromTheGalleryButNotWithAWrongEmail() throws Exception {
        AccueilUserActivity home = home();
        drawer(home, R.id.nav_profil);
        ProfilActivity profil = (ProfilActivity) open(started(home));
        View root = profil.getWindow().getDecorView();
        type(root, R.id.nom, "Dossou");
        type(root, R.id.prenom, "Afi");
        // "afi@example" has no dot after the at sign and is refused; nothing is saved, so the
        // server's nom stays null.
        type(root, R.id.email, "afi@example");
        root.findViewById(R.id.btn_valider).performClick();
        assertEquals("Veuillez entrer un email correct!", snackbar(root));
        assertNull(call(api().registrerValidate(USER)).getNom());
        type(root, R.id.email, "afi@example.com");
        // The photo field starts a pick for a result; the test answers it below.
        root.findViewById(R.id.photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profil).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File image = tmp.newFile("photo.png");
        // A 4 by 4 RGB PNG is a real image file whose bytes can be compared with what the backend
        // serves.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", image);
        Gallery.path = image.getPath();
        // The provider registered under authority "media" answers the content URI returned as the
        // pick result.
        Robolectric.buildContentProvider(Gallery.class).create("media");
        shadowOf(profil).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        root.findViewById(R.id.btn_valider).performClick();
        waitFor(() -> "Succès, Modification du profil effectué avec succès!".equals(snackbar(root)));

        User saved = call(api().registrerValidate(USER));
        assertEquals("Dossou Afi afi@example.com", saved.getNom() + " " + saved.getPrenom() + " " + saved.getEmail());
        // The saved photo URL is also kept in prefs, together with the new first name.
        assertEquals(saved.getPhoto(), prefs().getString("photo", ""));
        assertEquals("Afi", prefs().getString("prenom", ""));
        // Downloading the saved URL must give back the exact bytes of the picked file.
        try (InputStream served = new URL(saved.getPhoto()).openStream()) {
            assertArrayEquals(Files.readAllBytes(image.toPath()), served.readAllBytes());
        }
    }

    /** The gallery as the system's media provider answers it: the picked image's file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test sets the path before
         * registering it.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One DATA column with one row: every query, whatever its URI, projection or
            // selection, yields the picked path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The test never writes to the gallery, so insert, delete and update do nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** From the start: registration, the convention accepted, the customer's home. */
    private AccueilUserActivity home() {
        Activity convention = open(register(USER));
        convention.findViewById(R.id.btn_valider).performClick();
        // Accepting the convention finishes its screen; the home is the intent it started.
        waitFor(convention::isFinishing);
        return (AccueilUserActivity) open(started(convention));
    }

    /** The first merchant, in a new category (as the admin creates them). */
    private Commerce merchant(String phone, String nom) {
        // Adds the category on every call, so tests call merchant() once and use createMerchant
        // for more merchants in that category.
        call(api().addCategorie("Alimentation"));
        return createMerchant(phone, nom, "Alimentation", 5f, 10f);
    }

    /** A sale of 10000 F CFA at 5 %: a pending transaction giving 500 F CFA. */
    private static Transaction sale(String phone, Commerce shop) {
        // Returns the transaction the server created, so its id can be validated or cancelled
        // later.
        return call(api().addTransaction(phone, "10000", shop.getId(), 5f));
    }

    /** Taps a drawer item of the home and returns the fragment then shown in its mainframe. */
    private Fragment drawer(AccueilUserActivity home, int item) {
        // The listener is called directly instead of opening the drawer; idle() then commits the
        // fragment change.
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(item));
        idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.mainframe);
    }

    /** Types a PIN in the PIN dialog and confirms it; returns the dialog. */
    private Dialog pin(String pin) {
        // The latest dialog is the PIN dialog opened by the drawer item.
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.getWindow().getDecorView(), R.id.pin, pin);
        dialog.findViewById(R.id.btn_valider).performClick();
        // Either the dialog closes (PIN accepted) or a snackbar appears in it (refused).
        waitFor(() -> !dialog.isShowing() || snackbar(dialog.getWindow().getDecorView()) != null);
        return dialog;
    }

    /** The per-merchant totals that the period screen shows first. */
    private static View totals(SoldeUserActivity solde) {
        Fragment soldeFragment = solde.getSupportFragmentManager().findFragmentById(R.id.mainframe);
        // The period screen's fragment shows the per-merchant totals in its own child frame first.
        return soldeFragment.getChildFragmentManager().findFragmentById(R.id.solde_frame).getView();
    }

    private static int count(RecyclerView list) {
        // -1 tells an absent adapter or hidden list apart from a loaded empty list, which gives 0.
        return list.getAdapter() == null || list.getVisibility() != View.VISIBLE ? -1 : list.getAdapter().getItemCount();
    }

}
