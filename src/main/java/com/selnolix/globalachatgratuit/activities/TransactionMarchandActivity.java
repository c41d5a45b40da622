/*
 * Shows one company's transactions for a stored period, filtered by a status picked in a spinner,
 * with their summed balance, and lets the user cancel a transaction or send the pending transfer
 * of bonuses. onCreate reads the period from shared preferences and hands it to loadList, which
 * does all the work: it shows any list cached in preferences at once, then asks the server through
 * Utils.retrofitBuilder() and replaces the display and cache when the answer arrives. The same
 * method fetches the transfer amount the same way, cached value first, and binds the spinner,
 * row-tap and transfer handlers. Every retry button, a cancel that succeeds and the OK button
 * after a transfer answer all call loadList again, so it has to stay correct when run repeatedly
 * on the same views.
 */
package com.selnolix.globalachatgratuit.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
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
import com.selnolix.globalachatgratuit.models.Virement;
import com.selnolix.globalachatgratuit.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TransactionMarchandActivity extends AppCompatActivity {
    public RecyclerView mRecyclerView;
    /**
     * The row-tap handler installed by the latest loadList, kept so the next call can remove it
     * before adding its own.
     */
    private RecyclerItemClickListener rowListener;
    public CoordinatorLayout coordinatorLayout;
    /**
     * The list behind the current adapter; row taps look up entries in it by adapter position.
     */
    private ArrayList<Transaction> transactions;
    /**
     * The list last decoded from the preferences cache; right after a cache hit, transactions
     * points to this same object.
     */
    public ArrayList<Transaction> listTransactions = null;
    /**
     * Sum of getSolde() over the displayed transactions, reset to 0 before each sum.
     */
    public float valueTotal = 0;
    /**
     * One dialog field shared by the cancel and transfer flows; each create overwrites it, and
     * every callback cancels whichever dialog was created last.
     */
    private AlertDialog dialog;
    /**
     * Company whose data is shown, read again from preferences on each loadList.
     */
    public long entrepriseId;
    /**
     * Latest transfer, from the cache or from check-virement; the transfer dialog reads its id,
     * company name and dates.
     */
    Virement virement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marchand_transaction);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow enabled here is handled by onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Get the intent that started this activity
        Intent intent = getIntent();
        // The title comes from the "entrepriseNom" extra of the starting intent, while the company
        // id itself is read from preferences in loadList.
        getSupportActionBar().setTitle(intent.getStringExtra("entrepriseNom"));
        mRecyclerView = findViewById(R.id.list);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        SharedPreferences preferences = getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        // The period is fixed for the activity's life: every request, cache key and retry below
        // reuses this value, 0 when none is stored.
        int duree = preferences.getInt("duree", 0);
        loadList(duree);

    }


    /**
     * Fills the screen for the stored status and the given period, then wires the handlers. It
     * runs in stages: a cached list is shown synchronously, the transaction request is queued, the
     * spinner listener is set, a cached transfer amount is shown, the transfer check is queued,
     * and row and transfer taps are bound. The requests answer later on the main thread, so the
     * handlers can fire before either answer arrives.
     */
    private void loadList(final int duree) {
        final LinearLayout block_loading = findViewById(R.id.block_loading);
        final TextView total = findViewById(R.id.total);
        final LinearLayout root = findViewById(R.id.root);
        final TextView message_loading = findViewById(R.id.messageLoading);
        final ProgressBar loading = findViewById(R.id.loading);
        final TextView totalBonis = findViewById(R.id.bonis);
        final LinearLayout avirer = findViewById(R.id.total_bonis);
        final Spinner type = findViewById(R.id.type);
        final SharedPreferences preferences = getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        // One editor serves every write in this call and in its callbacks.
        final SharedPreferences.Editor editor = preferences.edit();
        final Gson gson = new Gson();
        // Index into types, 0 when nothing is stored; it picks both the spinner position and the
        // status sent to the server.
        final int typeTransaction = preferences.getInt("typeTransaction", 0);
        // Defaults to 0 when no company has been stored. The same id also keys the cached lists and
        // the cached transfer, "virement" + id.
        entrepriseId = preferences.getLong("entrepriseId", 0);
        // Spinner Drop down elements
        final String[] types ={"Tout", "Validé", "Attente", "Annulé"};
        // Creating adapter for spinner
        ArrayAdapter<String> typeArrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, types);
        typeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        type.setAdapter(typeArrayAdapter);
        // Because this reads the stored index, a retry, which reruns loadList, puts the spinner
        // back to that index even if the user picked another.
        type.setSelection(typeTransaction);
        String typeIndex =  ""+typeTransaction;
        Log.e("enfinir", typeIndex);
        String typ;
        // Index 0, "Tout", sends a null status; any other index sends its own label, e.g. index 2
        // sends "Attente".
        if(typeTransaction == 0){
            typ = null;
        }
        else {
            typ = types[typeTransaction];
        }
        // The key is "listTransactions" + status index + period + "-" + company id. For example,
        // index 1 with period 30 and company 7 gives "listTransactions130-7". The index is always
        // one digit, so two status/period pairs cannot share a key.
        String jsonSolde = preferences.getString("listTransactions"+typeTransaction+duree+"-"+entrepriseId, null);
        // A cache hit is displayed before the request goes out; a miss leaves the list as it was
        // until the answer comes.
        if (jsonSolde != null) {
            listTransactions = gson.fromJson(jsonSolde, new TypeToken<ArrayList<Transaction>>() {}.getType());
            // transactions and listTransactions now share one list object, so the adapter and row
            // taps both see the cached entries.
            transactions = listTransactions;
            mRecyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(linearLayoutManager);
            // Example: cached soldes 1500 and 2500 give valueTotal 4000, shown as
            // Utils.montant(4000) followed by " F CFA".
            valueTotal = 0;
            for (int k = 0; k < transactions.size(); k++){
                float value = valueTotal;
                valueTotal = value+transactions.get(k).getSolde();
            }
            total.setText(Utils.montant(valueTotal) + " F CFA");
            TransactionAdapter adapter = new TransactionAdapter(transactions, this);
            mRecyclerView.setAdapter(adapter);
        }
        // Resets the stored "total" to 0 on every load; apply() queues the write and commit() then
        // writes it synchronously.
        editor.putFloat("total", 0);
        editor.apply();
        editor.commit();
       // The loading block stays visible over any cached list until a non-empty answer hides it.
       block_loading.setVisibility(View.VISIBLE);
       loading.setVisibility(View.VISIBLE);
        // A null status prints as "null" in this log line.
        String requestParams =  duree+"-----"+typ+"-----"+entrepriseId;
        Log.e("enfinir", requestParams);

       // The same endpoint serves every status; typ is null for "Tout".
       Call<ArrayList<Transaction>> list = Utils.retrofitBuilder().transactionEntreprise(duree, typ, entrepriseId);
        list.enqueue(new Callback<ArrayList<Transaction>>() {
            @Override
            public void onResponse(Call<ArrayList<Transaction>> call, Response<ArrayList<Transaction>> response) {
                if (type.getSelectedItemPosition() != typeTransaction) return; // another status was picked since
                // Only HTTP 206 counts as success; any other code, 200 included, takes the error
                // branch below.
                if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                    ArrayList<Transaction> data = response.body();
                    transactions = data;
                    // An empty answer hides the list and shows a message instead, and it is not
                    // written to the cache, so an older list cached under the same key is still
                    // shown first on the next load.
                    if (transactions.isEmpty()){
                        mRecyclerView.setVisibility(View.GONE);
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.VISIBLE);
                        message_loading.setText("Aucune transaction n'a été effectuée pour le moment!");
                        loading.setVisibility(View.GONE);
                        total.setText("0 F CFA");
                    }
                    else {
                        // Written under the key it was read from, so the next load with the same
                        // status, period and company shows it at once.
                        String jsonTransactions = gson.toJson(data);
                        editor.putString("listTransactions"+typeTransaction+duree+"-"+entrepriseId, jsonTransactions).apply();
                        editor.commit();
                        // A new layout manager and adapter are set on each display rather than
                        // updating the old adapter.
                        mRecyclerView.setHasFixedSize(true);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(TransactionMarchandActivity.this);
                        mRecyclerView.setLayoutManager(linearLayoutManager);
                        valueTotal = 0;
                        String count = transactions.size()+"";
                        Log.e("data", count);
                        // Summed from 0, so a total shown from the cache is replaced, not added
                        // to.
                        for (int i = 0; i < transactions.size(); i++){
                            float value = valueTotal;
                            valueTotal = value+transactions.get(i).getSolde();
                        }
                        total.setText(Utils.montant(valueTotal) + " F CFA");
                        TransactionAdapter adapter = new TransactionAdapter(transactions, TransactionMarchandActivity.this);
                        mRecyclerView.setAdapter(adapter);
                        // root becomes visible on a non-empty answer, here and in the spinner
                        // path.
                        root.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        block_loading.setVisibility(View.GONE);
                        message_loading.setVisibility(View.GONE);
                        loading.setVisibility(View.GONE);
                    }

                } else {
                    // The error branch keeps the loading block but hides its message and progress
                    // bar, zeroes the total and offers an indefinite retry.
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    total.setText("0 F CFA");
                    Snackbar.make(coordinatorLayout, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Réessayer", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The retry reruns the whole method with the same period, so
                                    // it also re-queues the transfer check and rebinds every
                                    // handler.
                                    loadList(duree);
                                }
                            }).show();
                    loading.setVisibility(View.GONE);

                }
            }

            @Override
            public void onFailure(Call<ArrayList<Transaction>> call, Throwable t) {
                // Same stale-answer guard as in onResponse: a failure for a status no longer
                // selected is dropped silently.
                if (type.getSelectedItemPosition() != typeTransaction) return;
                block_loading.setVisibility(View.VISIBLE);
                message_loading.setVisibility(View.GONE);
                total.setText("0 F CFA");
                Snackbar.make(coordinatorLayout, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Réessayer", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadList(duree);
                            }
                        }).show();
                loading.setVisibility(View.GONE);

            }
        });

        // setOnItemSelectedListener replaces any listener from an earlier loadList, so repeated
        // calls do not stack them.
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       final int i, long id) {
                // Same steps as the initial load but for the picked index i: cached list first,
                // then a request whose answer is dropped if the selection has moved on.
                String jsonSolde = preferences.getString("listTransactions"+i+duree+"-"+entrepriseId, null);
                if (jsonSolde != null) {
                    listTransactions = gson.fromJson(jsonSolde, new TypeToken<ArrayList<Transaction>>() {}.getType());
                    transactions = listTransactions;
                    mRecyclerView.setHasFixedSize(true);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(TransactionMarchandActivity.this);
                    mRecyclerView.setLayoutManager(linearLayoutManager);
                    valueTotal = 0;
                    for (int k = 0; k < transactions.size(); k++){
                        float value = valueTotal;
                        valueTotal = value+transactions.get(k).getSolde();
                    }
                    total.setText(Utils.montant(valueTotal) + " F CFA");
                    TransactionAdapter adapter = new TransactionAdapter(transactions, TransactionMarchandActivity.this);
                    mRecyclerView.setAdapter(adapter);
                }
                String typ;
                // The comparison is by reference; types[0] is this same string literal, so index 0
                // yields the null status just as typeTransaction 0 does in the initial load.
                if (types[i] == "Tout"){
                    typ = null;
                }
                else {
                    typ = types[i];
                }
                // The loading block shows over whatever is displayed until this request answers.
                block_loading.setVisibility(View.VISIBLE);
                loading.setVisibility(View.VISIBLE);
                Log.e("enfinir", duree+"-----"+typ +"-----"+entrepriseId);
                Call<ArrayList<Transaction>> list = Utils.retrofitBuilder().transactionEntreprise(duree, typ, entrepriseId);
                list.enqueue(new Callback<ArrayList<Transaction>>() {
                    @Override
                    public void onResponse(Call<ArrayList<Transaction>> call, Response<ArrayList<Transaction>> response) {
                        if (type.getSelectedItemPosition() != i) return; // another status was picked since
                        if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                            ArrayList<Transaction> data = response.body();
                            transactions = data;
                            if (transactions.isEmpty()){
                                mRecyclerView.setVisibility(View.GONE);
                                block_loading.setVisibility(View.VISIBLE);
                                message_loading.setVisibility(View.VISIBLE);
                                message_loading.setText("Aucune transaction n'a été effectuée pour le moment!");
                                loading.setVisibility(View.GONE);
                                total.setText("0 F CFA");

                            }
                            else {
                                String jsonTransactions = gson.toJson(data);
                                // The key uses the picked index i, so each status keeps its own
                                // cached list for this period and company.
                                editor.putString("listTransactions"+i+duree+"-"+entrepriseId, jsonTransactions).apply();
                                editor.commit();
                                mRecyclerView.setHasFixedSize(true);
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(TransactionMarchandActivity.this);
                                mRecyclerView.setLayoutManager(linearLayoutManager);
                                valueTotal = 0;
                                String count = transactions.size()+"";
                                Log.e("data", count);
                                // This loop's i shadows the selected index only inside the loop;
                                // the cache key above was already built from the selected index.
                                for (int i = 0; i < transactions.size(); i++){
                                    float value = valueTotal;
                                    valueTotal = value+transactions.get(i).getSolde();
                                }
                                total.setText(Utils.montant(valueTotal) + " F CFA");
                                TransactionAdapter adapter = new TransactionAdapter(transactions, TransactionMarchandActivity.this);
                                mRecyclerView.setAdapter(adapter);
                                root.setVisibility(View.VISIBLE);
                                mRecyclerView.setVisibility(View.VISIBLE);
                                block_loading.setVisibility(View.GONE);
                                message_loading.setVisibility(View.GONE);
                                loading.setVisibility(View.GONE);
                            }

                        } else {
                            // The retry reruns loadList, which goes back to the status index
                            // stored in preferences rather than i.
                            block_loading.setVisibility(View.VISIBLE);
                            message_loading.setVisibility(View.GONE);
                            Snackbar.make(coordinatorLayout, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Réessayer", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            loadList(duree);
                                        }
                                    }).show();
                            loading.setVisibility(View.GONE);
                            total.setText("0 F CFA");

                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<Transaction>> call, Throwable t) {
                        if (type.getSelectedItemPosition() != i) return;
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.GONE);
                        Snackbar.make(coordinatorLayout, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Réessayer", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loadList(duree);
                                    }
                                }).show();
                        loading.setVisibility(View.GONE);
                        total.setText("0 F CFA");

                    }
                });
            }

            // Nothing happens when the selection is cleared; the last display stays.
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Transfer amount: the cached value is shown first under "virement" plus the company id,
        // e.g. "virement7" for company 7, then refreshed by check-virement.
        String jsonVirement = preferences.getString("virement"+entrepriseId, null);
        if (jsonVirement != null) {
            virement = gson.fromJson(jsonVirement, new TypeToken<Virement>() {}.getType());
            totalBonis.setText(virement.getMontant()+" F CFA");
        }
        // This request has no selection guard: its answer applies whatever status is picked by
        // then.
        Call<Virement> checkVirement = Utils.retrofitBuilder().checkVirement(entrepriseId);
        checkVirement.enqueue(new Callback<Virement>() {
            @Override
            public void onResponse(Call<Virement> call, Response<Virement> response) {
                // Again only 206 counts; on success the whole transfer is cached, not just its
                // amount, so the dialog can use its id and dates on the next load.
                if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                    virement = response.body();
                    String jsonVirement = gson.toJson(virement);
                    editor.putString("virement"+entrepriseId, jsonVirement).apply();
                    editor.commit();
                    totalBonis.setText(response.body().getMontant()+" F CFA");
                }
                else {
                    // A failed check sets the amount to "0 F CFA", which makes a later tap on the
                    // transfer block return without opening a dialog.
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    totalBonis.setText("0 F CFA");
                    Snackbar.make(coordinatorLayout, "Erreur de chargement du montant à virer, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Réessayer", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadList(duree);
                                }
                            }).show();
                    loading.setVisibility(View.GONE);

                }
            }

            @Override
            public void onFailure(Call<Virement> call, Throwable t) {
                // A network failure is handled like a non-206 answer.
                block_loading.setVisibility(View.VISIBLE);
                message_loading.setVisibility(View.GONE);
                totalBonis.setText("0 F CFA");
                Snackbar.make(coordinatorLayout, "Erreur de chargement du montant à virer, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Réessayer", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadList(duree);
                            }
                        }).show();
                loading.setVisibility(View.GONE);

            }
        });
        //événement au clique sur la liste des transactions
        mRecyclerView.removeOnItemTouchListener(rowListener);
        // The previous handler was removed just above, so each rerun of loadList leaves a single
        // row handler; the new one is kept in rowListener for the next removal.
        mRecyclerView.addOnItemTouchListener(rowListener =
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, final int position) {
                        // Rows whose statut equals "annulé" exactly, case included, open nothing;
                        // any other status offers cancellation.
                        if (!transactions.get(position).getStatut().equals("annulé")){
                            final Transaction transaction = transactions.get(position);
                            // Reuses the validation dialog layout: the confirm button, relabeled
                            // ANNULER, cancels the transaction on the server, and the other,
                            // FERMER, only closes the dialog.
                            final View alertDialogView = LayoutInflater.from(TransactionMarchandActivity.this).inflate(R.layout.dialog_validation, null);
                            final AlertDialog.Builder adb  = new AlertDialog.Builder(TransactionMarchandActivity.this);
                            TextView msg = alertDialogView.findViewById(R.id.section_action);
                            ImageView img = alertDialogView.findViewById(R.id.img_favori);
                            final Button btn_valider = alertDialogView.findViewById(R.id.btn_valider);
                            final Button btn_annuler = alertDialogView.findViewById(R.id.btn_annuler);
                            msg.setText("Annulation de la transaction");
                            img.setImageResource(R.drawable.ic_clear_black_24dp);
                            btn_annuler.setText("FERMER");
                            btn_valider.setText("ANNULER");
                            adb.setView(alertDialogView);
                            btn_valider.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ProgressBar loading = alertDialogView.findViewById(R.id.loading);
                                    loading.setVisibility(View.VISIBLE);
                                    // Uses the transaction tapped, even if a reload has replaced the
                                    // list since.
                                    Call<Transaction> annulerTransaction = Utils.retrofitBuilder().annulerTransaction(transaction.getId());
                                    annulerTransaction.enqueue(new Callback<Transaction>() {
                                        @Override
                                        public void onResponse(Call<Transaction> call, Response<Transaction> response) {
                                            // On 206 the dialog closes and the list reloads from
                                            // scratch so the new status shows; any other code
                                            // leaves the dialog open with the server's message
                                            // prefixed to the error text.
                                            if(response.code() == HttpURLConnection.HTTP_PARTIAL) {
                                                dialog.cancel();
                                                loadList(duree);
                                            }
                                            else {
                                                Snackbar.make(alertDialogView, response.message()+"Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                        .setAction("Action", null).show();

                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<Transaction> call, Throwable t) {
                                            // A network failure also leaves the dialog open, so
                                            // the user can tap ANNULER again.
                                            Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                    .setAction("Action", null).show();
                                        }
                                    });
                                }
                            });
                            btn_annuler.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.cancel();
                                }
                            });
                            // Stored in the shared dialog field so the callbacks above can close
                            // it.
                            dialog = adb.create();
                            dialog.show();
                        }

                    }
                })
        );

        // setOnClickListener replaces the handler bound by an earlier loadList.
        avirer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The amount is read at the tap: the handler is set before check-virement answers.
                if (totalBonis.getText().equals("0.0 F CFA") || totalBonis.getText().equals("0 F CFA"))
                    return;
                // The same dialog layout, now with its note text shown, asks to confirm sending
                // the transfer.
                final View alertDialogView = LayoutInflater.from(TransactionMarchandActivity.this).inflate(R.layout.dialog_validation, null);
                final AlertDialog.Builder adb  = new AlertDialog.Builder(TransactionMarchandActivity.this);
                TextView msg = alertDialogView.findViewById(R.id.section_action);
                final TextView text = alertDialogView.findViewById(R.id.text_note);
                ImageView img = alertDialogView.findViewById(R.id.img_favori);
                final Button btn_valider = alertDialogView.findViewById(R.id.btn_valider);
                final Button btn_annuler = alertDialogView.findViewById(R.id.btn_annuler);
                msg.setText("VIREMENT");
                text.setVisibility(View.VISIBLE);
                // The message takes the company name and period from virement and the amount as
                // currently displayed.
                text.setText(virement.getEntreprise().getNom()+" "+"Voulez vous vraiment virer la somme de " +totalBonis.getText()+"représentant les bonis de la periode allant du ."+
                        virement.getDateDebut()+" au "+virement.getDateFin()+" ?");
                img.setImageResource(R.drawable.ic_refresh_black_24dp);
                btn_annuler.setText("ANNULER");
                btn_valider.setText("ENVOYER");
                adb.setView(alertDialogView);
                btn_valider.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ProgressBar loading = alertDialogView.findViewById(R.id.loading);
                        loading.setVisibility(View.VISIBLE);
                        // Sends the id of whatever virement is held when the button is tapped; a
                        // later check-virement answer may have replaced the one shown when the
                        // dialog opened.
                        Call<Virement> envoyerVirement = Utils.retrofitBuilder().envoyerVirement(virement.getId());
                        envoyerVirement.enqueue(new Callback<Virement>() {
                            @Override
                            public void onResponse(Call<Virement> call, Response<Virement> response) {
                                // On 206 the body's etat picks the message: "attente" and "validé"
                                // mean the transfer already existed, anything else means it was
                                // just made. Each message stays until OK, which reloads and closes
                                // the dialog.
                                if(response.code() == HttpURLConnection.HTTP_PARTIAL) {
                                    if (response.body().getEtat().equals("attente")){
                                        Snackbar snackbar = Snackbar.make(alertDialogView, "Ce virement a été déjà effectué et est en attente!", Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                loadList(duree);
                                                dialog.cancel();
                                            }
                                        });
                                        // The three result snackbars share this styling: red
                                        // action text on a cyan background, with the message text
                                        // turned black.
                                        snackbar.setActionTextColor(Color.RED);
                                        View snackbarView = snackbar.getView();
                                        snackbarView.setBackgroundColor(Color.CYAN);
                                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                        textView.setTextColor(Color.BLACK);
                                        snackbar.show();
                                    }else if(response.body().getEtat().equals("validé")){
                                        Snackbar snackbar = Snackbar.make(alertDialogView, "Ce virement a été déjà effectué et est validé!", Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                loadList(duree);
                                                dialog.cancel();
                                            }
                                        });
                                        snackbar.setActionTextColor(Color.RED);
                                        View snackbarView = snackbar.getView();
                                        snackbarView.setBackgroundColor(Color.CYAN);
                                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                        textView.setTextColor(Color.BLACK);
                                        snackbar.show();
                                    } else {
                                        Snackbar snackbar = Snackbar.make(alertDialogView, "Virement effectué avec succès!", Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                loadList(duree);
                                                dialog.cancel();
                                            }
                                        });
                                        snackbar.setActionTextColor(Color.RED);
                                        View snackbarView = snackbar.getView();
                                        snackbarView.setBackgroundColor(Color.CYAN);
                                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                        textView.setTextColor(Color.BLACK);
                                        snackbar.show();
                                    }

                                }
                                else {
                                    // A failed send closes the dialog and reports on the
                                    // activity's layout with no retry action; loading here is the
                                    // dialog's own progress bar.
                                    block_loading.setVisibility(View.VISIBLE);
                                    message_loading.setVisibility(View.GONE);
                                    dialog.cancel();
                                    Snackbar.make(coordinatorLayout, "Echec du virement, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE).show();
                                    loading.setVisibility(View.GONE);

                                }
                            }

                            @Override
                            public void onFailure(Call<Virement> call, Throwable t) {
                                // A network failure is handled like a non-206 answer.
                                block_loading.setVisibility(View.VISIBLE);
                                message_loading.setVisibility(View.GONE);
                                dialog.cancel();
                                Snackbar.make(coordinatorLayout, "Echec du virement, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE).show();
                                loading.setVisibility(View.GONE);

                            }
                        });
                    }
                });
                btn_annuler.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dialog = adb.create();
                dialog.show();
            }
        });


    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow enabled in onCreate, ends the activity.
        finish();
        return true;
    }
}
