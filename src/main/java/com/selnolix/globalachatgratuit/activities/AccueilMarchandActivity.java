/*
 * Runs the merchant's home screen: a navigation drawer whose header shows the stored merchant
 * name, phone and photo, and a content frame that starts with the transaction list and changes
 * when drawer items are picked. The phone, names, PIN and rate limits all come from the private
 * preferences file gag_preferences, and an empty phone sends the user to onboarding instead.
 * Drawer items either replace the content frame, start other activities, or open dialogs whose
 * buttons call the Retrofit service returned by Utils.retrofitBuilder(). Each server call here
 * counts a 206 (HTTP_PARTIAL) status as success and shows a toast or snackbar for anything else.
 * PIN checks run first against a locally stored password and then against the server, and the
 * balance PIN dialog stores the PIN locally after a successful server check.
 */
package com.selnolix.globalachatgratuit.activities;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;

import com.bumptech.glide.Glide;
import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.activities.AffichageMarchandActivity.Item;
import com.selnolix.globalachatgratuit.fragments.ListMarchandFragment;
import com.selnolix.globalachatgratuit.fragments.ListNotificationFragment;
import com.selnolix.globalachatgratuit.fragments.TransactionMarchandFragment;
import com.selnolix.globalachatgratuit.fragments.VirementFragment;
import com.selnolix.globalachatgratuit.models.Notification;
import com.selnolix.globalachatgratuit.models.Transaction;
import com.selnolix.globalachatgratuit.models.User;
import com.selnolix.globalachatgratuit.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity that also receives its own drawer item clicks; the dialogs it opens are kept in two
 * fields so their buttons and later server callbacks can close them.
 */
public class AccueilMarchandActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Holds the most recently created PIN dialog, either the one from the balance item or the
     * rate-confirmation one; cancel buttons and success callbacks close whichever dialog is stored
     * here when they run.
     */
    private AlertDialog dialog;
    /**
     * Launch intent kept from onCreate; its long extra notif, when non-zero, is the id sent to
     * validerNotification.
     */
    public Intent inten;
    /**
     * The add-transaction dialog; its cancel button and the OK action of the success snackbar
     * close it through this field.
     */
    private AlertDialog transactionDialog;

    /**
     * Checks for a saved phone number before any drawer setup; with none, onboarding starts and
     * this activity finishes, so the header and notification steps below run only when a phone is
     * stored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accueil_marchand);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The profile values read here come from the same preferences file the dialogs below read
        // and write; missing keys default to empty strings.
        SharedPreferences preferences = getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        String numberPhone = preferences.getString("telephone", "");
        if (numberPhone.equals("")) {
            Intent intentHome = new Intent(AccueilMarchandActivity.this, OnboardingActivity.class);
            AccueilMarchandActivity.this.startActivity(intentHome);
            finish();
        } else {
            // The first fragment is added only on a fresh start: after recreation
            // savedInstanceState is non-null and the FragmentManager restores its fragments, so
            // adding again would stack a second copy. The null check skips this for layouts
            // without the frame.
            if (findViewById(R.id.mainframe) != null && savedInstanceState == null) {
                TransactionMarchandFragment listFragment = new TransactionMarchandFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.mainframe, listFragment).commit();
            }
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            // The toggle links the toolbar's home button to the drawer; syncState sets the icon to
            // match whether the drawer is open.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();
            NavigationView navigationView = findViewById(R.id.nav_view);
            // Header widgets live inside the NavigationView's first header view, not the activity
            // layout, so they are looked up on header.
            View header = navigationView.getHeaderView(0);
            String nom = preferences.getString("entrepriseNom", "");
            String prenom = preferences.getString("prenom", "");
            String telephone = preferences.getString("telephone", "");
            String photo = preferences.getString("entreprisePhoto", "");
            TextView phoneUser = header.findViewById(R.id.phoneUser);
            ImageView logo = header.findViewById(R.id.drawer_avatar);
            ImageView profil = header.findViewById(R.id.d);
            // Tapping the header image opens MarchandActivity, the same screen the nav_profil
            // drawer item opens.
            profil.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    Intent intentHome = new Intent(AccueilMarchandActivity.this, MarchandActivity.class);
                    AccueilMarchandActivity.this.startActivity(intentHome);
                }
            });
            TextView nameUser = header.findViewById(R.id.nameUser);
            // With no stored photo the logo shows a person icon; otherwise the stored value is
            // passed to Glide as the load source, with side_nav_bar shown if that source is null.
            if (photo.equals("")) {
                Glide.with(logo.getContext()).load(R.drawable.ic_person_black_24dp).fallback(R.drawable.side_nav_bar).into(logo);
            } else {
                Log.e("toast", photo);
                Glide.with(logo.getContext()).load(photo).fallback(R.drawable.side_nav_bar).into(logo);
            }
            phoneUser.setText(telephone);
            // Shows first name then company name; with both missing the header text is a single
            // space.
            nameUser.setText(prenom + " " + nom);
            navigationView.setNavigationItemSelectedListener(this);
            this.inten = getIntent();
            // A notif extra of 0, which is also the default when the extra is absent, means there
            // is no notification to mark; any other value is sent to validerNotification.
            if (this.inten.getLongExtra("notif", 0) != 0) {
                Call<Notification> validerNotification = Utils.retrofitBuilder().validerNotification(this.inten.getLongExtra("notif", 0));
                validerNotification.enqueue(new Callback<Notification>() {
                    public void onResponse(Call<Notification> call, Response<Notification> response) {
                        // Only a 206 counts as success; success shows nothing, while any other
                        // status or a transport failure shows the same connection-error toast.
                        if (response.code() != HttpURLConnection.HTTP_PARTIAL) {
                            Toast.makeText(AccueilMarchandActivity.this, "Erreur de connexion!", Toast.LENGTH_LONG).show();
                        }
                    }

                    public void onFailure(Call<Notification> call, Throwable t) {
                        Toast.makeText(AccueilMarchandActivity.this, "Erreur de connexion!", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Back first closes an open drawer; the default back behaviour runs only when the drawer is
     * already closed.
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
     * Inflates the accueil_user menu, whose apropos and offre items are handled in
     * onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.accueil_user, menu);
        return true;
    }

    /**
     * Dispatches each drawer item: some replace the mainframe fragment, some start activities, and
     * nav_solde and nav_add_transaction build dialogs whose buttons run the network calls. Every
     * branch except nav_share ends by closing the drawer and returning true to mark the item
     * handled.
     */
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_marchand) {
            SharedPreferences preferences = getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Stores action as principale and reads it back into the fragment arguments, so
            // ListMarchandFragment.newInstance receives principale and the preference keeps that
            // value for later readers.
            editor.putString("action", "principale");
            editor.apply();
            editor.commit();
            Bundle args = new Bundle();
            args.putString("action", preferences.getString("action", ""));
            getSupportFragmentManager().beginTransaction().replace(R.id.mainframe, ListMarchandFragment.newInstance(args)).commit();
        } else if (id == R.id.nav_solde) {
            // Builds the balance PIN dialog from dialog_add_pin; it checks the PIN locally and
            // with the server before showing the transaction list.
            LayoutInflater factory = LayoutInflater.from(this);
            final View alertDialogView = factory.inflate(R.layout.dialog_add_pin, null);
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            final EditText pin = alertDialogView.findViewById(R.id.pin);
            Button btn_valider = alertDialogView.findViewById(R.id.btn_valider);
            Button btn_annuler = alertDialogView.findViewById(R.id.btn_annuler);
            adb.setView(alertDialogView);
            btn_valider.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    final String codePin = pin.getText().toString().trim();
                    // A PIN must be one to six characters after trimming: seven or more, or an
                    // empty field, sets the same error on the field and stops.
                    if (codePin.length() > 6) {
                        pin.setError(AccueilMarchandActivity.this.getString(R.string.error_pin));
                        return;
                    }
                    if (TextUtils.isEmpty(codePin)) {
                        pin.setError(AccueilMarchandActivity.this.getString(R.string.error_pin));
                        return;
                    }

                    // The progress bar is looked up in this dialog's own inflated view, since each
                    // PIN dialog inflates its own copy of dialog_add_pin.
                    final ProgressBar loading = alertDialogView.findViewById(R.id.loading);
                    SharedPreferences preferences = AccueilMarchandActivity.this.getApplicationContext().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
                    final String telephone = preferences.getString("telephone", "");
                    String password = preferences.getString("password", "");
                    // Local check first: when a password is already stored, a different PIN is
                    // rejected here with no network call; with nothing stored, any one-to-six
                    // character PIN goes to the server. Example: stored 1234, typed 1235 shows
                    // this snackbar, typed 1234 proceeds.
                    if (!password.equals("") && !password.equals(codePin)) {
                        Snackbar.make(view, "Erreur! Veuillez renseigner le bon code", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        return;
                    }
                    loading.setVisibility(View.VISIBLE);
                    // pass sends the stored phone and the typed PIN; the reply decides whether the
                    // PIN is accepted.
                    Call<User> pass = Utils.retrofitBuilder().pass(telephone, codePin);
                    pass.enqueue(new Callback<User>() {
                        public void onResponse(Call<User> call, Response<User> response) {
                            // On 206 the PIN becomes the stored password, so later PIN dialogs can
                            // reject wrong codes locally; the transaction list is then added to
                            // the frame and the dialog is closed. Any other status shows the
                            // response message followed by the error text on the dialog.
                            if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                                loading.setVisibility(View.GONE);
                                SharedPreferences.Editor editor = AccueilMarchandActivity.this.getApplicationContext().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE).edit();
                                editor.putString("password", codePin).apply();
                                editor.commit();
                                TransactionMarchandFragment listFragment = new TransactionMarchandFragment();
                                AccueilMarchandActivity.this.getSupportFragmentManager().beginTransaction().add(R.id.mainframe, listFragment).commit();
                                AccueilMarchandActivity.this.dialog.cancel();
                                return;
                            }
                            Snackbar.make(alertDialogView, response.message() + "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        }

                        public void onFailure(Call<User> call, Throwable t) {
                            Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        }
                    });
                }
            });
            // Cancel closes the dialog through the field, which is assigned below before the
            // dialog is shown and so before this can be clicked.
            btn_annuler.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    AccueilMarchandActivity.this.dialog.cancel();
                }
            });
            // The field must be set here, before show, because both button listeners above read it
            // when clicked.
            this.dialog = adb.create();
            this.dialog.show();
        } else if (id == R.id.nav_add_transaction) {
            // Builds the add-transaction dialog with customer phone, amount and rate fields; the
            // merchant phone and rate limits are read once, when the dialog opens.
            final SharedPreferences preferences1 = getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
            LayoutInflater factory1 = LayoutInflater.from(this);
            final View alertDialogView1 = factory1.inflate(R.layout.dialog_add_trans, null);
            AlertDialog.Builder adb1 = new AlertDialog.Builder(this);
            final EditText tel = alertDialogView1.findViewById(R.id.tel);
            final EditText mont = alertDialogView1.findViewById(R.id.montant);
            final EditText taux = alertDialogView1.findViewById(R.id.taux);
            final ProgressBar loading1 = alertDialogView1.findViewById(R.id.loading);
            final String teleph = preferences1.getString("telephone", "");
            // Rate limits default to 0.0 when not stored; the rate field starts filled with the
            // minimum, so an untouched entry sits on the lower limit.
            final Float tauxMin = preferences1.getFloat("tauxMin", 0.0f);
            final Float tauxMax = preferences1.getFloat("tauxMax", 0.0f);
            taux.setText(tauxMin.toString());
            Button btn_valider1 = alertDialogView1.findViewById(R.id.btn_valider);
            Button btn_annuler1 = alertDialogView1.findViewById(R.id.btn_annuler);
            adb1.setView(alertDialogView1);
            // Validates in order: phone present, amount present, rate present, then phone
            // different from the merchant's own; the first failing check shows its snackbar and
            // the later ones are skipped.
            btn_valider1.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    loading1.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(tel.getText().toString().trim())) {
                        Snackbar.make(alertDialogView1, "Entrez le numéro de téléphone de l'utilisateur", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    } else if (TextUtils.isEmpty(mont.getText().toString().trim())) {
                        Snackbar.make(alertDialogView1, "Entrez le montant de la transaction", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    } else if (TextUtils.isEmpty(taux.getText().toString().trim())) {
                        Snackbar.make(alertDialogView1, "Entrez le taux de ristourne pour cette transaction", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    } else if (tel.getText().toString().trim().equals(teleph)) {
                        Snackbar.make(alertDialogView1, "Vous ne pouvez pas effectuer une transaction pour votre numéro", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    } else {
                        // Utils.nombre reads the rate field; a null result is treated like a
                        // missing rate and shows the same prompt.
                        final Float value_taux = Utils.nombre(taux);
                        if (value_taux == null) {
                            Snackbar.make(alertDialogView1, "Entrez le taux de ristourne pour cette transaction", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            return;
                        }
                        Log.e("tauxMin", "" + String.valueOf(tauxMin));
                        Log.e("tauxMax", "" + String.valueOf(tauxMax));
                        // Routes the rate against the stored limits: inside this check a rate
                        // below tauxMin only shows the allowed range, one above tauxMax needs a
                        // PIN confirmation first, and one in between is sent right away. Example
                        // with limits 2.0 and 5.0: 1.5 shows the range, 7.0 opens the PIN dialog,
                        // 3.0 calls addTransaction directly.
                        if (value_taux != tauxMin) {
                            if (value_taux < tauxMin) {
                                Snackbar.make(alertDialogView1, "Veuillez entrez un taux correct ( compris entre " + String.valueOf(tauxMin) + " % et " + String.valueOf(tauxMax) + " %", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            } else if (value_taux > tauxMax) {
                                // A rate above the maximum must be confirmed with the PIN
                                final View alertView = LayoutInflater.from(view.getContext()).inflate(R.layout.dialog_add_pin, null);
                                // The confirmation PIN dialog is built from the clicked view's
                                // context and later stored in the shared dialog field, replacing
                                // any earlier dialog held there.
                                AlertDialog.Builder ad = new AlertDialog.Builder(view.getContext());
                                final EditText pin = alertView.findViewById(R.id.pin);
                                Button btn_val = alertView.findViewById(R.id.btn_valider);
                                Button btn_an = alertView.findViewById(R.id.btn_annuler);
                                ad.setView(alertView);
                                btn_val.setOnClickListener(new OnClickListener() {
                                    public void onClick(View view) {
                                        String codePin = pin.getText().toString().trim();
                                        // Same PIN rules as the balance dialog: one to six
                                        // characters after trimming, otherwise an error on the
                                        // field.
                                        if (codePin.length() > 6) {
                                            pin.setError(AccueilMarchandActivity.this.getString(R.string.error_pin));
                                            return;
                                        }
                                        if (TextUtils.isEmpty(codePin)) {
                                            pin.setError(AccueilMarchandActivity.this.getString(R.string.error_pin));
                                            return;
                                        }
                                        final ProgressBar load = alertView.findViewById(R.id.loading);
                                        SharedPreferences preferences = view.getContext().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
                                        String telephone = preferences.getString("telephone", "");
                                        String password = preferences.getString("password", "");
                                        // A stored password must match exactly, and with none
                                        // stored any valid-length PIN goes to the server; unlike
                                        // the balance dialog, a PIN accepted here is not written
                                        // back to preferences and only unlocks this one
                                        // transaction.
                                        if (password.equals("") || password.equals(codePin)) {
                                            load.setVisibility(View.VISIBLE);
                                            Call<User> pass = Utils.retrofitBuilder().pass(telephone, codePin);
                                            pass.enqueue(new Callback<User>() {
                                                public void onResponse(Call<User> call, Response<User> response) {
                                                    // After a 206 the PIN dialog closes and the
                                                    // transaction is sent with the customer phone,
                                                    // amount, stored entrepriseId (0 when absent) and
                                                    // the parsed rate; the add-transaction dialog stays
                                                    // open to show the result.
                                                    if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                                                        load.setVisibility(View.GONE);
                                                        AccueilMarchandActivity.this.dialog.cancel();
                                                        Call<Transaction> addTransaction = Utils.retrofitBuilder().addTransaction(tel.getText().toString().trim(), mont.getText().toString().trim(), preferences1.getLong("entrepriseId", 0), value_taux);
                                                        addTransaction.enqueue(new Callback<Transaction>() {
                                                            public void onResponse(Call<Transaction> call, Response<Transaction> response) {
                                                                if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                                                                    loading1.setVisibility(View.GONE);
                                                                    // Success uses an indefinite snackbar on the
                                                                    // add-transaction dialog, so it stays until OK is
                                                                    // pressed; OK adds a new transaction list to the
                                                                    // frame and closes the add-transaction dialog.
                                                                    Snackbar snackbar = Snackbar.make(alertDialogView1, "Succès", Snackbar.LENGTH_INDEFINITE).setAction("OK", new OnClickListener() {
                                                                        public void onClick(View v) {
                                                                            TransactionMarchandFragment listFragment = new TransactionMarchandFragment();
                                                                            AccueilMarchandActivity.this.getSupportFragmentManager().beginTransaction().add(R.id.mainframe, listFragment).commit();
                                                                            AccueilMarchandActivity.this.transactionDialog.cancel();
                                                                        }
                                                                    });
                                                                    // Red action text, a cyan background and black
                                                                    // message text set the success snackbar apart from
                                                                    // the default-styled error snackbars.
                                                                    snackbar.setActionTextColor(Color.RED);
                                                                    View snackbarView = snackbar.getView();
                                                                    snackbarView.setBackgroundColor(Color.CYAN);
                                                                    ((TextView) snackbarView.findViewById(R.id.snackbar_text)).setTextColor(Color.BLACK);
                                                                    snackbar.show();
                                                                    return;
                                                                }
                                                                Snackbar.make(alertDialogView1, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                                            }

                                                            public void onFailure(Call<Transaction> call, Throwable t) {
                                                                Snackbar.make(alertDialogView1, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                                            }
                                                        });
                                                        return;
                                                    }
                                                    // A refused PIN shows the server's status message
                                                    // followed by the error text on the PIN dialog,
                                                    // which stays open for another try.
                                                    Snackbar.make(alertView, response.message() + "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                                }

                                                public void onFailure(Call<User> call, Throwable t) {
                                                    Snackbar.make(alertView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                                }
                                            });
                                            return;
                                        }
                                        // Reached only when a stored password differs from the
                                        // typed PIN.
                                        Snackbar.make(alertView, "Erreur! Veuillez renseigner le bon code", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                    }
                                });
                                // Cancel closes the PIN dialog through the shared field; the
                                // add-transaction dialog underneath stays open.
                                btn_an.setOnClickListener(new OnClickListener() {
                                    public void onClick(View view) {
                                        AccueilMarchandActivity.this.dialog.cancel();
                                    }
                                });
                                AccueilMarchandActivity.this.dialog = ad.create();
                                AccueilMarchandActivity.this.dialog.show();
                            } else {
                                // Rates above the minimum and within the maximum skip the PIN step
                                // and go straight to addTransaction with the same arguments as the
                                // confirmed path.
                                Utils.retrofitBuilder().addTransaction(tel.getText().toString().trim(), mont.getText().toString().trim(), preferences1.getLong("entrepriseId", 0), value_taux).enqueue(new Callback<Transaction>() {
                                    public void onResponse(Call<Transaction> call, Response<Transaction> response) {
                                        if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                                            loading1.setVisibility(View.GONE);
                                            Snackbar snackbar = Snackbar.make(alertDialogView1, "Succès", Snackbar.LENGTH_INDEFINITE).setAction("OK", new OnClickListener() {
                                                public void onClick(View v) {
                                                    TransactionMarchandFragment listFragment = new TransactionMarchandFragment();
                                                    AccueilMarchandActivity.this.getSupportFragmentManager().beginTransaction().add(R.id.mainframe, listFragment).commit();
                                                    AccueilMarchandActivity.this.transactionDialog.cancel();
                                                }
                                            });
                                            snackbar.setActionTextColor(Color.RED);
                                            View snackbarView = snackbar.getView();
                                            snackbarView.setBackgroundColor(Color.CYAN);
                                            ((TextView) snackbarView.findViewById(R.id.snackbar_text)).setTextColor(Color.BLACK);
                                            snackbar.show();
                                            return;
                                        }
                                        Snackbar.make(alertDialogView1, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                    }

                                    public void onFailure(Call<Transaction> call, Throwable t) {
                                        Snackbar.make(alertDialogView1, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                    }
                                });
                            }
                        }
                    }
                }
            });
            // Cancel closes the add-transaction dialog through transactionDialog, which is
            // assigned below before the dialog is shown.
            btn_annuler1.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    AccueilMarchandActivity.this.transactionDialog.cancel();
                }
            });
            this.transactionDialog = adb1.create();
            this.transactionDialog.show();
        } else if (id == R.id.nav_profil) {
            Intent intentHome = new Intent(AccueilMarchandActivity.this, MarchandActivity.class);
            AccueilMarchandActivity.this.startActivity(intentHome);
        } else if (id == R.id.nav_profil_marchand) {
            startActivity(new Intent(this, ProfilMarchandActivity.class));
        } else if (id == R.id.nav_note) {
            startActivity(new Intent(this, NoteActivity.class));
        } else if (id == R.id.nav_virement) {
            // The transfer screen replaces whatever fragment is currently in mainframe, as the
            // notification list below also does.
            getSupportFragmentManager().beginTransaction().replace(R.id.mainframe, new VirementFragment()).commit();
        } else if (id == R.id.nav_notif) {
            getSupportFragmentManager().beginTransaction().replace(R.id.mainframe, new ListNotificationFragment()).commit();
        } else if (id == R.id.nav_share) {
            // Shares a plain-text invitation through the system chooser, so the user picks the
            // target app.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, "APP");
            share.putExtra(Intent.EXTRA_TEXT, "Faites désormais tout vos achats sur Global Achat Gratuit et bénéficiez des réductions chez Global Service Immobilier; Téléchargez l'application par ici: https://play.google.com/store/apps/details?id=com.selnolix.globalachatgratuit");
            startActivity(Intent.createChooser(share, "Partager Via"));
            // Returns before the drawer-closing step, so the drawer is still open when the user
            // comes back from the chooser.
            return true;
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Handles the toolbar menu: apropos opens a contact dialog, offre opens a two-choice offers
     * list, and any other item goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.apropos) {
            // The about dialog has four icons, each starting an outside intent: a browser for the
            // site and the social page, the dialer for call, and an email app for message.
            View alertDialogView = LayoutInflater.from(this).inflate(R.layout.apropos, null);
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(alertDialogView);
            ImageView call = alertDialogView.findViewById(R.id.call);
            ImageView site = alertDialogView.findViewById(R.id.site);
            ImageView facebook = alertDialogView.findViewById(R.id.facebook);
            ImageView message = alertDialogView.findViewById(R.id.message);
            site.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    String url = "http://boutique.example/";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    AccueilMarchandActivity.this.startActivity(i);
                }
            });
            facebook.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    String url = "https://www.facebook.com/examplepage/?fref=ts ";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    AccueilMarchandActivity.this.startActivity(i);
                }
            });
            call.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // ACTION_DIAL only fills in the number in the dialer; the user still places
                    // the call, so no call permission is needed.
                    Intent appel = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+22900000000"));
                    AccueilMarchandActivity.this.startActivity(appel);
                }
            });
            message.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO).setData(new Uri.Builder().scheme("mailto").build()).putExtra(Intent.EXTRA_EMAIL, new String[]{"Support <support@example.com>"}).putExtra(Intent.EXTRA_SUBJECT, "Votre sujet").putExtra(Intent.EXTRA_TEXT, "Bonjour, je vous contacte via l'application mobile de Global Achat Gratuit ");
                    // Resolves the email intent before starting it: a null result, a resolution to
                    // the com.android.fallback placeholder component, or an
                    // ActivityNotFoundException from starting the chooser all end at the toast
                    // below.
                    ComponentName emailApp = intent.resolveActivity(AccueilMarchandActivity.this.getPackageManager());
                    if (emailApp != null) {
                        ComponentName unsupportedAction = ComponentName.unflattenFromString("com.android.fallback/.Fallback");
                        if (!emailApp.equals(unsupportedAction)) {
                            try {
                                AccueilMarchandActivity.this.startActivity(Intent.createChooser(intent, "Send email with"));
                                return;
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    }
                    // Reached only when no email app was started; a successful start returns
                    // earlier.
                    Toast.makeText(AccueilMarchandActivity.this, "Impossible de trouver une application et un compte de messagerie", Toast.LENGTH_LONG).show();
                }
            });
            AlertDialog dialog = adb.create();
            dialog.show();
            return true;
        } else if (id != R.id.offre) {
            return super.onOptionsItemSelected(item);
        } else {
            // Item is the nested type from AffichageMarchandActivity; each entry pairs a label
            // with an icon resource, and the array order fixes the indices 0 and 1 used in the
            // click handler below.
            final Item[] items = new Item[]{new Item("Sur l'application Mobile", R.drawable.ic_phone_android_black_24dp), new Item("Sur le Site Web", R.drawable.ic_public_black_24dp)};
            android.app.AlertDialog.Builder alertDialog;
            // Reuses the platform select_dialog_item row and, per row, sets the text size, an 80
            // px left padding and the entry's icon to the left of the text.
            ListAdapter adapter = new ArrayAdapter<Item>(AccueilMarchandActivity.this, android.R.layout.select_dialog_item, android.R.id.text1, items) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = v.findViewById(android.R.id.text1);
                    tv.setTextSize(16.0f);
                    tv.setPadding(80, 0, 0, 0);
                    tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                    // Converts 25 dp to pixels and truncates: density 2.0 gives 50.9, so 50 px;
                    // density 1.5 gives 37.5 plus 0.9, so 38 px.
                    tv.setCompoundDrawablePadding((int) ((25.0f * AccueilMarchandActivity.this.getResources().getDisplayMetrics().density) + 0.9f));
                    return v;
                }
            };
            // This list uses the framework android.app.AlertDialog builder, while the other
            // dialogs here use the support-library AlertDialog.
            alertDialog = new android.app.AlertDialog.Builder(this);
            alertDialog.setTitle("Voir Nos Offres");
            alertDialog.setIcon(R.drawable.ic_work_black_24dp).setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Index 0 opens the companion app by package name when it is installed,
                    // otherwise its store page; index 1 opens the offers website in a browser.
                    if (item == 0) {
                        try {
                            PackageManager manager = AccueilMarchandActivity.this.getPackageManager();
                            Intent i = manager.getLaunchIntentForPackage("com.globalserviceimmobilier.globalimmobilier");
                            // getLaunchIntentForPackage returns null when the package is absent or
                            // has no launcher entry; throwing NameNotFoundException sends that
                            // case to the same store fallback as the catch.
                            if (i == null) {
                                throw new NameNotFoundException();
                            }
                            i.addCategory(Intent.CATEGORY_LAUNCHER);
                            AccueilMarchandActivity.this.startActivity(i);
                        } catch (NameNotFoundException e) {
                            // The market: URI asks an installed store app to show that package's
                            // page.
                            Uri marketUri = Uri.parse("market://details?id=com.globalserviceimmobilier.globalimmobilier");
                            AccueilMarchandActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
                        }
                    } else if (item == 1) {
                        String url = "http://offres.example/";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        AccueilMarchandActivity.this.startActivity(i);
                    }
                }
            }).show();
            return true;
        }
    }
}
