/*
 * Lists the current user's transactions with one enterprise over a stored period, lets the user
 * filter them by status, and lets the user validate pending ones. onCreate reads the period and
 * calls loadList. loadList first draws any cached JSON list for the selected status, then requests
 * the current list and caches a non-empty answer under the same key. The spinner listener repeats
 * this cache-then-fetch path for the picked position. The row tap handler opens a validation
 * dialog, and a successful validation reloads through loadList. The transactions field backs both
 * the tap handler and the total, and the dialog field holds the dialog that the buttons close.
 */
package com.selnolix.globalachatgratuit.activities;

import android.content.Intent;
import android.content.SharedPreferences;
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

public class TransactionUserMarchandActivity extends AppCompatActivity {

    public RecyclerView mRecyclerView;
    /**
     * Tap handler added by the last loadList call, kept so that the next call can remove it before
     * adding its own.
     */
    private RecyclerItemClickListener rowListener;
    /**
     * Anchor view for every list-loading snackbar and its retry action.
     */
    public CoordinatorLayout coordinatorLayout;
    /**
     * Last list decoded from the cache; transactions is pointed at the same list right after.
     */
    public ArrayList<Transaction> listTransactions = null;
    /**
     * Most recently created validation dialog; both of its buttons and a successful validation
     * cancel whatever dialog this field holds.
     */
    private AlertDialog dialog;
    /**
     * Rows that the tap handler indexes by adapter position and that the total is summed over.
     * Each cache read and each 206 response replaces it, an empty response included, and it stays
     * null until one of those happens.
     */
    private ArrayList<Transaction> transactions;
    /**
     * Read from preferences (default 0) at the start of every loadList call, and used in cache
     * keys and requests.
     */
    public long entrepriseId;
    /**
     * Sum of getSolde over the list on screen; it is reset to 0 before each summation.
     */
    public float valueTotal = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_marchand_transaction);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // The title comes from the "entrepriseNom" extra of the launching intent.
        getSupportActionBar().setTitle(intent.getStringExtra("entrepriseNom"));

        mRecyclerView = findViewById(R.id.list);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        SharedPreferences preferences = getSharedPreferences("gag_preferences", MODE_PRIVATE);
        // Period read from the stored "duree" value, 0 when unset. It is fixed for the life of the
        // activity and passed unchanged through every reload and retry.
        final int duree = preferences.getInt("duree", 0);

        loadList(duree);

    }

    /**
     * Shows the cached list for the stored type, then fetches the current one. It is called again
     * by every retry and after a validation, and each call registers a fresh spinner listener and
     * replaces the item touch listener.
     */
    private void loadList(final int duree) {
        final LinearLayout block_loading = findViewById(R.id.block_loading);
        final TextView total = findViewById(R.id.total);
        final LinearLayout root = findViewById(R.id.root);
        final TextView message_loading = findViewById(R.id.messageLoading);
        final ProgressBar loading = findViewById(R.id.loading);

        Spinner type = findViewById(R.id.type);

        final SharedPreferences preferences = getSharedPreferences("gag_preferences", MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();

        final Gson gson = new Gson();

        // Spinner index stored under "typeTransaction", 0 ("Tout") when unset. It sets both the
        // initial selection and the cache key. loadList never writes it, so a retry or a reload
        // after validation returns to this stored index.
        int typeTransaction = preferences.getInt("typeTransaction", 0);
        entrepriseId = preferences.getLong("entrepriseId", 0);
        // Current user's id (0 when unset), sent with every list request.
        final long userId = preferences.getLong("id", 0);

        // Spinner positions 0 to 3. The position is the digit in the cache key and, except for 0,
        // the label is the status sent to the server.
        final String[] types = {"Tout", "Validé", "Attente", "Annulé"};

        ArrayAdapter<String> typeArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, types);
        typeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        type.setAdapter(typeArrayAdapter);

        type.setSelection(typeTransaction);

        Log.e("enfinir", "" + typeTransaction);

        // "Tout" means no status filter
        final String typ = typeTransaction == 0 ? null : types[typeTransaction];

        // The key is "listTransactionsUser" + type index + duree + "-" + enterprise id. For example,
        // type 2, duree 30 and enterprise 7 give "listTransactionsUser230-7". The type index is a
        // single digit, so keys for different types never collide.
        String json = preferences.getString("listTransactionsUser" + typeTransaction + duree + "-" + entrepriseId, null);

        // With a cached list, the rows and total appear at once, before the request below returns.
        // Without one, the screen keeps whatever it showed until the response arrives.
        if (json != null)

        {
            listTransactions = gson.fromJson(json, new TypeToken<ArrayList<Transaction>>() {
            }.getType());

            transactions = listTransactions;

            // The fixed-size flag and a fresh LinearLayoutManager are set again on every draw,
            // from the cache and from the network alike.
            mRecyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(mLayoutManager);

            valueTotal = 0;

            // Example: soldes of 1500 and 2500 give a valueTotal of 4000, shown as
            // Utils.montant(4000) followed by " F CFA".
            for (int k = 0; k < transactions.size(); k++) {
                valueTotal += transactions.get(k).getSolde();
            }

            total.setText(Utils.montant(valueTotal) + " F CFA");

            TransactionAdapter adapter = new TransactionAdapter(transactions, this);

            mRecyclerView.setAdapter(adapter);

        }

        // Resets the stored "total" to 0 on every load, before the request starts.
        editor.putFloat("total", 0);
        editor.apply();
        editor.commit();

        // The loading block and progress bar stay visible while the request runs; each callback
        // branch below hides or updates them.
        block_loading.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);

        // Requests this user's transactions with the enterprise for the period; typ is null when
        // every status is wanted.
        Call<ArrayList<Transaction>> list = Utils.retrofitBuilder()
                .transactionUserEntreprise(duree, typ, entrepriseId, userId);

        list.enqueue(new Callback<ArrayList<Transaction>>() {
            @Override
            public void onResponse(Call<ArrayList<Transaction>> call, Response<ArrayList<Transaction>> response) {
                if (type.getSelectedItemPosition() != typeTransaction) return; // another type was picked since

                // Only a 206 code counts as success. Any other code, 200 included, goes to the
                // error branch with a retry action.
                if (response.code() == HttpURLConnection.HTTP_PARTIAL) {

                    ArrayList<Transaction> data = response.body();

                    transactions = data;

                    // An empty answer hides the list and shows the empty message, but it is not
                    // cached. An earlier cached list under this key therefore remains and is drawn
                    // first on the next load.
                    if (data.isEmpty()) {
                        mRecyclerView.setVisibility(View.GONE);
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.VISIBLE);
                        message_loading.setText("Aucune transaction n'a été effectuée pour le moment!");
                        loading.setVisibility(View.GONE);
                        total.setText("0 F CFA");

                    } else {
                        // Overwrites the cache entry that was read above, so the next load draws
                        // this list first.
                        String json = gson.toJson(data);
                        editor.putString("listTransactionsUser" + typeTransaction + duree + "-" + entrepriseId, json).apply();
                        editor.commit();

                        mRecyclerView.setHasFixedSize(true);
                        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(TransactionUserMarchandActivity.this);
                        mRecyclerView.setLayoutManager(mLayoutManager);

                        valueTotal = 0;

                        Log.e("data", "" + transactions.size());

                        for (int i = 0; i < transactions.size(); i++) {
                            valueTotal += transactions.get(i).getSolde();
                        }

                        total.setText(Utils.montant(valueTotal) + " F CFA");

                        type.setSelection(typeTransaction);

                        TransactionAdapter adapter = new TransactionAdapter(transactions, TransactionUserMarchandActivity.this);

                        mRecyclerView.setAdapter(adapter);

                        root.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        block_loading.setVisibility(View.GONE);
                        message_loading.setVisibility(View.GONE);
                        loading.setVisibility(View.GONE);

                    }

                } else {
                    // An error leaves any cached rows on screen but sets the total to 0. The retry
                    // action calls loadList again with the same period, which reloads the stored
                    // type.
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    total.setText("0 F CFA");
                    Snackbar.make(coordinatorLayout, "1Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE).setAction("Réessayer", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadList(duree);
                        }
                    }).show();
                    loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Transaction>> call, Throwable t) {
                // Network failures get the same stale-response check and the same retry as error
                // codes.
                if (type.getSelectedItemPosition() != typeTransaction) return;

                block_loading.setVisibility(View.VISIBLE);
                message_loading.setVisibility(View.GONE);
                total.setText("0 F CFA");
                Snackbar.make(coordinatorLayout, "2Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE).setAction("Réessayer", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadList(duree);
                    }
                }).show();
                loading.setVisibility(View.GONE);

            }
        });

        // Runs the cache-then-fetch path for the picked position. It keys the cache by that
        // position and leaves the stored type index unchanged.
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {

                // Same key scheme as in loadList, with the picked position in place of the stored
                // index. For example, position 1, duree 30 and enterprise 7 give
                // "listTransactionsUser130-7".
                String json = preferences.getString("listTransactionsUser" + position + duree + "-" + entrepriseId, null);

                if (json != null)

                {
                    listTransactions = gson.fromJson(json, new TypeToken<ArrayList<Transaction>>() {
                    }.getType());

                    transactions = listTransactions;

                    mRecyclerView.setHasFixedSize(true);
                    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(TransactionUserMarchandActivity.this);
                    mRecyclerView.setLayoutManager(mLayoutManager);

                    valueTotal = 0;

                    for (int k = 0; k < transactions.size(); k++) {
                        valueTotal += transactions.get(k).getSolde();
                    }

                    total.setText(Utils.montant(valueTotal) + " F CFA");

                    TransactionAdapter adapter = new TransactionAdapter(transactions, TransactionUserMarchandActivity.this);

                    mRecyclerView.setAdapter(adapter);

                }

                final String typ = "Tout".equals(types[position]) ? null : types[position];

                block_loading.setVisibility(View.VISIBLE);
                loading.setVisibility(View.VISIBLE);

                Call<ArrayList<Transaction>> list = Utils.retrofitBuilder()
                        .transactionUserEntreprise(duree, typ, entrepriseId, userId);

                list.enqueue(new Callback<ArrayList<Transaction>>() {
                    @Override
                    public void onResponse(Call<ArrayList<Transaction>> call, Response<ArrayList<Transaction>> response) {
                        if (type.getSelectedItemPosition() != position) return; // another type was picked since

                        // Same 206-only success rule as in loadList.
                        if (response.code() == HttpURLConnection.HTTP_PARTIAL) {

                            ArrayList<Transaction> data = response.body();

                            transactions = data;

                            if (data.isEmpty()) {
                                mRecyclerView.setVisibility(View.GONE);
                                block_loading.setVisibility(View.VISIBLE);
                                message_loading.setVisibility(View.VISIBLE);
                                message_loading.setText("Aucune transaction n'a été effectuée pour le moment!");
                                loading.setVisibility(View.GONE);
                                total.setText("0 F CFA");

                            } else {
                                String json = gson.toJson(data);
                                // Caches under the spinner position, so each type, period and
                                // enterprise has its own entry.
                                editor.putString("listTransactionsUser" + position + duree + "-" + entrepriseId, json).apply();
                                editor.commit();

                                mRecyclerView.setHasFixedSize(true);
                                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(TransactionUserMarchandActivity.this);
                                mRecyclerView.setLayoutManager(mLayoutManager);

                                valueTotal = 0;

                                Log.e("data", "" + transactions.size());

                                for (int j = 0; j < transactions.size(); j++) {
                                    valueTotal += transactions.get(j).getSolde();
                                }

                                total.setText(Utils.montant(valueTotal) + " F CFA");

                                TransactionAdapter adapter = new TransactionAdapter(transactions, TransactionUserMarchandActivity.this);

                                mRecyclerView.setAdapter(adapter);

                                root.setVisibility(View.VISIBLE);
                                mRecyclerView.setVisibility(View.VISIBLE);
                                block_loading.setVisibility(View.GONE);
                                message_loading.setVisibility(View.GONE);
                                loading.setVisibility(View.GONE);
                            }

                        } else {
                            // Here the error text starts with the response's status message. The
                            // retry calls loadList, so it reloads the stored type rather than the
                            // picked one and moves the spinner back to that type.
                            block_loading.setVisibility(View.VISIBLE);
                            message_loading.setVisibility(View.GONE);
                            Snackbar.make(coordinatorLayout, response.message() + "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE).setAction("Réessayer", new View.OnClickListener() {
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
                        if (type.getSelectedItemPosition() != position) return;
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.GONE);
                        Snackbar.make(coordinatorLayout, "4Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE).setAction("Réessayer", new View.OnClickListener() {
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

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Without this removal, every reload would add another handler, and a single tap would
        // open one dialog per handler.
        mRecyclerView.removeOnItemTouchListener(rowListener);
        mRecyclerView.addOnItemTouchListener(rowListener =
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, final int position) {

                        // Only rows whose statut is exactly "attente" open the dialog; taps on any
                        // other row do nothing. The row is read from transactions, so it belongs
                        // to whichever list was loaded last.
                        if (transactions.get(position).getStatut().equals("attente")) {
                            final Transaction transaction = transactions.get(position);

                            LayoutInflater inflater = LayoutInflater.from(TransactionUserMarchandActivity.this);
                            final View alertDialogView = inflater.inflate(R.layout.dialog_validation, null);

                            AlertDialog.Builder adb = new AlertDialog.Builder(TransactionUserMarchandActivity.this);

                            Button btn_valider = alertDialogView.findViewById(R.id.btn_valider);
                            Button btn_annuler = alertDialogView.findViewById(R.id.btn_annuler);

                            adb.setView(alertDialogView);

                            btn_valider.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    ProgressBar loading = alertDialogView.findViewById(R.id.loading);

                                    loading.setVisibility(View.VISIBLE);

                                    // Uses the transaction tapped, even if a reload has replaced the
                                    // list since.
                                    Call<Transaction> validerTransaction = Utils.retrofitBuilder()
                                            .validerTransaction(transaction.getId());

                                    validerTransaction.enqueue(new Callback<Transaction>() {
                                        @Override
                                        public void onResponse(Call<Transaction> call, Response<Transaction> response) {
                                            // On 206, the dialog closes, the list reloads for the
                                            // stored type and period, and Utils.addNote receives
                                            // the enterprise from the returned transaction.
                                            if (response.code() == HttpURLConnection.HTTP_PARTIAL) {

                                                dialog.cancel();

                                                loadList(duree);

                                                Utils.addNote(TransactionUserMarchandActivity.this, response.body().getEntreprise());

                                            } else {
                                                // On any other code, and on failure, the dialog
                                                // stays open and shows the snackbar inside its own
                                                // view.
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

                            btn_annuler.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Closes the dialog without sending any request.
                                    dialog.cancel();
                                }
                            });


                            // Kept in the field so that the buttons above and the validation
                            // callback can cancel it.
                            dialog = adb.create();
                            dialog.show();

                        }

                    }

                })
        );

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, the up arrow included, closes the screen.
        finish();
        return true;
    }

}
