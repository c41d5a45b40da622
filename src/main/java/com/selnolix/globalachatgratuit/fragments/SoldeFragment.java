/*
 * Asks the server for the customer's rebate total with the stored user id and shows it in bonis,
 * while a child fragment in solde_frame shows totals or transactions. The request starts as soon
 * as the view is created, and both callbacks hide the progress bar. The two buttons replace the
 * child, which starts as TotalTransactionUserFragment.
 */
package com.selnolix.globalachatgratuit.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.HttpURLConnection;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.models.Bonis;
import com.selnolix.globalachatgratuit.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The customer's balance (his rebates), above his totals per merchant or his transactions for the
 * stored period.
 */
public class SoldeFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_solde, container, false);
        final TextView bonis = rootView.findViewById(R.id.bonis);
        final ProgressBar loading = rootView.findViewById(R.id.loading);
        // If no id is stored, 0 is sent.
        long userId = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE).getLong("id", 0);

        Call<Bonis> totalBonis = Utils.retrofitBuilder().totalBonis(userId);
        totalBonis.enqueue(new Callback<Bonis>() {
            @Override
            public void onResponse(Call<Bonis> call, Response<Bonis> response) {
                loading.setVisibility(View.GONE);
                // Only status 206 counts as success; any other code shows the Snackbar and the
                // amount text stays as the layout set it.
                if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                    // The amount is shown as the string form of getMontant followed by " F CFA".
                    bonis.setText(response.body().getMontant() + " F CFA");
                } else {
                    Snackbar.make(rootView, "Erreur de chargement du solde, Vérifiez votre connexion internet", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }

            @Override
            public void onFailure(Call<Bonis> call, Throwable t) {
                loading.setVisibility(View.GONE);
                Snackbar.make(rootView, "Erreur de chargement du solde, Vérifiez votre connexion internet", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        // The child is added only on first creation. After a recreation the child manager restores
        // the shown child, and adding again would stack a second one in the same container.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.solde_frame, new TotalTransactionUserFragment()).commit();
        }
        rootView.findViewById(R.id.btn_total).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No back stack entry is added, so Back leaves the screen instead of undoing a
                // switch.
                getChildFragmentManager().beginTransaction().replace(R.id.solde_frame, new TotalTransactionUserFragment()).commit();
            }
        });
        rootView.findViewById(R.id.btn_transactions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getChildFragmentManager().beginTransaction().replace(R.id.solde_frame, new TransactionUserFragment()).commit();
            }
        });
        return rootView;
    }
}
