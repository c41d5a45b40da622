/*
 * Shows a list of Virement records for the session saved in the "gag_preferences" shared
 * preferences, with a running total of their amounts. Each load first shows the list cached as
 * JSON in those preferences, then asks the server for a fresh list through Retrofit. A non-empty
 * answer replaces the cache and the adapter, and both the retry action and a successful validation
 * run the whole load again. Tapping a record in the "attente" state opens a validation dialog for
 * the "admin" type or a reminder menu for the "marchand" type. The toolbar and the host activity's
 * navigation drawer are wired once the view exists.
 */
package com.selnolix.globalachatgratuit.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.RecyclerItemClickListener;
import com.selnolix.globalachatgratuit.activities.AffichageMarchandActivity;
import com.selnolix.globalachatgratuit.adapters.VirementAdapter;
import com.selnolix.globalachatgratuit.models.Virement;
import com.selnolix.globalachatgratuit.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VirementFragment extends Fragment  {
    /**
     * The list behind the current adapter and behind row taps. It is replaced first by the cached
     * list and then by each non-empty or empty server answer, so a tap always indexes whichever
     * list was set last.
     */
    private ArrayList<Virement> virements;
    public RecyclerView mRecyclerView;
    /**
     * Kept in a field so the next loadList can remove it before adding a new one; otherwise each
     * reload would stack another tap handler and one tap would open several dialogs.
     */
    private RecyclerItemClickListener rowListener;
    public View rootView;
    /**
     * Filled in onCreateView with a default of 0, but loadList reads the id from the preferences
     * again instead of using this field.
     */
    public long entrepriseId;
    /**
     * Holds the list decoded from the cache; virements points at this same object until a server
     * answer replaces virements.
     */
    public ArrayList<Virement> listVirements = null;
    /**
     * Sum of getMontant over virements, recomputed from zero on every cache read and every
     * non-empty server answer.
     */
    public float valueTotal = 0;
    /**
     * The open admin validation dialog; its buttons read this field when clicked, so they cancel
     * whichever dialog was created last.
     */
    private AlertDialog dialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        rootView = inflater.inflate(R.layout.fragment_virement, container, false);

        mRecyclerView = rootView.findViewById(R.id.list);

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        // A missing key yields 0.
        entrepriseId = sharedPreferences.getLong("entrepriseId", 0);
        // Runs on every view creation, so returning to this fragment sends a new request and
        // rereads the cache.
        loadList(rootView);

        return rootView;
    }

    /**
     * Each call shows the cached list at once, shows the loading block, sends one list request and
     * finally reinstalls the row listener. The two branches differ only in the cache key and the
     * request argument. The final locals are captured by the callbacks and listeners, so a retry
     * or reload goes through a fresh call rather than reusing them.
     */
    private void loadList(View rootView) {
        LinearLayout block_loading = rootView.findViewById(R.id.block_loading);
        TextView total = rootView.findViewById(R.id.total);
        LinearLayout totalVirement = rootView.findViewById(R.id.total_virement);
        LinearLayout root = rootView.findViewById(R.id.root);
        TextView message_loading = rootView.findViewById(R.id.messageLoading);
        final ProgressBar loading = rootView.findViewById(R.id.loading);
        final SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        final Gson gson = new Gson();
        // A missing type gives "", which falls to the non-"marchand" branch below.
        final String type = preferences.getString("type", "");
        if(type.equals("marchand")){
            // The "marchand" type does not show the total block, although the total text is still
            // computed.
            totalVirement.setVisibility(View.GONE);

            // Built as a string so it serves both as a suffix and as the request argument: an id
            // of 42 gives the key "listVirements42", and a missing id gives "listVirements0" and
            // the argument "0".
            final String entrepriseId = ""+preferences.getLong("entrepriseId", 0);
            final String jsonVirement = preferences.getString("listVirements" + entrepriseId, null);
            // With nothing cached the RecyclerView gets no layout manager or adapter until the
            // server answers with a non-empty list.
            if (jsonVirement != null) {
                // The anonymous TypeToken subclass keeps the generic ArrayList<Virement> type that
                // erasure would otherwise lose, so Gson builds Virement objects and not maps.
                Type listType = new TypeToken<ArrayList<Virement>>() {}.getType();

                listVirements = gson.fromJson(jsonVirement, listType);

                virements = listVirements;
                mRecyclerView.setHasFixedSize(true);

                LinearLayoutManager linearLayoutManager =
                        new LinearLayoutManager(getActivity());
                mRecyclerView.setLayoutManager(linearLayoutManager);
                // The total is reset before summing so that reloads do not add to the previous
                // figure. The sum is a float, shown in plain digits: amounts of 1500 and 2500
                // display as "4000.0 F CFA".
                valueTotal = 0;
                for (int i =0; i<virements.size(); i++) {
                    valueTotal += virements.get(i).getMontant();
                }

                total.setText(Utils.montant(valueTotal) + " F CFA");
                VirementAdapter nvAdapter = new VirementAdapter(virements, getContext());
                mRecyclerView.setAdapter(nvAdapter);
            }

            // Stores 0 under "total" on each load; this preference is separate from valueTotal and
            // from the text shown.
            editor.putFloat("total", 0);
            editor.apply();
            editor.commit();

            // The loading block shows over the cached list while the request is pending.
            block_loading.setVisibility(View.VISIBLE);
            loading.setVisibility(View.VISIBLE);

            // Retrofit runs the request off the main thread and delivers both callbacks on it, so
            // the views can be changed directly inside them.
            final Call<ArrayList<Virement>> list = Utils.retrofitBuilder().listVirement(entrepriseId);
            list.enqueue(new Callback<ArrayList<Virement>>() {
                @Override
                public void onResponse(Call<ArrayList<Virement>> call, Response<ArrayList<Virement>> response) {
                    // Only a 206 status counts as success; every other status, with or without a
                    // body, takes the error path below.
                    if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                        final ArrayList<Virement> data = response.body();

                        virements = data;
                        // On an empty answer the cache is not written, so the last non-empty list
                        // stays stored and is shown again on the next load.
                        if(virements.isEmpty()){
                            mRecyclerView.setVisibility(View.GONE);
                            block_loading.setVisibility(View.VISIBLE);
                            message_loading.setVisibility(View.VISIBLE);
                            message_loading.setText("Aucun virement n'a été effectuée pour le moment!");
                            loading.setVisibility(View.GONE);
                            total.setText("0 F CFA");
                        }else {
                            // Written under the same key the cache read above uses, so the next
                            // load starts from this answer.
                            String jsonTransactions = gson.toJson(data);
                            editor.putString("listVirements" + entrepriseId, jsonTransactions).apply();
                            editor.commit();

                            mRecyclerView.setHasFixedSize(true);

                            LinearLayoutManager linearLayoutManager =
                                    new LinearLayoutManager(getActivity());
                            mRecyclerView.setLayoutManager(linearLayoutManager);
                            // Reset so that a second answer in the same fragment does not add to
                            // the first sum; three amounts of 1000 give 3000 and not 6000.
                            valueTotal = 0;
                            Log.e("data", "" + virements.size());
                            for (int i = 0; i < virements.size(); i++) {
                                valueTotal += virements.get(i).getMontant();
                            }

                            total.setText(Utils.montant(valueTotal) + " F CFA");
                            VirementAdapter nvAdapter = new VirementAdapter(virements, getContext());
                            mRecyclerView.setAdapter(nvAdapter);
                            // The root container is made visible only on this path, which hides
                            // the loading block and message.
                            root.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                            block_loading.setVisibility(View.GONE);
                            message_loading.setVisibility(View.GONE);
                            loading.setVisibility(View.GONE);
                        }
                    } else {

                        // The error view hides the spinner and message and sets the total to "0 F
                        // CFA", even while a cached list may still be showing in the RecyclerView.
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.GONE);
                        total.setText("0 F CFA");
                        // LENGTH_INDEFINITE keeps the bar until its action is tapped or it is
                        // replaced, so the user always has a way to retry.
                        Snackbar.make(rootView, "Erreur de chargement des virments, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Réessayer", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // A retry reruns the whole load, including the cache read
                                        // and a new listener.
                                        loadList(rootView);
                                    }
                                }).show();
                        loading.setVisibility(View.GONE);

                    }
                }

                @Override
                public void onFailure(Call<ArrayList<Virement>> call, Throwable t) {
                    // Reached on network or conversion errors, where no status exists; the view
                    // ends in the same state as a non-206 answer.
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    total.setText("0 F CFA");
                    Snackbar.make(rootView, "Erreur de chargement des virments, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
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
            // Unlike the "marchand" branch, this cache key carries no company id, so all
            // non-"marchand" sessions on the device share one stored list.
            final String jsonVirement = preferences.getString("listVirements", null);
            // Same flow as the "marchand" branch, keyed by "listVirements" alone.
            if (jsonVirement != null) {
                Type listType = new TypeToken<ArrayList<Virement>>() {}.getType();

                listVirements = gson.fromJson(jsonVirement, listType);

                virements = listVirements;
                mRecyclerView.setHasFixedSize(true);

                LinearLayoutManager linearLayoutManager =
                        new LinearLayoutManager(getActivity());
                mRecyclerView.setLayoutManager(linearLayoutManager);
                valueTotal = 0;
                for (int i =0; i<virements.size(); i++) {
                    valueTotal += virements.get(i).getMontant();
                }

                total.setText(Utils.montant(valueTotal) + " F CFA");
                VirementAdapter nvAdapter = new VirementAdapter(virements, getContext());
                mRecyclerView.setAdapter(nvAdapter);
            }

            // Same reset of the stored "total" as in the other branch.
            editor.putFloat("total", 0);
            editor.apply();
            editor.commit();

            block_loading.setVisibility(View.VISIBLE);
            loading.setVisibility(View.VISIBLE);

            // A null id is passed here, while the "marchand" branch passes the stored company id
            // as a string.
            final Call<ArrayList<Virement>> list = Utils.retrofitBuilder().listVirement(null);
            list.enqueue(new Callback<ArrayList<Virement>>() {
                @Override
                public void onResponse(Call<ArrayList<Virement>> call, Response<ArrayList<Virement>> response) {
                    // As above, only a 206 status is treated as success.
                    if (response.code() == HttpURLConnection.HTTP_PARTIAL) {

                        final ArrayList<Virement> data = response.body();

                        virements = data;
                        // An empty answer leaves the shared cache entry untouched.
                        if(virements.isEmpty()){
                            mRecyclerView.setVisibility(View.GONE);
                            block_loading.setVisibility(View.VISIBLE);
                            message_loading.setVisibility(View.VISIBLE);
                            message_loading.setText("Aucun virement n'a été effectuée pour le moment!");
                            loading.setVisibility(View.GONE);
                            total.setText("0 F CFA");
                        }else {
                            String jsonTransactions = gson.toJson(data);
                            // Overwrites the single shared cache entry read at the top of this
                            // branch.
                            editor.putString("listVirements", jsonTransactions).apply();
                            editor.commit();

                            mRecyclerView.setHasFixedSize(true);

                            LinearLayoutManager linearLayoutManager =
                                    new LinearLayoutManager(getActivity());
                            mRecyclerView.setLayoutManager(linearLayoutManager);
                            valueTotal = 0;
                            Log.e("data", "" + virements.size());
                            for (int i = 0; i < virements.size(); i++) {
                                valueTotal += virements.get(i).getMontant();
                            }

                            total.setText(Utils.montant(valueTotal) + " F CFA");
                            VirementAdapter nvAdapter = new VirementAdapter(virements, getContext());
                            mRecyclerView.setAdapter(nvAdapter);
                            root.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                            block_loading.setVisibility(View.GONE);
                            message_loading.setVisibility(View.GONE);
                            loading.setVisibility(View.GONE);
                        }
                    } else {

                        // Same error view and retry as the "marchand" branch.
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.GONE);
                        total.setText("0 F CFA");
                        Snackbar.make(rootView, "Erreur de chargement des virments, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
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
                public void onFailure(Call<ArrayList<Virement>> call, Throwable t) {
                    // Same handling as a non-206 answer.
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    total.setText("0 F CFA");
                    Snackbar.make(rootView, "Erreur de chargement des virments, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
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

        // Every call to loadList, including retries and reloads after a validation, replaces the
        // previous listener on the same RecyclerView with this one.
        mRecyclerView.removeOnItemTouchListener(rowListener);
        // RecyclerItemClickListener turns touches into position callbacks; the new listener closes
        // over this call's type and preferences.
        mRecyclerView.addOnItemTouchListener(rowListener =
                new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Records in any other state react to nothing on tap.
                        if(virements.get(position).getEtat().equals("attente")){
                            // The "admin" type gets a validation dialog and the "marchand" type
                            // gets a reminder menu. Any other type gets no dialog on tap.
                            if(type.equals("admin")){
                                // Inflated with no parent because the dialog builder supplies the
                                // container.
                                final View alertDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_validation, null);
                                final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                                TextView action = alertDialogView.findViewById(R.id.section_action);
                                Button btn_valider = alertDialogView.findViewById(R.id.btn_valider);
                                Button btn_annuler = alertDialogView.findViewById(R.id.btn_annuler);

                                action.setText("Validation du Virement");

                                adb.setView(alertDialogView);
                                // Captured at the tap: a load answering while the dialog is open replaces virements
                                final Virement selected = virements.get(position);

                                btn_valider.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The dialog's own spinner is shown while the validation
                                        // request is pending.
                                        alertDialogView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                                        // Sends the id of the record captured when the dialog
                                        // opened, not whatever sits at that position now.
                                        final Call<Virement> validerVirement = Utils.retrofitBuilder().validerVirement(selected.getId());
                                        validerVirement.enqueue(new Callback<Virement>() {
                                            @Override
                                            public void onResponse(Call<Virement> call, Response<Virement> response) {
                                                // Like the list request, only 206 counts as success.
                                                if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                                                    // Reloading before cancelling refreshes the list and
                                                    // its cache so the validated record's new state
                                                    // shows; the dialog then closes.
                                                    loadList(rootView);
                                                    dialog.cancel();
                                                } else {

                                                    // The server's status message is prepended to the
                                                    // error text, and the dialog stays open so the user
                                                    // can try again.
                                                    Snackbar.make(alertDialogView, response.message() + "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                            .setAction("Action", null).show();


                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<Virement> call, Throwable t) {

                                                Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                        .setAction("Action", null).show();
                                            }
                                        });
                                    }
                                });

                                // Closes the dialog without any request.
                                btn_annuler.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        dialog.cancel();

                                    }
                                });



                                // Assigned to the field before show so the button handlers above
                                // can cancel it.
                                dialog = adb.create();
                                dialog.show();
                            }else if(type.equals("marchand")){
                                // The order of these entries fixes the indices 0, 1 and 2 tested
                                // in the click handler below; reordering them changes which action
                                // each row starts.
                                AffichageMarchandActivity.Item[] items = {
                                        new AffichageMarchandActivity.Item("Par SMS", R.mipmap.sms),
                                        new AffichageMarchandActivity.Item("Par Appel", R.drawable.ic_call_black_24dp),                                    new AffichageMarchandActivity.Item("Par Whatsapp", R.mipmap.whatsap)
                                };

                                ListAdapter adapter = new ArrayAdapter<AffichageMarchandActivity.Item>(
                                        getContext(),
                                        android.R.layout.select_dialog_item,
                                        android.R.id.text1,
                                        items){
                                    // Uses the default row view, then adds the entry's icon to the
                                    // left of its text.
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        //Use super class to create the View
                                        View v = super.getView(position, convertView, parent);
                                        TextView tv = v.findViewById(android.R.id.text1);
                                        tv.setTextSize(16);
                                        // The 80 is in raw pixels, so the indent varies with
                                        // screen density, unlike the icon gap below.
                                        tv.setPadding(80,0,0,0);
                                        tv.setCompoundDrawablesWithIntrinsicBounds( items[position].icon, 0, 0, 0);

                                        //Add margin between image and text (support various screen densities)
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
                                                // item is the tapped row's index in the items array
                                                // above.
                                                if(item==0){
                                                    // The number comes from the "telephone" preference;
                                                    // a missing one gives "smsto:" with no recipient.
                                                    Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+preferences.getString("telephone", "")));  // This ensures only SMS apps respond
                                                    sms.putExtra("sms_body", "Bonjour, je vous contacte via l'application Global Achat Gratuit afin que vous puissez valider mon virement en attente");
                                                    startActivity(sms);
                                                }else if(item==1){
                                                    // ACTION_DIAL only opens the dialer with the number
                                                    // filled in; the user still has to place the call.
                                                    Intent appel = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+preferences.getString("telephone", "")));
                                                    startActivity(appel);
                                                }
                                                else if(item==2){
                                                    // Same smsto URI and message as the SMS row, but
                                                    // setPackage limits the intent to one app, shown
                                                    // through a chooser with an empty title.
                                                    Uri uri = Uri.parse("smsto:"+preferences.getString("telephone", ""));
                                                    Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                                                    i.setPackage("com.whatsapp");
                                                    i.putExtra("sms_body", "Bonjour, je vous contacte via l'application Global Achat Gratuit afin que vous puissez valider mon virement en attente");
                                                    startActivity(Intent.createChooser(i, ""));
                                                }
                                            }
                                        }).show();
                            }
                        }

                    }
                }));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires the host to be an AppCompatActivity whose layout contains R.id.drawer_layout;
        // the fragment's toolbar becomes its support action bar.
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                ((AppCompatActivity) getActivity()), drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle follows the drawer's open and close events, and syncState sets its icon to
        // the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Virements");


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the two options-menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Adds no items, so the fragment contributes nothing to the menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Leaves all item handling, including the drawer toggle's, to the default behavior.
        return super.onOptionsItemSelected(item);
    }
}
