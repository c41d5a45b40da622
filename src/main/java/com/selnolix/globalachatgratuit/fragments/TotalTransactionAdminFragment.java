/*
 * Shows a two-column grid of enterprise transaction balances for a duration read from shared
 * preferences, with a spinner that filters by status. For each status it first draws a cached JSON
 * list stored under "listSolde" + spinner position + duree, then asks the server through Retrofit.
 * When the server answers with HTTP 206 and a non-empty body, it re-caches the list, sums the
 * balances into a displayed total and rebinds the adapter. Answers for a status that is no longer
 * selected are dropped, and errors show a Snackbar whose retry reruns loadList. Tapping a row
 * opens TransactionMarchandActivity for that row's enterprise.
 */
package com.selnolix.globalachatgratuit.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.RecyclerItemClickListener;
import com.selnolix.globalachatgratuit.activities.TransactionMarchandActivity;
import com.selnolix.globalachatgratuit.adapters.EntTransAdapter;
import com.selnolix.globalachatgratuit.models.TransactionEntreprise;
import com.selnolix.globalachatgratuit.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TotalTransactionAdminFragment extends Fragment {
    /**
     * Public so other code can reach the list; loadList and the callbacks rebind its layout
     * manager and adapter on every refresh.
     */
    public RecyclerView mRecyclerView;
    /**
     * Kept between loadList calls so a retry can remove the previous row-click listener before
     * adding a new one, instead of stacking them.
     */
    private RecyclerItemClickListener rowListener;
    /**
     * The list currently bound to the adapter, replaced by cached or server data on each refresh.
     */
    private ArrayList<TransactionEntreprise> transactions;
    /**
     * The last list decoded from the preference cache; stays null until a cached entry exists.
     */
    public ArrayList<TransactionEntreprise> listTransactions = null;
    /**
     * Sum of getSolde() over the bound list, recomputed from 0 on each refresh, e.g. balances 1500
     * and 2500 give 4000.
     */
    public float valueTotal = 0;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.content_solde, container, false);

        mRecyclerView = rootView.findViewById(R.id.list);
        // duree defaults to 0 when never stored, and it becomes part of every cache key and every
        // server request below.
        SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        int duree = preferences.getInt("duree", 0);
        loadList(rootView, duree);

        return rootView;
    }

    /**
     * Called from onCreateView and from every Snackbar retry; each call installs a fresh spinner
     * adapter (back to "Tout"), a new request, a new selection listener and a new row listener.
     */
    private void loadList(final View rootView, final int duree) {
        final LinearLayout block_loading = rootView.findViewById(R.id.block_loading);
        final TextView total = rootView.findViewById(R.id.total);
        final LinearLayout root = rootView.findViewById(R.id.root);
        final TextView message_loading = rootView.findViewById(R.id.messageLoading);
        final ProgressBar loading = rootView.findViewById(R.id.loading);

        final Spinner type = rootView.findViewById(R.id.type);
        final SharedPreferences preferences = this.getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        final Gson gson = new Gson();
        // The array index is both the spinner position and the middle part of the cache key; index
        // 0 means no status filter.
        final String[] types = {"Tout", "Validé", "Attente", "Annulé"};

        ArrayAdapter<String> typeArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, types);
        typeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        type.setAdapter(typeArrayAdapter);

        // Resets the stored filter to 0 to match the spinner's first item, which the new adapter
        // selects.
        editor.putInt("typeTransaction", 0);
        editor.apply();
        editor.commit();

        // Cache key for "Tout" at this duration, e.g. duree 7 gives "listSolde07"; a cached list
        // lets content appear before the network answers.
        String jsonSolde = preferences.getString("listSolde0" + duree, null);

        if(jsonSolde != null) {
            Type listType = new TypeToken<ArrayList<TransactionEntreprise>>(){}.getType();
            listTransactions = gson.fromJson(jsonSolde, listType);

            transactions = listTransactions;
            mRecyclerView.setHasFixedSize(true);
            // Two columns laid out vertically.
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(staggeredGridLayoutManager);

            this.valueTotal = 0;
            for(int k = 0; k < transactions.size(); k++) {
                this.valueTotal = this.valueTotal + transactions.get(k).getSolde();
            }
            total.setText(Utils.montant(this.valueTotal) + " F CFA");
            EntTransAdapter adapter = new EntTransAdapter(transactions, getContext());
            mRecyclerView.setAdapter(adapter);
        }

        // The loading indicator shows even when cached rows are already drawn, until the request
        // below returns.
        block_loading.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);

        // A null status asks the server for all statuses.
        final Call<ArrayList<TransactionEntreprise>> list = Utils.retrofitBuilder().soldeEntreprise(duree, null);
        list.enqueue(new Callback<ArrayList<TransactionEntreprise>>() {
            @Override
            public void onResponse(Call<ArrayList<TransactionEntreprise>> call, Response<ArrayList<TransactionEntreprise>> response) {
                // An answer for a status left since is ignored
                if (type.getSelectedItemPosition() != 0) return;
                // Only 206 counts as success here; any other code, 200 included, goes to the error
                // branch.
                if(response.code() == HttpURLConnection.HTTP_PARTIAL) {
                    ArrayList<TransactionEntreprise> data = response.body();
                    transactions = data;

                    // An empty list does not overwrite the cache, so an older cached list for this
                    // key is still drawn next time and still used by row taps.
                    if(data.isEmpty()) {
                        mRecyclerView.setVisibility(View.GONE);
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.VISIBLE);
                        message_loading.setText("Aucune transaction n'a été effectuée pour le moment!");
                        loading.setVisibility(View.GONE);
                        total.setText("0 F CFA");
                    }
                    else {
                        // Only non-empty results are cached, keyed like the read above so the next
                        // open shows them at once.
                        String jsonTransactions = gson.toJson(data);
                        editor.putString("listSolde0" + duree, jsonTransactions).apply();
                        editor.commit();

                        mRecyclerView.setHasFixedSize(true);
                        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                        mRecyclerView.setLayoutManager(staggeredGridLayoutManager);

                        valueTotal = 0;
                        Log.e("data", "" + transactions.size());
                        for(int i = 0; i < transactions.size(); i++) {
                            valueTotal = valueTotal + transactions.get(i).getSolde();
                        }
                        total.setText(Utils.montant(valueTotal) + " F CFA");
                        EntTransAdapter adapter = new EntTransAdapter(transactions, getContext());
                        mRecyclerView.setAdapter(adapter);

                        root.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        block_loading.setVisibility(View.GONE);
                        message_loading.setVisibility(View.GONE);
                        loading.setVisibility(View.GONE);
                    }
                } else {
                    // The total is cleared, but rows already drawn from the cache stay in the
                    // list.
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    total.setText("0 F CFA");

                    Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Réessayer", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Retrying reruns all of loadList, which also resets the
                                    // spinner to "Tout".
                                    loadList(rootView, duree);
                                }
                            }).show();
                    loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<TransactionEntreprise>> call, Throwable t) {
                // Same stale-answer check as in onResponse: only a result for "Tout" may touch the
                // screen.
                if (type.getSelectedItemPosition() != 0) return;
                block_loading.setVisibility(View.VISIBLE);
                message_loading.setVisibility(View.GONE);
                total.setText("0 F CFA");

                Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Réessayer", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadList(rootView, duree);
                            }
                        }).show();
                loading.setVisibility(View.GONE);
            }
        });

        // Runs on each spinner selection, including the initial one the spinner reports after its
        // adapter is set.
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, final int position, long id) {

                // Same cache scheme per status, e.g. position 2 ("Attente") with duree 30 reads
                // "listSolde230".
                String jsonSolde = preferences.getString("listSolde" + position + duree, null);
                if(jsonSolde != null) {
                    Type listType = new TypeToken<ArrayList<TransactionEntreprise>>(){}.getType();
                    listTransactions = gson.fromJson(jsonSolde, listType);

                    transactions = listTransactions;
                    mRecyclerView.setHasFixedSize(true);
                    StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                    mRecyclerView.setLayoutManager(staggeredGridLayoutManager);

                    valueTotal = 0;
                    for(int k = 0; k < transactions.size(); k++) {
                        valueTotal = valueTotal + transactions.get(k).getSolde();
                    }
                    total.setText(Utils.montant(valueTotal) + " F CFA");
                    EntTransAdapter adapter = new EntTransAdapter(transactions, getContext());
                    mRecyclerView.setAdapter(adapter);
                }

                // Saves the chosen filter index in preferences.
                editor.putInt("typeTransaction", position);
                editor.apply();
                editor.commit();

                // The "Tout" entry is sent as null (no filter); the others send their label text,
                // such as "Validé".
                String statut = (types[position] == "Tout") ? null : types[position];

                block_loading.setVisibility(View.VISIBLE);
                loading.setVisibility(View.VISIBLE);

                Call<ArrayList<TransactionEntreprise>> list = Utils.retrofitBuilder().soldeEntreprise(duree, statut);
                list.enqueue(new Callback<ArrayList<TransactionEntreprise>>() {
                    @Override
                    public void onResponse(Call<ArrayList<TransactionEntreprise>> call, Response<ArrayList<TransactionEntreprise>> response) {
                        // An answer for a status left since is ignored
                        if (position != parentView.getSelectedItemPosition()) return;
                        // Same 206-only rule as the first request.
                        if(response.code() == HttpURLConnection.HTTP_PARTIAL) {
                            ArrayList<TransactionEntreprise> data = response.body();
                            transactions = data;

                            if(data.isEmpty()) {
                                mRecyclerView.setVisibility(View.GONE);
                                block_loading.setVisibility(View.VISIBLE);
                                message_loading.setVisibility(View.VISIBLE);
                                message_loading.setText("Aucune transaction n'a été effectuée pour le moment!");
                                loading.setVisibility(View.GONE);
                                total.setText("0 F CFA");
                            }
                            else {
                                String jsonTransactions = gson.toJson(data);
                                // Cached under this position's key; row taps later read it back by
                                // the spinner's current position.
                                editor.putString("listSolde" + position + duree, jsonTransactions).apply();
                                editor.commit();

                                mRecyclerView.setHasFixedSize(true);
                                StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                                mRecyclerView.setLayoutManager(staggeredGridLayoutManager);

                                valueTotal = 0;
                                Log.e("data", "" + transactions.size());
                                for(int i = 0; i < transactions.size(); i++) {
                                    valueTotal = valueTotal + transactions.get(i).getSolde();
                                }
                                total.setText(Utils.montant(valueTotal) + " F CFA");
                                EntTransAdapter adapter = new EntTransAdapter(transactions, getContext());
                                mRecyclerView.setAdapter(adapter);

                                root.setVisibility(View.VISIBLE);
                                mRecyclerView.setVisibility(View.VISIBLE);
                                block_loading.setVisibility(View.GONE);
                                message_loading.setVisibility(View.GONE);
                                loading.setVisibility(View.GONE);
                            }
                        } else {
                            // Unlike the first request's error branch, the total is cleared after
                            // the Snackbar is shown.
                            block_loading.setVisibility(View.VISIBLE);
                            message_loading.setVisibility(View.GONE);

                            Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Réessayer", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The retry reloads through loadList, so it refetches
                                            // "Tout" rather than the status that failed.
                                            loadList(rootView, duree);
                                        }
                                    }).show();
                            loading.setVisibility(View.GONE);
                            total.setText("0 F CFA");
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<TransactionEntreprise>> call, Throwable t) {
                        // A failure for a status that is no longer selected is ignored.
                        if (position != parentView.getSelectedItemPosition()) return;
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.GONE);

                        Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Réessayer", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loadList(rootView, duree);
                                    }
                                }).show();
                        loading.setVisibility(View.GONE);
                        total.setText("0 F CFA");
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // Replaces the listener added by an earlier loadList call so one tap opens one screen.
        mRecyclerView.removeOnItemTouchListener(rowListener);
        mRecyclerView.addOnItemTouchListener(rowListener =
                new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        // The tapped index is looked up in the cached list for the current status,
                        // not in the adapter's list, so it assumes the cache holds the rows in
                        // displayed order; with nothing cached the tap does nothing.
                        int typ = type.getSelectedItemPosition();
                        String jsonSolde = preferences.getString("listSolde" + typ + duree, null);
                        if(jsonSolde != null) {
                            Type listType = new TypeToken<ArrayList<TransactionEntreprise>>(){}.getType();
                            listTransactions = gson.fromJson(jsonSolde, listType);

                            transactions = listTransactions;

                            Intent intentHome = new Intent(getActivity(), TransactionMarchandActivity.class);
                            // The enterprise id goes through shared preferences while its name
                            // travels as an Intent extra.
                            editor.putLong("entrepriseId", transactions.get(position).getEntreprise().getId());
                            editor.apply();
                            editor.commit();
                            intentHome.putExtra("entrepriseNom", transactions.get(position).getEntreprise().getNom());
                            startActivity(intentHome);
                        }
                    }
                })
        );

    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment receive the options menu callbacks below.
        setHasOptionsMenu(true);

    }

    /**
     * Adds no menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // No item is handled here, so every selection falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
