/*
 * Static helpers shared by the app's screens: they parse and format numbers, check email
 * addresses, measure layout sizes, tint drawables, and read and write one SharedPreferences file.
 * That file holds the phone number, PIN, id, merchant details and cached ratings. Every network
 * step gets a fresh GagService from retrofitBuilder, and every reply is judged by its status code,
 * with only 206 counted as success. The dialog methods addPin, addTrans, modifyEntreprise and
 * addNote each inflate a form and check its fields, and for PIN-guarded steps they call pass
 * before the real request. Each form, and the PIN dialog of addTrans, is kept in one of the two
 * static fields dialog and show. A later call therefore replaces what an earlier one stored, and
 * buttons cancel whatever the field holds when they are clicked.
 */
package com.selnolix.globalachatgratuit.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selnolix.globalachatgratuit.GagService;
import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.activities.AccueilUserActivity;
import com.selnolix.globalachatgratuit.activities.SoldeActivity;
import com.selnolix.globalachatgratuit.models.Commerce;
import com.selnolix.globalachatgratuit.models.Note;
import com.selnolix.globalachatgratuit.models.Notification;
import com.selnolix.globalachatgratuit.models.Transaction;
import com.selnolix.globalachatgratuit.models.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Utils {

    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
    public static final String FIREBASE_URL = "https://app-database.example";
    /**
     * Name of the private SharedPreferences file used by every getSharedPreferences call in this
     * class, so keys such as "telephone", "password", "id" and "entrepriseId" are shared between
     * these methods.
     */
    private static final String PREFERENCES_FILE = "gag_preferences";
    /**
     * The form opened last by addTrans, modifyEntreprise or addNote. Because it is static, each
     * new call overwrites it, and cancel handlers read it when clicked, not when created.
     */
    private static AlertDialog dialog;
    /**
     * The form opened last by addPin, or the PIN dialog that addTrans opens for a rate above the
     * maximum. Shared and overwritten the same way as dialog.
     */
    private static AlertDialog show;

    /**
     * Retourne true si l'email est validé.
     * @param email String
     * @return true or false
     */
    public static boolean isValidEmail(String email){
        // matches() requires the whole string to fit the pattern, unlike find(), so text after a
        // valid address makes it fail.
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    /** The number typed in a field, or null when it holds none (empty, or only "."). */
    public static Float nombre(EditText champ) {
        try {
            // Trimming first means " 3 " reads as 3. parseFloat also accepts forms such as "1e3",
            // "2.5f", "NaN" or "Infinity", so these count as numbers too.
            return Float.parseFloat(champ.getText().toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** An amount in plain digits, never in exponent notation: 1.0E7 reads "10000000". */
    public static String montant(float valeur) {
        // Going through String.valueOf keeps the float's short decimal form, so 0.1f gives "0.1",
        // whereas new BigDecimal(0.1f) would show the full binary value. NaN or an infinity makes
        // the BigDecimal constructor throw NumberFormatException.
        return new BigDecimal(String.valueOf(valeur)).toPlainString();
    }

    /**
     * Marks as read the notification that opened the screen (its "notif" extra), if any.
     */
    /**
     * Stores a merchant's business details under the keys its screens read. The rates come back
     * as strings and are stored as floats, so "2.5" is stored as 2.5f.
     */
    public static void saveEntreprise(SharedPreferences.Editor editor, Commerce entreprise) {
        // Only puts values; the caller must apply or commit the editor. The keys entrepriseId,
        // tauxMin and tauxMax are the ones addTrans reads back.
        editor.putLong("entrepriseId", entreprise.getId());
        editor.putString("entrepriseNom", entreprise.getNom());
        editor.putString("entrepriseTelephone", entreprise.getTelephone());
        editor.putString("categorie", entreprise.getCategorie());
        editor.putString("siege", entreprise.getSiege());
        editor.putString("description", entreprise.getDescription());
        editor.putString("entrepriseEmail", entreprise.getEmail());
        editor.putString("site", entreprise.getSiteWeb());
        editor.putString("facebook", entreprise.getFacebook());
        editor.putString("entreprisePhoto", entreprise.getPhoto());
        editor.putFloat("latitude", entreprise.getLatitude());
        editor.putFloat("longitude", entreprise.getLongitude());
        // A null or non-numeric rate makes parseFloat throw, and the method stops with the keys
        // after it not put.
        editor.putFloat("tauxMax", Float.parseFloat(entreprise.getTauxMax()));
        editor.putFloat("tauxMin", Float.parseFloat(entreprise.getTauxMin()));
    }

    /**
     * Takes an Activity rather than a Context because the id comes from the intent that started
     * it.
     */
    public static void validerNotification(final Activity activity){
        // A missing extra reads as 0, which means no notification, and then no request is sent.
        long notif = activity.getIntent().getLongExtra("notif", 0);
        if (notif != 0) {
            // The call is queued and this method returns at once; the callbacks below run when the
            // reply or failure arrives.
            Call<Notification> validerNotification = retrofitBuilder().validerNotification(notif);
            validerNotification.enqueue(new Callback<Notification>() {
                public void onResponse(Call<Notification> call, Response<Notification> response) {
                    // A 206 reply counts as success and shows nothing. Any other code gets the
                    // same toast as a network failure.
                    if (response.code() != HttpURLConnection.HTTP_PARTIAL) {
                        Toast.makeText(activity, "Erreur de connexion!", Toast.LENGTH_LONG).show();
                    }
                }

                public void onFailure(Call<Notification> call, Throwable t) {
                    Toast.makeText(activity, "Erreur de connexion!", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public static GagService retrofitBuilder(){
        // A new Retrofit and service are built on every call, so callers share no client. The
        // gag.baseUrl system property overrides the base URL, and Retrofit rejects a base URL that
        // does not end in "/".
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("gag.baseUrl", "http://api-server.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        GagService gagService = retrofit.create(GagService.class);
        return gagService;
    }

    /**
     * Get toolbar height
     * @param context Context
     * @return int
     */
    public static int getToolbarHeight(Context context)
    {

        // getDimension returns this screen's pixel size as a float, and the cast drops the
        // fraction, so 74.48 becomes 74.
        final int toolbarHeight =
                (int) context.getResources().getDimension(R.dimen.abc_action_bar_default_height_material);

        return toolbarHeight;
    }

    /**
     * Get status bar height
     * @param context Context
     * @return int
     */
    public static int getStatusBarHeight(Context context)
    {
        // Same conversion as the toolbar height: the pixel size is cut, not rounded, to an int.
        final int statusBarHeight =
                (int) context.getResources().getDimension(R.dimen.statusbar_size);

        return statusBarHeight;
    }

    public static Drawable tintMyDrawable(Drawable drawable, int color) {
        // wrap may return a different object than the one given, so callers must use the returned
        // drawable for the tint to show.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, color);
        // SRC_IN keeps the drawable's shape and alpha but replaces its colours with the tint.
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static String readSharedSetting(Context ctx, String settingName, String defaultValue)
    {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        // Returns defaultValue when the key is absent. A key stored as another type in the same
        // file, such as "id" or "tauxMin", makes getString throw ClassCastException.
        return sharedPref.getString(settingName, defaultValue);
    }

    public static void saveSharedSetting(Context ctx, String settingName, String settingValue)
    {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(settingName, settingValue);
        // apply writes to disk in the background, but later reads in this process see the value at
        // once.
        editor.apply();
    }

    /**
     * Asks for a PIN of 1 to 6 characters, checks it locally against any stored one and then with
     * the server, and stores it on success. With type "solde" it then opens SoldeActivity. The
     * form is kept in the static field show.
     */
    public static void addPin(final Context context, final String type){
        final View alertDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_add_pin, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        // The inflated layout must hold pin, btn_valider, btn_annuler and loading, since these
        // views are used without a null check.
        final EditText pin = alertDialogView.findViewById(R.id.pin);
        Button btn_valider = alertDialogView.findViewById(R.id.btn_valider);
        Button btn_annuler = alertDialogView.findViewById(R.id.btn_annuler);
        adb.setView(alertDialogView);
        btn_valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String codePin = pin.getText().toString().trim();

                // Length is counted after trimming, so "1234567" is refused and "  1234 " goes on
                // as "1234". This code does not check that the characters are digits.
                if (codePin.length() > 6) {
                    pin.setError(context.getString(R.string.error_pin));
                    return;
                }

                // An empty or all-space entry gets the same error as a too-long one.
                if (TextUtils.isEmpty(codePin)) {
                    pin.setError(context.getString(R.string.error_pin));
                    return;
                }
                final ProgressBar loading = alertDialogView.findViewById(R.id.loading);
                SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // The saved phone number is sent with the PIN to identify the account, as an empty
                // string if none was saved.
                String telephone = preferences.getString("telephone", "");
                String password = preferences.getString("password", "");

                // With no stored PIN, any entry goes to the server; once one is stored, a mismatch
                // is refused here without a request. For example, with "1234" stored, "1234" is
                // sent and "4321" gets the error snackbar.
                if(password.equals("") || password.equals(codePin)){
                    loading.setVisibility(View.VISIBLE);
                    // The request is queued, and the dialog stays open until the reply decides.
                    Call<User> pass = Utils.retrofitBuilder().pass(telephone, codePin);

                    pass.enqueue(new Callback<User>() {
                        @Override
                        public void onResponse(Call<User> call, Response<User> response) {
                            // On 206 the entered PIN becomes the stored one, so later local checks
                            // compare against it.
                            if(response.code() == HttpURLConnection.HTTP_PARTIAL){
                                loading.setVisibility(View.GONE);
                                SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("password", codePin).apply();
                                editor.commit();
                                // Any other type only closes the dialog once the PIN is accepted.
                                if(type.equals("solde")){
                                    Intent intentHome = new Intent(context, SoldeActivity.class);
                                    context.startActivity(intentHome);
                                }
                                // Cancels whatever show holds when the reply arrives, which is
                                // this form unless another dialog was stored there since.
                                show.cancel();
                            }
                            else {
                                // A non-206 reply keeps the form open for another try.
                                Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    });

                    editor.apply();
                    editor.commit();
                }else{
                    Snackbar.make(view, "Erreur! Veuillez renseigner le bon code", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });
        btn_annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show is read at click time, like the success path above.
                show.cancel();
            }
        });

        // The field is set after the listeners are attached; they only read it later, on click.
        show = adb.create();
        show.show();
    }

    /**
     * Records a transaction for the merchant saved in preferences from the client's phone, an
     * amount and a rate prefilled with tauxMin. A rate below tauxMin is refused, one above tauxMax
     * needs the PIN before the request, and one in the range is sent directly. The form is kept in
     * dialog.
     */
    public static void addTrans (final Context context){
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        final View alertDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_add_trans, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        // The dialog_add_trans layout must provide tel, montant, taux, loading and both buttons.
        final EditText tel = alertDialogView.findViewById(R.id.tel);
        final EditText mont = alertDialogView.findViewById(R.id.montant);
        final EditText taux = alertDialogView.findViewById(R.id.taux);
        final ProgressBar loading = alertDialogView.findViewById(R.id.loading);
        // Both bounds are 0 when saveEntreprise has not stored them, so any positive rate then
        // counts as above the maximum and asks for the PIN.
        final Float tauxMin = preferences.getFloat("tauxMin", 0);
        final Float tauxMax = preferences.getFloat("tauxMax", 0);
        // Prefilling with the minimum, e.g. "2.0" for 2f, lets the user submit the lowest allowed
        // rate without typing.
        taux.setText(tauxMin.toString());
        Button btn_valider = alertDialogView.findViewById(R.id.btn_valider);
        Button btn_annuler = alertDialogView.findViewById(R.id.btn_annuler);
        adb.setView(alertDialogView);
        btn_valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loading.setVisibility(View.VISIBLE);
                // Empty or unreadable input is left null and reported below
                final Float value_taux = nombre(taux);

                // Checks run in the order phone, amount, rate, and only the first failure is
                // reported. Phone and amount are only checked for being non-blank.
                if(TextUtils.isEmpty(tel.getText().toString().trim())){
                    Snackbar.make(alertDialogView, "Entrez le numéro de téléphone de l'utilisateur", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }else if(TextUtils.isEmpty(mont.getText().toString().trim())){
                    Snackbar.make(alertDialogView, "Entrez le montant de la transaction", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }else if(value_taux == null){
                    Snackbar.make(alertDialogView, "Entrez le taux de ristourne pour cette transaction", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }else{
                    Log.e("tauxMin", ""+ String.valueOf(tauxMin));
                    Log.e("tauxMax", "" + String.valueOf(tauxMax));
                    // With tauxMin 2 and tauxMax 5, a rate of 1.5 gets the range message, 7 opens
                    // the PIN dialog, and 3 is sent without a PIN.
                    if(value_taux != tauxMin){
                        if(value_taux < tauxMin){
                            Snackbar.make(alertDialogView, "Veuillez entrez un taux correct ( compris entre " + String.valueOf(tauxMin) + " % et "+ String.valueOf(tauxMax) + " %", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }else if (value_taux > tauxMax){
                            // The second dialog uses the same layout and checks as addPin's form
                            // and is stored in show, while the transaction form stays in dialog.
                            final View alertView = LayoutInflater.from(context).inflate(R.layout.dialog_add_pin, null);
                            AlertDialog.Builder adb = new AlertDialog.Builder(context);
                            final EditText pin = alertView.findViewById(R.id.pin);
                            Button btn_val = alertView.findViewById(R.id.btn_valider);
                            Button btn_an = alertView.findViewById(R.id.btn_annuler);
                            adb.setView(alertView);
                            btn_val.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String codePin = pin.getText().toString().trim();

                                    // Same PIN rules as addPin: 1 to 6 characters after trimming,
                                    // matched locally against any stored PIN before the server is
                                    // asked.
                                    if (codePin.length() > 6) {
                                        pin.setError(context.getString(R.string.error_pin));
                                        return;
                                    }

                                    if (TextUtils.isEmpty(codePin)) {
                                        pin.setError(context.getString(R.string.error_pin));
                                        return;
                                    }
                                    // This spinner belongs to the PIN dialog, not to the
                                    // transaction form.
                                    final ProgressBar loading = alertView.findViewById(R.id.loading);
                                    final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
                                    String telephone = preferences.getString("telephone", "");
                                    String password = preferences.getString("password", "");

                                    if(password.equals("") || password.equals(codePin)){
                                        loading.setVisibility(View.VISIBLE);
                                        // The PIN is checked against the phone number saved under
                                        // "telephone".
                                        Call<User> pass = Utils.retrofitBuilder().pass(telephone, codePin);
                                        pass.enqueue(new Callback<User>() {
                                            @Override
                                            public void onResponse(Call<User> call, Response<User> response) {
                                                if(response.code() == HttpURLConnection.HTTP_PARTIAL){
                                                    loading.setVisibility(View.GONE);
                                                    // Once the PIN is accepted the transaction form is
                                                    // closed, but its fields are still read below for
                                                    // the request.
                                                    dialog.cancel();
                                                    // The amount is sent as the typed text, unparsed,
                                                    // with the merchant id saved by saveEntreprise (0 if
                                                    // none) and the checked rate.
                                                    Call<Transaction> addTransaction = Utils.retrofitBuilder().addTransaction(tel.getText().toString().trim(), mont.getText().toString().trim(), preferences.getLong("entrepriseId", 0), value_taux);

                                                    // The transaction is only sent after the PIN is
                                                    // accepted, so a refused PIN sends nothing.
                                                    addTransaction.enqueue(new Callback<Transaction>() {
                                                        @Override
                                                        public void onResponse(Call<Transaction> call, Response<Transaction> response) {
                                                            // On success an indefinite snackbar stays on the PIN
                                                            // dialog until OK, which cancels show, that is this
                                                            // PIN dialog.
                                                            if(response.code() == HttpURLConnection.HTTP_PARTIAL){
                                                                loading.setVisibility(View.GONE);
                                                                Snackbar snackbar = Snackbar
                                                                        .make(alertView, "Succès", Snackbar.LENGTH_INDEFINITE)
                                                                        .setAction("OK", new View.OnClickListener(){

                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                show.cancel();
                                                                            }
                                                                        });

                                                                // Styles the snackbar with a red action, a cyan
                                                                // background and black message text, found by the
                                                                // support library's snackbar_text id.
                                                                snackbar.setActionTextColor(Color.RED);
                                                                View snackbarView = snackbar.getView();
                                                                snackbarView.setBackgroundColor(Color.CYAN);
                                                                TextView textView = snackbarView.findViewById(android.support.design.R.id.snackbar_text);
                                                                textView.setTextColor(Color.BLACK);
                                                                snackbar.show();
                                                            }else{
                                                                Snackbar.make(alertView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                                        .setAction("Action", null).show();
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Call<Transaction> call, Throwable t) {
                                                            // After a network failure the PIN dialog stays open
                                                            // for another try.
                                                            Snackbar.make(alertView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                                    .setAction("Action", null).show();
                                                        }
                                                    });
                                                }
                                                else {
                                                    // Errors from the PIN check appear on the
                                                    // transaction form, with the server's status message
                                                    // in front.
                                                    Snackbar.make(alertDialogView, response.message() +"Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                            .setAction("Action", null).show();
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<User> call, Throwable t) {
                                                Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                        .setAction("Action", null).show();
                                            }
                                        });
                                    }else{
                                        Snackbar.make(view, "Erreur! Veuillez renseigner le bon code", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                    }
                                }
                            });
                            // Cancel closes whatever show holds, normally this PIN dialog, and
                            // leaves the transaction form open.
                            btn_an.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    show.cancel();
                                }
                            });

                            // Overwrites show, so a form from addPin stored there can no longer be
                            // cancelled through it.
                            show = adb.create();
                            show.show();
                        }else{
                            // A rate within the merchant's range needs no PIN
                            Utils.retrofitBuilder().addTransaction(tel.getText().toString().trim(), mont.getText().toString().trim(), preferences.getLong("entrepriseId", 0), value_taux).enqueue(new Callback<Transaction>() {
                                @Override
                                public void onResponse(Call<Transaction> call, Response<Transaction> response) {
                                    loading.setVisibility(View.GONE);
                                    if(response.code() == HttpURLConnection.HTTP_PARTIAL){
                                        // Here the success snackbar sits on the transaction form
                                        // itself.
                                        Snackbar.make(alertDialogView, "Succès", Snackbar.LENGTH_INDEFINITE)
                                                .setAction("OK", new View.OnClickListener(){

                                                    @Override
                                                    public void onClick(View v) {
                                                        // This OK closes the transaction form held in
                                                        // dialog.
                                                        dialog.cancel();
                                                    }
                                                }).show();
                                    }else{
                                        Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                    }
                                }

                                @Override
                                public void onFailure(Call<Transaction> call, Throwable t) {
                                    Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            });
                        }
                    }
                }
            }
        });
        btn_annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels whatever dialog holds at click time.
                dialog.cancel();
            }
        });

        // Stored after the listeners are set; they read the field only when clicked.
        dialog = adb.create();
        dialog.show();
    }


    /**
     * Changes the rate range of business entrepriseId. Both rates must be numbers with the minimum
     * not above the maximum, then the PIN is checked and the new range is sent. The form is kept
     * in dialog and the PIN dialog only in a local.
     */
    public static void modifyEntreprise(final Context context, final long entrepriseId){
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        final View alertDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_modify_entreprise, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        // The dialog_modify_entreprise layout must hold tauxMin, tauxMax, loading and both
        // buttons. The fields start with whatever the layout sets, not the saved rates.
        final EditText tauxMin = alertDialogView.findViewById(R.id.tauxMin);
        final EditText tauxMax = alertDialogView.findViewById(R.id.tauxMax);
        final ProgressBar loading = alertDialogView.findViewById(R.id.loading);
        Button btn_valider = alertDialogView.findViewById(R.id.btn_valider);
        Button btn_annuler = alertDialogView.findViewById(R.id.btn_annuler);
        adb.setView(alertDialogView);
        btn_valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loading.setVisibility(View.VISIBLE);
                // Empty or unreadable inputs are left null and reported below
                final Float value_taux_min = nombre(tauxMin);
                final Float value_taux_max = nombre(tauxMax);

                if(value_taux_min == null){
                    Snackbar.make(alertDialogView, "Entrez le taux de ristourne minimum pour ce marchand", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }else if(value_taux_max == null){
                    Snackbar.make(alertDialogView, "Entrez le taux de ristourne maximum pour ce marchand", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }else if(value_taux_min > value_taux_max){
                    Snackbar.make(alertDialogView, "Erreur! Taux minimum supérieur au taux maximum, Veullez corriger.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }else{
                    // These locals shadow the form's view, builder and buttons, so from here on
                    // those names refer to the PIN dialog.
                    final View alertDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_add_pin, null);
                    AlertDialog.Builder adb = new AlertDialog.Builder(context);
                    final EditText pin = alertDialogView.findViewById(R.id.pin);
                    Button btn_valider = alertDialogView.findViewById(R.id.btn_valider);
                    Button btn_annuler = alertDialogView.findViewById(R.id.btn_annuler);
                    adb.setView(alertDialogView);
                    // The PIN dialog keeps its own reference, so that `dialog` stays the modification form
                    final AlertDialog pinDialog = adb.create();
                    btn_valider.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String codePin = pin.getText().toString().trim();

                            if (codePin.length() > 6) {
                                pin.setError(context.getString(R.string.error_pin));
                                return;
                            }

                            if (TextUtils.isEmpty(codePin)) {
                                pin.setError(context.getString(R.string.error_pin));
                                return;
                            }
                            // The spinner found here is the PIN dialog's.
                            final ProgressBar loading = alertDialogView.findViewById(R.id.loading);
                            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
                            String telephone = preferences.getString("telephone", "");
                            String password = preferences.getString("password", "");

                            // Same local rule as addPin: with no stored PIN any entry is sent,
                            // otherwise it must match the stored one.
                            if(password.equals("") || password.equals(codePin)){
                                loading.setVisibility(View.VISIBLE);
                                Call<User> pass = Utils.retrofitBuilder().pass(telephone, codePin);
                                pass.enqueue(new Callback<User>() {
                                    @Override
                                    public void onResponse(Call<User> call, Response<User> response) {
                                        if(response.code() == HttpURLConnection.HTTP_PARTIAL){
                                            loading.setVisibility(View.GONE);
                                            // The rates checked on the form are sent as floats.
                                            // Only the server copy changes here; the tauxMin and
                                            // tauxMax that addTrans reads come from
                                            // saveEntreprise.
                                            Call<Commerce> modifyEntreprise = Utils.retrofitBuilder().modifyEntreprise(value_taux_min, value_taux_max, entrepriseId);

                                            modifyEntreprise.enqueue(new Callback<Commerce>() {
                                                @Override
                                                public void onResponse(Call<Commerce> call, Response<Commerce> response) {
                                                    if(response.code() == HttpURLConnection.HTTP_PARTIAL){
                                                        loading.setVisibility(View.GONE);
                                                        // Success opens AccueilUserActivity, then closes
                                                        // both dialogs: the PIN one through its local, the
                                                        // form through dialog.
                                                        context.startActivity(new Intent(context, AccueilUserActivity.class));
                                                        pinDialog.cancel();
                                                        dialog.cancel();
                                                    }
                                                    else {
                                                        // Errors appear on the PIN dialog, since
                                                        // alertDialogView is the shadowing local here.
                                                        Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                                .setAction("Action", null).show();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<Commerce> call, Throwable t) {
                                                    Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                            .setAction("Action", null).show();
                                                }
                                            });
                                        }
                                        else {
                                            Snackbar.make(alertDialogView, response.message() +"Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                    .setAction("Action", null).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<User> call, Throwable t) {
                                        Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                    }
                                });
                            }else{
                                Snackbar.make(view, "Erreur! Veuillez renseigner le bon code", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        }
                    });
                    btn_annuler.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancelling the PIN dialog leaves the modification form open.
                            pinDialog.cancel();
                        }
                    });

                    // Only the PIN dialog opens here; the form stays underneath in dialog until
                    // the change succeeds or is cancelled.
                    pinDialog.show();
                }
            }
        });
        btn_annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        dialog = adb.create();
        dialog.show();
    }


    /**
     * Shows a rating form for currentCommerce, prefilled from any rating cached for this user and
     * business, and sends the stars with a required comment. The reply is cached in preferences so
     * the next opening shows it. The form is kept in dialog.
     */
    public static void addNote(final Context context, final Commerce currentCommerce){
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        final View alertDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_note_entreprise, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        final TextView textNote = alertDialogView.findViewById(R.id.text_note);
        final TextView titre = alertDialogView.findViewById(R.id.section_action);
        final EditText comment = alertDialogView.findViewById(R.id.commentaire);
        // The business name is appended to the layout's title text.
        titre.setText(titre.getText() + " " + currentCommerce.getNom());
        final RatingBar rating = alertDialogView.findViewById(R.id.ratingBar);
        final ProgressBar loading = alertDialogView.findViewById(R.id.loading);
        // The cache key joins "note", the user id and the business id with no separator, so user 7
        // and business 42 give "note742". A missing id reads as 0.
        final Long id = preferences.getLong("id", 0);
        final String note = preferences.getString("note" + id + currentCommerce.getId(), "");
        // One Gson instance both reads the cached note and writes the new one.
        final Gson gson = new Gson();

        // Without a cached note, the bar keeps its layout default and the label stays unset until
        // the bar changes.
        if(!note.equals("")){
            Note noteValue = gson.fromJson(note, new TypeToken<Note>(){}.getType());
            rating.setRating(noteValue.getNote());
            // Labels: above 2.5 is "Bien", below 1.5 "Mauvais", 1.5 to 2.5 "Passable", and exactly
            // 5 becomes "Excellent". For example, 3 gives Bien, 2 Passable and 1 Mauvais.
            if(rating.getRating() > 2.5){
                textNote.setText("Bien");
            }else if(rating.getRating() < 1.5){
                textNote.setText("Mauvais");
            }else{
                textNote.setText("Passable");
            }
            if(rating.getRating() == 5){
                textNote.setText("Excellent");
            }
        }
        rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float ratingValue, boolean fromUser) {
                // Same thresholds as the preload above, applied on every change, whether from the
                // user or from code.
                if(rating.getRating() > 2.5){
                    textNote.setText("Bien");
                }else if(rating.getRating() < 1.5){
                    textNote.setText("Mauvais");
                }else{
                    textNote.setText("Passable");
                }
                if(rating.getRating() == 5){
                    textNote.setText("Excellent");
                }
            }
        });
        Button btn_valider = alertDialogView.findViewById(R.id.btn_valider);
        Button btn_annuler = alertDialogView.findViewById(R.id.btn_annuler);
        adb.setView(alertDialogView);
        btn_valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loading.setVisibility(View.VISIBLE);
                final String commentaire = comment.getText().toString().trim();

                // Only the comment is required; the rating is sent as the bar shows it, 0
                // included.
                if(TextUtils.isEmpty(commentaire)){
                    Snackbar.make(alertDialogView, "Veuillez ajouter un commentaire", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }else{
                    // The user id is read again from preferences at click time, as 0 if absent.
                    Call<Note> addNote = Utils.retrofitBuilder().addNote(preferences.getLong("id", 0), currentCommerce.getId(), rating.getRating(), commentaire);
                    addNote.enqueue(new Callback<Note>() {
                        @Override
                        public void onResponse(Call<Note> call, Response<Note> response) {
                            if(response.code() == HttpURLConnection.HTTP_PARTIAL){
                                loading.setVisibility(View.GONE);
                                SharedPreferences.Editor editor = preferences.edit();
                                // The note returned by the server, not the local values, is cached
                                // as JSON under the same key read when the form opens.
                                final String jsonNote = gson.toJson(response.body());
                                editor.putString("note" + preferences.getLong("id", 0) + currentCommerce.getId(), jsonNote).apply();
                                editor.commit();
                                Snackbar snackbar = Snackbar
                                        .make(alertDialogView, "Avis donné avec succès", Snackbar.LENGTH_INDEFINITE)
                                        .setAction("OK", new View.OnClickListener(){

                                            @Override
                                            public void onClick(View v) {
                                                // OK closes the form held in dialog.
                                                dialog.cancel();
                                            }
                                        });

                                snackbar.setActionTextColor(Color.RED);
                                View snackbarView = snackbar.getView();
                                snackbarView.setBackgroundColor(Color.CYAN);
                                TextView textView = snackbarView.findViewById(android.support.design.R.id.snackbar_text);
                                textView.setTextColor(Color.BLACK);
                                snackbar.show();
                            }else{
                                Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<Note> call, Throwable t) {
                            Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    });
                }
            }
        });
        btn_annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels whatever dialog holds at click time.
                dialog.cancel();
            }
        });

        dialog = adb.create();
        dialog.show();
    }
}
