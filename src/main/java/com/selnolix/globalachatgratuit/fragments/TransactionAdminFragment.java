/*
 * Shows the transactions for a period read from shared preferences, with a spinner that narrows
 * them by status, the sum of their balances, and a dialog that cancels one. onCreateView inflates
 * the layout and passes the root view and period to loadList, which wires up everything else. For
 * the chosen status, loadList first paints any list cached in preferences. It then asks the server
 * through Utils.retrofitBuilder(), repaints, and caches non-empty answers under the same key. The
 * transactions field is shared by every load callback and by the row tap listener, so a tap
 * indexes whatever list the latest load stored there.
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
import android.widget.ImageView;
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
 * A support-library fragment whose only non-empty lifecycle work is onCreateView and onCreate;
 * every data path goes through loadList.
 */
public class TransactionAdminFragment extends Fragment {

    /**
     * Assigned in onCreateView before loadList runs, because loadList and all its callbacks use it
     * directly.
     */
    public RecyclerView mRecyclerView;
    /**
     * Kept so that each loadList call can remove the previous touch listener before adding a new
     * one.
     */
    private RecyclerItemClickListener rowListener;
    /**
     * Holds the last list decoded from the preference cache and stays null until a cache entry is
     * read.
     */
    public ArrayList<Transaction> listTransactions=null;
    /**
     * Holds the most recent cancellation dialog; its two buttons and the success callback close
     * whichever dialog this field points to when they run.
     */
    private AlertDialog dialog;
    /**
     * Holds the list currently painted; it is replaced by cache reads and by every 206 answer,
     * including an empty one.
     */
    private ArrayList<Transaction> transactions;
    /**
     * Running sum of getSolde over transactions; it is reset to 0 before each recount.
     */
    public float valueTotal=0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The content_solde layout supplies the recycler, the total text, the status spinner and
        // the loading block that loadList looks up.
        final View rootView = inflater.inflate(R.layout.content_solde,container,false);
        mRecyclerView = rootView.findViewById(R.id.list);
        // The period comes from the "gag_preferences" file under "duree" and is 0 when unset;
        // loadList builds its cache keys in this same file.
        int duree=getActivity().getSharedPreferences("gag_preferences",Context.MODE_PRIVATE).getInt("duree",0);
        loadList(rootView,duree);
        return  rootView;
    }

    /**
     * Rebuilds the whole screen for one period: cached paint, initial unfiltered request, spinner
     * listener and row tap listener; retries and cancellations re-enter here with the same
     * rootView and duree.
     */
    private void loadList(final View rootView, final int duree) {

        final LinearLayout block_loading=rootView.findViewById(R.id.block_loading);
        final TextView total = rootView.findViewById(R.id.total);
        final LinearLayout root=rootView.findViewById(R.id.root);
        final TextView message_loading = rootView.findViewById(R.id.messageLoading);
        final ProgressBar loading=rootView.findViewById(R.id.loading);
        final Spinner type =rootView.findViewById(R.id.type);
        final SharedPreferences preferences=getActivity().getSharedPreferences("gag_preferences",Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        // The order of types matters: a position is both the digit in the cache key and the value
        // the callbacks compare against the spinner, and position 0 is what the initial request
        // fetches.
        final Gson gson= new Gson();String[] types={"Tout","Validé","Attente","Annulé"};
        // Setting a new adapter on every call rebuilds the spinner, so a re-entry from a retry
        // starts again from these four entries.
        final ArrayAdapter<String> typeArrayAdapter= new ArrayAdapter(getActivity(),android.R.layout.simple_spinner_item,types);
        typeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        type.setAdapter(typeArrayAdapter);

        // Show the cached list (key: type index + period) while the fresh one loads
        String jsonSolde = preferences.getString("listTransactions"+0+duree, null);
        // A missing key yields null, so on a first visit nothing is painted until the server
        // answers.
        if (jsonSolde!=null)
        {
            listTransactions= gson.fromJson(jsonSolde, new TypeToken<ArrayList<Transaction>>(){}.getType());
            transactions=listTransactions;
            mRecyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager= new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(linearLayoutManager);
            valueTotal=0;
            // Balances of 1500 and 2500 give valueTotal 4000, shown as Utils.montant(4000)
            // followed by " F CFA".
            for (int k=0;k<transactions.size();k++){
                valueTotal= valueTotal + transactions.get(k).getSolde();
            }
            total.setText(Utils.montant(valueTotal) + " F CFA");
            final TransactionAdapter adapter= new TransactionAdapter(transactions,getContext());
            mRecyclerView.setAdapter(adapter);
        }

        block_loading.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
        // A null status requests every transaction of the period, matching spinner position 0
        // ("Tout").
        Call<ArrayList<Transaction>> list = Utils.retrofitBuilder().transaction(duree,null);
        list.enqueue(new Callback<ArrayList<Transaction>>() {
            @Override
            public void onResponse(Call<ArrayList<Transaction>> call, Response<ArrayList<Transaction>> response) {
                // An answer for a status left since is ignored
                if (type.getSelectedItemPosition() != 0) return;
                // Only HTTP 206 counts as success here; any other status code falls through to the
                // error branch below.
                if (response.code()== HttpURLConnection.HTTP_PARTIAL)
                {
                    ArrayList<Transaction> data = response.body();
                    transactions=data;
                    // An empty answer writes nothing to the cache, so an older cached list under
                    // this key is still shown on the next visit.
                    if (data.isEmpty())
                    {
                        mRecyclerView.setVisibility(View.GONE);
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.VISIBLE);
                        message_loading.setText("Aucune transaction n'a été effectuée pour le moment!");
                        loading.setVisibility(View.GONE);
                        total.setText("0 F CFA");
                    }
                    else
                    {
                        String jsonTransactions=gson.toJson(data);
                        // apply queues the write, and the commit that follows also writes the same
                        // edits synchronously on the calling thread.
                        editor.putString("listTransactions"+0+duree,jsonTransactions).apply();
                        editor.commit();

                        mRecyclerView.setHasFixedSize(true);
                        LinearLayoutManager linearLayoutManager= new LinearLayoutManager(getActivity());
                        mRecyclerView.setLayoutManager(linearLayoutManager);
                        valueTotal=0;
                        Log.e("data",""+transactions.size());
                        // Same summation as the cache path, now over the fresh answer.
                        for (int i =0;i<transactions.size();i++){
                            valueTotal= valueTotal + transactions.get(i).getSolde();
                        }
                        total.setText(Utils.montant(valueTotal) + " F CFA");
                        final TransactionAdapter adapter= new TransactionAdapter(transactions,getContext());
                        mRecyclerView.setAdapter(adapter);

                        // The root container is made visible only here, once a non-empty answer
                        // has been painted.
                        root.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        block_loading.setVisibility(View.GONE);
                        message_loading.setVisibility(View.GONE);
                        loading.setVisibility(View.GONE);

                    }
                }
                else
                {
                    // The total is reset to zero while the recycler keeps whatever adapter it
                    // already had.
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    total.setText("0 F CFA");
                    // LENGTH_INDEFINITE keeps the message on screen until the user taps retry or
                    // it is replaced.
                    Snackbar.make(rootView,"Erreur de chargement des transactions, Vérifiez votre connexion internet",Snackbar.LENGTH_INDEFINITE)
                            .setAction("Réessayer", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Retry re-enters loadList, which repeats the cached paint and
                                    // the unfiltered request.
                                    loadList(rootView,duree);
                                }
                            }).show();
                    loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Transaction>> call, Throwable t) {
                // Reached when no HTTP answer arrived at all; the same position-0 guard applies
                // before the error is shown.
                if (type.getSelectedItemPosition() != 0) return;
                block_loading.setVisibility(View.VISIBLE);
                message_loading.setVisibility(View.GONE);
                total.setText("0 F CFA");
                Snackbar.make(rootView,"Erreur de chargement des transactions, Vérifiez votre connexion internet",Snackbar.LENGTH_INDEFINITE)
                        .setAction("Réessayer", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadList(rootView,duree);
                            }
                        }).show();
                loading.setVisibility(View.GONE);
            }
        });
        // Handles each status choice with the same cache-then-network sequence, but keyed and
        // filtered by the chosen position.
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, final int i, long l) {
                // With i = 2 and duree = 7 the key is "listTransactions27"; i is always a single
                // digit 0–3 in front of the period.
                String jsonSolde = preferences.getString("listTransactions"+i+duree, null);
                if (jsonSolde!=null)
                {
                    listTransactions= gson.fromJson(jsonSolde, new TypeToken<ArrayList<Transaction>>(){}.getType());
                    transactions=listTransactions;
                    mRecyclerView.setHasFixedSize(true);
                    LinearLayoutManager linearLayoutManager= new LinearLayoutManager(getActivity());
                    mRecyclerView.setLayoutManager(linearLayoutManager);
                    valueTotal=0;
                    for (int k=0;k<transactions.size();k++){
                        valueTotal= valueTotal + transactions.get(k).getSolde();
                    }
                    total.setText(Utils.montant(valueTotal) + " F CFA");
                    final TransactionAdapter adapter= new TransactionAdapter(transactions,getContext());
                    mRecyclerView.setAdapter(adapter);
                }
                // "Tout" means no type filter
                String statut;
                if(types[i]=="Tout")
                {statut=null;}else {statut=types[i];}
                block_loading.setVisibility(View.VISIBLE);
                loading.setVisibility(View.VISIBLE);
                // For any position other than 0, the spinner text itself, for example "Validé", is
                // sent as the status filter.
                Call<ArrayList<Transaction>> list = Utils.retrofitBuilder().transaction(duree,statut);
                list.enqueue(new Callback<ArrayList<Transaction>>() {
                    @Override
                    public void onResponse(Call<ArrayList<Transaction>> call, Response<ArrayList<Transaction>> response) {
                        // An answer for a status left since is ignored
                        if (i != adapterView.getSelectedItemPosition()) return;
                        // Identical success handling to the initial request, except that the cache
                        // key uses the chosen position i.
                        if (response.code()== HttpURLConnection.HTTP_PARTIAL)
                        {
                            ArrayList<Transaction> data = response.body();
                            transactions=data;
                            if (data.isEmpty())
                            {
                                mRecyclerView.setVisibility(View.GONE);
                                block_loading.setVisibility(View.VISIBLE);
                                message_loading.setVisibility(View.VISIBLE);
                                message_loading.setText("Aucune transaction n'a été effectuée pour le moment!");
                                loading.setVisibility(View.GONE);
                                total.setText("0 F CFA");
                            }
                            else
                            {
                                String jsonTransactions=gson.toJson(data);
                                // The answer is cached under the chosen position so that
                                // reselecting it paints immediately.
                                editor.putString("listTransactions"+i+duree,jsonTransactions).apply();
                                editor.commit();

                                mRecyclerView.setHasFixedSize(true);
                                LinearLayoutManager linearLayoutManager= new LinearLayoutManager(getActivity());
                                mRecyclerView.setLayoutManager(linearLayoutManager);
                                valueTotal=0;
                                Log.e("data",""+transactions.size());
                                // This loop's own counter named i is local to the loop; the
                                // position guard above still reads the enclosing parameter.
                                for (int i =0;i<transactions.size();i++){
                                    valueTotal= valueTotal + transactions.get(i).getSolde();
                                }
                                total.setText(Utils.montant(valueTotal) + " F CFA");
                                final TransactionAdapter adapter= new TransactionAdapter(transactions,getContext());
                                mRecyclerView.setAdapter(adapter);

                                root.setVisibility(View.VISIBLE);
                                mRecyclerView.setVisibility(View.VISIBLE);
                                block_loading.setVisibility(View.GONE);
                                message_loading.setVisibility(View.GONE);
                                loading.setVisibility(View.GONE);

                            }
                        }
                        else
                        {
                            // Unlike the initial request, this path sets the total to zero after
                            // the Snackbar is shown; the visible outcome is the same.
                            block_loading.setVisibility(View.VISIBLE);
                            message_loading.setVisibility(View.GONE);
                            Snackbar.make(rootView,"Erreur de chargement des transactions, Vérifiez votre connexion internet",Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Réessayer", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Retry re-enters loadList, which issues the
                                            // unfiltered request rather than repeating the
                                            // status-i request.
                                            loadList(rootView,duree);
                                        }
                                    }).show();
                            loading.setVisibility(View.GONE);
                            total.setText("0 F CFA");
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<Transaction>> call, Throwable t) {
                        // The guard drops a failure for a position the user has already left, so a
                        // stale error does not cover newer data.
                        if (i != adapterView.getSelectedItemPosition()) return;
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.GONE);
                        Snackbar.make(rootView,"Erreur de chargement des transactions, Vérifiez votre connexion internet",Snackbar.LENGTH_INDEFINITE)
                                .setAction("Réessayer", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        loadList(rootView,duree);
                                    }
                                }).show();
                        loading.setVisibility(View.GONE);
                        total.setText("0 F CFA");
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Without this removal, every re-entry into loadList would stack another tap listener, and
        // one tap would open several dialogs.
        mRecyclerView.removeOnItemTouchListener(rowListener);
        // The listener reports the adapter position of a tapped row, which is used to index
        // transactions.
        mRecyclerView.addOnItemTouchListener(rowListener = new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // Cancelled transactions cannot be cancelled again
                if(transactions.get(position).getStatut().equals("annulé"))
                {

                }
                else
                {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    // The generic dialog_validation layout is reused, with its title, icon and
                    // both button labels overwritten for cancellation.
                    final View alertDialogView=inflater.inflate(R.layout.dialog_validation,null);
                    android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(getActivity());
                    TextView msg = alertDialogView.findViewById(R.id.section_action);
                    ImageView img = alertDialogView.findViewById(R.id.img_favori);
                    Button btn_valider = alertDialogView.findViewById(R.id.btn_valider);
                    Button btn_annuler = alertDialogView.findViewById(R.id.btn_annuler);
                    msg.setText("Annulation de la transaction");
                    img.setImageResource(R.drawable.ic_clear_black_24dp);
                    // FERMER only closes the dialog, while ANNULER sends the cancellation request.
                    btn_annuler.setText("FERMER");
                    btn_valider.setText("ANNULER");
                    adb.setView(alertDialogView);
                    // Captured at the tap: a load answering while the dialog is open replaces transactions
                    final Transaction selected = transactions.get(position);

                    btn_valider.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Shows the dialog's own progress bar while the cancel request is in
                            // flight.
                            alertDialogView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                            // The id comes from the transaction captured at tap time, not from the
                            // position, which may point elsewhere by now.
                            Call<Transaction> annulerTransaction = Utils.retrofitBuilder().annulerTransaction(selected.getId());
                            annulerTransaction.enqueue(new Callback<Transaction>() {
                                @Override
                                public void onResponse(Call<Transaction> call, Response<Transaction> response) {
                                    // As with the list requests, only HTTP 206 is treated as a
                                    // successful cancellation.
                                    if (response.code()== HttpURLConnection.HTTP_PARTIAL)
                                    {
                                        dialog.cancel();
                                        // Reloading through loadList repaints the unfiltered list
                                        // so that the new status of the cancelled row appears.
                                        loadList(rootView,duree);
                                    }
                                    else
                                    {
                                        // The server's reason phrase is placed directly before the
                                        // generic message, and the dialog stays open for another
                                        // try.
                                        Snackbar.make(alertDialogView, response.message()+"Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                    }
                                }

                                @Override
                                public void onFailure(Call<Transaction> call, Throwable t) {
                                    // A transport failure leaves the dialog open as well, so the
                                    // user can press ANNULER again.
                                    Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            });
                        }
                    });
                    btn_annuler.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                        }
                    });
                    // The field is assigned before show, and the button handlers read it only when
                    // clicked, so they close this dialog.
                    dialog=adb.create();
                    dialog.show();
                }
            }
        }));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declares that the fragment takes part in the options menu, which routes menu callbacks
        // here.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All item handling is left to the default Fragment behaviour.
        return super.onOptionsItemSelected(item);
    }
}
