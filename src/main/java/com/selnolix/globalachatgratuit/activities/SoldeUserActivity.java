/*
 * Shows SoldeFragment with a period menu. Each choice writes an int "duree" into "gag_preferences"
 * and relaunches this activity so the fragment is rebuilt. Any other item closes the screen.
 */
package com.selnolix.globalachatgratuit.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.fragments.SoldeFragment;

public class SoldeUserActivity  extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solde_admin);

        // The savedInstanceState check skips adding a fragment on recreation, because the
        // FragmentManager restores the existing one.
        if (findViewById(R.id.mainframe) != null && savedInstanceState == null) {
            SoldeFragment listFragment=new SoldeFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.mainframe,listFragment).commit();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_solde_user, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stores the selected period and restarts the activity to reload the balance
        int id = item.getItemId();

        final SharedPreferences preferences = getApplicationContext().getSharedPreferences("gag_preferences", MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        // There is no journalier branch, so this screen writes only 1 for hebdo, 2 for mensuel, 3
        // for annuel or 4 for tout, never 0.
        if (id == R.id.hebdo) {
            editor.putInt("duree", 1).apply();
            editor.commit();
            // Finish then restart, so the new instance's onCreate adds a fresh SoldeFragment.
            finish();
            Intent intent = new Intent(this, SoldeUserActivity.class);
            startActivity(intent);
        }else if (id == R.id.mensuel) {
            editor.putInt("duree", 2).apply();
            editor.commit();
            finish();
            Intent intent = new Intent(this, SoldeUserActivity.class);
            startActivity(intent);

        }else if (id == R.id.annuel) {
            editor.putInt("duree", 3).apply();
            editor.commit();
            finish();
            Intent intent = new Intent(this, SoldeUserActivity.class);
            startActivity(intent);

        }else if (id == R.id.tout) {
            editor.putInt("duree", 4).apply();
            editor.commit();
            finish();
            Intent intent = new Intent(this, SoldeUserActivity.class);
            startActivity(intent);
        }
        else {
            // Items without a period, such as the Up button, finish the screen and are passed on
            // to the superclass.
            finish();
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
