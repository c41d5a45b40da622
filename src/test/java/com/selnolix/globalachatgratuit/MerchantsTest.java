/*
 * Covers the customer's side of the merchant directory under Robolectric against the test server.
 * Tests seed categories, merchants, ratings and promotions through api(), open a home with a
 * mocked GPS position, and check the merchant list's distances, category and name filters, a
 * merchant's page with its contact choices and map, and the reviews an admin reads. While a test
 * holds the lock on server, the answers that the screens wait for are delayed; the tests use this
 * to check what a reused row or a fresh screen shows before data arrives.
 */
package com.selnolix.globalachatgratuit;

import android.Manifest.permission;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;

import com.selnolix.globalachatgratuit.activities.AccueilUserActivity;
import com.selnolix.globalachatgratuit.activities.AffichageMarchandActivity;
import com.selnolix.globalachatgratuit.activities.ListNoteActivity;
import com.selnolix.globalachatgratuit.models.Commerce;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static com.selnolix.globalachatgratuit.CommonJobsTest.CLIENT;
import static com.selnolix.globalachatgratuit.CommonJobsTest.customer;
import static com.selnolix.globalachatgratuit.CommonJobsTest.name;
import static com.selnolix.globalachatgratuit.CommonJobsTest.next;
import static com.selnolix.globalachatgratuit.CommonJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The merchants' list and search, a merchant's page, its reviews. */
public class MerchantsTest extends AppTest {

    /**
     * Merchant phones for Chez Ali and Boutique Awa.
     */
    static final String ALI = "772222222", AWA = "773333333";

    /** Spinners tell their listener of a selection as a phone does: on layout, and only when it changes. */
    @Before
    public void realSpinners() {
        // Set before each test and cleared after it, so only this class's tests get the phone-like
        // spinner behaviour.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void fakeSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** A merchant as the admin creates it, with the position and e-mail that the merchant saves on its profile. */
    Commerce merchant(String phone, String nom, String categorie, float lat, float lon) {
        // Creates the merchant with rates 5 and 10, then saves its profile with the given position
        // in Cotonou and an e-mail built from its phone.
        createMerchant(phone, nom, categorie, 5, 10);
        return call(api().profilEntreprise1(nom, "", "Cotonou", phone, lat, lon, phone + "@example.com", "", "", "5", "10"));
    }

    /** The customer's home, position given to the phone and the geolocation prompt answered OUI. */
    Activity home() {
        // Grants fine location and sets a GPS position so that the home can show distances.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(6.37);
        here.setLongitude(2.39);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Activity home = open(customer(this, CLIENT));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return home;
    }

    static RecyclerView list(Activity home) {
        return home.findViewById(R.id.marchand_list);
    }

    static String nom(RecyclerView list, int position) {
        return text(row(list, position), R.id.nom);
    }

    /** Chez Ali (Restaurant, located) and Boutique Awa (Boutique), listed on the customer's home once its position is known. */
    Activity twoMerchantsHome() {
        // Boutique Awa is saved at 0, 0 and shows as "Non précisé" instead of a distance; Chez Ali
        // gets a real position.
        call(api().addCategorie("Restaurant"));
        call(api().addCategorie("Boutique"));
        merchant(AWA, "Boutique Awa", "Boutique", 0, 0);
        merchant(ALI, "Chez Ali", "Restaurant", 6.4f, 2.45f);
        Activity home = home();
        // Waits until Chez Ali's distance is shown, which needs the customer position to be known.
        waitFor(() -> rows(list(home)) == 2 && text(row(list(home), 0), R.id.distance).startsWith("Situé à "));
        return home;
    }

    @Test
    public void theListShowsDistancesFiltersByCategoryAndNameAndOpensTheTappedMerchant() {
        Activity home = twoMerchantsHome();
        RecyclerView list = list(home);
        assertEquals("Chez Ali", nom(list, 0));
        // The located merchant comes first, with a distance in km.
        assertTrue(text(row(list, 0), R.id.distance).matches("Situé à \\d+\\.\\d+ km"));
        assertEquals("Non précisé", text(row(list, 1), R.id.distance));

        Spinner categories = home.findViewById(R.id.categorie);
        // Two categories give three spinner entries; position 0 lists all merchants and position 2
        // picks Boutique.
        assertEquals(3, categories.getCount());
        categories.setSelection(2);
        waitFor(() -> rows(list) == 1);
        assertEquals("Boutique Awa", nom(list, 0));
        tap(list, 0);
        Intent page = next(home);
        assertEquals(AffichageMarchandActivity.class.getName(), name(page));
        assertEquals("Boutique Awa", text(open(page).getWindow().getDecorView(), R.id.nom));

        categories.setSelection(0);
        waitFor(() -> rows(list) == 2);
        // The search is run with category 0 chosen, and "ali" leaves only Chez Ali.
        search(home, "ali");
        assertEquals(1, rows(list));
        assertEquals("Chez Ali", nom(list, 0));
        tap(list, 0);
        assertEquals("Chez Ali", text(open(next(home)).getWindow().getDecorView(), R.id.nom));
    }

    /** Types in the home's search field. */
    static void search(Activity home, String query) {
        // The search view is the action view of the toolbar's search item, inside the fragment
        // shown in mainframe; setQuery with false types the text without submitting it.
        Toolbar toolbar = ((AccueilUserActivity) home).getSupportFragmentManager().findFragmentById(R.id.mainframe).getView().findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(query, false);
    }

    @Test
    public void aSearchWhileACategoryIsChosenKeepsItsResultsUntilACategoryIsChosenAgain() {
        Activity home = twoMerchantsHome();
        RecyclerView list = list(home);
        Spinner categories = home.findViewById(R.id.categorie);
        categories.setSelection(2);
        waitFor(() -> rows(list) == 1);
        search(home, "ali");
        // A second of main-loop time lets the search reset the spinner to position 0 without the
        // search results being replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, categories.getSelectedItemPosition());
        assertEquals(1, rows(list));
        assertEquals("Chez Ali", nom(list, 0));

        // Choosing the category again filters by it once more.
        categories.setSelection(2);
        waitFor(() -> rows(list) == 1 && "Boutique Awa".equals(nom(list, 0)));
        tap(list, 0);
        assertEquals("Boutique Awa", text(open(next(home)).getWindow().getDecorView(), R.id.nom));
    }

    @Test
    public void onAFreshServerTheListSaysSoAndLaterShowsTheMerchantsEvenOffline() {
        Activity first = open(customer(this, CLIENT));
        // An empty category list is cached as "[]" in prefs, and the home then says that no
        // category exists yet.
        waitFor(() -> "[]".equals(prefs().getString("listCategories", null)));
        assertEquals("Aucune Catégorie n'a été enregistrée pour le moment!", text(first.getWindow().getDecorView(), R.id.messageLoading));

        call(api().addCategorie("Restaurant"));
        merchant(ALI, "Chez Ali", "Restaurant", 6.4f, 2.45f);
        Activity again = open(launch());
        waitFor(() -> rows(list(again)) == 1);
        assertEquals("Chez Ali", nom(list(again), 0));

        // Changes the base URL so the app's requests do not reach the test server, leaving the
        // merchant cache from the launch before as the only source.
        System.setProperty("gag.baseUrl", "http://127.0.0.1:9/");
        // Shown from the cache at once, before the category spinner's first selection (at the first layout)
        Activity offline = Robolectric.buildActivity(AccueilUserActivity.class, launch()).create().start().get();
        assertEquals("Chez Ali", nom(list(offline), 0));
    }

    /** Picks an entry of the merchant page's contact chooser and returns what it started. */
    static Intent contact(Activity page, int item) {
        // The contact chooser lists text, call, WhatsApp and e-mail as items 0 to 3.
        page.findViewById(R.id.action_marchand).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        return next(page);
    }

    @Test
    public void aMerchantPageShowsItsPromotionsContactChoicesAndMap() {
        call(api().addCategorie("Restaurant"));
        Commerce ali = merchant(ALI, "Chez Ali", "Restaurant", 6.4f, 2.45f);
        // Three bytes stand as the uploaded image of the promotion.
        RequestBody image = RequestBody.create(MediaType.parse("image/png"), new byte[]{1, 2, 3});
        call(api().addPromotion(MultipartBody.Part.createFormData("photo", "promo.png", image),
                RequestBody.create(MediaType.parse("text/plain"), "promo.png"), "Soldes", "Moins 20 %", ali.getId()));
        // Registers a mail activity that handles mailto, so the e-mail choice can be resolved.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(mail, mailto);

        Activity home = home();
        waitFor(() -> rows(list(home)) == 1 && text(row(list(home), 0), R.id.distance).startsWith("Situé à "));
        tap(list(home), 0);
        Activity page = open(next(home));
        // The page shows the merchant's phone as its contact and the block of promotions.
        assertEquals("Contact : " + ALI, text(page.getWindow().getDecorView(), R.id.contact));
        assertEquals(View.VISIBLE, page.findViewById(R.id.block_promo).getVisibility());
        RecyclerView promotions = page.findViewById(R.id.list);
        assertEquals(1, rows(promotions));
        assertEquals("Soldes", text(row(promotions, 0), R.id.titre_promo));

        assertEquals("smsto:" + ALI, contact(page, 0).getDataString());
        Intent call = contact(page, 1);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:" + ALI, call.getDataString());
        Intent whatsapp = contact(page, 2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("smsto:" + ALI, whatsapp.getDataString());
        Intent email = contact(page, 3).getParcelableExtra(Intent.EXTRA_INTENT);
        // The recipient is the merchant's name followed by its e-mail in angle brackets.
        assertEquals("Chez Ali <" + ALI + "@example.com>", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Tapping the distance opens the map screen, which starts a geo intent with the merchant's
        // position and its name, with the space encoded, then finishes.
        page.findViewById(R.id.distance).performClick();
        Activity map = open(next(page));
        Intent geo = next(map);
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        assertEquals("geo:6.4,2.45?q=6.4,2.45(Chez%20Ali)", geo.getDataString());
        assertTrue(map.isFinishing());
    }

    @Test
    public void aMerchantWithoutPhotoShowsTheDefaultLogoInARowThatShowedAnother() {
        call(api().addCategorie("Restaurant"));
        merchant(ALI, "Chez Ali", "Restaurant", 6.4f, 2.45f);
        createMerchant(AWA, "Boutique Awa", "Restaurant", 5, 10);
        // Boutique Awa gets a photo, so the row that showed it must fall back to the default logo
        // when reused for Chez Ali.
        call(api().profilEntreprise(photo(), file("photo.png"), "Boutique Awa", "", "Cotonou", AWA, 0, 0, "", "", "", "5", "10"));
        // The admin's home lists merchants; their row order is not fixed, so Awa's row is found by
        // name.
        RecyclerView list = list(open(registerAdmin()));
        waitFor(() -> rows(list) == 2);
        int awa = nom(list, 0).equals("Boutique Awa") ? 0 : 1;
        assertEquals(R.mipmap.logo_gag, image(reused(list, awa, 1 - awa), R.id.logo));
    }

    @Test
    public void aRatingThatArrivesOnceItsRowShowsAnotherMerchantLeavesThatRowsStar() {
        call(api().addCategorie("Restaurant"));
        Commerce ali = merchant(ALI, "Chez Ali", "Restaurant", 6.4f, 2.45f);
        Commerce awa = merchant(AWA, "Boutique Awa", "Restaurant", 0, 0);
        // The customer rates Awa 2 and waits until that rating is cached in prefs under "note"
        // plus both ids.
        long me = call(api().registrer(CLIENT, null)).getId();
        call(api().addNote(me, awa.getId(), 2f, "Moyen"));
        waitFor(() -> rows(list(home())) == 2 && prefs().contains("note" + me + awa.getId()));
        // Chez Ali's rating is added only on the server, so the next screen must fetch it.
        call(api().addNote(me, ali.getId(), 5f, "Parfait"));
        View row;
        synchronized (server) {
            // Shown from the cache; Chez Ali's rating is asked again and held back by the server
            RecyclerView list = list(Robolectric.buildActivity(AccueilUserActivity.class, launch()).create().start().get());
            int ali0 = nom(list, 0).equals("Chez Ali") ? 0 : 1;
            // The row that showed Chez Ali is rebound to Boutique Awa while Chez Ali's rating is
            // still held back.
            row = reused(list, ali0, 1 - ali0);
        }
        // Once Chez Ali's rating arrives, the row must still show Awa's half star from its rating
        // of 2.
        waitFor(() -> prefs().contains("note" + me + ali.getId()));
        assertEquals("Boutique Awa", text(row, R.id.nom));
        assertEquals(R.drawable.ic_star_half_black_24dp, image(row, R.id.favori));
    }

    @Test
    public void aPromotionWithoutImageShowsTheDefaultImageInARowThatShowedAnother() {
        call(api().addCategorie("Restaurant"));
        Commerce ali = merchant(ALI, "Chez Ali", "Restaurant", 6.4f, 2.45f);
        // Two promotions are added without an image and a third one with one.
        for (String titre : new String[]{"Sans image", "Sans image non plus"})
            call(api().addPromotion(null, file(""), titre, "", ali.getId()));
        call(api().addPromotion(photo(), file("promo.png"), "Soldes", "Moins 20 %", ali.getId()));
        Activity home = home();
        waitFor(() -> rows(list(home)) == 1);
        tap(list(home), 0);
        RecyclerView promotions = open(next(home)).findViewById(R.id.list);
        // The row that showed one promotion, rebound to another without an image, must show the
        // default image.
        assertEquals(R.drawable.side_nav_bar, image(reused(promotions, 0, 2), R.id.image_promo));
    }

    @Test
    public void anAdminReadsAMerchantsReviewsFromItsPage() {
        call(api().addCategorie("Restaurant"));
        Commerce ali = createMerchant(ALI, "Chez Ali", "Restaurant", 5, 10);
        Commerce awa = createMerchant(AWA, "Boutique Awa", "Restaurant", 5, 10);
        long client = call(api().registrer(CLIENT, null)).getId();
        call(api().addNote(client, ali.getId(), 4f, "Très bon accueil"));
        call(api().addNote(client, awa.getId(), 1f, "Trop cher"));
        Activity home = open(registerAdmin());
        waitFor(() -> rows(list(home)) == 2);
        int aliRow = nom(list(home), 0).equals("Chez Ali") ? 0 : 1;
        tap(list(home), aliRow);
        Activity page = open(next(home));
        // For an admin the page offers the users' reviews instead of a rating.
        assertEquals("Voir les avis des Utilisateurs", text(page.getWindow().getDecorView(), R.id.note));
        page.findViewById(R.id.note).performClick();
        Intent reviews = next(page);
        assertEquals(ListNoteActivity.class.getName(), name(reviews));
        RecyclerView notes = open(reviews).findViewById(R.id.note_list);
        waitFor(() -> rows(notes) == 1);
        assertEquals("Très bon accueil", text(row(notes, 0), R.id.comment));
        // A rating of 4 shows as "Bien".
        assertEquals("Bien", text(row(notes, 0), R.id.note));

        // Another merchant's reviews: until their answer, none of Chez Ali's show as its own
        tap(list(home), 1 - aliRow);
        Activity awaPage = open(next(home));
        awaPage.findViewById(R.id.note).performClick();
        Intent awaReviews = next(awaPage);
        RecyclerView awaNotes;
        // Holding the server lock keeps Awa's reviews from arriving, so the new list must start
        // empty before showing "Trop cher".
        synchronized (server) {
            awaNotes = open(awaReviews).findViewById(R.id.note_list);
            assertEquals(0, rows(awaNotes));
        }
        waitFor(() -> rows(awaNotes) == 1);
        assertEquals("Trop cher", text(row(awaNotes, 0), R.id.comment));
    }
}
