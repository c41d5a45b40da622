/*
 * Runs the customer's home screen. onCreate sends a user with no stored phone number to
 * onboarding; otherwise it shows the merchant list in R.id.mainframe, binds the toolbar to the
 * drawer and fills the drawer header from the "gag_preferences" store. Drawer choices replace the
 * page in mainframe, start another activity, call Utils.addPin or open a share chooser. The static
 * options method serves the toolbar menu here and in AccueilAdminActivity. It opens either a
 * contact dialog or a dialog with two offer choices.
 */
package com.selnolix.globalachatgratuit.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.activities.AffichageMarchandActivity.Item;
import com.selnolix.globalachatgratuit.fragments.EntrepriseTransactionFragment;
import com.selnolix.globalachatgratuit.fragments.ListMarchandFragment;
import com.selnolix.globalachatgratuit.fragments.ListNotificationFragment;
import com.selnolix.globalachatgratuit.fragments.ListSugestionFragment;
import com.selnolix.globalachatgratuit.fragments.ListTransactionFragment;
import com.selnolix.globalachatgratuit.utils.Utils;


/**
 * Home of a customer: the merchants first, and a drawer to every customer screen.
 */
public class AccueilUserActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accueil_user);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        SharedPreferences preferences = getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        String numberPhone = preferences.getString("telephone", "");
        // An empty "telephone" means no registered user, so onboarding replaces this screen. The
        // else keeps the drawer from being set up on the finished activity.
        if (numberPhone.equals("")) {
            startActivity(new Intent(AccueilUserActivity.this, OnboardingActivity.class));
            finish();
        } else {
            // The list is added only when the layout has a mainframe container. The stored
            // "action" picks this first list, while the drawer's merchant item always asks for
            // "principale".
            if (findViewById(R.id.mainframe) != null) {
                Bundle args = new Bundle();
                args.putString("action", preferences.getString("action", ""));
                getSupportFragmentManager().beginTransaction().add(R.id.mainframe, ListMarchandFragment.newInstance(args)).commit();
            }
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            // syncState, called after the listener is set, draws the toggle icon for the drawer's
            // current state.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();
            NavigationView navigationView = findViewById(R.id.nav_view);
            View header = navigationView.getHeaderView(0);
            String photo = preferences.getString("photo", "");
            TextView phoneUser = header.findViewById(R.id.phoneUser);
            ImageView logo = header.findViewById(R.id.drawer_avatar);
            ImageView profil = header.findViewById(R.id.d);
            profil.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    startActivity(new Intent(AccueilUserActivity.this, ProfilActivity.class));
                }
            });
            TextView nameUser = header.findViewById(R.id.nameUser);
            // Without a stored photo, a person icon is loaded. Glide's fallback is used only when
            // the loaded model is null.
            if (photo.equals("")) {
                Glide.with(logo.getContext()).load(R.drawable.ic_person_black_24dp).fallback(R.drawable.side_nav_bar).into(logo);
            } else {
                Glide.with(logo.getContext()).load(photo).fallback(R.drawable.side_nav_bar).into(logo);
            }
            phoneUser.setText(numberPhone);
            // With no stored names, the header shows a single space: "" + " " + "".
            nameUser.setText(preferences.getString("prenom", "") + " " + preferences.getString("nom", ""));
            navigationView.setNavigationItemSelectedListener(this);
            Utils.validerNotification(this);
        }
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

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.accueil_user, menu);
        return true;
    }

    /**
     * Pages swapped into mainframe keep the toolbar bound in onCreate; it is never rebound here.
     * Share returns before the drawer close. Every other id, matched or not, closes the drawer and
     * reports the event handled.
     */
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Fragment fragment = null;
        if (id == R.id.nav_marchand) {
            Bundle args = new Bundle();
            args.putString("action", "principale");
            fragment = ListMarchandFragment.newInstance(args);
        } else if (id == R.id.nav_solde) {
            // The balance goes through Utils.addPin with the key "solde", not through a page.
            // fragment stays null and the current page remains.
            Utils.addPin(this, "solde");
        } else if (id == R.id.nav_transaction) {
            // The stored "typeListeTransaction" is left as it is here, for example "admin" if the
            // admin drawer wrote it.
            fragment = new ListTransactionFragment();
        } else if (id == R.id.nav_periode) {
            startActivity(new Intent(this, SoldeUserActivity.class));
        } else if (id == R.id.nav_entreprise) {
            fragment = new EntrepriseTransactionFragment();
        } else if (id == R.id.nav_sugestion) {
            fragment = new ListSugestionFragment();
        } else if (id == R.id.nav_notif) {
            fragment = new ListNotificationFragment();
        } else if (id == R.id.nav_profil) {
            startActivity(new Intent(this, ProfilActivity.class));
        } else if (id == R.id.nav_share) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, "APP");
            share.putExtra(Intent.EXTRA_TEXT, "Faites désormais tout vos achats sur Global Achat Gratuit et bénéficiez des réductions chez Global Service Immobilier; Téléchargez l'application par ici: https://play.google.com/store/apps/details?id=com.selnolix.globalachatgratuit");
            startActivity(Intent.createChooser(share, "Partager Via"));
            return true;
        }
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.mainframe, fragment).commit();
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * options gets the first say; only items it returns false for reach the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return options(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * The "apropos" and "offre" items of the home menu, as AccueilMarchandActivity handles them;
     * false for any other item.
     */
    public static boolean options(final Activity activity, MenuItem item) {
        int id = item.getItemId();
        // Returns true after showing a dialog for apropos or offre. Every other id returns false,
        // so the caller can fall back.
        if (id == R.id.apropos) {
            // A null parent is passed because the view goes into the dialog, not into an existing
            // view tree.
            View alertDialogView = LayoutInflater.from(activity).inflate(R.layout.apropos, null);
            AlertDialog.Builder adb = new AlertDialog.Builder(activity);
            adb.setView(alertDialogView);
            ImageView call = alertDialogView.findViewById(R.id.call);
            ImageView site = alertDialogView.findViewById(R.id.site);
            ImageView facebook = alertDialogView.findViewById(R.id.facebook);
            ImageView message = alertDialogView.findViewById(R.id.message);
            site.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://boutique.example/")));
                }
            });
            facebook.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage/?fref=ts ")));
                }
            });
            call.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+22900000000")));
                }
            });
            message.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // ACTION_SENDTO with mailto data and no address limits the apps that resolve
                    // it to mail apps. The recipient goes in EXTRA_EMAIL.
                    Intent intent = new Intent(Intent.ACTION_SENDTO).setData(new Uri.Builder().scheme("mailto").build()).putExtra(Intent.EXTRA_EMAIL, new String[]{"Support <support@example.com>"}).putExtra(Intent.EXTRA_SUBJECT, "Votre sujet").putExtra(Intent.EXTRA_TEXT, "Bonjour, je vous contacte via l'application mobile de Global Achat Gratuit ");
                    // A null component, or the platform's fallback component, means no real mail
                    // app can take the intent. Both cases reach the toast below.
                    ComponentName emailApp = intent.resolveActivity(activity.getPackageManager());
                    if (emailApp != null && !emailApp.equals(ComponentName.unflattenFromString("com.android.fallback/.Fallback"))) {
                        try {
                            // If starting the chooser throws ActivityNotFoundException, control
                            // falls through to the same toast. On success, the return skips the
                            // toast.
                            activity.startActivity(Intent.createChooser(intent, "Send email with"));
                            return;
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                    Toast.makeText(activity, "Impossible de trouver une application et un compte de messagerie", Toast.LENGTH_LONG).show();
                }
            });
            adb.create().show();
            return true;
        } else if (id != R.id.offre) {
            return false;
        }
        // The click handler below tests the row positions: 0 for the app choice, 1 for the web
        // site.
        final Item[] items = new Item[]{new Item("Sur l'application Mobile", R.drawable.ic_phone_android_black_24dp), new Item("Sur le Site Web", R.drawable.ic_public_black_24dp)};
        ListAdapter adapter = new ArrayAdapter<Item>(activity, android.R.layout.select_dialog_item, android.R.id.text1, items) {
            // Restyles each row ArrayAdapter builds from an Item's toString, and puts that Item's
            // icon on the row's left.
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = v.findViewById(android.R.id.text1);
                tv.setTextSize(16.0f);
                // The left padding is 80 raw pixels and is not scaled by density.
                tv.setPadding(80, 0, 0, 0);
                tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                // The gap is 25dp in pixels. Adding 0.9 before the int cast rounds up any fraction
                // of at least 0.1: density 1.5 gives 37.5 + 0.9 = 38.4, so 38 px.
                tv.setCompoundDrawablePadding((int) ((25.0f * activity.getResources().getDisplayMetrics().density) + 0.9f));
                return v;
            }
        };
        // This dialog uses the platform AlertDialog, while apropos uses the support one.
        // setAdapter builds a list whose clicks pass the row position as item.
        new android.app.AlertDialog.Builder(activity).setTitle("Voir Nos Offres").setIcon(R.drawable.ic_work_black_24dp).setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    try {
                        // getLaunchIntentForPackage returns null when the named package is not
                        // installed. Throwing NameNotFoundException then sends that case to the
                        // same catch, which opens the store page.
                        Intent i = activity.getPackageManager().getLaunchIntentForPackage("com.globalserviceimmobilier.globalimmobilier");
                        if (i == null) {
                            throw new NameNotFoundException();
                        }
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        activity.startActivity(i);
                    } catch (NameNotFoundException e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.globalserviceimmobilier.globalimmobilier")));
                    }
                } else if (item == 1) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://offres.example/")));
                }
            }
        }).show();
        // The offre branch reports the item handled whatever the user picks, including when the
        // dialog is dismissed.
        return true;
    }
}
