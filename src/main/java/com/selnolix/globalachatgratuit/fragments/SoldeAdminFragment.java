/*
 * Hosts one child fragment in solde_frame and swaps it from two buttons. afficher replaces
 * whatever child is there, so only one view shows at a time.
 */
package com.selnolix.globalachatgratuit.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnolix.globalachatgratuit.R;

/**
 * The admin's views of the period stored in "duree": totals per merchant (shown first) or all
 * transactions, switched by two buttons.
 */
public class SoldeAdminFragment extends Fragment {

    public SoldeAdminFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_solde_admin, container, false);
        rootView.findViewById(R.id.btn_total).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                afficher(new TotalTransactionAdminFragment());
            }
        });
        rootView.findViewById(R.id.btn_transactions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                afficher(new TransactionAdminFragment());
            }
        });
        // Runs on every view creation, including after a configuration change, and replaces any
        // child that the child manager restored.
        afficher(new TotalTransactionAdminFragment());
        return rootView;
    }

    private void afficher(Fragment fragment) {
        // No back stack entry is added, so Back leaves the screen instead of undoing a switch.
        getChildFragmentManager().beginTransaction().replace(R.id.solde_frame, fragment).commit();
    }
}
