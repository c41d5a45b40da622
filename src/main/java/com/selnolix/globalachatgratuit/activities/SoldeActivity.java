/*
 * Hosts a SoldeFragment in the mainframe container and closes on any options item.
 */
package com.selnolix.globalachatgratuit.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.fragments.SoldeFragment;

public class SoldeActivity extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accueil_user);
        // The second setContentView replaces the first, so the mainframe lookup runs against
        // activity_note.
        setContentView(R.layout.activity_note);
        // The fragment is added only when the inflated layout has a mainframe container.
        if (findViewById(R.id.mainframe) != null) {
            SoldeFragment listFragment=new SoldeFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.mainframe,listFragment).commit();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Every menu item, including the Up button, just finishes the activity.
        finish();
        return true;
    }
}
