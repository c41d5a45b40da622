/*
 * The checks run in a fixed order. A missing phone number or received code wins over the role, and
 * the role wins over the convention state.
 */
package com.selnolix.globalachatgratuit.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Start screen: sends the user, as RegistrerActivity left him, to the registration, to his role's
 * home or to the convention, then closes.
 */
public class OnboardingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("gag_preferences", MODE_PRIVATE);
        String type = preferences.getString("type", "");
        Class<?> suite;
        // Both values must be non-empty; a stored phone with an empty codeRecu still goes to
        // RegistrerActivity.
        if (preferences.getString("telephone", "").equals("") || preferences.getString("codeRecu", "").equals("")) {
            suite = RegistrerActivity.class;
        } else if (type.equals("admin")) {
            suite = AccueilAdminActivity.class;
        } else if (type.equals("marchand")) {
            suite = AccueilMarchandActivity.class;
        } else if (preferences.getString("convention", "").equals("non lu")) {
            suite = ConventionActivity.class;
        } else {
            suite = AccueilUserActivity.class;
        }
        startActivity(new Intent(this, suite));
        finish();
    }
}
