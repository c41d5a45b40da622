/*
 * Shows the user's own profile by placing a ProfilUserFragment in mainframe, under an up arrow and
 * the title "Mon profil". Any action bar item closes the screen.
 */
package com.selnolix.globalachatgratuit.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.fragments.ProfilUserFragment;

public class ProfilActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profil);

        // Check that the layout has the mainframe container
       if (findViewById(R.id.mainframe) != null && savedInstanceState == null) {
            // The fragment is added only when savedInstanceState is null, because the fragment
            // manager restores the existing one after a recreation.
            ProfilUserFragment listFragment = new ProfilUserFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.mainframe, listFragment).commit();
        }
        // getSupportActionBar is called without a null check, so the activity's theme must provide
        // an action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Mon profil");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any action bar item closes the screen
        finish();
        return true;
    }
}
