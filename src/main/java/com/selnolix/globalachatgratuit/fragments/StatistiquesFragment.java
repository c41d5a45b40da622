/*
 * Fetches user and merchant counts from the server with Retrofit and fills two text views with
 * them. A loading block is shown while the request runs. A non-206 status or a transport failure
 * shows an indefinite retry Snackbar. onCreateView inflates the layout and calls loadList, and
 * each retry calls loadList again with the same root view, issuing a fresh request.
 */
package com.selnolix.globalachatgratuit.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.HttpURLConnection;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.models.Statistique;
import com.selnolix.globalachatgratuit.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StatistiquesFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.statistiques, container, false);

        loadList(view);
        return view;
    }

    /**
     * Looks up its views again on each call, so retries use the views of the rootView passed in.
     * The callbacks capture them for use when the reply arrives.
     */
    private void loadList(final View rootView) {
        final LinearLayout block_loading = rootView.findViewById(R.id.block_loading);
        final LinearLayout root = rootView.findViewById(R.id.root);
        final TextView message_loading = rootView.findViewById(R.id.messageLoading);
        final ProgressBar loading = rootView.findViewById(R.id.loading);
        final TextView users = rootView.findViewById(R.id.nbreUser);
        final TextView marchands = rootView.findViewById(R.id.nbreMarchand);


        // Shows the loading block before the request. Only the callbacks below change it again.
        block_loading.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);

        Call<Statistique> stat = Utils.retrofitBuilder().statistiques();
        stat.enqueue(new Callback<Statistique>() {
            @Override
            public void onResponse(Call<Statistique> call, Response<Statistique> response) {

                // Only HTTP 206 (HTTP_PARTIAL) counts as success. On success root is shown and the
                // loading block hidden before both counts are set from the body.
                if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                    root.setVisibility(View.VISIBLE);
                    block_loading.setVisibility(View.GONE);
                    users.setText(response.body().getUsers());
                    marchands.setText(response.body().getMarchands());

                } else {
                    // On a non-206 status the loading block stays up with its message and spinner
                    // hidden, and the Snackbar offers a retry.
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    Snackbar.make(rootView, "Erreur de chargement des statistiques, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Réessayer", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    loadList(rootView);
                                }
                            }).show();

                    loading.setVisibility(View.GONE);

                }

            }

            @Override
            public void onFailure(Call<Statistique> call, Throwable t) {
                // A transport failure is handled the same way as a non-206 status.
                block_loading.setVisibility(View.VISIBLE);
                message_loading.setVisibility(View.GONE);
                Snackbar.make(rootView, "Erreur de chargement des statistiques, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Réessayer", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadList(rootView);
                            }
                        }).show();

                loading.setVisibility(View.GONE);

            }
        });

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host then calls onCreateOptionsMenu, which adds no items here.
        setHasOptionsMenu(true);

    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

}
