package com.selnolix.globalachatgratuit;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnolix.globalachatgratuit.activities.AccueilAdminActivity;
import com.selnolix.globalachatgratuit.activities.AffichageMarchandActivity;
import com.selnolix.globalachatgratuit.models.Categorie;
import com.selnolix.globalachatgratuit.models.Commerce;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The admin's jobs A1-A13, from the admin home (the admin phone registered and confirmed). */
public class AdminJobsTest extends AppTest {

    private AccueilAdminActivity home() {
        return (AccueilAdminActivity) open(registerAdmin());
    }

    /** Selects a drawer item as a tap does and returns the page now in mainframe. */
    private View page(AccueilAdminActivity home, int item) {
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(item));
        idle();
        return page(home);
    }

    private static View page(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainframe).getView();
    }

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Taps a row as a finger does (the app's RecyclerItemClickListener reads a single tap). */
    private void tap(View root, int list, int position) {
        RecyclerView rv = (RecyclerView) root.findViewById(list);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        View row = rv.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A merchant in a category made server-side, then its page opened from the admin home's list. */
    private AffichageMarchandActivity merchantPage() {
        call(api().addCategorie("Restaurants"));
        call(api().addCategorie("Boutiques"));
        createMerchant("771112233", "Chez Awa", "Restaurants", 2, 5);
        AccueilAdminActivity home = home();
        tap(page(home), R.id.marchand_list, 0);
        AffichageMarchandActivity page = (AffichageMarchandActivity) open(started(home));
        idle();
        return page;
    }

    private static MenuItem menu(Activity activity, int item) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(item);
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private Commerce merchant() {
        return call(api().listEntreprise(0, 0, 0, "admin")).get(0);
    }

    @Test
    public void a1CreatesAMerchantWithACategoryMadeOnTheWay() {
        AccueilAdminActivity home = home();
        View list = page(home);
        waitFor(() -> prefs().getString("listCategories", null) != null);
        list.findViewById(R.id.fab).performClick();
        idle();
        dialog().findViewById(R.id.add).performClick();
        idle();
        type(dialog(), R.id.libelle, "Restaurants");
        dialog().findViewById(R.id.btn_valider).performClick();
        waitFor(() -> dialog().findViewById(R.id.categorie) != null && ((Spinner) dialog().findViewById(R.id.categorie)).getCount() == 2);
        View form = dialog();
        ((Spinner) form.findViewById(R.id.categorie)).setSelection(1);
        type(form, R.id.numero, "771112233");
        type(form, R.id.nom, "Chez Awa");
        type(form, R.id.siege, "Dakar");
        type(form, R.id.tauxMax, "5");
        type(form, R.id.tauxMin, "8");
        form.findViewById(R.id.btn_valider).performClick();
        assertEquals("Entrez le taux de ristourne minimum doit etre inférieur au taux de ristourne maximum", snackbar(form));
        assertTrue(call(api().listEntreprise(0, 0, 0, "admin")).isEmpty());
        type(form, R.id.tauxMin, "2");
        form.findViewById(R.id.btn_valider).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        List<Commerce> all = call(api().listEntreprise(0, 0, 0, "admin"));
        assertEquals(1, all.size());
        assertEquals("Restaurants", all.get(0).getCategorie());
        assertEquals("771112233", all.get(0).getTelephone());
    }

    @Test
    public void a2ModifiesAMerchantFromItsPage() {
        AffichageMarchandActivity page = merchantPage();
        page.onOptionsItemSelected(menu(page, R.id.modifier));
        waitFor(() -> ((Spinner) dialog().findViewById(R.id.categorie)).getCount() == 3);
        View form = dialog();
        assertEquals("Modifier Marchand", text(form, R.id.section_action));
        assertEquals("Restaurants", ((Spinner) form.findViewById(R.id.categorie)).getSelectedItem());
        assertEquals("771112233", text(form, R.id.numero));
        type(form, R.id.nom, "Chez Awa et Fils");
        type(form, R.id.numero, "771112244");
        form.findViewById(R.id.btn_valider).performClick();
        waitFor(page::isFinishing);
        assertEquals("Modification effectuée avec succès ! ", ShadowToast.getTextOfLatestToast());
        assertEquals(AccueilAdminActivity.class.getName(), started(page).getComponent().getClassName());
        assertEquals("Chez Awa et Fils", merchant().getNom());
        assertEquals("771112244", merchant().getTelephone());
        assertEquals("Restaurants", merchant().getCategorie());
    }

    @Test
    public void a3ChangesTheRatesBehindThePin() {
        AffichageMarchandActivity page = merchantPage();
        TextView taux = (TextView) page.findViewById(R.id.taux);
        assertEquals("Entre 2.0 %  et 5.0 % ", taux.getText().toString());
        taux.performClick();
        View form = dialog();
        type(form, R.id.tauxMin, "9");
        type(form, R.id.tauxMax, "3");
        form.findViewById(R.id.btn_valider).performClick();
        assertEquals("Erreur! Taux minimum supérieur au taux maximum, Veullez corriger.", snackbar(form));
        type(form, R.id.tauxMin, "3");
        type(form, R.id.tauxMax, "9");
        form.findViewById(R.id.btn_valider).performClick();
        idle();
        type(dialog(), R.id.pin, "1234");
        dialog().findViewById(R.id.btn_valider).performClick();
        waitFor(() -> "Modification éffectuée succès".equals(snackbar(form)));
        assertEquals("Entre 3.0 %  et 9.0 % ", taux.getText().toString());
        assertEquals("3.0", merchant().getTauxMin());
        assertEquals("9.0", merchant().getTauxMax());
    }

    @Test
    public void a4DeactivatesAMerchantAndTheIconShowsTheWayBack() {
        AffichageMarchandActivity page = merchantPage();
        assertEquals(R.drawable.ic_cancel_black_24dp, shadowOf(menu(page, R.id.activer).getIcon()).getCreatedFromResId());
        page.onOptionsItemSelected(menu(page, R.id.activer));
        assertEquals("Etes vous sur de vouloir désactiver le marchand Chez Awa", text(dialog(), android.R.id.message));
        yes();
        waitFor(page::isFinishing);
        assertEquals("Succès! Opération effectuée avec succès", ShadowToast.getTextOfLatestToast());
        assertEquals("désactivé", merchant().getEtat());
        AccueilAdminActivity home = (AccueilAdminActivity) open(started(page));
        tap(page(home), R.id.marchand_list, 0);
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
    public void a5DeletesAMerchant() {
        AffichageMarchandActivity page = merchantPage();
        page.onOptionsItemSelected(menu(page, R.id.supprimer));
        yes();
        waitFor(page::isFinishing);
        assertEquals("Succès! Le marchand Chez Awa a été supprimé avec succès", ShadowToast.getTextOfLatestToast());
        assertTrue(call(api().listEntreprise(0, 0, 0, "admin")).isEmpty());
        assertEquals(AccueilAdminActivity.class.getName(), started(page).getComponent().getClassName());
    }
}
