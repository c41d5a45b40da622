/*
 * Runs the admin's home screen. onCreate sends a user with no stored phone number to onboarding;
 * otherwise it puts a merchant list in R.id.mainframe and fills the drawer header from the
 * "gag_preferences" store. Each drawer choice replaces the page in mainframe, opens another
 * activity or opens a share chooser. The toolbar and drawer toggle are bound by barre, once at
 * start and again for the ids in the last else branch. Toolbar menu clicks go to
 * AccueilUserActivity.options first.
 */
package com.selnolix.globalachatgratuit.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.fragments.EntrepriseTransactionFragment;
import com.selnolix.globalachatgratuit.fragments.ListCategorieFragment;
import com.selnolix.globalachatgratuit.fragments.ListMarchandFragment;
import com.selnolix.globalachatgratuit.fragments.ListNotificationFragment;
import com.selnolix.globalachatgratuit.fragments.ListSugestionFragment;
import com.selnolix.globalachatgratuit.fragments.ListTransactionFragment;
import com.selnolix.globalachatgratuit.fragments.StatistiquesFragment;
import com.selnolix.globalachatgratuit.fragments.VirementFragment;
import com.selnolix.globalachatgratuit.utils.Utils;


/**
 * Admin home, built like AccueilMarchandActivity on its layout, with the admin's drawer menu
 * swapped in. It opens on the merchant list, where the admin adds merchants.
 */
public class AccueilAdminActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accueil_marchand);
        barre(getTitle());
        SharedPreferences preferences = getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        // An empty or absent "telephone" marks a user who has not registered yet. Onboarding
        // starts, and the return keeps the rest of onCreate from running on a finished activity.
        if (preferences.getString("telephone", "").equals("")) {
            startActivity(new Intent(this, OnboardingActivity.class));
            finish();
            return;
        }
        // This uses add, not replace, because mainframe starts empty here. The stored "action"
        // string goes to this first list, while the drawer's merchant item always asks for
        // "principale".
        getSupportFragmentManager().beginTransaction().add(R.id.mainframe, listeMarchands(preferences.getString("action", ""))).commit();
        NavigationView navigationView = findViewById(R.id.nav_view);
        // The layout's drawer menu is cleared first, so the admin menu's items are not appended to
        // it.
        navigationView.getMenu().clear();
        navigationView.inflateMenu(R.menu.activity_accueil_admin_drawer);
        navigationView.setNavigationItemSelectedListener(this);
        View header = navigationView.getHeaderView(0);
        ImageView logo = header.findViewById(R.id.drawer_avatar);
        String photo = preferences.getString("photo", "");
        // With no stored photo, the header avatar keeps the image the layout gives it.
        if (!photo.equals(""))
            Glide.with(logo.getContext()).load(photo).fallback(R.drawable.side_nav_bar).into(logo);
        ((TextView) header.findViewById(R.id.phoneUser)).setText(preferences.getString("telephone", ""));
        ((TextView) header.findViewById(R.id.nameUser)).setText(preferences.getString("prenom", "") + " " + preferences.getString("nom", ""));
        header.findViewById(R.id.d).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(AccueilAdminActivity.this, ProfilActivity.class));
            }
        });
        Utils.validerNotification(this);
    }

    /**
     * Builds a merchant list whose arguments hold only the "action" string.
     */
    private Fragment listeMarchands(String action) {
        Bundle args = new Bundle();
        args.putString("action", action);
        return ListMarchandFragment.newInstance(args);
    }

    /**
     * Binds the activity's toolbar and drawer toggle. The list fragments bind their own toolbar,
     * so this runs again before a page that has none.
     */
    private void barre(CharSequence titre) {
        // Each call makes a new toggle and sets it as the drawer listener, replacing the previous
        // one. syncState then draws the icon for the drawer's current state.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just run with the
        // layout's toolbar.
        getSupportActionBar().setTitle(titre);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
    }

    /**
     * Back closes an open drawer first; only when the drawer is closed does it leave the screen.
     */
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Uses the same menu resource as the customer home, so onOptionsItemSelected hands clicks to
     * the shared options method.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.accueil_user, menu);
        return true;
    }

    /**
     * Items before the last else swap the page or start an activity and leave the toolbar alone.
     * Share returns early, before the drawer close. Any other id rebinds the toolbar with the
     * item's title; an id matched there by none of the four tests leaves fragment null, so only
     * the title changes and the drawer closes.
     */
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Fragment fragment = null;
        if (id == R.id.nav_marchand) {
            fragment = listeMarchands("principale");
        } else if (id == R.id.nav_virement) {
            fragment = new VirementFragment();
        } else if (id == R.id.nav_sugestion) {
            fragment = new ListSugestionFragment();
        } else if (id == R.id.nav_notif) {
            fragment = new ListNotificationFragment();
        } else if (id == R.id.nav_solde) {
            // Starting an activity leaves fragment null, so the current page stays under it.
            startActivity(new Intent(this, SoldeAdminActivity.class));
        } else if (id == R.id.nav_reset) {
            startActivity(new Intent(this, AdministrationActivity.class));
        } else if (id == R.id.nav_share) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, "APP");
            share.putExtra(Intent.EXTRA_TEXT, "Faites désormais tout vos achats sur Global Achat Gratuit et bénéficiez des réductions chez Global Service Immobilier; Téléchargez l'application par ici: https://play.google.com/store/apps/details?id=com.selnolix.globalachatgratuit");
            startActivity(Intent.createChooser(share, "Partager Via"));
            return true;
        } else {
            barre(item.getTitle());
            if (id == R.id.nav_categorie) {
                fragment = new ListCategorieFragment();
            } else if (id == R.id.nav_statistique) {
                fragment = new StatistiquesFragment();
            } else if (id == R.id.nav_entreprise_transaction) {
                fragment = new EntrepriseTransactionFragment();
            } else if (id == R.id.nav_transaction) {
                // Every transaction: the rows show both the customer and the merchant
                getSharedPreferences("gag_preferences", Context.MODE_PRIVATE).edit().putString("typeListeTransaction", "admin").apply();
                // "typeListeTransaction" keeps the value "admin" after this. The customer drawer
                // builds the same fragment without writing that key.
                fragment = new ListTransactionFragment();
            }
        }
        // replace drops the page that was in mainframe. The drawer closes whether or not a page
        // was chosen.
        if (fragment != null)
            getSupportFragmentManager().beginTransaction().replace(R.id.mainframe, fragment).commit();
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that options returns false for fall through to the default handling.
        return AccueilUserActivity.options(this, item) || super.onOptionsItemSelected(item);
    }
}

