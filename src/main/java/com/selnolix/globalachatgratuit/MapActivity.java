package com.selnolix.globalachatgratuit;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Shows a merchant's position in the phone's map app, then closes. Extras "lati" and "longi" hold
 * the position as text, "nom" the merchant's name used as the marker label.
 */
public class MapActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String nom = intent.getStringExtra("nom");
        float lati;
        float longi;

        try {
            lati = Float.parseFloat(intent.getStringExtra("lati"));
            longi = Float.parseFloat(intent.getStringExtra("longi"));
        } catch (NullPointerException | NumberFormatException e) {
            // A missing extra gives a NullPointerException, a text like "null" a
            // NumberFormatException.
            Toast.makeText(this, "Position du marchand non disponible", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // geo:lat,lng?q=lat,lng(nom) puts a marker labelled with the merchant's name.
        String position = lati + "," + longi;
        String label = (nom == null) ? "" : "(" + Uri.encode(nom) + ")";
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + position + "?q=" + position + label));

        try {
            startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Aucune application de carte n'est installée", Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
