/*
 * Shows a list of transactions and their summed balance. The source depends on the "type" string
 * in the "gag_preferences" shared preferences: "user" lists the user's own transactions, "admin"
 * lists all of them, and any other value lists those of the merchant's company. onCreateView
 * inflates the layout and calls loadList, which first paints any JSON list cached for that role,
 * then requests a fresh list with Retrofit. On a non-empty 206 reply it redraws the list and
 * rewrites that cache. Failed loads show an indefinite Snackbar whose retry action calls loadList
 * again on the same root view, and in the user list a tap on a pending row opens a dialog that
 * validates it on the server and then reloads everything.
 */
package com.selnolix.globalachatgratuit.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.RecyclerItemClickListener;
import com.selnolix.globalachatgratuit.adapters.TransListAdapter;
import com.selnolix.globalachatgratuit.models.Transaction;
import com.selnolix.globalachatgratuit.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ListTransactionFragment extends Fragment {

    /**
     * Found once in onCreateView and reused by every reload, which replaces its layout manager,
     * adapter and touch listener each time.
     */
    public RecyclerView transRecyclerView;
    /**
     * The row-tap listener currently attached to transRecyclerView, null until the first list is
     * drawn. Each draw removes it before adding a new one, so repeated reloads leave one listener
     * instead of one per load.
     */
    private RecyclerItemClickListener rowListener;
    /**
     * List parsed from the cached JSON at the start of loadList. It stays null when the role has
     * no cache, and network replies never update it.
     */
    public ArrayList<Transaction> listTransactions = null;
    /**
     * The list on screen: first the cached one, then the body of each 206 reply, including an
     * empty one.
     */
    private ArrayList<Transaction> transactions;
    /**
     * Sum of getSolde over the displayed list, reset to 0 before each sum; for example, balances
     * 1500 and 2500 give 4000. When nothing is cached it keeps its previous value until a
     * non-empty reply arrives.
     */
    public float valueTotal = 0;
    /**
     * The open validation dialog, kept in a field so its buttons and the validation callback can
     * cancel it. It is assigned just before show, so it is set by the time any of its buttons can
     * be clicked.
     */
    private AlertDialog dialog;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view =  inflater.inflate(R.layout.fragment_list_transaction, container, false);

        transRecyclerView = view.findViewById(R.id.ent_trans_list);

        // transRecyclerView must be found before this call, because loadList uses it at once.
        // loadList's callbacks keep rootView for later redraws and retries.
        loadList(view);
        return view;
    }

    /**
     * Called from onCreateView, from every retry action and after a successful validation. Each
     * call re-reads the preferences, redraws from cache and starts a new request. The views found
     * here are captured by the callbacks, which Retrofit runs later on the main thread.
     */
    private void loadList(final View rootView) {
        final LinearLayout block_loading = rootView.findViewById(R.id.block_loading);
        final TextView total = rootView.findViewById(R.id.total);
        final LinearLayout root = rootView.findViewById(R.id.transaction_root);
        final TextView message_loading = rootView.findViewById(R.id.messageLoading);
        final ProgressBar loading = rootView.findViewById(R.id.loading);
        final TextView total1 =rootView.findViewById(R.id.total1);
        final LinearLayout block_tot=rootView.findViewById(R.id.block_tot);
        // One preferences file serves every branch: "type" picks the role, "id" and "entrepriseId"
        // key the requests, and three list keys hold the cached JSON per role.
        final SharedPreferences pref = getActivity().getSharedPreferences(
                "gag_preferences", Context.MODE_PRIVATE);

        // One editor is shared by the role marker below and by the cache writes made later in the
        // callbacks.
        final SharedPreferences.Editor editor = pref.edit();

        Gson gson=new Gson();

        // A missing "type" reads as "", which falls through to the merchant branch both here and
        // in the request below.
        String type=pref.getString("type", "");
        String json = "";
        // Each type reads its own cache key. "user" and the fallback also record
        // "typeListeTransaction"; "admin" leaves it as it is.
        if(type.equals("user")){
            editor.putString("typeListeTransaction", "user");
            editor.apply();
            editor.commit();
            json = pref.getString("listTransactionsUser", null);
        }else if(type.equals("admin")){
            json = pref.getString("listTransactions", null);
        }else{
            editor.putString("typeListeTransaction", "marchand");
            editor.apply();
            editor.commit();
            json = pref.getString("listTransactionsEntreprise", null);

        }

        // With no cache for the role, json stays null. The list is not set up until the request
        // returns, and only the loading block is shown meanwhile.
        if(json!=null){
            // The anonymous TypeToken subclass keeps the generic ArrayList<Transaction> type, so
            // Gson builds Transaction elements rather than generic maps.
            Type listType = new TypeToken<ArrayList<Transaction>>(){}.getType();
            listTransactions = gson.fromJson(json, listType);
            // Both fields point to the same parsed list here; a later reply replaces only
            // transactions.
            transactions = listTransactions;
            transRecyclerView.setHasFixedSize(true);
            // use a linear layout manager
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            transRecyclerView.setLayoutManager(linearLayoutManager);

            // The total is reset before summing so a reload does not add onto the previous total.
            valueTotal=0;
            for (int i=0; i<transactions.size(); i++){
                valueTotal +=transactions.get(i).getSolde();
            }
            // The total is formatted by Utils.montant, and the " F CFA" suffix is appended here.
            total.setText(Utils.montant(valueTotal) + " F CFA");

            // Create adapter passing in the cached transactions
            TransListAdapter adapter = new TransListAdapter(transactions, getContext());

            // Attach the adapter to the recyclerView to populate items
            transRecyclerView.setAdapter(adapter);

            // Removing the old listener first keeps listeners from stacking on reloads. Taps on
            // cached rows run an empty handler until a fresh reply installs its own listener.
            transRecyclerView.removeOnItemTouchListener(rowListener);
            transRecyclerView.addOnItemTouchListener(rowListener =
                    new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                        @Override public void onItemClick(View view, int position) {

                        }
                    })
            );
        }
        // Only admins see the second total block. It shows the cached sum, or valueTotal's earlier
        // value when nothing was cached.
        if(type.equals("admin")) {
            block_tot.setVisibility(View.VISIBLE);
            total1.setText(Utils.montant(valueTotal) + " F CFA");
        }else{
            block_tot.setVisibility(View.GONE);
        }

        // The loading block appears even over a cached list. Each reply or failure path below
        // changes it again.
        block_loading.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);

        if(type.equals("user")){

            // The user request is keyed by the stored "id", which defaults to 0 when absent.
            Call<ArrayList<Transaction>> list = Utils.retrofitBuilder().listTransUser(pref.getLong("id",0));
            list.enqueue(new Callback<ArrayList<Transaction>>() {
                @Override
                public void onResponse(Call<ArrayList<Transaction>> call, Response<ArrayList<Transaction>> response) {

                    // Only HTTP 206 (HTTP_PARTIAL) counts as a successful list reply. Any other
                    // status takes the retry Snackbar path in the else branch.
                    if(response.code() == HttpURLConnection.HTTP_PARTIAL){
                        final ArrayList<Transaction> data=response.body();
                        transactions = data;
                        // On an empty reply the list is hidden and the message shown. The cache is
                        // not overwritten, so the next load still paints the older cached list
                        // first.
                        if(data.isEmpty()){
                            transRecyclerView.setVisibility(View.GONE);
                            block_loading.setVisibility(View.VISIBLE);
                            message_loading.setVisibility(View.VISIBLE);
                            message_loading.setText("Aucune transaction n'a été effectuée pour le moment!");
                            loading.setVisibility(View.GONE);
                        }else {
                            // Only non-empty replies are written back under the user's cache key,
                            // so the next loadList starts from this list.
                            String jsonTransactions = gson.toJson(data);
                            editor.putString("listTransactionsUser", jsonTransactions).apply();
                            editor.commit();

                            transRecyclerView.setHasFixedSize(true);
                            // use a linear layout manager
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
                            transRecyclerView.setLayoutManager(linearLayoutManager);
                            // The total is recomputed from the fresh list, the same way as for the
                            // cache.
                            valueTotal = 0;
                            Log.e("data", "" + transactions.size());
                            for (int i = 0; i < transactions.size(); i++) {
                                valueTotal += transactions.get(i).getSolde();
                            }
                            total.setText(Utils.montant(valueTotal) + " F CFA");

                            // Create adapter passing in the received transactions
                            TransListAdapter adapter = new TransListAdapter(transactions, getContext());

                            // Attach the adapter to the recyclerView to populate items
                            transRecyclerView.setAdapter(adapter);

                            // This listener reads data, the same list the adapter shows, so a
                            // tapped position maps to the row on screen.
                            transRecyclerView.removeOnItemTouchListener(rowListener);
                            transRecyclerView.addOnItemTouchListener(rowListener =
                                    new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(View view, final int position) {

                                            if (type.equals("user")) {
                                                // A pending transaction can be validated by the user
                                                if (data.get(position).getStatut().equals("attente")) {

                                                    // The dialog uses its own layout buttons rather than
                                                    // builder buttons, so each handler must close it
                                                    // with dialog.cancel().
                                                    final View alertDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_validation, null);
                                                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                                                    final Button btn_valider = alertDialogView.findViewById(R.id.btn_valider);
                                                    final Button btn_annuler = alertDialogView.findViewById(R.id.btn_annuler);
                                                    adb.setView(alertDialogView);
                                                    btn_valider.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // This is the progress bar inside the dialog, not
                                                            // the list's loading bar of the same name. Nothing
                                                            // hides it after an error.
                                                            final ProgressBar loading = alertDialogView.findViewById(R.id.loading);
                                                            loading.setVisibility(View.VISIBLE);
                                                            // The request sends the id of the tapped row, taken
                                                            // from the list captured when this listener was
                                                            // built.
                                                            Call<Transaction> validerTransaction = Utils.retrofitBuilder().validerTransaction(data.get(position).getId());
                                                            validerTransaction.enqueue(new Callback<Transaction>() {
                                                                @Override
                                                                public void onResponse(Call<Transaction> call, Response<Transaction> response) {

                                                                    // On success the dialog closes and, while the screen
                                                                    // is still there, the whole list reloads to pick up
                                                                    // the new status and total. The returned
                                                                    // transaction's entreprise is passed to Utils.addNote.
                                                                    if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                                                                        dialog.cancel();
                                                                        if (getActivity() != null) {
                                                                            loadList(rootView);
                                                                            Utils.addNote(getActivity(), response.body().getEntreprise());
                                                                        }
                                                                    } else {
                                                                        // On a non-206 status, response.message() is put
                                                                        // directly before the error text and the dialog
                                                                        // stays open so the user can press again.
                                                                        Snackbar.make(alertDialogView, response.message() + "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                                                    }
                                                                }

                                                                @Override
                                                                public void onFailure(Call<Transaction> call, Throwable t) {
                                                                    // A network failure also leaves the dialog open for
                                                                    // another attempt.
                                                                    Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG).setAction("Action", null).show();

                                                                }
                                                            });

                                                        }
                                                    });
                                                    btn_annuler.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // Cancel closes the dialog without sending any
                                                            // request.
                                                            dialog.cancel();
                                                        }
                                                    });

                                                    // The dialog is created after both handlers are
                                                    // attached. The field is overwritten on each tap, so
                                                    // the callbacks always cancel the newest dialog.
                                                    dialog = adb.create();
                                                    dialog.show();
                                                }
                                            }
                                        }
                                    })
                            );
                            // Inside the user branch type is "user", so this check ends with the
                            // total block hidden.
                            if (type.equals("admin")) {
                                block_tot.setVisibility(View.VISIBLE);
                                total1.setText(Utils.montant(valueTotal) + " F CFA");
                            } else {
                                block_tot.setVisibility(View.GONE);
                            }
                            // A non-empty reply reveals the list and hides every loading element.
                            root.setVisibility(View.VISIBLE);
                            transRecyclerView.setVisibility(View.VISIBLE);
                            block_loading.setVisibility(View.GONE);
                            message_loading.setVisibility(View.GONE);
                            loading.setVisibility(View.GONE);

                        }
                    }else{
                        // On a non-206 status the loading block stays visible with its message and
                        // spinner hidden. Any cached list is left as drawn.
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.GONE);
                        // The indefinite Snackbar stays until acted on. Its retry runs the whole
                        // loadList again, cache redraw included.
                        Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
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
                public void onFailure(Call<ArrayList<Transaction>> call, Throwable t) {
                    // A transport failure is handled the same way as a non-206 status.
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Réessayer", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    loadList(rootView);
                                }
                            }).show();

                    loading.setVisibility(View.GONE);

                }
            });
        }else if(type.equals("admin")){

            // The admin request takes no id and lists every transaction.
            Call<ArrayList<Transaction>> list = Utils.retrofitBuilder().listTransaction();
            list.enqueue(new Callback<ArrayList<Transaction>>() {
                @Override
                public void onResponse(Call<ArrayList<Transaction>> call, Response<ArrayList<Transaction>> response) {

                    if(response.code() == HttpURLConnection.HTTP_PARTIAL){
                        ArrayList<Transaction> data=response.body();
                        transactions = data;
                        if(data.isEmpty()){
                            transRecyclerView.setVisibility(View.GONE);
                            block_loading.setVisibility(View.VISIBLE);
                            message_loading.setVisibility(View.VISIBLE);
                            message_loading.setText("Aucune transaction n'a été effectuée pour le moment!");
                            loading.setVisibility(View.GONE);
                        }else {
                            String jsonTransactions = gson.toJson(data);
                            // Admin replies are cached under "listTransactions", the same key read
                            // at the start of loadList for admins.
                            editor.putString("listTransactions", jsonTransactions).apply();
                            editor.commit();

                            transRecyclerView.setHasFixedSize(true);
                            // use a linear layout manager
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
                            transRecyclerView.setLayoutManager(linearLayoutManager);
                            valueTotal = 0;
                            for (int i = 0; i < transactions.size(); i++) {
                                valueTotal += transactions.get(i).getSolde();
                            }
                            total.setText(Utils.montant(valueTotal) + " F CFA");
                            // For admins both total views show the same sum.
                            total1.setText(Utils.montant(valueTotal) + " F CFA");

                            // Create adapter passing in the received transactions
                            TransListAdapter adapter = new TransListAdapter(transactions, getContext());

                            // Attach the adapter to the recyclerView to populate items
                            transRecyclerView.setAdapter(adapter);

                            // Admin rows get a listener with no tap action, which still replaces
                            // the previous one.
                            transRecyclerView.removeOnItemTouchListener(rowListener);
                            transRecyclerView.addOnItemTouchListener(rowListener =
                                    new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(View view, final int position) {

                                        }
                                    })
                            );
                            root.setVisibility(View.VISIBLE);
                            transRecyclerView.setVisibility(View.VISIBLE);
                            block_loading.setVisibility(View.GONE);
                            message_loading.setVisibility(View.GONE);
                            loading.setVisibility(View.GONE);

                        }
                    }else{
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.GONE);
                        Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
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
                public void onFailure(Call<ArrayList<Transaction>> call, Throwable t) {
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Réessayer", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    loadList(rootView);
                                }
                            }).show();

                    loading.setVisibility(View.GONE);

                }
            });
        }else{
            // The company request is used for every type other than "user" and "admin". It is
            // keyed by "entrepriseId", which defaults to 0 when absent.
            Call<ArrayList<Transaction>> list = Utils.retrofitBuilder().listTransEntreprise(pref.getLong("entrepriseId",0));
            list.enqueue(new Callback<ArrayList<Transaction>>() {
                @Override
                public void onResponse(Call<ArrayList<Transaction>> call, Response<ArrayList<Transaction>> response) {

                    if(response.code() == HttpURLConnection.HTTP_PARTIAL){
                        ArrayList<Transaction> data=response.body();
                        transactions = data;
                        if(data.isEmpty()){
                            transRecyclerView.setVisibility(View.GONE);
                            block_loading.setVisibility(View.VISIBLE);
                            message_loading.setVisibility(View.VISIBLE);
                            message_loading.setText("Aucune transaction n'a été effectuée pour le moment!");
                            loading.setVisibility(View.GONE);
                        }else {
                            String jsonTransactions = gson.toJson(data);
                            // Company replies are cached under "listTransactionsEntreprise".
                            editor.putString("listTransactionsEntreprise", jsonTransactions).apply();
                            editor.commit();

                            transRecyclerView.setHasFixedSize(true);
                            // use a linear layout manager
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
                            transRecyclerView.setLayoutManager(linearLayoutManager);
                            valueTotal = 0;
                            for (int i = 0; i < transactions.size(); i++) {
                                valueTotal += transactions.get(i).getSolde();
                            }
                            total.setText(Utils.montant(valueTotal) + " F CFA");

                            // Create adapter passing in the received transactions
                            TransListAdapter adapter = new TransListAdapter(transactions, getContext());

                            // Attach the adapter to the recyclerView to populate items
                            transRecyclerView.setAdapter(adapter);

                            // Company rows get a listener with no tap action.
                            transRecyclerView.removeOnItemTouchListener(rowListener);
                            transRecyclerView.addOnItemTouchListener(rowListener =
                                    new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(View view, final int position) {

                                        }
                                    })
                            );
                            root.setVisibility(View.VISIBLE);
                            transRecyclerView.setVisibility(View.VISIBLE);
                            block_loading.setVisibility(View.GONE);
                            message_loading.setVisibility(View.GONE);
                            loading.setVisibility(View.GONE);

                        }
                    }else{
                        // A non-206 status leaves the loading block up and offers the same retry
                        // as the other roles.
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.GONE);
                        Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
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
                public void onFailure(Call<ArrayList<Transaction>> call, Throwable t) {
                    // A transport failure is handled the same way as a non-206 status.
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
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

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FloatingActionButton fab = view.findViewById(R.id.fab);

        SharedPreferences pref = getActivity().getSharedPreferences(
                "gag_preferences", Context.MODE_PRIVATE);

        String type=pref.getString("type", "");

        // The button appears only for the exact value "marchand". loadList shows the company list
        // for any other value, including a missing type, so the list can appear without the
        // button.
        if(type.equals("marchand")) fab.setVisibility(View.VISIBLE);
        else fab.setVisibility(View.GONE);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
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

        // Every item falls through to the default Fragment handling.
        return super.onOptionsItemSelected(item);
    }

}
