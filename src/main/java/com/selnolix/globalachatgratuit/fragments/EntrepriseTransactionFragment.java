/*
 * Shows a grid of enterprise transactions with their balance total, first from a JSON copy cached
 * in the "gag_preferences" store and then from a server refresh. The stored "type" picks both the
 * cache key and the endpoint. "user" reads and writes "entrepriseTransactionsUser" plus the stored
 * id and calls the per-user endpoint. Any other type uses "entrepriseTransactions" and the general
 * endpoint. A successful fetch rewrites the cache, rebuilds the two-span grid and sums getSolde
 * over the rows; failures show an indefinite Snackbar whose action calls loadList again, and the
 * admin type also gets a second total block.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.RecyclerItemClickListener;
import com.selnolix.globalachatgratuit.activities.TransactionActivity;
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

public class EntrepriseTransactionFragment extends Fragment {

    /**
     * Filled only from the cached JSON. Server results go to the private transactions list
     * instead, so this keeps the cached copy while transactions may point to newer data.
     */
    public ArrayList<TransactionEntreprise> entrepriseTransactions = null;

    public TextView total;

    /**
     * Sum of getSolde over the list being shown, reset to 0 before each sum. The admin total block
     * also reads it, so before a fetch it holds the cached sum, 0 on a first load with no cache,
     * or the previous fetch's value on a retry.
     */
    public float valueTotal = 0;

    public RecyclerView transRecyclerView;
    /**
     * The touch listener added most recently; kept so each reload can remove it before adding its
     * replacement, leaving one active row handler.
     */
    private RecyclerItemClickListener rowListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_transaction_entreprise, container, false);
        // This looks up R.id.list, but loadList reassigns the field to R.id.transaction_list,
        // which is the view that gets the layout manager and adapter.
        transRecyclerView = rootView.findViewById(R.id.list);
        loadList(rootView);
        return rootView;
    }

    /**
     * Works in two phases: it first shows whatever the cache holds, then starts an asynchronous
     * Retrofit call whose callbacks update the same views captured here as finals. Each retry
     * looks up all views again and starts a new request.
     */
    private void loadList(final View rootView) {

        final LinearLayout block_loading = rootView.findViewById(R.id.block_loading);
        final LinearLayout root = rootView.findViewById(R.id.transaction_root);
        final TextView message_loading = rootView.findViewById(R.id.messageLoading);
        final TextView total1 = rootView.findViewById(R.id.total1);
        final LinearLayout block_tot = rootView.findViewById(R.id.block_tot);
        final ProgressBar loading = rootView.findViewById(R.id.loading);
        total = rootView.findViewById(R.id.total);
        transRecyclerView = rootView.findViewById(R.id.transaction_list);

        // getActivity() must be non-null here, so this can run only while the fragment is
        // attached.
        final SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        final Gson gson = new Gson();

        // With nothing stored, type is empty and id is 0; an empty type takes the non-user path,
        // so it reads the shared cache and calls the general endpoint.
        final String type = preferences.getString("type", "");
        final long id = preferences.getLong("id", 0);
        final String entrepriseTransactionsUser;

        if (type.equals("user")){
            // For a user with id 42 the key is "entrepriseTransactionsUser42", which keeps each
            // user's cached list apart on the same device.
            entrepriseTransactionsUser = preferences.getString("entrepriseTransactionsUser"+id, null);
        }else {
            entrepriseTransactionsUser = preferences.getString("entrepriseTransactions", null);
        }

        if (entrepriseTransactionsUser != null) {
            // The anonymous TypeToken subclass keeps the generic ArrayList<TransactionEntreprise>
            // type, so Gson builds model objects rather than maps.
            entrepriseTransactions = gson.fromJson(entrepriseTransactionsUser, new TypeToken<ArrayList<TransactionEntreprise>>() {
            }.getType());
            transactions = entrepriseTransactions;

            transRecyclerView.setHasFixedSize(true);
            // Two vertical spans.
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            transRecyclerView.setLayoutManager(staggeredGridLayoutManager);

            // The total is a float, shown in plain digits with a decimal: balances of 1500 and 250
            // show as "1750.0 F CFA".
            valueTotal = 0;
            total.setText(valueTotal+" F CFA");
            for (int i=0; i< transactions.size(); i++)
                valueTotal += transactions.get(i).getSolde();
            total.setText(Utils.montant(valueTotal) + " F CFA");

            EntTransAdapter adapter = new EntTransAdapter(transactions, getContext());
            transRecyclerView.setAdapter(adapter);

            transRecyclerView.removeOnItemTouchListener(rowListener);
            // Rows built from the cache get a listener that does nothing, so taps are ignored
            // until a fetch returns rows and installs the navigating listener.
            transRecyclerView.addOnItemTouchListener(rowListener = new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                @Override public void onItemClick(View view, int position) {

                }
            }));
        }


        // Uses the cached sum, or 0 when nothing was cached on a first load; the fetch callbacks
        // set this block again once fresh rows arrive.
        if (type.equals("admin")) {
            block_tot.setVisibility(View.VISIBLE);
            total1.setText(Utils.montant(valueTotal) + " F CFA");
        } else {
            block_tot.setVisibility(View.GONE);
        }

        // The loading block and spinner show even over cached rows; only a successful fetch with
        // rows hides them again.
        block_loading.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
        if (type.equals("user")){


            // The id is read from preferences again rather than taken from the captured id; both
            // use the same key and default.
            Call<ArrayList<TransactionEntreprise>> list = Utils.retrofitBuilder().entrepriseTransactionUser(preferences.getLong("id", 0));
            list.enqueue(new Callback<ArrayList<TransactionEntreprise>>() {
                @Override
                public void onResponse(Call<ArrayList<TransactionEntreprise>> call, Response<ArrayList<TransactionEntreprise>> response) {
                    // Only HTTP 206 counts as success here; any other status, including 200, goes
                    // to the error Snackbar branch.
                    if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                        ArrayList<TransactionEntreprise> data = response.body();
                        transactions = data;
                        // An empty list is not written to the cache, so the previously cached rows
                        // stay stored.
                        if (transactions.isEmpty()) {
                            transRecyclerView.setVisibility(View.GONE);
                            block_loading.setVisibility(View.VISIBLE);
                            message_loading.setVisibility(View.VISIBLE);
                            message_loading.setText("Aucune transaction n'a été effectuée pour le moment!");
                            loading.setVisibility(View.GONE);
                            total.setText("0 F CFA");
                        } else {
                            String transactionsUser = gson.toJson(data);
                            // apply() queues the write in memory and to disk asynchronously; the
                            // following commit() then writes the same editor state synchronously
                            // on this thread.
                            editor.putString("entrepriseTransactionsUser"+id, transactionsUser)
                                    .apply();
                            editor.commit();

                            transRecyclerView.setHasFixedSize(true);
                            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                            transRecyclerView.setLayoutManager(staggeredGridLayoutManager);

                            // Reset before summing so a second fetch does not add onto the first:
                            // soldes of 300 and -100 give 200, which Utils.montant then formats
                            // for display.
                            valueTotal = 0;
                            total.setText(valueTotal+" F CFA");
                            for (int i=0; i< transactions.size(); i++)
                                valueTotal += transactions.get(i).getSolde();
                            total.setText(Utils.montant(valueTotal) + " F CFA");

                            EntTransAdapter adapter = new EntTransAdapter(transactions, getContext());
                            transRecyclerView.setAdapter(adapter);

                            // A tap passes nothing but typeListeTransaction = "user" through
                            // preferences. The intent carries no extras, so the tapped position is
                            // not sent to TransactionActivity.
                            transRecyclerView.removeOnItemTouchListener(rowListener);
                            transRecyclerView.addOnItemTouchListener(rowListener = new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    editor.putString("typeListeTransaction", "user");
                                    editor.apply();
                                    editor.commit();
                                    Intent intent = new Intent(view.getContext(), TransactionActivity.class);
                                    view.getContext().startActivity(intent);
                                }
                            }));


                            // On this path type is always "user", so this check takes the else
                            // branch and hides the admin total.
                            if (type.equals("admin")) {
                                block_tot.setVisibility(View.VISIBLE);
                                total1.setText(Utils.montant(valueTotal) + " F CFA");
                            } else {
                                block_tot.setVisibility(View.GONE);
                            }

                            // root is made visible only on success with rows; the empty and error
                            // branches leave its visibility as the layout set it.
                            root.setVisibility(View.VISIBLE);
                            transRecyclerView.setVisibility(View.VISIBLE);

                            block_loading.setVisibility(View.GONE);
                            message_loading.setVisibility(View.GONE);
                            loading.setVisibility(View.GONE);
                        }

                    } else {
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.GONE);
                        // The server's status message is placed directly before the French text
                        // with no separator. The retry action calls loadList on the same root
                        // view, which shows the cache again and sends a new request.
                        Snackbar.make(rootView, response.message() + "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Réessayer", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loadList(rootView);
                                    }
                                })
                                .show();

                        loading.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<TransactionEntreprise>> call, Throwable t) {
                    // Reached when the request fails without a response; shows the same retry
                    // Snackbar but without a server message.
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Réessayer", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadList(rootView);
                                }
                            })
                            .show();

                    loading.setVisibility(View.GONE);
                }
            });
        }
        else {
            // Non-user types, including admin and an empty type, load the full list of enterprise
            // transactions.
            Call<ArrayList<TransactionEntreprise>> list = Utils.retrofitBuilder().entrepriseTransaction();
            list.enqueue(new Callback<ArrayList<TransactionEntreprise>>() {
                @Override
                public void onResponse(Call<ArrayList<TransactionEntreprise>> call, Response<ArrayList<TransactionEntreprise>> response) {
                    if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                        ArrayList<TransactionEntreprise> data = response.body();
                        transactions = data;
                        if (transactions.isEmpty()) {
                            transRecyclerView.setVisibility(View.GONE);
                            block_loading.setVisibility(View.VISIBLE);
                            message_loading.setVisibility(View.VISIBLE);
                            message_loading.setText("Aucune transaction n'a été effectuée pour le moment!");
                            loading.setVisibility(View.GONE);
                            total.setText("0 F CFA");
                            // Unlike the user path, this empty case also zeroes the admin total.
                            total1.setText("0 F CFA");
                        } else {
                            String transactionsJson = gson.toJson(data);
                            editor.putString("entrepriseTransactions", transactionsJson)
                                    .apply();
                            editor.commit();

                            transRecyclerView.setHasFixedSize(true);
                            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                            transRecyclerView.setLayoutManager(staggeredGridLayoutManager);

                            valueTotal = 0;
                            total.setText(valueTotal+" F CFA");
                            for (int i=0; i< transactions.size(); i++)
                                valueTotal += transactions.get(i).getSolde();
                            total.setText(Utils.montant(valueTotal) + " F CFA");

                            EntTransAdapter adapter = new EntTransAdapter(transactions, getContext());
                            transRecyclerView.setAdapter(adapter);

                            transRecyclerView.removeOnItemTouchListener(rowListener);
                            transRecyclerView.addOnItemTouchListener(rowListener = new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    // Marks the list as "marchand" for TransactionActivity through
                                    // preferences; as on the user path, no row position goes with
                                    // the intent.
                                    editor.putString("typeListeTransaction", "marchand");
                                    editor.apply();
                                    editor.commit();
                                    Intent intent = new Intent(view.getContext(), TransactionActivity.class);
                                    view.getContext().startActivity(intent);
                                }
                            }));


                            // Here type can be "admin", so the second total shows the same sum as
                            // total.
                            if (type.equals("admin")) {
                                block_tot.setVisibility(View.VISIBLE);
                                total1.setText(Utils.montant(valueTotal) + " F CFA");
                            } else {
                                block_tot.setVisibility(View.GONE);
                            }

                            root.setVisibility(View.VISIBLE);
                            transRecyclerView.setVisibility(View.VISIBLE);

                            block_loading.setVisibility(View.GONE);
                            message_loading.setVisibility(View.GONE);
                            loading.setVisibility(View.GONE);
                        }

                    } else {
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.GONE);
                        Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Réessayer", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loadList(rootView);
                                    }
                                })
                                .show();

                        loading.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<TransactionEntreprise>> call, Throwable t) {
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Réessayer", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadList(rootView);
                                }
                            })
                            .show();

                    loading.setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * Holds the list being shown: the cached one at first, then each successful fetch's body.
     */
    private ArrayList<TransactionEntreprise> transactions;


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Declares that the fragment adds to the options menu, though onCreateOptionsMenu adds no
        // items.
        setHasOptionsMenu(true);
    }

    /**
     * Inflates nothing, so the fragment adds no menu items of its own.
     */
    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }


}
