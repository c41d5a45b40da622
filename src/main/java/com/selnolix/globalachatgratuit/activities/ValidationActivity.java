/*
 * Asks the user to validate one transaction described by the "message" extra, after a one-second
 * vibration on opening. The validate button sends validerTransaction for the "id" extra. Only
 * after a 206 answer does it send validerNotification for the "notif" extra. When both answer 206,
 * an indefinite snackbar appears whose OK action calls Utils.addNote with the transaction's
 * enterprise and then moves to AccueilUserActivity. Cancel, or any menu item, just finishes the
 * screen.
 */
package com.selnolix.globalachatgratuit.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.HttpURLConnection;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.models.Notification;
import com.selnolix.globalachatgratuit.models.Transaction;
import com.selnolix.globalachatgratuit.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ValidationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation);

        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for one second
        v.vibrate(1000);

        final Intent intent = getIntent();

        // A missing extra gives 0, and that 0 is still sent to the server.
        final long id = intent.getLongExtra("id", 0);

        TextView message = findViewById(R.id.message);
        Button btn_valider = findViewById(R.id.btn_valider);
        Button btn_annuler = findViewById(R.id.btn_annuler);

        message.setText(intent.getStringExtra("message"));

        btn_valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Each click shows the progress bar, and each final branch below hides it again.
                final ProgressBar loading = findViewById(R.id.loading);

                loading.setVisibility(View.VISIBLE);

                Call<Transaction> validerTransaction = Utils.retrofitBuilder()
                        .validerTransaction(id);

                validerTransaction.enqueue(new Callback<Transaction>() {
                    @Override
                    public void onResponse(final Call<Transaction> call, final Response<Transaction> transactionResponse) {
                        // Only a 206 code counts as success. If the transaction step succeeds but
                        // the notification step fails, the user sees a connection error, and
                        // another click sends validerTransaction again for the same id.
                        if (transactionResponse.code() == HttpURLConnection.HTTP_PARTIAL) {

                            Log.e("noooo", "" + intent.getLongExtra("notif", 0));

                            // Notification id from the "notif" extra, 0 when absent.
                            Call<Notification> validerNotification = Utils.retrofitBuilder()
                                    .validerNotification(intent.getLongExtra("notif", 0));

                            validerNotification.enqueue(new Callback<Notification>() {
                                @Override
                                public void onResponse(Call<Notification> call, Response<Notification> response) {

                                    if (response.code() == HttpURLConnection.HTTP_PARTIAL) {

                                        // LENGTH_INDEFINITE keeps the message on screen until OK
                                        // is tapped, so addNote and navigation happen only on that
                                        // tap.
                                        Snackbar snackbar = Snackbar.make(view, "Validation effectuée avec succès", Snackbar.LENGTH_INDEFINITE)
                                                .setAction("OK", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        // Uses the body of the first response, captured as
                                                        // transactionResponse, not the notification
                                                        // response.
                                                        Utils.addNote(ValidationActivity.this, transactionResponse.body().getEntreprise());

                                                        // The screen is finished and the home screen
                                                        // started, so Back does not return to this prompt.
                                                        finish();
                                                        Intent intent = new Intent(ValidationActivity.this, AccueilUserActivity.class);
                                                        startActivity(intent);

                                                    }
                                                });

                                        // Red action text on a cyan background with black message
                                        // text marks the success case, unlike the plain error
                                        // snackbars.
                                        snackbar.setActionTextColor(Color.RED);
                                        View snackbarView = snackbar.getView();
                                        snackbarView.setBackgroundColor(Color.CYAN);
                                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                        textView.setTextColor(Color.BLACK);
                                        snackbar.show();

                                        loading.setVisibility(View.GONE);

                                    } else {
                                        loading.setVisibility(View.GONE);
                                        Snackbar.make(view, response.message() + "Erreur de connexion, veuillez réessayer.", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                    }

                                }

                                @Override
                                public void onFailure(Call<Notification> call, Throwable t) {
                                    loading.setVisibility(View.GONE);
                                    Snackbar.make(view, "Erreur de connexion, veuillez réessayer.", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            });

                        } else {
                            loading.setVisibility(View.GONE);
                            Snackbar.make(view, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }

                    }

                    @Override
                    public void onFailure(Call<Transaction> call, Throwable t) {
                        loading.setVisibility(View.GONE);
                        Snackbar.make(view, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                });
            }
        });

        btn_annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cancel sends no request and leaves the transaction as it was.
                finish();

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

}
