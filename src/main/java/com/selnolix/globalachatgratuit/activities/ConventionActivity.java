/*
 * Shows the convention screen with one validate button, which sends the stored phone number
 * through registrerValidate and, on success, saves the server's convention state and opens the
 * customer home. The progress bar appears before the asynchronous call and is hidden in both the
 * response and the failure callback, so it does not stay visible after the call ends. Any other
 * status or a network failure keeps the user on this screen with a Snackbar, so he can tap again.
 */
package com.selnolix.globalachatgratuit.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.net.HttpURLConnection;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.models.User;
import com.selnolix.globalachatgratuit.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the convention. Accepting it tells the server, stores it as read and opens the home.
 */
public class ConventionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convention);

        // Same preferences file that OnboardingActivity reads; it sends the user here while
        // "convention" holds "non lu".
        final SharedPreferences preferences = getSharedPreferences("gag_preferences", MODE_PRIVATE);
        final ProgressBar loading = findViewById(R.id.loading);
        Button btn_valider = findViewById(R.id.btn_valider);

        btn_valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                loading.setVisibility(View.VISIBLE);
                // If no phone number is stored, an empty string is sent.
                Call<User> registrerValidate = Utils.retrofitBuilder().registrerValidate(preferences.getString("telephone", ""));
                registrerValidate.enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        loading.setVisibility(View.GONE);
                        // Only status 206 counts as success; a 200 or any other code takes the
                        // error branch.
                        if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                            // commit writes synchronously, so the new state is stored before the
                            // home starts and a later launch no longer routes here.
                            preferences.edit().putString("convention", response.body().getConvention()).commit();
                            startActivity(new Intent(ConventionActivity.this, AccueilUserActivity.class));
                            // finish removes this screen, so Back from the home does not return to
                            // it.
                            finish();
                        } else {
                            Snackbar.make(view, "Erreur de connexion, veuillez réessayer.", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        loading.setVisibility(View.GONE);
                        Snackbar.make(view, "Erreur de connexion, veuillez réessayer.", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                });
            }
        });
    }
}
