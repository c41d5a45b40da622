/*
 * Shows a company's transactions, filtered by status, with their summed balance and the bonus
 * amount waiting to be transferred, and lets a merchant record a new transaction. onCreateView
 * reads the company id from the "gag_preferences" store and calls loadList. loadList first paints
 * any JSON-cached copy, then asks the server through Retrofit and rewrites the cache when a
 * non-empty list comes back with status 206. The status spinner, row taps, transfer button and
 * retry actions are all wired inside loadList, and retries call loadList again, so it must
 * tolerate running more than once. The floating button set up in onViewCreated opens loadAddTrans,
 * and the callbacks share the fields transactions, valueTotal, virement, dialog and show.
 */
package com.selnolix.globalachatgratuit.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.RecyclerItemClickListener;
import com.selnolix.globalachatgratuit.activities.AffichageMarchandActivity;
import com.selnolix.globalachatgratuit.adapters.TransactionAdapter;
import com.selnolix.globalachatgratuit.models.Transaction;
import com.selnolix.globalachatgratuit.models.User;
import com.selnolix.globalachatgratuit.models.Virement;
import com.selnolix.globalachatgratuit.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A support-library Fragment, so onViewCreated can install its toolbar and drawer toggle on the
 * hosting AppCompatActivity.
 */
public class TransactionMarchandFragment extends Fragment{
    /**
     * Shared by loadList and its callbacks; each load gives it a new adapter and layout manager
     * rather than updating the existing adapter.
     */
    public RecyclerView mRecyclerView;
    /**
     * Held so loadList can remove the previous row-tap listener before adding a new one; without
     * that, each retry would stack another listener and one tap would open several reminder
     * dialogs.
     */
    private RecyclerItemClickListener rowListener;
    /**
     * Last list decoded from the preference cache; transactions points to the same list until a
     * server answer replaces it.
     */
    public ArrayList<Transaction> listTransactions=null;
    /**
     * List currently shown: row taps index into it by adapter position, so it is reassigned
     * together with the adapter on each load, first with the cached list and then with the server
     * list.
     */
    private ArrayList<Transaction> transactions ;
    /**
     * Company whose transactions and transfer are requested; it defaults to 0 when no id was
     * stored and is also part of the virement cache key.
     */
    public long entrepriseId;
    /**
     * Sum of getSolde over the shown list, recomputed from zero on each load; for balances 1500
     * and 2500 it becomes 4000 and is written to the total label as Utils.montant(4000) followed
     * by " F CFA".
     */
    public float valueTotal=0;
    /**
     * One reference shared by the transfer confirmation dialog and the PIN dialog of loadAddTrans;
     * callbacks cancel whichever was created last. Button listeners read it only when clicked,
     * after create() has assigned it.
     */
    private AlertDialog dialog ;
    /**
     * Latest transfer summary, from the cache or from check-virement; the transfer dialog reads
     * its id, company name and dates at tap time.
     */
    Virement virement;
    /**
     * Root of the inflated layout, kept so retry actions and Snackbars in callbacks can still
     * reach it after onCreateView has returned.
     */
    public View rootView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.transaction_marchand, container, false);
        mRecyclerView = rootView.findViewById(R.id.list);

        // Every cache entry in this fragment lives in this private "gag_preferences" file.
        SharedPreferences preferences=getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        entrepriseId=preferences.getLong("entrepriseId",0);

        // Starts with duree 1; retries pass the same duree on and the add-transaction success
        // actions reload with 1, so every load in this fragment uses 1.
        loadList(rootView,1);
        return rootView;
    }
    /**
     * Wires the whole screen for one period duree: paints cached data, requests the unfiltered
     * list and the transfer amount, and installs the spinner, row-tap and transfer listeners. Each
     * run creates new listeners and requests, so a retry repeats all of it, including both network
     * calls.
     */
    private void loadList(View rootView,final int duree){
        // Views are looked up on each run and captured by the callbacks below.
        final LinearLayout block_loading=rootView.findViewById(R.id.block_loading);
        final TextView total=rootView.findViewById(R.id.total);
        final LinearLayout root=rootView.findViewById(R.id.root);
        final TextView message_loading=rootView.findViewById(R.id.messageLoading);
        final TextView totalBonis=rootView.findViewById(R.id.bonis);
        final LinearLayout avirer=rootView.findViewById(R.id.total_bonis);
        final ProgressBar loading=rootView.findViewById(R.id.loading);
        // The spinner position doubles as the status index used in cache keys and in the checks
        // that drop answers for a status the user has left.
        final Spinner type=rootView.findViewById(R.id.type);

        // The editor is shared by the callbacks below, which write cache entries through it as
        // answers arrive.
        final SharedPreferences preferences=getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        // One Gson instance, captured by the callbacks, converts lists to and from the cache; the
        // TypeToken keeps the generic ArrayList<Transaction> type when decoding.
        Gson gson=new Gson();
        // Index 0 means no status filter; the other labels are sent as the filter text. The index
        // is also part of the cache key, so reordering these labels makes stored lists load under
        // the wrong status.
        final String types [] = {"Tout","Validé","Attente","Annulé"};
        ArrayAdapter<String> type_array = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, types);
        type_array.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        type.setAdapter(type_array);

        // The cache key is the label index followed by duree, joined as strings: index 0 and duree
        // 1 give "listTransactions01". Showing this copy first lets the list appear before the
        // server replies.
        String jsonSolde=preferences.getString("listTransactions"+0+duree, null);
        if(jsonSolde!=null){
            listTransactions=gson.fromJson(jsonSolde, new TypeToken<ArrayList<Transaction>>() {}.getType());
            transactions=listTransactions;
            // setHasFixedSize tells the RecyclerView its own size does not depend on the adapter
            // contents, so item changes need no full relayout.
            mRecyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(linearLayoutManager);

            // Reset before summing so a reload does not add onto the previous total.
            valueTotal=0;
            for(int i=0;i<transactions.size();i++){
                valueTotal=valueTotal + transactions.get(i).getSolde();
            }
            total.setText(Utils.montant(valueTotal) + " F CFA");
            // A fresh adapter per load; no adapter is updated in place anywhere in this fragment.
            TransactionAdapter adapter = new TransactionAdapter(transactions,getContext());
            mRecyclerView.setAdapter(adapter);
        }

        // The stored total is reset to 0 on each load; apply queues the write in the background
        // and commit then writes it synchronously.
        editor.putFloat("total", 0);
        editor.apply();
        editor.commit();
        // The loading block is shown even when cached data is already on screen; only the success
        // branch hides it again.
        block_loading.setVisibility(View.VISIBLE);
        loading.setVisibility(loading.VISIBLE);
        // The first request passes null as the status, which is the unfiltered list that belongs
        // to spinner index 0, so its answer is cached under index 0.
        Call<ArrayList<Transaction>> list = Utils.retrofitBuilder().transactionEntreprise(duree,null,entrepriseId);
        list.enqueue(new Callback<ArrayList<Transaction>>() {
            @Override
            public void onResponse(Call<ArrayList<Transaction>> call, Response<ArrayList<Transaction>> response) {
                // An answer for a status left since is ignored
                if (type.getSelectedItemPosition() != 0) return;
                // Only status 206 (HttpURLConnection.HTTP_PARTIAL) counts as success; any other
                // code, including 200, goes to the error branch.
                if(response.code()== HttpURLConnection.HTTP_PARTIAL){
                    ArrayList<Transaction> data = response.body();
                    transactions=data;
                    // An empty answer shows the placeholder message and a zero total. It is not
                    // written to the cache, so a list stored earlier under the same key stays
                    // there and is painted first on the next load.
                    if(transactions.isEmpty()){
                        mRecyclerView.setVisibility(View.GONE);
                        // block_loading doubles as the empty-state area, holding the message
                        // instead of the progress bar.
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.VISIBLE);
                        message_loading.setText("Aucune transaction n'a été effectuée pour le moment!");
                        loading.setVisibility(View.GONE);
                        total.setText("0 F CFA");
                    }else{
                        // Only non-empty lists are cached, overwriting the entry for index 0 and
                        // this duree.
                        String jsonTransactions=gson.toJson(data);
                        editor.putString("listTransactions"+0+duree, jsonTransactions).apply();
                        editor.commit();
                        mRecyclerView.setHasFixedSize(true);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                        mRecyclerView.setLayoutManager(linearLayoutManager);

                        valueTotal = 0;
                        // Logs the received count at error level under the tag "data".
                        Log.e("data", "" + transactions.size());
                        for (int i = 0; i < transactions.size(); i++) {
                            valueTotal = valueTotal + transactions.get(i).getSolde();
                        }
                        total.setText(Utils.montant(valueTotal) + " F CFA");
                        TransactionAdapter adapter = new TransactionAdapter(transactions, getContext());
                        mRecyclerView.setAdapter(adapter);
                        // root is made visible here, after a successful non-empty answer.
                        root.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        block_loading.setVisibility(View.GONE);
                        message_loading.setVisibility(View.GONE);
                        loading.setVisibility(View.GONE);
                    }
                }else{
                    // Error path: keeps the loading block but hides its message, and offers a
                    // retry that reruns loadList with the same duree, redoing every request and
                    // listener setup.
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    total.setText("0 F CFA");
                    // LENGTH_INDEFINITE keeps the Snackbar on screen until its action is tapped or
                    // another Snackbar replaces it.
                    Snackbar.make(rootView,"Erreur de chargement des transactions, Vérifiez votre connexion internet",Snackbar.LENGTH_INDEFINITE).setAction("Réessayer", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadList(rootView,duree);
                        }
                    }).show();
                    loading.setVisibility(loading.GONE);
                }
            }
            @Override
            public void onFailure(Call<ArrayList<Transaction>> call, Throwable t) {
                // A failure with no answer at all gets the same treatment as a non-206 answer,
                // after the same check on the spinner position.
                if (type.getSelectedItemPosition() != 0) return;
                block_loading.setVisibility(View.VISIBLE);
                message_loading.setVisibility(View.GONE);
                total.setText("0 F CFA");
                Snackbar.make(rootView,"Erreur de chargement des transactions, Vérifiez votre connexion internet",Snackbar.LENGTH_INDEFINITE).setAction("Réessayer", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadList(rootView,duree);
                    }
                }).show();
                loading.setVisibility(loading.GONE);
            }
        });
        // Runs for each status chosen in the spinner. Android spinners also report their initial
        // selection, so this can fire for position 0 right after layout and repeat the unfiltered
        // request.
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int i, long id) {
                // Same cache scheme with the chosen index: choosing "Annulé" (index 3) with duree
                // 1 reads "listTransactions31".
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
                        valueTotal = valueTotal + transactions.get(j).getSolde();
                    }
                    total.setText(Utils.montant(valueTotal) + " F CFA");
                    TransactionAdapter adapter = new TransactionAdapter(transactions, getContext());
                    mRecyclerView.setAdapter(adapter);
                }
                // typ stays null for "Tout", so the server gets no status filter; for any other
                // index the label itself, such as "Validé", is sent.
                String typ = null;
                // The comparison is by reference, and it holds for index 0 because the array
                // element and this literal are the same interned string constant.
                if (types[i] == "Tout")
                    typ = null;
                else
                    typ = types[i];

                block_loading.setVisibility(View.VISIBLE);
                loading.setVisibility(loading.VISIBLE);
                // i is final so the callbacks can compare it with the spinner's position when the
                // answer arrives.
                Call<ArrayList<Transaction>> list = Utils.retrofitBuilder().transactionEntreprise(duree,typ,entrepriseId);
                list.enqueue(new Callback<ArrayList<Transaction>>() {
                    @Override
                    public void onResponse(Call<ArrayList<Transaction>> call, Response<ArrayList<Transaction>> response) {
                        // An answer for a status left since is ignored
                        if (i != parent.getSelectedItemPosition()) return;
                        // Same success rule as the first request: only 206 updates the list.
                        if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                            ArrayList<Transaction> data = response.body();
                            transactions = data;
                            if (transactions.isEmpty()) {
                                mRecyclerView.setVisibility(View.GONE);
                                block_loading.setVisibility(View.VISIBLE);
                                message_loading.setVisibility(View.VISIBLE);
                                message_loading.setText("Aucune transaction n'a été effectuée pour le moment!");
                                loading.setVisibility(View.GONE);
                                total.setText("0 F CFA");
                            } else {
                                String jsonTransactions = gson.toJson(data);
                                // Cached under the chosen index, so each status keeps its own
                                // stored list for this duree.
                                editor.putString("listTransactions" + i + duree, jsonTransactions).apply();
                                editor.commit();
                                mRecyclerView.setHasFixedSize(true);
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                                mRecyclerView.setLayoutManager(linearLayoutManager);

                                valueTotal = 0;
                                Log.e("data", "" + transactions.size());
                                for (int j = 0; j < transactions.size(); j++) {
                                    valueTotal = valueTotal + transactions.get(j).getSolde();
                                }
                                total.setText(Utils.montant(valueTotal) + " F CFA");
                                TransactionAdapter adapter = new TransactionAdapter(transactions, getContext());
                                mRecyclerView.setAdapter(adapter);
                                root.setVisibility(View.VISIBLE);
                                mRecyclerView.setVisibility(View.VISIBLE);
                                block_loading.setVisibility(View.GONE);
                                message_loading.setVisibility(View.GONE);
                                loading.setVisibility(View.GONE);

                            }
                        } else {
                            // On error the total is zeroed even if the cached list for this status
                            // is still on screen.
                            block_loading.setVisibility(View.VISIBLE);
                            message_loading.setVisibility(View.GONE);
                            Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE).setAction("Réessayer", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Retry reruns loadList, which requests the unfiltered list
                                    // again rather than only this status.
                                    loadList(rootView, duree);
                                }
                            }).show();
                            loading.setVisibility(loading.GONE);
                            total.setText("0 F CFA");
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<Transaction>> call, Throwable t) {
                        // parent is the spinner, so this drops failures for a selection the user
                        // has since left.
                        if (i != parent.getSelectedItemPosition()) return;
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.GONE);
                        Snackbar.make(rootView, "Erreur de chargement des transactions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE).setAction("Réessayer", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadList(rootView, duree);
                            }
                        }).show();
                        loading.setVisibility(loading.GONE);
                        total.setText("0 F CFA");
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
        // The transfer amount has its own cache entry keyed by company: entrepriseId 12 gives
        // "virement12". Showing it first fills the bonus label before check-virement answers.
        String jsonVirement=preferences.getString("virement"+entrepriseId, null);
        if(jsonVirement!=null){
            virement=gson.fromJson(jsonVirement, new TypeToken<Virement>() {}.getType());
            totalBonis.setText(virement.getMontant() + " F CFA");
        }
        // Sent alongside the list request with no spinner check, since the transfer amount does
        // not depend on the chosen status.
        Call<Virement> checkVirement = Utils.retrofitBuilder().checkVirement(entrepriseId);
        checkVirement.enqueue(new Callback<Virement>() {
            @Override
            public void onResponse(Call<Virement> call, Response<Virement> response) {
                if(response.code()== HttpURLConnection.HTTP_PARTIAL){

                    // Overwrites the field the transfer dialog reads later, then caches the same
                    // object as JSON.
                    virement = response.body();
                    String jsonVirement=gson.toJson(virement);
                    editor.putString("virement"+entrepriseId, jsonVirement).apply();
                    editor.commit();
                    totalBonis.setText(response.body().getMontant()+" F CFA");
                }else{
                    // A failed check sets the bonus label to "0 F CFA", which the transfer button
                    // treats as nothing to transfer. It shares the loading block with the list
                    // requests, and its retry reloads everything.
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    totalBonis.setText("0 F CFA");
                    Snackbar.make(rootView,"Erreur de chargement du montant à virer, Vérifiez votre connexion internet",Snackbar.LENGTH_INDEFINITE).setAction("Réessayer", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadList(rootView,duree);
                        }
                    }).show();
                    loading.setVisibility(loading.GONE);
                }
            }
            @Override
            public void onFailure(Call<Virement> call, Throwable t) {
                block_loading.setVisibility(View.VISIBLE);
                message_loading.setVisibility(View.GONE);
                totalBonis.setText("0 F CFA");
                Snackbar.make(rootView,"Erreur de chargement du montant à virer, Vérifiez votre connexion internet",Snackbar.LENGTH_INDEFINITE).setAction("Réessayer", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadList(rootView,duree);
                    }
                }).show();
                loading.setVisibility(loading.GONE);
            }
        });

        // Removing first leaves only the newest row listener after repeated loadList runs; on the
        // first run rowListener is still null.
        mRecyclerView.removeOnItemTouchListener(rowListener);
        mRecyclerView.addOnItemTouchListener(rowListener =
                new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, final int position) {
                        // Only rows whose statut is "attente" open the reminder choice; other rows
                        // ignore the tap. position indexes the transactions field, which each load
                        // reassigns together with the adapter.
                        if(transactions.get(position).getStatut().equals("attente")) {
                            // The order of these three choices matches the item indexes 0, 1 and 2
                            // checked in the dialog's click handler, so reordering them needs both
                            // places changed.
                            AffichageMarchandActivity.Item[] items = {
                                    new AffichageMarchandActivity.Item("Par SMS", R.mipmap.sms),
                                    new AffichageMarchandActivity.Item("Par Appel", R.drawable.ic_call_black_24dp),
                                    new AffichageMarchandActivity.Item("Par Whatsapp", R.mipmap.whatsap),
                            };

                            ListAdapter adapter = new ArrayAdapter<AffichageMarchandActivity.Item>(
                                    getContext(),
                                    android.R.layout.select_dialog_item,
                                    android.R.id.text1,
                                    items) {
                                // Overrides the row view to put the item's icon to the left of the
                                // standard dialog text.
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View v = super.getView(position, convertView, parent);
                                    TextView tv = v.findViewById(android.R.id.text1);
                                    tv.setTextSize(16);
                                    // The left padding of 80 is in pixels, while the icon gap
                                    // below is converted from dp.
                                    tv.setPadding(80, 0, 0, 0);
                                    tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                                    // Converts 25dp to pixels; adding 0.9f before the int cast
                                    // rounds most fractions up: density 1.5 gives 37.5 + 0.9 =
                                    // 38.4, so 38 px, and density 2.0 gives 50.9, so 50 px.
                                    int dp25 = (int) (25 * getResources().getDisplayMetrics().density + 0.9f);
                                    tv.setCompoundDrawablePadding(dp25);
                                    return v;
                                }
                            };

                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Envoyer un rappel")
                                    .setIcon(R.drawable.ic_chat_black_24dp)
                                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int item) {
                                            // Item 0 opens an SMS composer with a prefilled
                                            // reminder, item 1 opens the dialer with the number
                                            // filled in but not called, and item 2 sends the same
                                            // SMS intent restricted to the WhatsApp package.
                                            if (item == 0) {
                                                // The number comes from the user attached to the
                                                // tapped transaction; "sms_body" is the extra that
                                                // messaging apps read as the draft text.
                                                Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + transactions.get(position).getUser().getTelephone()));
                                                sms.putExtra("sms_body", "Bonjour, je vous contacte via l'application Global Achat Gratuit afin que vous puissez valider votre transaction en attente");
                                                startActivity(sms);
                                            } else if (item == 1) {
                                                Intent appel = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + transactions.get(position).getUser().getTelephone()));
                                                startActivity(appel);
                                            } else if (item == 2) {
                                                Uri uri = Uri.parse("smsto:" + transactions.get(position).getUser().getTelephone());
                                                Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                                                // setPackage limits the SENDTO intent to that app,
                                                // and wrapping it in a chooser with an empty title
                                                // shows the system picker.
                                                i.setPackage("com.whatsapp");
                                                i.putExtra("sms_body", "Bonjour, je vous contacte via l'application Global Achat Gratuit afin que vous puissez valider votre transaction en attente");
                                                startActivity(Intent.createChooser(i, ""));
                                            }
                                        }
                                    }).show();
                        }
                    }
                })
        );
        total.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                }
        });

        // Opens the transfer confirmation unless the bonus label shows a zero amount, in either of
        // its two zero forms.
        avirer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The amount is read at the tap: when the listener is set, check-virement has not answered yet
                if((totalBonis.getText().equals("0.0 F CFA")) || (totalBonis.getText().equals("0 F CFA")))
                    return;

                // The dialog view is inflated anew on each tap and its texts are filled in below.
                LayoutInflater factory = LayoutInflater.from(getActivity());
                final View alertDialogView = factory.inflate(R.layout.dialog_validation, null);
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

                TextView msg = alertDialogView.findViewById(R.id.section_action);
                TextView text = alertDialogView.findViewById(R.id.text_note);
                ImageView img = alertDialogView.findViewById(R.id.img_favori);
                Button btn_valider = alertDialogView.findViewById(R.id.btn_valider);
                Button btn_annuler = alertDialogView.findViewById(R.id.btn_annuler);

                msg.setText("VIREMENT");
                text.setVisibility(View.VISIBLE);
                // The question quotes the label text as shown, not a recomputed amount, along with
                // the period dates held in virement.
                text.setText(virement.getEntreprise().getNom() + " Voulez vous vraiment virer la somme de " + totalBonis.getText() + " représentant les bonis de la periode allant du " + virement.getDateDebut() + " au " + virement.getDateFin() + " ?");
                img.setImageResource(R.drawable.ic_refresh_black_24dp);

                btn_annuler.setText("ANNULER");
                btn_valider.setText("ENVOYER");

                adb.setView(alertDialogView);

                // Sends the transfer for virement's id; the etat in the answer tells whether it
                // was newly made or already existed.
                btn_valider.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final ProgressBar loading = alertDialogView.findViewById(R.id.loading);
                        loading.setVisibility(loading.VISIBLE);

                        Call<Virement> envoyerVirement = Utils.retrofitBuilder().envoyerVirement(virement.getId());
                        envoyerVirement.enqueue(new Callback<Virement>() {
                            @Override
                            public void onResponse(Call<Virement> call, Response<Virement> response) {
                                if (response.code() == HttpURLConnection.HTTP_PARTIAL) {

                                    // A 206 answer has three outcomes: etat "attente" means an
                                    // earlier transfer is still pending, "validé" means it was
                                    // already accepted, and anything else is reported as a new
                                    // success. Each OK action reloads the screen and closes the
                                    // dialog.
                                    if (response.body().getEtat().equals("attente")) {
                                        Snackbar snackbar = Snackbar.make(alertDialogView, "Ce virement a été déjà effectué et est en attente!", Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                loadList(rootView, duree);
                                                dialog.cancel();
                                            }
                                        });
                                        // Every success Snackbar in this fragment gets this
                                        // styling: a red action, a cyan background and black text.
                                        snackbar.setActionTextColor(Color.RED);
                                        View snackbarView = snackbar.getView();
                                        snackbarView.setBackgroundColor(Color.CYAN);
                                        // R.id.snackbar_text is the design library's id for the
                                        // Snackbar's message view.
                                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                        textView.setTextColor(Color.BLACK);
                                        snackbar.show();
                                    } else if (response.body().getEtat().equals("validé")) {
                                        Snackbar snackbar = Snackbar.make(alertDialogView, "Ce virement a été déjà effectué et est validé!", Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                loadList(rootView, duree);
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
                                            public void onClick(View v) {
                                                loadList(rootView, duree);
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
                                } else {
                                    // A non-206 answer closes the dialog and reports the failure
                                    // on the main view without a retry action.
                                    block_loading.setVisibility(View.VISIBLE);
                                    message_loading.setVisibility(View.GONE);
                                    dialog.cancel();
                                    Snackbar.make(rootView, "Echec du virement, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE).show();
                                    loading.setVisibility(loading.GONE);
                                }
                            }

                            @Override
                            public void onFailure(Call<Virement> call, Throwable t) {
                                block_loading.setVisibility(View.VISIBLE);
                                message_loading.setVisibility(View.GONE);
                                dialog.cancel();
                                // A failure with no answer behaves like a non-206 answer.
                                Snackbar.make(rootView, "Echec du virement, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE).show();
                                loading.setVisibility(loading.GONE);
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
                // dialog is assigned before show, and the button listeners above read it only when
                // tapped, so they cancel this instance.
                dialog = adb.create();
                dialog.show();
            }
        });
    }

    /**
     * Builds the add-transaction dialog: the customer's phone, the amount, and a rebate rate
     * prefilled with the stored minimum. A rate above the stored maximum goes through a PIN dialog
     * and a server password check before the transaction is sent; a rate below the minimum is
     * refused.
     */
    private void loadAddTrans(View view){
        // The context comes from the passed view, which is the fragment's root view from
        // onViewCreated.
        SharedPreferences preferences=view.getContext().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);

        LayoutInflater factory = LayoutInflater.from(view.getContext());
        final View alertDialogView = factory.inflate(R.layout.dialog_add_trans, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(view.getContext());

        final EditText tel=alertDialogView.findViewById(R.id.tel);
        final EditText mont=alertDialogView.findViewById(R.id.montant);
        final EditText taux=alertDialogView.findViewById(R.id.taux);
        final ProgressBar loading=alertDialogView.findViewById(R.id.loading);
        // The merchant's own number, used to refuse a transaction for it.
        final String teleph=preferences.getString("telephone","");
        // The rate bounds are read once, when the dialog opens; both default to 0 when unset.
        final Float tauxMin=preferences.getFloat("tauxMin",0);
        final Float tauxMax=preferences.getFloat("tauxMax",0);

        // Prefilled with the minimum through Float.toString, so a minimum of 2.5 shows "2.5".
        taux.setText(tauxMin.toString());
        Button btn_valider = alertDialogView.findViewById(R.id.btn_valider);
        Button btn_annuler = alertDialogView.findViewById(R.id.btn_annuler);

        adb.setView(alertDialogView);

        btn_valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                loading.setVisibility(loading.VISIBLE);
                // Checks run in this order and stop at the first failing field; the phone is
                // trimmed before the own-number check, so surrounding spaces do not get past it.
                if(TextUtils.isEmpty(tel.getText().toString().trim())){
                    Snackbar.make(alertDialogView, "Entrez le numéro de téléphone de l'utilisateur", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }else if(TextUtils.isEmpty(mont.getText().toString().trim())){
                    Snackbar.make(alertDialogView, "Entrez le montant de la transaction", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }else if(TextUtils.isEmpty(taux.getText().toString().trim())){
                    Snackbar.make(alertDialogView, "Entrez le taux de ristourne pour cette transaction", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }else if(tel.getText().toString().trim().equals(teleph)){
                    Snackbar.make(alertDialogView, "Vous ne pouvez pas effectuer une transaction pour votre numéro", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }else{
                    // The rate text is parsed only after all the checks above have passed.
                    Float value_taux=Float.parseFloat(taux.getText().toString().trim());
                    Log.e("tauxMin",""+String.valueOf(tauxMin));
                    Log.e("tauxMax",""+String.valueOf(tauxMax));
                    if(value_taux == tauxMin){}else if(value_taux < tauxMin){
                        // The message quotes both bounds: with 2.0 and 5.0 it reads "compris entre
                        // 2.0 % et 5.0 %".
                        Snackbar.make(alertDialogView, "Veuillez entrez un taux correct ( compris entre "+String.valueOf(tauxMin)+" % et "+String.valueOf(tauxMax)+" %", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }else if(value_taux> tauxMax){
                        // A rate above the maximum must be confirmed with the PIN code
                        LayoutInflater factory = LayoutInflater.from(view.getContext());
                        // The PIN dialog opens as a second dialog over the add dialog and is
                        // stored in the shared dialog field, replacing any earlier reference.
                        final View alertView= factory.inflate(R.layout.dialog_add_pin, null);
                        AlertDialog.Builder ad = new AlertDialog.Builder(view.getContext());
                        final EditText pin=alertView.findViewById(R.id.pin);
                        Button btn_val = alertView.findViewById(R.id.btn_valider);
                        Button btn_an = alertView.findViewById(R.id.btn_annuler);

                        ad.setView(alertView);
                        btn_val.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                String codePin=pin.getText().toString().trim();

                                // The PIN must be 1 to 6 characters after trimming; longer or
                                // empty input sets the field error and stops.
                                if (codePin.length() > 6) {
                                    pin.setError(getString(R.string.error_pin));
                                    return;
                                }
                                if (TextUtils.isEmpty(codePin)) {
                                    pin.setError(getString(R.string.error_pin));
                                    return;
                                }

                                final ProgressBar load = alertView.findViewById(R.id.loading);
                                // The preferences are read again through the clicked view's
                                // context; this local preferences also supplies entrepriseId to
                                // addTransaction below.
                                SharedPreferences preferences = view.getContext().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
                                String telephone = preferences.getString("telephone", "");
                                String password = preferences.getString("password", "");

                                // The code must match the stored "password", or no password may be
                                // stored at all; only then is it sent to the server through pass
                                // along with the stored phone.
                                if(password.equals("") || password.equals(codePin)){
                                    load.setVisibility(ProgressBar.VISIBLE);

                                    Call<User> pass = Utils.retrofitBuilder().pass(telephone, codePin);
                                    pass.enqueue(new Callback<User>() {
                                        @Override
                                        public void onResponse(Call<User> call, Response<User> response) {
                                            // On a 206 from pass, the PIN dialog is closed and
                                            // addTransaction is sent with the same fields as the
                                            // direct path, using the rate that was above tauxMax.
                                            if(response.code()== HttpURLConnection.HTTP_PARTIAL){
                                                load.setVisibility(load.GONE);
                                                dialog.cancel();
                                                // The field values are read now, at confirmation
                                                // time, not when the rate was first checked.
                                                Call<Transaction> addTransaction = Utils.retrofitBuilder().addTransaction(tel.getText().toString().trim(),mont.getText().toString().trim(),preferences.getLong("entrepriseId",0),value_taux);
                                                addTransaction.enqueue(new Callback<Transaction>() {
                                                    @Override
                                                    public void onResponse(Call<Transaction> call, Response<Transaction> response) {

                                                        if(response.code() == HttpURLConnection.HTTP_PARTIAL){
                                                            // Only the success branch hides the add dialog's
                                                            // progress bar.
                                                            loading.setVisibility(loading.GONE);
                                                            Snackbar snackbar = Snackbar.make(alertDialogView, "Succès", Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    // OK reloads with duree 1 and closes the add dialog
                                                                    // through the show field.
                                                                    loadList(rootView,1);
                                                                    show.cancel();
                                                                }

                                                            });
                                                            snackbar.setActionTextColor(Color.RED);
                                                            View snackbarView = snackbar.getView();
                                                            snackbarView.setBackgroundColor(Color.CYAN);
                                                            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                                            textView.setTextColor(Color.BLACK);
                                                            snackbar.show();
                                                        }else{
                                                            Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                                        }
                                                    }
                                                    @Override
                                                    public void onFailure(Call<Transaction> call, Throwable t) {
                                                        Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                                    }
                                                });
                                            }else{
                                                // A refused password puts the server's HTTP reason
                                                // phrase in front of the error text.
                                                Snackbar.make(alertView, response.message() + "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                            }
                                        }
                                        @Override
                                        public void onFailure(Call<User> call, Throwable t) {
                                            Snackbar.make(alertView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                        }
                                    });
                                }else{
                                    Snackbar.make(alertView, "Erreur! Veuillez renseigner le bon code", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                }
                            }
                        });

                        // Cancel in the PIN dialog closes only that dialog, since dialog now
                        // references it; the add dialog stays open.
                        btn_an.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                            }
                        });
                        dialog = ad.create();
                        dialog.show();
                    }
                    else{
                        // Rates that do not go to the PIN branch are sent at once, with the
                        // trimmed phone and amount text as typed and the company id from
                        // preferences.
                        Call<Transaction> addTransaction = Utils.retrofitBuilder().addTransaction(tel.getText().toString().trim(),mont.getText().toString().trim(),preferences.getLong("entrepriseId",0),value_taux);
                        addTransaction.enqueue(new Callback<Transaction>() {
                            @Override
                            public void onResponse(Call<Transaction> call, Response<Transaction> response) {
                                // Success follows the same 206 rule, the same styled Snackbar and
                                // the same reload-then-close action as the PIN path.
                                if(response.code() == HttpURLConnection.HTTP_PARTIAL){
                                    loading.setVisibility(loading.GONE);
                                    Snackbar snackbar = Snackbar.make(alertDialogView, "Succès", Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            loadList(rootView,1);
                                            show.cancel();
                                        }

                                    });
                                    snackbar.setActionTextColor(Color.RED);
                                    View snackbarView = snackbar.getView();
                                    snackbarView.setBackgroundColor(Color.CYAN);
                                    TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                    textView.setTextColor(Color.BLACK);
                                    snackbar.show();
                                    }
                                else{
                                    Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                }
                        }
                            @Override
                            public void onFailure(Call<Transaction> call, Throwable t) {
                                Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            }
                        });
                    }
                }
            }
        });
        // Cancel closes the add dialog through show, which is assigned below before the dialog can
        // appear.
        btn_annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show.cancel();
            }
        });
        show = adb.create();
        show.show();
    }
    /**
     * Holds the add-transaction dialog, kept apart from dialog so the PIN dialog can be closed
     * without closing this one.
     */
    private AlertDialog show;

    /**
     * Installs the toolbar as the activity's action bar with a drawer toggle, sets its title, and
     * shows the add button only when the stored "type" is "marchand".
     */
    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view is copied into a final local so the button's listener can pass it to
        // loadAddTrans; that listener's own parameter is the button.
        final View v=view;
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        // The drawer belongs to the hosting activity's layout, so this fragment needs an activity
        // that contains drawer_layout.
        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                (AppCompatActivity)getActivity(), drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState draws the toggle icon to match the drawer's current open or closed state.
        toggle.syncState();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Transactions");
        FloatingActionButton fab = view.findViewById(R.id.fab);
        SharedPreferences preferences=getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        String type=preferences.getString("type",null);
        // For other types the button is GONE; its click listener is still set but cannot be
        // reached.
        if(type.equals("marchand")) {
            fab.setVisibility(View.VISIBLE);
        }else{
            fab.setVisibility(View.GONE);
        }
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadAddTrans(v);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setHasOptionsMenu makes the fragment receive menu callbacks; onCreateOptionsMenu adds no
        // items, so this fragment puts none in the toolbar.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

}
