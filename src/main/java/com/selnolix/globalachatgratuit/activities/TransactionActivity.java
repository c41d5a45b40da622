/*
 * Adds the list fragment after setting the layout, then turns on the up arrow and sets the title.
 */
package com.selnolix.globalachatgratuit.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.fragments.ListTransactionFragment;

/**
 * Hosts ListTransactionFragment in R.id.mainframe. Any action bar item closes this screen.
 */
public class TransactionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);
        // The fragment is added only when the layout has the mainframe container.
        if (findViewById(R.id.mainframe) != null) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainframe, new ListTransactionFragment()).commit();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Transactions");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        // Returning true marks the item as handled.
        return true;
    }
}
