/*
 * Drives the admin's screens under Robolectric against a local backend. Each test sets up data
 * server-side through call(api()...), acts through the UI, then checks both the screen and the
 * server's state. Helpers build the navigation path. home() registers and opens the admin home,
 * page() selects drawer items and reads the fragment in mainframe, and periods() goes through the
 * period menu that restarts SoldeAdminActivity. Several tests tap a row in a list shown from the
 * cache before the server's answer reorders it, then check that the action hits the tapped row.
 * Others leave a page before answers arrive and check that the server still received the change.
 */
package com.selnolix.globalachatgratuit;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnolix.globalachatgratuit.activities.AccueilAdminActivity;
import com.selnolix.globalachatgratuit.activities.AdministrationActivity;
import com.selnolix.globalachatgratuit.activities.AffichageMarchandActivity;
import com.selnolix.globalachatgratuit.activities.SoldeAdminActivity;
import com.selnolix.globalachatgratuit.activities.TransactionActivity;
import com.selnolix.globalachatgratuit.activities.TransactionMarchandActivity;
import com.google.gson.Gson;
import com.selnolix.globalachatgratuit.models.Commerce;
import com.selnolix.globalachatgratuit.models.Transaction;
import com.selnolix.globalachatgratuit.models.User;
import com.selnolix.globalachatgratuit.models.Virement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The admin's jobs, from the admin home (the admin phone registered and confirmed). */
public class AdminJobsTest extends AppTest {
    /**
     * This is the phone number that sale() and the suggestion tests register as the customer. It
     * is also asserted back as the text of the user column, so it must match exactly what the rows
     * display.
     */
    private static final String CUSTOMER = "772223344";

    /**
     * Each call registers again and builds a new activity. Tests that navigate further therefore
     * keep the returned instance instead of calling this twice.
     */
    private AccueilAdminActivity home() {
        return (AccueilAdminActivity) open(registerAdmin());
    }

    /** Selects a drawer item as a tap does and returns the page now in mainframe. */
    private View page(AccueilAdminActivity home, int item) {
        // The listener is invoked directly instead of clicking the drawer, so the drawer never
        // needs to be open. The idle step lets the fragment transaction run before mainframe is
        // read.
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(item));
        idle();
        return page(home);
    }

    /**
     * If no fragment sits in mainframe, getView is called on null and throws. That fails the test
     * at this point instead of returning an empty page.
     */
    private static View page(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainframe).getView();
    }

    /**
     * These cast-and-delegate overloads let a test name a list by its id under any root view. The
     * RecyclerView versions they call belong to the shared base test.
     */
    private static View row(View root, int list, int position) {
        return row((RecyclerView) root.findViewById(list), position);
    }

    private static void tap(View root, int list, int position) {
        tap((RecyclerView) root.findViewById(list), position);
    }

    /** A merchant (rates 2-5 %) in the first of two categories, made server-side. */
    private Commerce shop() {
        // Two categories are made so that the edit form's spinner has a real choice. The merchant
        // goes into the first one, which modifiesAMerchantFromItsPage then expects to see
        // preselected.
        call(api().addCategorie("Restaurants"));
        call(api().addCategorie("Boutiques"));
        return createMerchant("771112233", "Chez Awa", "Restaurants", 2, 5);
    }

    /** A registered customer's purchase at 5 %, recorded server-side; validated when asked. */
    private Transaction sale(Commerce shop, String montant, boolean valide) {
        // This runs on every sale, so a test with two sales registers the same number twice.
        call(api().registrer(CUSTOMER, null));
        // The 5 % rate gives the totals the tests expect: 10000 yields 500.0 F CFA, 4000 yields
        // 200.0 and 2000 yields 100.0.
        Transaction t = call(api().addTransaction(CUSTOMER, montant, shop.getId(), 5f));
        // Sales left unvalidated stay pending. Tests use them as the rows to filter by status or
        // to cancel.
        if (valide)
            call(api().validerTransaction(t.getId()));
        return t;
    }

    /** The period screen from the drawer, after choosing a period in its menu (it restarts itself). */
    private SoldeAdminActivity periods(AccueilAdminActivity home, int period) {
        // Selecting this drawer item starts SoldeAdminActivity, which is then built from the
        // intent the home launched.
        page(home, R.id.nav_solde);
        SoldeAdminActivity solde = (SoldeAdminActivity) open(started(home));
        // A PopupMenu supplies a real Menu to receive the options without needing a toolbar. The
        // null anchor does no harm because the popup is never shown.
        Menu menu = new PopupMenu(solde, null).getMenu();
        solde.onCreateOptionsMenu(menu);
        solde.onOptionsItemSelected(menu.findItem(period));
        // Picking a period finishes the screen and starts it again. The returned activity is
        // therefore the second instance, built from the restart intent.
        assertTrue(solde.isFinishing());
        return (SoldeAdminActivity) open(started(solde));
    }

    /** The merchant's page opened from the admin home's list. */
    private AffichageMarchandActivity merchantPage() {
        // The merchant exists before the home opens, so row 0 of the merchants list is Chez Awa.
        shop();
        AccueilAdminActivity home = home();
        tap(page(home), R.id.marchand_list, 0);
        AffichageMarchandActivity page = (AffichageMarchandActivity) open(started(home));
        // This lets the merchant page load its data before tests read its toolbar icons and its
        // rate text.
        idle();
        return page;
    }

    /**
     * Items are looked up in the toolbar's own menu, so the icon being checked is the one actually
     * shown there.
     */
    private static MenuItem menu(Activity activity, int item) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(item);
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the first merchant from the admin listing, read from the server so tests check what
     * the UI really saved.
     */
    private Commerce merchant() {
        return call(api().listEntreprise(0, 0, 0, "admin")).get(0);
    }

    /** From the merchants list's add button, a category made in the form's own category dialog. */
    private static void newCategory(View list, String libelle) {
        // Each click here opens a new dialog. The idle calls let it show before dialog() fetches
        // the latest one.
        list.findViewById(R.id.fab).performClick();
        idle();
        dialog().findViewById(R.id.add).performClick();
        idle();
        type(dialog(), R.id.libelle, libelle);
        dialog().findViewById(R.id.btn_valider).performClick();
    }

    /** The add-merchant form, once it offers the one category: Chez Awa in it, rates from tauxMin to 5 %. */
    private static View merchantForm(String tauxMin) {
        // The form is filled only once the spinner holds two entries, which happens with one
        // category made. Index 1 is the entry then selected.
        waitFor(() -> dialog().findViewById(R.id.categorie) != null && ((Spinner) dialog().findViewById(R.id.categorie)).getCount() == 2);
        View form = dialog();
        ((Spinner) form.findViewById(R.id.categorie)).setSelection(1);
        type(form, R.id.numero, "771112233");
        type(form, R.id.nom, "Chez Awa");
        type(form, R.id.siege, "Dakar");
        // The maximum is fixed at 5 and only the minimum varies. Passing 8 hits the
        // minimum-above-maximum refusal, while 2 lets the form through.
        type(form, R.id.tauxMax, "5");
        type(form, R.id.tauxMin, tauxMin);
        return form;
    }

    @Test
    public void createsAMerchantWithACategoryMadeOnTheWay() {
        View list = page(home());
        // This waits until the categories list is stored in preferences before opening the form.
        waitFor(() -> prefs().getString("listCategories", null) != null);
        newCategory(list, "Restaurants");
        // A minimum of 8 against a maximum of 5 must be refused with no merchant created, which
        // the empty server list below confirms.
        View form = merchantForm("8");
        form.findViewById(R.id.btn_valider).performClick();
        assertEquals("Entrez le taux de ristourne minimum doit etre inférieur au taux de ristourne maximum", snackbar(form));
        assertTrue(call(api().listEntreprise(0, 0, 0, "admin")).isEmpty());
        type(form, R.id.tauxMin, "2");
        form.findViewById(R.id.btn_valider).performClick();
        // The list reloads after a successful creation, and the new row appearing is the signal
        // that this has happened.
        waitFor(() -> row(list, R.id.marchand_list, 0) != null);
        assertEquals("Chez Awa", text(row(list, R.id.marchand_list, 0), R.id.nom));
        List<Commerce> all = call(api().listEntreprise(0, 0, 0, "admin"));
        assertEquals(1, all.size());
        assertEquals("Restaurants", all.get(0).getCategorie());
        assertEquals("771112233", all.get(0).getTelephone());
    }

    @Test
    public void modifiesAMerchantFromItsPage() {
        AffichageMarchandActivity page = merchantPage();
        page.onOptionsItemSelected(menu(page, R.id.modifier));
        // Three entries with the two categories from shop(). The spinner must load them before the
        // merchant's own category can be preselected.
        waitFor(() -> ((Spinner) dialog().findViewById(R.id.categorie)).getCount() == 3);
        View form = dialog();
        assertEquals("Modifier Marchand", text(form, R.id.section_action));
        assertEquals("Restaurants", ((Spinner) form.findViewById(R.id.categorie)).getSelectedItem());
        assertEquals("771112233", text(form, R.id.numero));
        // A lone dot is not a number. It must be refused with the same prompt used for a missing
        // maximum.
        type(form, R.id.tauxMax, ".");
        form.findViewById(R.id.btn_valider).performClick();
        assertEquals("Entrez le taux de ristourne maximum", snackbar(form));
        type(form, R.id.tauxMax, "5");
        type(form, R.id.nom, "Chez Awa et Fils");
        type(form, R.id.numero, "771112244");
        form.findViewById(R.id.btn_valider).performClick();
        // Saving closes the page and starts the admin home, showing the toast that the next lines
        // check.
        waitFor(page::isFinishing);
        assertEquals("Modification effectuée avec succès ! ", ShadowToast.getTextOfLatestToast());
        assertEquals(AccueilAdminActivity.class.getName(), started(page).getComponent().getClassName());
        assertEquals("Chez Awa et Fils", merchant().getNom());
        assertEquals("771112244", merchant().getTelephone());
        assertEquals("Restaurants", merchant().getCategorie());
    }

    @Test
    public void changesTheRatesBehindThePin() {
        AffichageMarchandActivity page = merchantPage();
        TextView taux = (TextView) page.findViewById(R.id.taux);
        // The merchant's rates of 2 and 5 show as 2.0 and 5.0, and the doubled space before et
        // must stay exactly as it is.
        assertEquals("Entre 2.0 %  et 5.0 % ", taux.getText().toString());
        taux.performClick();
        View form = dialog();
        type(form, R.id.tauxMin, ".");
        form.findViewById(R.id.btn_valider).performClick();
        assertEquals("Entrez le taux de ristourne minimum pour ce marchand", snackbar(form));
        // A minimum of 9 above a maximum of 3 is refused in the form. The next step swaps them to
        // 3 and 9 so the form passes and asks for the PIN.
        type(form, R.id.tauxMin, "9");
        type(form, R.id.tauxMax, "3");
        form.findViewById(R.id.btn_valider).performClick();
        assertEquals("Erreur! Taux minimum supérieur au taux maximum, Veullez corriger.", snackbar(form));
        type(form, R.id.tauxMin, "3");
        type(form, R.id.tauxMax, "9");
        form.findViewById(R.id.btn_valider).performClick();
        // The PIN dialog opens on top of the rate form, and idle lets it show so that dialog()
        // returns it. Meanwhile form still refers to the rate form, whose snackbar then reports
        // success.
        idle();
        type(dialog(), R.id.pin, "1234");
        dialog().findViewById(R.id.btn_valider).performClick();
        waitFor(() -> "Modification éffectuée succès".equals(snackbar(form)));
        assertEquals("Entre 3.0 %  et 9.0 % ", taux.getText().toString());
        // The server's values read back as the same 3.0 and 9.0 that the screen shows.
        assertEquals("3.0", merchant().getTauxMin());
        assertEquals("9.0", merchant().getTauxMax());
    }

    @Test
    public void deactivatesAMerchantAndTheIconShowsTheWayBack() {
        AffichageMarchandActivity page = merchantPage();
        // The cancel icon is shown while the merchant is active. After a deactivation, the same
        // item shows the check icon instead.
        assertEquals(R.drawable.ic_cancel_black_24dp, shadowOf(menu(page, R.id.activer).getIcon()).getCreatedFromResId());
        page.onOptionsItemSelected(menu(page, R.id.activer));
        assertEquals("Etes vous sur de vouloir désactiver le marchand Chez Awa", text(dialog(), android.R.id.message));
        yes();
        waitFor(page::isFinishing);
        assertEquals("Succès! Opération effectuée avec succès", ShadowToast.getTextOfLatestToast());
        assertEquals("désactivé", merchant().getEtat());
        // The page finishes and starts the home. That intent is opened here so the merchant can be
        // reached again from the list.
        AccueilAdminActivity home = (AccueilAdminActivity) open(started(page));
        waitFor(() -> prefs().getString("listMarchands0", "").contains("désactivé")); // the list's answer, not its cache
        tap(page(home), R.id.marchand_list, 0);
        // A fresh page for the same merchant must read the new state, or the icon and message
        // below would still offer deactivation.
        AffichageMarchandActivity again = (AffichageMarchandActivity) open(started(home));
        idle();
        assertEquals(R.drawable.ic_check_circle_black_24dp, shadowOf(menu(again, R.id.activer).getIcon()).getCreatedFromResId());
        again.onOptionsItemSelected(menu(again, R.id.activer));
        assertEquals("Etes vous sur de vouloir activer le marchand Chez Awa", text(dialog(), android.R.id.message));
        yes();
        waitFor(again::isFinishing);
        assertEquals("activé", merchant().getEtat());
    }

    @Test
    public void deletesAMerchant() {
        AffichageMarchandActivity page = merchantPage();
        // Deleting confirms through the same positive button. It then removes the merchant
        // server-side and returns to the home.
        page.onOptionsItemSelected(menu(page, R.id.supprimer));
        yes();
        waitFor(page::isFinishing);
        assertEquals("Succès! Le marchand Chez Awa a été supprimé avec succès", ShadowToast.getTextOfLatestToast());
        assertTrue(call(api().listEntreprise(0, 0, 0, "admin")).isEmpty());
        assertEquals(AccueilAdminActivity.class.getName(), started(page).getComponent().getClassName());
    }

    @Test
    public void listsAndRenamesCategories() {
        call(api().addCategorie("Restaurants"));
        call(api().addCategorie("Boutiques"));
        View list = page(home(), R.id.nav_categorie);
        tap(list, R.id.list, 1);
        View form = dialog();
        assertEquals("Modification de la catégorie", text(form, R.id.section_action));
        assertEquals("Boutiques", text(form, R.id.libelle));
        // A single space counts as blank, so the form refuses it with the missing-label message.
        type(form, R.id.libelle, " ");
        form.findViewById(R.id.btn_valider).performClick();
        assertEquals("Entrez le libellé de la catégorie", snackbar(form));
        type(form, R.id.libelle, "Mode");
        form.findViewById(R.id.btn_valider).performClick();
        // Waiting on row 1's label makes sure the reload after saving has rebuilt the list before
        // the next tap.
        waitFor(() -> "Mode".equals(text(row(list, R.id.list, 1), R.id.libelle)));
        // after the reload, one tap opens one dialog
        oneDialogForATap(list, R.id.list, 0);
        type(dialog(), R.id.libelle, "Cuisine");
        dialog().findViewById(R.id.btn_valider).performClick();
        waitFor(() -> "Cuisine".equals(text(row(list, R.id.list, 0), R.id.libelle)));
        // The server keeps the list's order: index 0 is Restaurants renamed Cuisine, and index 1
        // is Boutiques renamed Mode.
        assertEquals("Cuisine", call(api().listCategorie()).get(0).getLibelle());
        assertEquals("Mode", call(api().listCategorie()).get(1).getLibelle());
    }

    @Test
    public void listsAllTransactionsByPeriodAndStatusAndCancelsOne() {
        Commerce shop = shop();
        // One validated sale and one pending sale at 5 % give 500 and 200, which is 700 in total
        // for the month.
        sale(shop, "10000", true);
        sale(shop, "4000", false);
        SoldeAdminActivity solde = periods(home(), R.id.mensuel);
        // The monthly choice is stored as 2 under duree. The period and status are then passed as
        // 2 when the cancelled sales are listed below.
        assertEquals(2, prefs().getInt("duree", 0));
        solde.findViewById(R.id.btn_transactions).performClick();
        idle();
        View root = solde.getWindow().getDecorView();
        waitFor(() -> "700.0 F CFA".equals(text(root, R.id.total)));
        ((Spinner) root.findViewById(R.id.type)).setSelection(2);
        // Status index 2 leaves only the pending 4000 sale, worth 200.0 F CFA, and that row is
        // then tapped and cancelled.
        waitFor(() -> "200.0 F CFA".equals(text(root, R.id.total)));
        tap(root, R.id.list, 0);
        assertEquals("Annulation de la transaction", text(dialog(), R.id.section_action));
        dialog().findViewById(R.id.btn_valider).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Among the cancelled transactions for period 2, only the 4000 sale must appear.
        List<Transaction> annulees = call(api().transaction(2, "Annulé"));
        assertEquals(1, annulees.size());
        assertEquals(4000, annulees.get(0).getMontant(), 0);
    }

    /** The list shown from the cache is tapped before the server's answer, which puts a newer sale first. */
    @Test
    public void cancelsTheTransactionTappedEvenIfTheListReloadsMeanwhile() {
        Commerce shop = shop();
        Transaction tapped = sale(shop, "10000", false);
        SoldeAdminActivity solde = periods(home(), R.id.mensuel);
        View root = solde.getWindow().getDecorView();
        solde.findViewById(R.id.btn_transactions).performClick();
        // Only the first sale exists at this point, and 5 % of 10000 gives 500.
        waitFor(() -> "500.0 F CFA".equals(text(root, R.id.total)));
        settle(); // the status list's own first request, which caches the list too
        sale(shop, "4000", false);
        // Clicking the same button again reloads the status list. It is shown first from the
        // cache, where the tapped sale is still row 0.
        solde.findViewById(R.id.btn_transactions).performClick();
        // The child fragment is committed immediately, so the tap lands on the cached list before
        // any answer arrives.
        solde.getSupportFragmentManager().findFragmentById(R.id.mainframe).getChildFragmentManager().executePendingTransactions();
        tap(root, R.id.list, 0);
        // Once the answer puts the 4000 sale on top, the total becomes 500 + 200 = 700. The dialog
        // opened earlier must still cancel the first sale.
        waitFor(() -> "700.0 F CFA".equals(text(root, R.id.total)));
        dialog().findViewById(R.id.btn_valider).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(tapped.getId(), call(api().transaction(2, "Annulé")).get(0).getId());
    }

    /** The per-merchant totals, then the global lists, in one run: both share the preferences. */
    @Test
    public void sendsAMerchantsTransferFromItsTotalsThenListsEveryTransaction() {
        Commerce shop = shop();
        sale(shop, "10000", true);
        // The time set here is the one the transfer dialog must name as the start of its period.
        madeOn("2020-01-01 10:00");
        AccueilAdminActivity home = home();
        SoldeAdminActivity solde = periods(home, R.id.tout);
        View totals = solde.getWindow().getDecorView();
        waitFor(() -> "500.0 F CFA".equals(text(totals, R.id.total)));
        assertEquals("Chez Awa", text(row(totals, R.id.list, 0), R.id.nom));
        tap(totals, R.id.list, 0);
        TransactionMarchandActivity merchant = (TransactionMarchandActivity) open(started(solde));
        assertEquals("Chez Awa", merchant.getSupportActionBar().getTitle());
        View page = merchant.getWindow().getDecorView();
        // Both the row and the bonus total must be present before reading. 500.0 is 5 % of the
        // single 10000 sale.
        waitFor(() -> row(page, R.id.list, 0) != null && "500.0 F CFA".equals(text(page, R.id.bonis)));
        assertEquals("500.0 F CFA", text(page, R.id.total));
        merchant.findViewById(R.id.total_bonis).performClick();
        View d = dialog();
        // The screen stores the open transfer in preferences under virement plus the merchant's
        // id. Its end date completes the expected dialog text.
        Virement open = new Gson().fromJson(prefs().getString("virement" + shop.getId(), null), Virement.class);
        // The assertion message is the dialog text itself, so a failure prints what was actually
        // shown.
        assertTrue(text(d, R.id.text_note), text(d, R.id.text_note).endsWith("du .2020-01-01 10:00 au " + open.getDateFin() + " ?"));
        d.findViewById(R.id.btn_valider).performClick();
        waitFor(() -> "Virement effectué avec succès!".equals(snackbar(d)));
        // A transfer that has been sent waits for the admin's validation, which
        // validatesAPendingTransfer exercises.
        assertEquals("attente", call(api().listVirement(null)).get(0).getEtat());

        // The same home reaches another drawer entry, so the preferences written by the totals
        // screens are still present.
        View all = page(home, R.id.nav_transaction);
        waitFor(() -> "500.0 F CFA".equals(text(all, R.id.total)));
        assertEquals("500.0 F CFA", text(all, R.id.total1));
        // A pending 2000 sale adds 100, so both totals move from 500 to 600 once the page is
        // loaded again.
        sale(shop, "2000", false);
        View again = page(home, R.id.nav_transaction);
        waitFor(() -> "600.0 F CFA".equals(text(again, R.id.total)));
        assertEquals("600.0 F CFA", text(again, R.id.total1));
        // Both sales are by the same customer at Chez Awa, so row 1 shows these names whichever
        // sale it holds.
        assertEquals(CUSTOMER, text(row(again, R.id.ent_trans_list, 1), R.id.nameUser));
        assertEquals("Chez Awa", text(row(again, R.id.ent_trans_list, 1), R.id.nameEntreprise));
        View grouped = page(home, R.id.nav_entreprise_transaction);
        waitFor(() -> "600.0 F CFA".equals(text(grouped, R.id.total)));
        // Tapping a row of the per-merchant grouping starts the merchant's transaction list.
        tap(grouped, R.id.transaction_list, 0);
        assertEquals(TransactionActivity.class.getName(), started(home).getComponent().getClassName());
    }

    /** A merchant's sales on a slow network: until its answer, a merchant's screen shows none of another's sales; ANNULER cancels the row tapped. */
    @Test
    public void beforeItsAnswerAMerchantsScreenShowsOnlyItsCachedSalesAndCancelsTheRowTapped() {
        Commerce shop = shop();
        Transaction tapped = sale(shop, "10000", false);
        // A second merchant gets its own sale, so a screen that mixed merchants' cached rows would
        // show it.
        sale(createMerchant("771112244", "Chez Binta", "Boutiques", 2, 5), "2000", false);
        SoldeAdminActivity solde = periods(home(), R.id.tout);
        View totals = solde.getWindow().getDecorView();
        waitFor(() -> row(totals, R.id.list, 1) != null);
        // The order of the totals list is not assumed. Binta's index is found by name, and Awa's
        // is the other one.
        int binta = text(row(totals, R.id.list, 0), R.id.nom).equals("Chez Binta") ? 0 : 1;
        tap(totals, R.id.list, binta);
        // Opening Binta's page first caches its sales, and Awa's page must then not show them.
        View first = open(started(solde)).getWindow().getDecorView();
        waitFor(() -> row(first, R.id.list, 0) != null);
        tap(totals, R.id.list, 1 - binta);
        Intent awa = started(solde);
        View page, again;
        synchronized (server) { // the backend answers under its own lock: held here, the list comes after
            page = open(awa).getWindow().getDecorView();
            // With the answer held back, Awa's screen has no rows, not even Binta's cached ones.
            assertEquals(null, row(page, R.id.list, 0));
        }
        waitFor(() -> row(page, R.id.list, 0) != null);
        // This newer sale for Awa means the next answer puts it in row 0, above the tapped one.
        Transaction later = sale(shop, "3000", false);
        synchronized (server) {
            again = open(awa).getWindow().getDecorView();
            // The tap happens on the cached list, where row 0 is still the first sale.
            tap(again, R.id.list, 0);
        }
        Dialog cancel = ShadowDialog.getLatestDialog();
        // The test waits for the answer to rebuild the list with two rows before confirming. The
        // dialog must therefore still hold the sale it was opened for.
        waitFor(() -> row(again, R.id.list, 1) != null);
        cancel.findViewById(R.id.btn_valider).performClick();
        waitFor(() -> !cancel.isShowing());
        // Only the tapped sale is cancelled, and the later sale stays pending.
        for (Transaction t : call(api().listTransEntreprise(shop.getId())))
            assertEquals(t.getId() == tapped.getId() ? "annulé" : "attente", t.getStatut());
        // the cancellation reloaded the list: the later sale opens one dialog
        oneDialogForATap(again, R.id.list, 0);
    }

    @Test
    public void totalsOfTenMillionAndMoreReadAsPlainAmounts() {
        // 5 % of 200000000 is 10000000, the first value at which Float.toString switches to
        // exponent form (1.0E7). The total must still read as plain digits with no decimal part.
        sale(shop(), "200000000", true);
        View totals = periods(home(), R.id.tout).getWindow().getDecorView();
        waitFor(() -> row(totals, R.id.list, 0) != null);
        assertEquals("10000000 F CFA", text(totals, R.id.total));
    }

    @Test
    public void validatesAPendingTransfer() {
        Commerce shop = shop();
        sale(shop, "10000", true);
        // A transfer is checked and sent server-side for the validated sale, so the transfers page
        // opens with one pending row.
        call(api().envoyerVirement(call(api().checkVirement(shop.getId())).getId()));
        View list = page(home(), R.id.nav_virement);
        tap(list, R.id.list, 0);
        assertEquals("Validation du Virement", text(dialog(), R.id.section_action));
        dialog().findViewById(R.id.btn_valider).performClick();
        // The row's state changes only after the reload that follows validation.
        waitFor(() -> "validé".equals(text(row(list, R.id.list, 0), R.id.etat)));
        assertEquals("validé", call(api().listVirement(null)).get(0).getEtat());
    }

    /** The list shown from the cache is tapped before the server's answer, which puts a newer transfer first. */
    @Test
    public void validatesTheTransferTappedEvenIfTheListReloadsMeanwhile() {
        Commerce shop = shop();
        sale(shop, "10000", true);
        Virement tapped = call(api().envoyerVirement(call(api().checkVirement(shop.getId())).getId()));
        AccueilAdminActivity home = home();
        View list = page(home, R.id.nav_virement);
        // The first visit fills the cache with the single transfer.
        waitFor(() -> row(list, R.id.list, 0) != null);
        // A second validated sale and transfer are made, and the server then lists this newer
        // transfer above the tapped one.
        sale(shop, "4000", true);
        call(api().envoyerVirement(call(api().checkVirement(shop.getId())).getId()));
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_virement));
        // The page is committed immediately, so the tap hits the cached list that has one row.
        home.getSupportFragmentManager().executePendingTransactions();
        View again = page(home);
        tap(again, R.id.list, 0);
        waitFor(() -> row(again, R.id.list, 1) != null);
        dialog().findViewById(R.id.btn_valider).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        List<Virement> all = call(api().listVirement(null));
        // Index 0 is the newer transfer, left untouched. Index 1 is the tapped one, now validated.
        assertEquals("attente", all.get(0).getEtat());
        assertEquals(tapped.getId(), all.get(1).getId());
        assertEquals("validé", all.get(1).getEtat());
        // the validation reloaded the list: the other transfer opens one dialog
        oneDialogForATap(again, R.id.list, 0);
    }

    @Test
    public void theAdminSavesHisProfileFromTheDrawerHeaderAndIsBackOnHisHome() {
        AccueilAdminActivity home = home();
        ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.d).performClick();
        // The header view starts the profile screen, which is opened here as a plain Activity.
        Activity profil = open(started(home));
        View root = profil.getWindow().getDecorView();
        type(root, R.id.nom, "Sow");
        type(root, R.id.prenom, "Fatou");
        type(root, R.id.email, "fatou@example.com");
        root.findViewById(R.id.btn_valider).performClick();
        waitFor(() -> "Succès, Modification du profil effectué avec succès!".equals(snackbar(root)));
        // The snackbar's action starts another screen. That screen, once opened, must start the
        // admin home.
        root.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(AccueilAdminActivity.class.getName(), started(open(started(profil))).getComponent().getClassName());
    }

    @Test
    public void answersACustomersSuggestion() {
        User customer = call(api().registrer(CUSTOMER, null));
        // The second suggestion is expected first in the list, so row 0 carries 776665544.
        call(api().addSugestion(customer.getId(), "Pharmacie du Port", "664444444"));
        call(api().addSugestion(customer.getId(), "Boulangerie Diop", "776665544"));
        AccueilAdminActivity home = home();
        View list = page(home, R.id.nav_sugestion);
        tap(list, R.id.sugestion_list, 0);
        ShadowAlertDialog answer = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Répondre", answer.getTitle().toString());
        // Item 0 of the answer dialog dials the suggested number, and item 1 validates the
        // suggestion.
        answer.clickOnItem(0);
        assertEquals("tel:776665544", started(home).getDataString());
        tap(list, R.id.sugestion_list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> "validé".equals(text(row(list, R.id.sugestion_list, 0), R.id.etat)));
        assertEquals("validé", call(api().listSugestion(null)).get(0).getEtat());
        // Row 1 is the older suggestion, which is still pending.
        oneDialogForATap(list, R.id.sugestion_list, 1);
    }

    /** After a reload, a tap on a pending row opens one dialog. */
    private static void oneDialogForATap(View root, int list, int position) {
        oneDialogForATap((RecyclerView) root.findViewById(list), position);
    }

    @Test
    public void validatesAPinResetShowingNameAndPhone() {
        // Two customers file resets. The one given a name and a PIN files last and is expected in
        // row 0.
        User customer = call(api().registrer(CUSTOMER, null)), other = call(api().registrer("773334455", null));
        call(api().addProfil1("Diop", "Awa", "", CUSTOMER));
        call(api().pass(CUSTOMER, "1234"));
        call(api().reset(other.getId(), other.getCode()));
        call(api().reset(customer.getId(), customer.getCode()));
        AccueilAdminActivity home = home();
        page(home, R.id.nav_reset);
        View list = page((AdministrationActivity) open(started(home)));
        waitFor(() -> row(list, R.id.list, 0) != null);
        assertEquals("Diop Awa", text(row(list, R.id.list, 0), R.id.nom));
        assertEquals(CUSTOMER, text(row(list, R.id.list, 0), R.id.telephone));
        tap(list, R.id.list, 0);
        assertEquals("Validation du reset de PIN", text(dialog(), R.id.section_action));
        dialog().findViewById(R.id.btn_valider).performClick();
        waitFor(() -> "validé".equals(text(row(list, R.id.list, 0), R.id.etat)));
        call(api().pass(CUSTOMER, "5678")); // the old PIN is gone: a new one is set
        // Row 1, the other customer's request, is still pending after the reload.
        oneDialogForATap(list, R.id.list, 1);
    }

    /** Back closes the dialog shown last and another page replaces the list at once, before any answer is handled; then the answers come. */
    private void leave(AccueilAdminActivity home) {
        ShadowDialog.getLatestDialog().cancel();
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_statistique));
        // The statistics page is committed immediately, so the list's fragment is gone before any
        // answer is handled.
        home.getSupportFragmentManager().executePendingTransactions();
        answered();
    }

    /** Lets the answers to the requests just sent come: the local server answers within milliseconds. */
    static void answered() {
        // The condition looks only at the clock. The wait ends after a second of wall time, not on
        // any state of the app.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void answersThatComeOnceTheAdminHasLeftTheListHeActedOnAreKept() {
        call(api().addCategorie("Restaurants"));
        User customer = call(api().registrer(CUSTOMER, null));
        call(api().addSugestion(customer.getId(), "Boulangerie Diop", "776665544"));
        call(api().reset(customer.getId(), customer.getCode()));
        AccueilAdminActivity home = home();
        // The merchants page is visited once and then left, so its own first requests are answered
        // before the actions below.
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_marchand));
        home.getSupportFragmentManager().executePendingTransactions();
        leave(home);

        // Each action below is sent and its page is left at once. The server checks at the end
        // show that every answer still took effect.
        tap(page(home, R.id.nav_categorie), R.id.list, 0);
        type(dialog(), R.id.libelle, "Cuisine");
        dialog().findViewById(R.id.btn_valider).performClick();
        leave(home);
        tap(page(home, R.id.nav_sugestion), R.id.sugestion_list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        leave(home);

        page(home, R.id.nav_marchand).findViewById(R.id.fab).performClick();
        // Chez Awa is created in the only category offered at this point, which is the one just
        // renamed.
        merchantForm("2").findViewById(R.id.btn_valider).performClick();
        leave(home);
        newCategory(page(home, R.id.nav_marchand), "Boutiques");
        leave(home);

        page(home, R.id.nav_reset);
        // The activity is built by hand so it can be destroyed right after the tap, before the
        // reset's answer is handled.
        ActivityController<AdministrationActivity> requests = Robolectric.buildActivity(AdministrationActivity.class, started(home)).setup();
        tap(page(requests.get()), R.id.list, 0);
        dialog().findViewById(R.id.btn_valider).performClick();
        ShadowDialog.getLatestDialog().cancel();
        requests.pause().stop().destroy();
        answered();

        assertEquals("Cuisine", call(api().listCategorie()).get(0).getLibelle());
        assertEquals("Boutiques", call(api().listCategorie()).get(1).getLibelle());
        assertEquals("validé", call(api().listSugestion(null)).get(0).getEtat());
        assertEquals("Chez Awa", merchant().getNom());
        assertEquals("validé", call(api().listReset()).get(0).getEtat());
    }

    /** The row tapped in a list shown from the cache is the one acted on, though the server's answer then puts a new row on top. */
    @Test
    public void theRowTappedWhileTheListRefreshesIsTheOneValidated() {
        User customer = call(api().registrer(CUSTOMER, null)), other = call(api().registrer("773334455", null));
        call(api().addSugestion(customer.getId(), "Boulangerie Diop", "776665544"));
        call(api().reset(customer.getId(), customer.getCode()));
        AccueilAdminActivity home = home();
        View seen = page(home, R.id.nav_sugestion);
        waitFor(() -> row(seen, R.id.sugestion_list, 0) != null);
        // This suggestion is added after the first visit, so it is missing from the cache that the
        // second visit shows.
        call(api().addSugestion(customer.getId(), "Pharmacie du Port", "664444444"));
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_sugestion));
        home.getSupportFragmentManager().executePendingTransactions();
        View suggestions = page(home);
        tap(suggestions, R.id.sugestion_list, 0);
        // The answer then places the new suggestion in row 0, above the one that was tapped.
        waitFor(() -> row(suggestions, R.id.sugestion_list, 1) != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The server lists the newest first, so the tapped suggestion sits at index 1.
        waitFor(() -> "validé".equals(call(api().listSugestion(null)).get(1).getEtat()));
        assertEquals("attente", call(api().listSugestion(null)).get(0).getEtat());

        page(home, R.id.nav_reset);
        View first = page((AdministrationActivity) open(started(home)));
        waitFor(() -> row(first, R.id.list, 0) != null);
        call(api().reset(other.getId(), other.getCode()));
        // A second requests screen is created and started without resuming. It shows the cached
        // list, where the customer's request is row 0.
        View requests = page(Robolectric.buildActivity(AdministrationActivity.class, started(home)).create().start().get());
        tap(requests, R.id.list, 0);
        waitFor(() -> row(requests, R.id.list, 1) != null);
        dialog().findViewById(R.id.btn_valider).performClick();
        waitFor(() -> "validé".equals(call(api().listReset()).get(1).getEtat()));
        assertEquals("attente", call(api().listReset()).get(0).getEtat());
    }

    @Test
    public void aResetOfAUserWithoutPhotoShowsTheDefaultPhotoInARowThatShowedAnother() {
        // Both customers file a reset, and only the second one then gets a photo.
        for (String phone : new String[]{CUSTOMER, "773334455"}) {
            User customer = call(api().registrer(phone, null));
            call(api().reset(customer.getId(), customer.getCode()));
        }
        call(api().addProfil(photo(), file("photo.png"), "Sow", "Fatou", "", "773334455"));
        AccueilAdminActivity home = home();
        page(home, R.id.nav_reset);
        RecyclerView list = page((AdministrationActivity) open(started(home))).findViewById(R.id.list);
        // The row view is reused between positions 0 and 1. It must show the default person icon
        // for the user who has no photo.
        assertEquals(R.drawable.ic_person_black_24dp, image(reused(list, 0, 1), R.id.user_photo));
    }

    @Test
    public void aSaleWithoutPhotosShowsTheDefaultImagesInARowThatShowedAnother() {
        sale(shop(), "10000", false);
        Commerce other = createMerchant("771112244", "Boutique Fatou", "Boutiques", 2, 5);
        // Only the second merchant and its customer get photos. The first sale's reused row must
        // fall back to both default images.
        call(api().profilEntreprise(photo(), file("photo.png"), "Boutique Fatou", "", "Cotonou", "771112244", 0, 0, "", "", "", "2", "5"));
        call(api().registrer("773334455", null));
        call(api().addProfil(photo(), file("photo.png"), "Sow", "Fatou", "", "773334455"));
        call(api().addTransaction("773334455", "2000", other.getId(), 5f));
        View row = reused(page(home(), R.id.nav_transaction).findViewById(R.id.ent_trans_list), 0, 1);
        assertEquals(R.drawable.ic_person_black_24dp, image(row, R.id.drawer_avatar));
        assertEquals(R.mipmap.logo_gag, image(row, R.id.logo));
    }

    @Test
    public void showsTheServersCounts() {
        shop();
        call(api().registrer(CUSTOMER, null));
        call(api().registrer("773334455", null));
        View stats = page(home(), R.id.nav_statistique);
        // Two customers were registered and one merchant was made, and the server's counts must
        // show exactly those numbers.
        waitFor(() -> "2".equals(text(stats, R.id.nbreUser)));
        assertEquals("1", text(stats, R.id.nbreMarchand));
    }
}
