package com.selnolix.globalachatgratuit.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.fragments.ListResetFragment;
import com.selnolix.globalachatgratuit.utils.Utils;


/**
 * Hosts ListResetFragment (the PIN-reset requests) in R.id.mainframe. A "reset" push opens it
 * with the "notif" extra, which is marked as read. Any action bar item closes this screen.
 */
public class AdministrationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        if (findViewById(R.id.mainframe) != null) {
            ListResetFragment listFragment = new ListResetFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.mainframe, listFragment).commit();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Réinitialisations du PIN");

        Utils.validerNotification(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any action bar item closes the screen
        finish();
        return true;
    }
}
