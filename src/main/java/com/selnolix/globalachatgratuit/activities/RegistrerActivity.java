/*
 * Runs phone-number registration followed by checking the code the server sent back, and picks its
 * starting state from the "gag_preferences" store. With no stored telephone, the first button
 * click checks the number, refreshes the FCM token and calls registrer. On HTTP 206 it saves every
 * user field from the response and turns the same button into a code check. With a telephone
 * stored but "codeRecu" empty, onCreate goes straight to that code check. A matching code sets
 * "codeRecu" and routes by the stored type and convention, sometimes after one more request. When
 * both keys are already set, onCreate attaches no click listener.
 */
package com.selnolix.globalachatgratuit.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.HttpURLConnection;

import com.selnolix.globalachatgratuit.FCM.FirebaseInstanceIDService;
import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.models.Commerce;
import com.selnolix.globalachatgratuit.models.User;
import com.selnolix.globalachatgratuit.utils.Utils;
import com.google.firebase.iid.FirebaseInstanceId;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistrerActivity extends AppCompatActivity {

    /**
     * Only code is filled in after registration, and only inside block_code, which stays hidden
     * until the code step.
     */
    private EditText inputPhone, code;
    /**
     * Holds the trimmed number from the last registration click and is sent with the registrer
     * call.
     */
    public String telephone;
    private TextView msg;
    private ProgressBar progressBar;
    private Button btnValider;
    private TextInputLayout block_code;
    /**
     * Anchor for every Snackbar on this screen, including those shown from network callbacks.
     */
    private CoordinatorLayout coordinatorLayoutRegistrer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrer);
        inputPhone = findViewById(R.id.inputPhone);
        code = findViewById(R.id.code);

        msg=findViewById(R.id.msg);

        block_code =findViewById(R.id.block_code);

        btnValider = findViewById(R.id.btn_valider);
        progressBar = findViewById(R.id.progressBar);
        coordinatorLayoutRegistrer = findViewById(R.id.coordinatorLayoutRegistrer);

        // Declared final so the anonymous listeners and callbacks can capture them. The one editor
        // is reused for every write made from this screen.
        final SharedPreferences preferences = getSharedPreferences("gag_preferences", MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        // An empty default means nothing was stored yet. That empty value is what selects the
        // registration branch below.
        String tel = preferences.getString("telephone", "");
        String codeRecu=preferences.getString("codeRecu","");
        // Fresh install: the button first submits the phone number. After a 206 reply it is
        // rebound to check the code.
        if (tel.equals("")) {

            btnValider.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    // Trimmed so surrounding spaces neither count toward the length rule nor reach
                    // the server.
                    telephone = inputPhone.getText().toString().trim();

                    if (TextUtils.isEmpty(telephone)) {
                        Snackbar.make(coordinatorLayoutRegistrer, "Veuillez entrer votre numéro de téléphone !", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();

                    } else if (telephone.length() < 8) {
                        Snackbar.make(coordinatorLayoutRegistrer, "Veuillez entrer un numéro de téléphone correct!", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();

                    } else {
                        progressBar.setVisibility(View.VISIBLE);

                        // onTokenRefresh is run directly before the token is read, and that token
                        // is sent with the phone number.
                        FirebaseInstanceIDService frb = new FirebaseInstanceIDService();
                        frb.onTokenRefresh();
                        String token = FirebaseInstanceId.getInstance().getToken();
                        Log.e("Merci", "token FCM obtenu");

                        // While the request is pending, the message and spinner show and the code
                        // block stays hidden.
                        msg.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        block_code.setVisibility(View.GONE);
                        Call<User> registrer = Utils.retrofitBuilder().registrer(telephone, token);

                        registrer.enqueue(new Callback<User>() {
                            @Override
                            public void onResponse(Call<User> call, final Response<User> response) {
                                // Only HTTP 206 counts as success. Every other status falls
                                // through to the error branch at the bottom of onResponse.
                                if (response.code() == HttpURLConnection.HTTP_PARTIAL) {

                                    // Copies the returned user into preferences. The code step
                                    // later reads "code", "type", "convention", "id" and
                                    // "telephone" back from here, so these keys must match.
                                    editor.putLong("id", response.body().getId());
                                    editor.putString("nom", response.body().getNom());
                                    editor.putString("email", response.body().getEmail());
                                    editor.putString("prenom", response.body().getPrenom());
                                    editor.putString("password", response.body().getPassword());
                                    editor.putString("type", response.body().getType());
                                    editor.putString("convention", response.body().getConvention());
                                    editor.putString("code", response.body().getCode());
                                    editor.putString("telephone", response.body().getTelephone());
                                    editor.putString("photo", response.body().getPhoto());
                                    editor.putString("phoneID", response.body().getPhoneID());
                                    editor.putString("action", "principale");
                                    editor.apply();
                                    editor.commit();

                                    // Swaps the waiting state for the code-entry state. The input
                                    // gets focus and the keyboard is requested for it.
                                    msg.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.GONE);
                                    block_code.setVisibility(View.VISIBLE);
                                    code.requestFocus();
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(code, InputMethodManager.SHOW_IMPLICIT);



                                    btnValider.setText("Valider");
                                    // Replacing the listener means later clicks check the code and
                                    // no longer re-submit the phone number.
                                    btnValider.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Codes shorter than 4 characters after trimming are
                                            // refused before any comparison. For example " 123 "
                                            // becomes "123" and fails.
                                            if (code.getText().toString().trim().length() < 4) {
                                                Snackbar.make(coordinatorLayoutRegistrer, "Veuillez entrer correctement le code reçu!", Snackbar.LENGTH_LONG)
                                                        .setAction("Action", null).show();


                                            } else if (code.getText().toString().trim().equals(preferences.getString("code", ""))) {

                                                // Only reached when the trimmed input equals the
                                                // "code" saved from the registration reply. Setting
                                                // "codeRecu" means a later onCreate takes neither
                                                // branch.
                                                editor.putString("codeRecu", "oui");
                                                editor.apply();
                                                editor.commit();


                                                // Routing order matters: admin first, then marchand,
                                                // then an unread convention for any other type, and
                                                // otherwise the user home.
                                                if (preferences.getString("type", "").equals("admin")) {
                                                    startActivity(new Intent(RegistrerActivity.this, AccueilAdminActivity.class));
                                                    finish();
                                                } else if (preferences.getString("type", "").equals("marchand")) {


                                                    // A merchant's business is looked up by the stored
                                                    // telephone. Only a 206 reply saves it through
                                                    // Utils.saveEntreprise and opens the merchant home.
                                                    Call<Commerce> checkEntreprise = Utils.retrofitBuilder().checkEntreprise(preferences.getString("telephone", ""));
                                                    checkEntreprise.enqueue(new Callback<Commerce>() {
                                                        @Override
                                                        public void onResponse(Call<Commerce> call, Response<Commerce> response) {
                                                            if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                                                                Utils.saveEntreprise(editor, response.body());
                                                                editor.apply();
                                                                editor.commit();
                                                                startActivity(new Intent(RegistrerActivity.this, AccueilMarchandActivity.class));
                                                                finish();
                                                            } else {
                                                                // The activity stays open with the code listener
                                                                // still bound, so clicking again repeats the lookup.
                                                                Snackbar.make(coordinatorLayoutRegistrer, "Erreur de connexion, veuillez réessayer.", Snackbar.LENGTH_LONG)
                                                                        .setAction("Action", null).show();
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Call<Commerce> call, Throwable t) {
                                                            Snackbar.make(coordinatorLayoutRegistrer, "Erreur de connexion, veuillez réessayer.", Snackbar.LENGTH_LONG)
                                                                    .setAction("Action", null).show();
                                                        }
                                                    });


                                                } else if (preferences.getString("convention", "").equals("non lu")) {
                                                    // Users whose stored convention is "non lu" go to
                                                    // ConventionActivity before any home screen.
                                                    finish();
                                                    startActivity(new Intent(RegistrerActivity.this, ConventionActivity.class));
                                                } else {
                                                    // The stored id defaults to 0 when missing. Both 206
                                                    // and 404 open the user home, and any other status
                                                    // keeps the user on this screen.
                                                    Call<User> afficherNotification = Utils.retrofitBuilder().afficherNotification(preferences.getLong("id", 0));
                                                    afficherNotification.enqueue(new Callback<User>() {
                                                        @Override
                                                        public void onResponse(Call<User> call, final Response<User> response) {
                                                            if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                                                                progressBar.setVisibility(View.GONE);
                                                                startActivity(new Intent(RegistrerActivity.this, AccueilUserActivity.class));
                                                                finish();
                                                            } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                                                                progressBar.setVisibility(View.GONE);
                                                                startActivity(new Intent(RegistrerActivity.this, AccueilUserActivity.class));
                                                                finish();
                                                            } else {
                                                                Snackbar.make(coordinatorLayoutRegistrer, "Erreur de connexion, veuillez réessayer.", Snackbar.LENGTH_LONG)
                                                                        .setAction("Action", null).show();
                                                            }

                                                        }

                                                        @Override
                                                        public void onFailure(Call<User> call, Throwable t) {
                                                            // Prefixes the exception message to the usual
                                                            // connection error text.
                                                            Snackbar.make(coordinatorLayoutRegistrer, t.getMessage() + "Erreur de connexion, veuillez réessayer.", Snackbar.LENGTH_LONG)
                                                                    .setAction("Action", null).show();

                                                        }
                                                    });
                                                }
                                            } else {
                                                Snackbar.make(coordinatorLayoutRegistrer, "Veuillez entrer correctement le code reçu!", Snackbar.LENGTH_LONG)
                                                        .setAction("Action", null).show();

                                            }
                                        }
                                    });

                                } else {
                                    // The button keeps its phone-number listener, so the user can
                                    // submit again after this error.
                                    msg.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.GONE);
                                    Snackbar.make(coordinatorLayoutRegistrer, "Erreur de connexion, veuillez réessayer.", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();


                                }
                            }

                            @Override
                            public void onFailure(Call<User> call, Throwable t) {
                                // A network failure resets the screen the same way as a non-206
                                // reply.
                                msg.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                Snackbar.make(coordinatorLayoutRegistrer, "Erreur de connexion, veuillez réessayer.", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();

                            }
                        });
                    }
                }
            });
        } else if (codeRecu.equals("")) {

            // Phone already registered, code not yet confirmed
            inputPhone.setText(tel);
            // Resumes an unconfirmed registration: the stored number is shown and the code block
            // is revealed without a new request.
            msg.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            block_code.setVisibility(View.VISIBLE);
            code.requestFocus();
            btnValider.setText("Valider");
            // The code check and routing here match the listener built after a 206 registration
            // reply. They compare against the "code" kept from that earlier reply.
            btnValider.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (code.getText().toString().trim().length() < 4) {
                        Snackbar.make(coordinatorLayoutRegistrer, "Veuillez entrer correctement le code reçu!", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();


                    } else if (code.getText().toString().trim().equals(preferences.getString("code", ""))) {

                        // Marks the code as received before routing, even if the later lookup
                        // fails.
                        editor.putString("codeRecu", "oui");
                        editor.apply();
                        editor.commit();


                        if (preferences.getString("type", "").equals("admin")) {
                            startActivity(new Intent(RegistrerActivity.this, AccueilAdminActivity.class));
                            finish();
                        } else if (preferences.getString("type", "").equals("marchand")) {


                            // The merchant lookup uses the telephone saved at registration, not
                            // the text in inputPhone.
                            Call<Commerce> checkEntreprise = Utils.retrofitBuilder().checkEntreprise(preferences.getString("telephone", ""));
                            checkEntreprise.enqueue(new Callback<Commerce>() {
                                @Override
                                public void onResponse(Call<Commerce> call, Response<Commerce> response) {
                                    if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                                        Utils.saveEntreprise(editor, response.body());
                                        editor.apply();
                                        editor.commit();
                                        startActivity(new Intent(RegistrerActivity.this, AccueilMarchandActivity.class));
                                        finish();
                                    } else {
                                        Snackbar.make(coordinatorLayoutRegistrer, "Erreur de connexion, veuillez réessayer.", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                    }
                                }

                                @Override
                                public void onFailure(Call<Commerce> call, Throwable t) {
                                    Snackbar.make(coordinatorLayoutRegistrer, "Erreur de connexion, veuillez réessayer.", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            });


                        } else if (preferences.getString("convention", "").equals("non lu")) {
                            // Same convention rule as above: an unread convention diverts to
                            // ConventionActivity.
                            finish();
                            startActivity(new Intent(RegistrerActivity.this, ConventionActivity.class));
                        } else {
                            // A 404 here is treated as success, the same as 206. Both finish this
                            // screen after opening AccueilUserActivity.
                            Call<User> afficherNotification = Utils.retrofitBuilder().afficherNotification(preferences.getLong("id", 0));
                            afficherNotification.enqueue(new Callback<User>() {
                                @Override
                                public void onResponse(Call<User> call, final Response<User> response) {
                                    if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                                        progressBar.setVisibility(View.GONE);
                                        startActivity(new Intent(RegistrerActivity.this, AccueilUserActivity.class));
                                        finish();
                                    } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                                        progressBar.setVisibility(View.GONE);
                                        startActivity(new Intent(RegistrerActivity.this, AccueilUserActivity.class));
                                        finish();
                                    } else {
                                        Snackbar.make(coordinatorLayoutRegistrer, "Erreur de connexion, veuillez réessayer.", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                    }

                                }

                                @Override
                                public void onFailure(Call<User> call, Throwable t) {
                                    // Unlike the matching handler above, the exception message is
                                    // not shown here.
                                    Snackbar.make(coordinatorLayoutRegistrer, "Erreur de connexion, veuillez réessayer.", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();

                                }
                            });
                        }
                    } else {
                        // A code of 4 or more characters that does not match the stored one gets
                        // the same message as one that is too short.
                        Snackbar.make(coordinatorLayoutRegistrer, "Veuillez entrer correctement le code reçu!", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();

                    }
                }
            });

        }

    }

}
