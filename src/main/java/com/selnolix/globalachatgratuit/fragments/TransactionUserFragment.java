/*
 * Shows the transactions of the user whose id is stored in preferences, for a period also read
 * from preferences, with a status filter spinner, a total of their soldes and a dialog to validate
 * pending rows. loadList drives everything: it paints any JSON list cached in SharedPreferences at
 * once, then asks the server through Utils.retrofitBuilder(), and on a 206 answer it repaints and
 * re-caches. Each spinner choice repeats that cache-then-fetch path with its own key and status,
 * and answers for a choice no longer selected are dropped. The fields transactions, valueTotal and
 * dialog are shared between these callbacks. Both the retry action and a successful validation
 * call loadList again to rebuild the screen.
 */
package com.selnolix.globalachatgratuit.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.RecyclerItemClickListener;
import com.selnolix.globalachatgratuit.adapters.TransactionAdapter;
import com.selnolix.globalachatgratuit.models.Transaction;
import com.selnolix.globalachatgratuit.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds view and list state across the asynchronous callbacks of loadList, which Retrofit's
 * enqueue delivers on the Android main thread alongside the spinner and touch events.
 */
public class TransactionUserFragment extends Fragment {
    public RecyclerView mRecyclerView;
    /**
     * Kept so each loadList call can remove the touch listener added by the previous call before
     * it adds a new one.
     */
    private RecyclerItemClickListener rowListener;
    /**
     * The list bound to the current adapter. Row clicks index into it by adapter position, so it
     * is reassigned every time a new adapter is set, including when the server returns an empty
     * list.
     */
    private ArrayList<Transaction> transactions;
    /**
     * Read from preference key "id" with default 0, and sent with every transaction request.
     */
    public long userId;
    /**
     * Last list parsed from the cache; transactions then points at this same object.
     */
    public ArrayList<Transaction> listTransactions = null;
    /**
     * Shared by the Valider and Annuler handlers so they can cancel the dialog; reassigned on each
     * click on a pending row.
     */
    private AlertDialog dialog;
    /**
     * Sum of getSolde over the displayed list. Its float digits are shown plain, so soldes 1500
     * and 2500 display as "4000.0 F CFA".
     */
    public float valueTotal = 0;

    /**
     * Reads the user id and period from the same "gag_preferences" file that loadList caches into,
     * both defaulting to 0 when absent, then builds the screen. The view is inflated without
     * attaching, because the fragment manager adds it to container.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.content_solde, container, false);
        mRecyclerView = rootView.findViewById(R.id.list);
        SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        userId = preferences.getLong("id", 0);
        int duree = preferences.getInt("duree", 0);
        loadList(rootView, duree);

        return rootView;
    }

    /**
     * Wires the whole screen for one period. The order matters: the spinner adapter is set first,
     * so the first callback's guard reads position 0. The cached "Tout" list is painted before the
     * request, so rows show while loading. The spinner and row listeners come last. Calling it
     * again rebuilds all of this on the same views.
     */
    private void loadList(final View rootView, final int duree) {
        final LinearLayout block_loading = rootView.findViewById(R.id.block_loading);
        final TextView total = rootView.findViewById(R.id.total);
        final LinearLayout root = rootView.findViewById(R.id.root);
        final TextView message_loading = rootView.findViewById(R.id.messageLoading);
        final ProgressBar loading = rootView.findViewById(R.id.loading);
        final Spinner type = rootView.findViewById(R.id.type);
        final SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        final Gson gson = new Gson();
        // Labels by spinner index: 0 means no filter, and the others are sent as the status. The
        // index, not the label, goes into the cache key.
        String[] types = new String[]{"Tout", "Validé", "Attente", "Annulé"};
        ArrayAdapter<String> typeArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, types);
        typeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        type.setAdapter(typeArrayAdapter);
        // Cached list key: "listTransactions" + selected type index + duree
        String jsonSolde = preferences.getString("listTransactions0" + duree, null);
        // Paints the cache right away. When nothing is stored, the list stays empty until the
        // server answers.
        if (jsonSolde != null) {
            listTransactions = gson.fromJson(jsonSolde, new TypeToken<ArrayList<Transaction>>() {
            }.getType());
            transactions = listTransactions;
            mRecyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(linearLayoutManager);
            valueTotal = 0;
            // The sum restarts at 0 on each repaint, so rows of 1200 and 300 give 1500 and never
            // add onto an earlier total.
            for (int i = 0; i < transactions.size(); i++) {
                valueTotal += transactions.get(i).getSolde();
            }
            total.setText(Utils.montant(valueTotal) + " F CFA");
            TransactionAdapter adapter = new TransactionAdapter(transactions, getContext());
            mRecyclerView.setAdapter(adapter);
        }
        block_loading.setVisibility(LinearLayout.VISIBLE);
        loading.setVisibility(ProgressBar.VISIBLE);
        // The first request asks for the unfiltered list: a null status, the stored period and the
        // user id.
        Call<ArrayList<Transaction>> list = Utils.retrofitBuilder().transactionUser(duree, null, userId);
        list.enqueue(new Callback<ArrayList<Transaction>>() {
            @Override
            public void onResponse(Call<ArrayList<Transaction>> call, final Response<ArrayList<Transaction>> response) {
                // An answer for a status left since is ignored
                if (type.getSelectedItemPosition() != 0) return;
                // Only HTTP 206 counts as success here; any other code, 200 included, takes the
                // error branch.
                if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                    ArrayList<Transaction> data;
                    data = response.body();
                    transactions = data;
                    // An empty answer hides the list and shows a message. It is not cached, so a
                    // list stored earlier under this key still appears first on the next load.
                    if (data.isEmpty()) {
                        mRecyclerView.setVisibility(RecyclerView.GONE);
                        block_loading.setVisibility(LinearLayout.VISIBLE);
                        message_loading.setVisibility(TextView.VISIBLE);
                        message_loading.setText("Aucune transaction n'a été effectuée pour le moment!");
                        loading.setVisibility(ProgressBar.GONE);
                        total.setText("0 F CFA");
                    } else {
                        // Stores the answer under the same key the cache read above uses. For
                        // example, with duree 30 the key is "listTransactions0" + 30, which gives
                        // "listTransactions030".
                        String jsonTransactions = gson.toJson(data);
                        editor.putString("listTransactions0" + duree, jsonTransactions).apply();
                        editor.commit();
                        mRecyclerView.setHasFixedSize(true);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                        mRecyclerView.setLayoutManager(linearLayoutManager);
                        valueTotal = 0;
                        Log.e("data", transactions.size() + "");
                        for (int i = 0; i < transactions.size(); i++) {
                            valueTotal += transactions.get(i).getSolde();
                        }
                        total.setText(Utils.montant(valueTotal) + " F CFA");
                        TransactionAdapter adapter = new TransactionAdapter(transactions, getContext());
                        mRecyclerView.setAdapter(adapter);
                        root.setVisibility(LinearLayout.VISIBLE);
                        mRecyclerView.setVisibility(RecyclerView.VISIBLE);
                        block_loading.setVisibility(LinearLayout.GONE);
                        message_loading.setVisibility(TextView.GONE);
                        loading.setVisibility(ProgressBar.GONE);
                    }
                } else {
                    // The total is zeroed, but any cached rows stay in the list. The indefinite
                    // Snackbar stays up until it is dismissed or its action is tapped.
                    block_loading.setVisibility(LinearLayout.VISIBLE);
                    message_loading.setVisibility(TextView.GONE);
                    total.setText("0 F CFA");
                    Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Réessayer", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Retrying re-runs the whole setup. The new adapter resets the
                                    // spinner to "Tout", and the click listener replaces the previous one.
                                    loadList(rootView, duree);
                                }
                            })
                            .show();
                    loading.setVisibility(ProgressBar.GONE);

                }
            }

            @Override
            public void onFailure(Call<ArrayList<Transaction>> call, Throwable t) {
                // Same guard as the response path, so a failure of the unfiltered request stays
                // silent once another status has been chosen.
                if (type.getSelectedItemPosition() != 0) return;
                block_loading.setVisibility(LinearLayout.VISIBLE);
                message_loading.setVisibility(TextView.GONE);
                total.setText("0 F CFA");
                Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Réessayer", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadList(rootView, duree);
                            }
                        })
                        .show();
                loading.setVisibility(ProgressBar.GONE);
            }
        });
        // Each selection repeats the cache-then-fetch path for its status. For example, index 2
        // with duree 7 reads "listTransactions27". Because i is a single digit from 0 to 3, the
        // first digit after the prefix is always the index.
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int i, long id) {
                String jsonSolde = preferences.getString("listTransactions" + i + duree, null);
                if (jsonSolde != null) {
                    listTransactions = gson.fromJson(jsonSolde, new TypeToken<ArrayList<Transaction>>() {
                    }.getType());
                    transactions = listTransactions;
                    mRecyclerView.setHasFixedSize(true);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                    mRecyclerView.setLayoutManager(linearLayoutManager);
                    valueTotal = 0;
                    for (int j = 0; j < transactions.size(); j++) {
                        valueTotal += transactions.get(j).getSolde();
                    }
                    total.setText(Utils.montant(valueTotal) + " F CFA");
                    TransactionAdapter adapter = new TransactionAdapter(transactions, getContext());
                    mRecyclerView.setAdapter(adapter);
                }
                // The reference comparison matches only index 0, which holds the same "Tout"
                // literal, so it maps to a null status like the first request; the other labels go
                // to the server as they are.
                String statut = types[i] == "Tout" ? null : types[i];
                block_loading.setVisibility(LinearLayout.VISIBLE);
                loading.setVisibility(ProgressBar.VISIBLE);
                Call<ArrayList<Transaction>> list = Utils.retrofitBuilder().transactionUser(duree, statut, userId);
                list.enqueue(new Callback<ArrayList<Transaction>>() {
                    @Override
                    public void onResponse(Call<ArrayList<Transaction>> call, Response<ArrayList<Transaction>> response) {
                        // An answer for a status left since is ignored
                        if (i != adapterView.getSelectedItemPosition()) return;
                        // Same 206 rule and repaint as the first request, but the answer is cached
                        // under this index's key.
                        if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                            ArrayList<Transaction> data;
                            data = response.body();
                            transactions = data;
                            if (data.isEmpty()) {
                                mRecyclerView.setVisibility(RecyclerView.GONE);
                                block_loading.setVisibility(LinearLayout.VISIBLE);
                                message_loading.setVisibility(TextView.VISIBLE);
                                message_loading.setText("Aucune transaction n'a été effectuée pour le moment!");
                                loading.setVisibility(ProgressBar.GONE);
                                total.setText("0 F CFA");
                            } else {
                                String jsonTransactions = gson.toJson(data);
                                editor.putString("listTransactions" + i + duree, jsonTransactions).apply();
                                editor.commit();
                                mRecyclerView.setHasFixedSize(true);
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                                mRecyclerView.setLayoutManager(linearLayoutManager);
                                valueTotal = 0;
                                Log.e("data", transactions.size() + "");
                                for (int j = 0; j < transactions.size(); j++) {
                                    valueTotal += transactions.get(j).getSolde();
                                }
                                total.setText(Utils.montant(valueTotal) + " F CFA");
                                TransactionAdapter adapter = new TransactionAdapter(transactions, getContext());
                                mRecyclerView.setAdapter(adapter);
                                root.setVisibility(LinearLayout.VISIBLE);
                                mRecyclerView.setVisibility(RecyclerView.VISIBLE);
                                block_loading.setVisibility(LinearLayout.GONE);
                                message_loading.setVisibility(TextView.GONE);
                                loading.setVisibility(ProgressBar.GONE);
                            }
                        } else {
                            // The retry action does not reuse statut; like every other error path,
                            // it reloads through loadList.
                            block_loading.setVisibility(LinearLayout.VISIBLE);
                            message_loading.setVisibility(TextView.GONE);
                            Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Réessayer", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            loadList(rootView, duree);
                                        }
                                    })
                                    .show();
                            loading.setVisibility(ProgressBar.GONE);
                            total.setText("0 F CFA");
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<Transaction>> call, Throwable t) {
                        if (i != adapterView.getSelectedItemPosition()) return;
                        block_loading.setVisibility(LinearLayout.VISIBLE);
                        message_loading.setVisibility(TextView.GONE);
                        Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Réessayer", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loadList(rootView, duree);
                                    }
                                })
                                .show();
                        loading.setVisibility(ProgressBar.GONE);
                        total.setText("0 F CFA");
                    }
                });
            }

            // Nothing changes when the selection is cleared; the last list stays shown.
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Removing the listener from an earlier loadList call keeps a single touch listener, so
        // one tap opens one dialog even after retries or validations.
        mRecyclerView.removeOnItemTouchListener(rowListener);
        mRecyclerView.addOnItemTouchListener(rowListener = new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // Only rows whose statut is exactly "attente" open the validation dialog; taps on
                // other rows do nothing. position indexes transactions, which must be the list
                // behind the adapter currently shown.
                if (transactions.get(position).getStatut().equals("attente")) {
                    final View alertDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_validation, null);
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    Button btn_valider = alertDialogView.findViewById(R.id.btn_valider);
                    Button btn_annuler = alertDialogView.findViewById(R.id.btn_annuler);
                    adb.setView(alertDialogView);
                    // Captured now, so the id sent belongs to this row even if a reload reassigns
                    // transactions while the dialog is open.
                    final Transaction selected = transactions.get(position);
                    btn_valider.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Looked up in the dialog's own layout, not the fragment's loading
                            // bar.
                            ProgressBar loading = alertDialogView.findViewById(R.id.loading);
                            loading.setVisibility(ProgressBar.VISIBLE);
                            Call<Transaction> validerTransaction = Utils.retrofitBuilder().validerTransaction(selected.getId());
                            validerTransaction.enqueue(new Callback<Transaction>() {

                                @Override
                                public void onResponse(Call<Transaction> call, Response<Transaction> response) {
                                    // On 206 the dialog closes before loadList rebuilds the
                                    // screen, so the reloaded list reflects the new status.
                                    // addNote then receives the entreprise of the returned
                                    // transaction.
                                    if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                                        dialog.cancel();
                                        loadList(rootView, duree);
                                        Utils.addNote(getActivity(), response.body().getEntreprise());
                                    } else {
                                        // The server's reason phrase is prefixed to the message,
                                        // which is shown inside the dialog; the dialog stays open
                                        // for another try.
                                        Snackbar.make(alertDialogView, response.message() + "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                    }
                                }

                                @Override
                                public void onFailure(Call<Transaction> call, Throwable t) {
                                    Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            });
                        }
                    });
                    // Closes the dialog without sending any request.
                    btn_annuler.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                        }
                    });
                    // Created after both handlers are set. The handlers read the field only when
                    // clicked, so they act on whichever dialog is stored there at that moment.
                    dialog = adb.create();
                    dialog.show();
                }
            }
        }));
    }

    /**
     * Adds nothing; the view is fully set up in onCreateView.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Opts this fragment in to the options menu callbacks below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Adds no items, so the fragment puts nothing in the menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Handles no item itself and returns the base method's answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
