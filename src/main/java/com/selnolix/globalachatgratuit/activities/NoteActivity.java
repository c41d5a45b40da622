/*
 * Hosts a ListNoteFragment in the mainframe container and closes when any action bar item is
 * selected.
 */
package com.selnolix.globalachatgratuit.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.fragments.ListNoteFragment;

public class NoteActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        // Check that the layout has the mainframe container
        if (findViewById(R.id.mainframe) != null && savedInstanceState == null) {
            // The fragment is added only on first creation. After a recreation the fragment
            // manager restores it on its own, so adding it again would stack a second copy.
            ListNoteFragment listFragment = new ListNoteFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.mainframe, listFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any action bar item closes the screen
        finish();
        return true;
    }
}
