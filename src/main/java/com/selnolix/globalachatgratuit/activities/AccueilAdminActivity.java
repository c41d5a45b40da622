package com.selnolix.globalachatgratuit.activities;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import com.selnolix.globalachatgratuit.fragments.ListCategorieFragment;
import com.selnolix.globalachatgratuit.fragments.ListMarchandFragment;
import com.selnolix.globalachatgratuit.fragments.ListNotificationFragment;
import com.selnolix.globalachatgratuit.fragments.ListSugestionFragment;
import com.selnolix.globalachatgratuit.fragments.ListTransactionFragment;
import com.selnolix.globalachatgratuit.fragments.StatistiquesFragment;
import com.selnolix.globalachatgratuit.fragments.VirementFragment;
import com.selnolix.globalachatgratuit.models.Notification;
import com.selnolix.globalachatgratuit.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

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
        if (preferences.getString("telephone", "").equals("")) {
            startActivity(new Intent(this, OnboardingActivity.class));
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction().add(R.id.mainframe, listeMarchands(preferences.getString("action", ""))).commit();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.getMenu().clear();
        navigationView.inflateMenu(R.menu.activity_accueil_admin_drawer);
        navigationView.setNavigationItemSelectedListener(this);
        View header = navigationView.getHeaderView(0);
        ImageView logo = (ImageView) header.findViewById(R.id.drawer_avatar);
        String photo = preferences.getString("photo", "");
        if (!photo.equals(""))
            Glide.with(logo.getContext()).load(photo).fallback(R.drawable.side_nav_bar).into(logo);
        ((TextView) header.findViewById(R.id.phoneUser)).setText(preferences.getString("telephone", ""));
        ((TextView) header.findViewById(R.id.nameUser)).setText(preferences.getString("prenom", "") + " " + preferences.getString("nom", ""));
        header.findViewById(R.id.d).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(AccueilAdminActivity.this, ProfilActivity.class));
            }
        });
        if (getIntent().getLongExtra("notif", 0) != 0) {
            Call<Notification> validerNotification = Utils.retrofitBuilder().validerNotification(getIntent().getLongExtra("notif", 0));
            validerNotification.enqueue(new Callback<Notification>() {
                public void onResponse(Call<Notification> call, Response<Notification> response) {
                    if (response.code() != 206) {
                        Toast.makeText(AccueilAdminActivity.this, "Erreur de connexion!", Toast.LENGTH_LONG).show();
                    }
                }

                public void onFailure(Call<Notification> call, Throwable t) {
                    Toast.makeText(AccueilAdminActivity.this, "Erreur de connexion!", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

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
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(titre);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
    }

    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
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
            startActivity(new Intent(this, SoldeAdminActivity.class));
        } else if (id == R.id.nav_reset) {
            startActivity(new Intent(this, AdministrationActivity.class));
        } else if (id == R.id.nav_share) {
            Intent share = new Intent("android.intent.action.SEND");
            share.setType("text/plain");
            share.putExtra("android.intent.extra.SUBJECT", "APP");
            share.putExtra("android.intent.extra.TEXT", "Faites désormais tout vos achats sur Global Achat Gratuit et bénéficiez des réductions chez Global Service Immobilier; Téléchargez l'application par ici: https://play.google.com/store/apps/details?id=com.selnolix.globalachatgratuit");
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
                getSharedPreferences("gag_preferences", Context.MODE_PRIVATE).edit().putString("typeTransaction", "admin").apply();
                fragment = new ListTransactionFragment();
            }
        }
        if (fragment != null)
            getSupportFragmentManager().beginTransaction().replace(R.id.mainframe, fragment).commit();
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.apropos) {
            View alertDialogView = LayoutInflater.from(this).inflate(R.layout.apropos, null);
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(alertDialogView);
            ImageView call = (ImageView) alertDialogView.findViewById(R.id.call);
            ImageView site = (ImageView) alertDialogView.findViewById(R.id.site);
            ImageView facebook = (ImageView) alertDialogView.findViewById(R.id.facebook);
            ImageView message = (ImageView) alertDialogView.findViewById(R.id.message);
            site.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    String url = "http://boutique.example/";
                    Intent i = new Intent("android.intent.action.VIEW");
                    i.setData(Uri.parse(url));
                    AccueilAdminActivity.this.startActivity(i);
                }
            });
            facebook.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    String url = "https://www.facebook.com/examplepage/?fref=ts ";
                    Intent i = new Intent("android.intent.action.VIEW");
                    i.setData(Uri.parse(url));
                    AccueilAdminActivity.this.startActivity(i);
                }
            });
            call.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    Intent appel = new Intent("android.intent.action.DIAL", Uri.parse("tel:+22900000000"));
                    AccueilAdminActivity.this.startActivity(appel);
                }
            });
            message.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent("android.intent.action.SENDTO").setData(new Uri.Builder().scheme("mailto").build()).putExtra("android.intent.extra.EMAIL", new String[]{"Support <support@example.com>"}).putExtra("android.intent.extra.SUBJECT", "Votre sujet").putExtra("android.intent.extra.TEXT", "Bonjour, je vous contacte via l'application mobile de Global Achat Gratuit ");
                    ComponentName emailApp = intent.resolveActivity(AccueilAdminActivity.this.getPackageManager());
                    if (emailApp != null) {
                        ComponentName unsupportedAction = ComponentName.unflattenFromString("com.android.fallback/.Fallback");
                        if (!emailApp.equals(unsupportedAction)) {
                            try {
                                AccueilAdminActivity.this.startActivity(Intent.createChooser(intent, "Send email with"));
                                return;
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    }
                    Toast.makeText(AccueilAdminActivity.this, "Impossible de trouver une application et un compte de messagerie", 1).show();
                }
            });
            AlertDialog dialog = adb.create();
            dialog.show();
            return true;
        } else if (id != R.id.offre) {
            return super.onOptionsItemSelected(item);
        } else {
            final Item[] items = new Item[]{new Item("Sur l'application Mobile", R.drawable.ic_phone_android_black_24dp), new Item("Sur le Site Web", R.drawable.ic_public_black_24dp)};
            android.app.AlertDialog.Builder alertDialog;
            ListAdapter adapter = new ArrayAdapter<Item>(AccueilAdminActivity.this, android.R.layout.select_dialog_item, android.R.id.text1, items) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView) v.findViewById(android.R.id.text1);
                    tv.setTextSize(16.0f);
                    tv.setPadding(80, 0, 0, 0);
                    tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                    tv.setCompoundDrawablePadding((int) ((25.0f * AccueilAdminActivity.this.getResources().getDisplayMetrics().density) + 0.9f));
                    return v;
                }
            };
            alertDialog = new android.app.AlertDialog.Builder(this);
            alertDialog.setTitle("Voir Nos Offres");
            alertDialog.setIcon(R.drawable.ic_work_black_24dp).setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        try {
                            PackageManager manager = AccueilAdminActivity.this.getPackageManager();
                            Intent i = manager.getLaunchIntentForPackage("com.globalserviceimmobilier.globalimmobilier");
                            if (i == null) {
                                throw new NameNotFoundException();
                            }
                            i.addCategory("android.intent.category.LAUNCHER");
                            AccueilAdminActivity.this.startActivity(i);
                        } catch (NameNotFoundException e) {
                            Uri marketUri = Uri.parse("market://details?id=com.globalserviceimmobilier.globalimmobilier");
                            AccueilAdminActivity.this.startActivity(new Intent("android.intent.action.VIEW", marketUri));
                        }
                    } else if (item == 1) {
                        String url = "http://offres.example/";
                        Intent i = new Intent("android.intent.action.VIEW");
                        i.setData(Uri.parse(url));
                        AccueilAdminActivity.this.startActivity(i);
                    }
                }
            }).show();
            return true;
        }
    }
}
