/*
 * Displays the merchant profile and opens the edit screen from its button. onCreateView inflates
 * the view and keeps it in rootView; onResume then fills it each time, so values saved elsewhere
 * show on return. afficher sets the text of one TextView found in rootView.
 */
package com.selnolix.globalachatgratuit.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.activities.MarchandActivity;

/**
 * Shows the merchant's business profile as stored in "gag_preferences". The button opens
 * MarchandActivity, which edits it.
 */
public class ProfilMarchandFragment extends Fragment {
    /**
     * Set in onCreateView and read by onResume and afficher, which rely on it having run first.
     */
    private View rootView;

    public ProfilMarchandFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profil_marchand, container, false);
        rootView.findViewById(R.id.btn_modifier).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), MarchandActivity.class));
            }
        });
        return rootView;
    }

    /**
     * Reads the profile on every resume, so the changes saved in MarchandActivity show on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        ImageView photo = rootView.findViewById(R.id.photo);
        // With no stored photo the image keeps its layout default; otherwise Glide loads the URL
        // with loadphoto as the fallback.
        if (!preferences.getString("entreprisePhoto", "").equals(""))
            Glide.with(photo.getContext()).load(preferences.getString("entreprisePhoto", "")).fallback(R.mipmap.loadphoto).into(photo);
        afficher(R.id.nom, preferences.getString("entrepriseNom", ""));
        afficher(R.id.categorie, preferences.getString("categorie", ""));
        afficher(R.id.description, preferences.getString("description", ""));
        afficher(R.id.siege, "Siège : " + preferences.getString("siege", ""));
        afficher(R.id.telephone, "Téléphone : " + preferences.getString("entrepriseTelephone", ""));
        afficher(R.id.email, "E-mail : " + preferences.getString("entrepriseEmail", ""));
        afficher(R.id.site, "Site web : " + preferences.getString("site", ""));
        afficher(R.id.facebook, "Facebook : " + preferences.getString("facebook", ""));
        // The rates are floats, so stored values 2 and 5 show as "Taux de ristourne : 2.0 % à 5.0
        // %"; missing keys show 0.0.
        afficher(R.id.taux, "Taux de ristourne : " + preferences.getFloat("tauxMin", 0) + " % à " + preferences.getFloat("tauxMax", 0) + " %");
    }

    /**
     * The id must name a TextView inside rootView, or the cast throws.
     */
    private void afficher(int id, String texte) {
        ((TextView) rootView.findViewById(id)).setText(texte);
    }
}
