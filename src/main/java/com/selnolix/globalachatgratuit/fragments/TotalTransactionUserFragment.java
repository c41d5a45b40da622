/*
 * Shows a user's transactions for one period as a two-column grid with their summed balance,
 * filterable by status through a spinner. onCreateView reads the user id and period from the
 * "gag_preferences" store and hands the inflated view to loadList. loadList first draws any cached
 * JSON list for the selected status and period, then requests fresh data over Retrofit and
 * replaces the grid and total when a 206 answer arrives. Non-empty answers are written back under
 * the key "listSolde" + status index + period, and the row-click handler reads that same key.
 * Tapping a row stores the company's id and opens TransactionUserMarchandActivity with the
 * company's name.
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
import com.selnolix.globalachatgratuit.activities.TransactionUserMarchandActivity;
import com.selnolix.globalachatgratuit.adapters.EntTransAdapter;
import com.selnolix.globalachatgratuit.models.TransactionEntreprise;
import com.selnolix.globalachatgratuit.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TotalTransactionUserFragment extends Fragment{

    /**
     * Grid of transaction cards; its layout manager and adapter are replaced each time a list is
     * drawn.
     */
    public RecyclerView mRecyclerView;
    /**
     * Current row-touch listener, kept so loadList can remove it before adding a new one;
     * otherwise each retry would stack another listener on the grid.
     */
    private RecyclerItemClickListener rowListener;
    /**
     * Last list decoded from the cache; only cache reads assign it, never network answers.
     */
    public ArrayList<TransactionEntreprise> listTransactions = null;
    /**
     * Read from the preference "id", 0 when absent, and sent unchanged with every request.
     */
    public long userId;
    /**
     * Sum of getSolde over the shown list, reset to 0 before each recount.
     */
    public float valueTotal = 0;
    /**
     * List currently backing the adapter, taken from the cache or from the latest 206 answer.
     */
    private ArrayList<TransactionEntreprise> transactions;


    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, since the fragment manager attaches the returned view.
        final View rootView =  inflater.inflate(R.layout.content_solde, container, false);
        mRecyclerView = rootView.findViewById(R.id.list);
        final SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        userId = preferences.getLong("id", 0);
        // Defaults to 0 when unset; it forms the period part of every cache key and every request.
        final int duree = preferences.getInt("duree", 0);
        loadList(rootView, duree);
        return  rootView;
    }

    /**
     * All callbacks below capture these local views, the shared editor and duree. A retry calls
     * loadList again on the same rootView, which rebuilds the spinner adapter, restarts the
     * unfiltered request and re-registers both listeners.
     */
    private void loadList( View rootView, int duree){
        final LinearLayout block_loading = rootView.findViewById(R.id.block_loading);
        final TextView total = rootView.findViewById(R.id.total);
        final LinearLayout root = rootView.findViewById(R.id.root);
        final TextView message_loading = rootView.findViewById(R.id.messageLoading);
        final ProgressBar loading = rootView.findViewById(R.id.loading);

        final Spinner type = rootView.findViewById(R.id.type);
        final SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        final Gson gson = new Gson();
        // Index into this array is the status part of the cache key; for every index but 0 the
        // label itself is sent as the filter.
        final String types[] = new String[]{"Tout", "Validé", "Attente", "Annulé"};
        ArrayAdapter<String> typeArrayAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, types);
        typeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        type.setAdapter(typeArrayAdapter);
        // Resets the stored status to 0 so it matches the new adapter, which starts on its first
        // entry.
        editor.putInt("typeTransaction", 0);
        editor.apply();
        editor.commit();
        // Cached list, keyed by transaction type index and period
        String jsonSolde = (preferences.getString("listSolde0" + duree, null));
        // Without a cached list the grid stays empty until the request answers. For example, duree
        // 7 reads the key "listSolde07".
        if(jsonSolde != null){
            listTransactions = gson.fromJson(jsonSolde, new TypeToken<ArrayList<TransactionEntreprise>>(){}.getType());
            transactions = listTransactions;
            mRecyclerView.setHasFixedSize(true);
            // Two vertical columns.
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(staggeredGridLayoutManager);
            valueTotal = 0;
            // Float sum over every item; an empty cached list leaves the total at 0.
            for (int i = 0; i < transactions.size(); i++){
                valueTotal += transactions.get(i).getSolde();
            }
            // valueTotal is a float, printed in plain digits, so whole sums under ten million print
            // with ".0". Soldes of 1500 and 2500 show "4000.0 F CFA".
            total.setText(Utils.montant(valueTotal) + " F CFA");
            EntTransAdapter adapter = new EntTransAdapter(transactions, getContext());
            mRecyclerView.setAdapter(adapter);
        }
        // The loading overlay appears even over cached rows and stays until an answer or failure
        // arrives.
        block_loading.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
        // A null status means no filter, so the server is asked for every status in the period.
        Call<ArrayList<TransactionEntreprise>> list = Utils.retrofitBuilder().soldeEntrepriseUser(duree, null, userId);
        list.enqueue(new Callback<ArrayList<TransactionEntreprise>>() {
            @Override
            public void onResponse(Call<ArrayList<TransactionEntreprise>> call, Response<ArrayList<TransactionEntreprise>> response) {
                // An answer for a status left since is ignored
                if (type.getSelectedItemPosition() != 0) return;
                // Only 206 (HTTP_PARTIAL) counts as success; any other code, 200 included, takes
                // the error branch below.
                if (response.code() == HttpURLConnection.HTTP_PARTIAL){
                    ArrayList<TransactionEntreprise> data = response.body();
                    transactions = data;
                    // An empty answer shows the message and a zero total but leaves the cached
                    // JSON untouched, so the next load still draws the older cached list first.
                    if(transactions.isEmpty()){
                        mRecyclerView.setVisibility(View.GONE);
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.VISIBLE);
                        message_loading.setText("Aucune transaction n'a été effectuée pour le moment!");
                        loading.setVisibility(View.GONE);
                        total.setText("0 F CFA");
                    }
                    else {
                        // Only non-empty answers are cached, under the index-0 key that the
                        // row-click handler reads while "Tout" is selected.
                        String jsonTransactions = gson.toJson(data);
                        editor.putString("listSolde0" + duree, jsonTransactions).apply();
                        editor.commit();
                        mRecyclerView.setHasFixedSize(true);
                        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                        mRecyclerView.setLayoutManager(staggeredGridLayoutManager);
                        valueTotal = 0;
                        // Logs the item count at error level on every successful load.
                        Log.e("data", "" + transactions.size());
                        for (int i = 0; i < transactions.size(); i++){
                            valueTotal += transactions.get(i).getSolde();
                        }
                        total.setText(Utils.montant(valueTotal) + " F CFA");
                        EntTransAdapter adapter = new EntTransAdapter(transactions,  getContext());
                        mRecyclerView.setAdapter(adapter);
                        root.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        block_loading.setVisibility(View.GONE);
                        message_loading.setVisibility(View.GONE);
                        loading.setVisibility(View.GONE);
                    }
                }
                else{
                    // Cached rows already in the grid stay visible, yet the total is forced to "0
                    // F CFA".
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    total.setText("0 F CFA");
                    // The snackbar stays until dismissed or tapped; retry reruns the whole
                    // loadList rather than just this request.
                    Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Réessayer", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadList(rootView, duree);
                                }
                            }).show();
                    loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<TransactionEntreprise>> call, Throwable t) {
                // Same guard as in onResponse, so a failure for the unfiltered list is dropped
                // once another status is selected.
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

        // Each selection redraws from that status's cache, stores the index and starts a filtered
        // request whose answer is kept only if the selection hasn't moved on.
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // Position is a single digit from 0 to 3, so with position 2 and duree 30 the key
                // is "listSolde230".
                String jsonSolde = (preferences.getString("listSolde" + position + duree, null));
                if(jsonSolde != null){
                    listTransactions = gson.fromJson(jsonSolde, new TypeToken<ArrayList<TransactionEntreprise>>(){}.getType());
                    transactions = listTransactions;
                    mRecyclerView.setHasFixedSize(true);
                    StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                    mRecyclerView.setLayoutManager(staggeredGridLayoutManager);
                    valueTotal = 0;
                    for (int i = 0; i < transactions.size(); i++){
                        valueTotal += transactions.get(i).getSolde();
                    }
                    total.setText(Utils.montant(valueTotal) + " F CFA");
                    EntTransAdapter adapter = new EntTransAdapter(transactions, getContext());
                    mRecyclerView.setAdapter(adapter);
                }
                // Stores the selected index under "typeTransaction", overwriting the 0 written
                // when loadList started.
                editor.putInt("typeTransaction", position);
                editor.apply();
                editor.commit();
                String slug = null;

                // Position 0 keeps slug null (no filter); position 1 sends "Validé", 3 sends
                // "Annulé".
                if (types[position] != "Tout")
                {
                    slug = types[position];
                }
                block_loading.setVisibility(View.VISIBLE);
                loading.setVisibility(View.VISIBLE);
                // Same period and user as the unfiltered request, narrowed by slug.
                Call<ArrayList<TransactionEntreprise>> filteredList = Utils.retrofitBuilder().soldeEntrepriseUser(duree, slug, userId);
                filteredList.enqueue(new Callback<ArrayList<TransactionEntreprise>>() {
                    @Override
                    public void onResponse(Call<ArrayList<TransactionEntreprise>> call, Response<ArrayList<TransactionEntreprise>> response) {
                        // An answer for a status left since is ignored
                        if (position != parent.getSelectedItemPosition()) return;
                        if (response.code() == HttpURLConnection.HTTP_PARTIAL){
                            ArrayList<TransactionEntreprise> data = response.body();
                            transactions = data;
                            // As in the unfiltered path, an empty answer leaves the cache for this
                            // status unchanged.
                            if(transactions.isEmpty()){
                                mRecyclerView.setVisibility(View.GONE);
                                block_loading.setVisibility(View.VISIBLE);
                                message_loading.setVisibility(View.VISIBLE);
                                message_loading.setText("Aucune transaction n'a été effectuée pour le moment!");
                                loading.setVisibility(View.GONE);
                                total.setText("0 F CFA");
                            }
                            else {
                                String jsonTransactions = gson.toJson(data);
                                // Cached per status; "Annulé" with duree 0 writes "listSolde30".
                                editor.putString("listSolde" + position + duree, jsonTransactions).apply();
                                editor.commit();
                                mRecyclerView.setHasFixedSize(true);
                                StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                                mRecyclerView.setLayoutManager(staggeredGridLayoutManager);
                                valueTotal = 0;
                                Log.e("data", "" + transactions.size());
                                for (int i = 0; i < transactions.size(); i++){
                                    valueTotal += transactions.get(i).getSolde();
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
                        }
                        else{
                            // Unlike success, this path keeps whatever rows were drawn from the
                            // cache while zeroing the total.
                            block_loading.setVisibility(View.VISIBLE);
                            message_loading.setVisibility(View.GONE);
                            Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Réessayer", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Retry reruns loadList, which starts with the
                                            // unfiltered request, not this filtered one.
                                            loadList(rootView, duree);
                                        }
                                    }).show();
                            loading.setVisibility(View.GONE);
                            total.setText("0 F CFA");
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<TransactionEntreprise>> call, Throwable t) {
                        // A failure for a status the user has left is ignored, like a late
                        // response.
                        if (position != parent.getSelectedItemPosition()) return;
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
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Removes the listener from the previous loadList call before registering a fresh one,
        // keeping one active listener per grid.
        mRecyclerView.removeOnItemTouchListener(rowListener);
        mRecyclerView.addOnItemTouchListener(rowListener =
                new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        // Reads the cache for the current status rather than the transactions
                        // field, so position indexes the list last cached for that status and
                        // period. With no cache the tap does nothing.
                        int typ = type.getSelectedItemPosition();
                        String jsonSolde = (preferences.getString("listSolde" + typ + duree, null));
                        if(jsonSolde != null){
                            listTransactions = gson.fromJson(jsonSolde, new TypeToken<ArrayList<TransactionEntreprise>>(){}.getType());
                            transactions = listTransactions;
                            Intent intentHome = new Intent(getActivity(), TransactionUserMarchandActivity.class);
                            // The company id travels through preferences under "entrepriseId",
                            // while its name goes as an intent extra.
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
        // Opts into options-menu callbacks, though onCreateOptionsMenu adds no items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every selection goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

}
