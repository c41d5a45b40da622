/*
 * Lists PIN reset requests from the server and lets the user validate those still pending.
 * loadList binds the list cached under one fixed key, shows the loading block and enqueues the
 * request. A 206 response with items is cached and shown, an empty one shows a message, and other
 * statuses or failures show a snackbar whose action reruns loadList. A row click listener,
 * replaced on each load, re-reads that cache and, for a request in state attente, opens a dialog
 * whose confirm button sends the validation call.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.RecyclerItemClickListener;
import com.selnolix.globalachatgratuit.adapters.ResetAdapter;
import com.selnolix.globalachatgratuit.models.ResetPin;
import com.selnolix.globalachatgratuit.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class ListResetFragment extends Fragment {

    /**
     * Last list decoded from the listResets cache; it is decoded again on every row click.
     */
    public ArrayList<ResetPin> listresets = null;
    /**
     * List that row positions index into: the cache when it exists, otherwise the latest server
     * body.
     */
    private ArrayList<ResetPin> resets;
    public RecyclerView mRecyclerView;
    private RecyclerItemClickListener rowListener;
    /**
     * Dialog built by the latest pending-row click. It is assigned just before show, so it is
     * non-null by the time either button can be pressed.
     */
    private AlertDialog dialog;
    public View rootView;

    public ListResetFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the fragment_categorie layout, which must hold the list, root, block_loading,
        // messageLoading and loading ids looked up here and in loadList.
        rootView = inflater.inflate(R.layout.fragment_categorie, container, false);
        mRecyclerView = rootView.findViewById(R.id.list);
        this.loadList(rootView);
        return rootView;
    }

    /**
     * Called on creation, from the retry snackbar and after a successful validation, so each call
     * redraws from cache and refetches.
     */
    private void loadList(final View rootView) {
        LinearLayout block_loading = rootView.findViewById(R.id.block_loading);
        LinearLayout root = rootView.findViewById(R.id.root);
        final TextView message_loading = rootView.findViewById(R.id.messageLoading);
        final ProgressBar loading = rootView.findViewById(R.id.loading);

        SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        final Gson gson = new Gson();

        // The cache key is fixed, with no id suffix, unlike the per-id keys of the notes and
        // notifications lists.
        String jsonReset = preferences.getString("listResets", null);

        if (jsonReset != null) {
            listresets = gson.fromJson(jsonReset, new TypeToken<ArrayList<ResetPin>>() {
            }.getType());
            resets = listresets;

            mRecyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(linearLayoutManager);

            ResetAdapter adapter = new ResetAdapter(resets, getContext());
            mRecyclerView.setAdapter(adapter);
        }

        block_loading.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);

        // listReset takes no argument, so the same request is sent on every load.
        final Call<ArrayList<ResetPin>> list = Utils.retrofitBuilder().listReset();
        list.enqueue(new Callback<ArrayList<ResetPin>>() {
            @Override
            public void onResponse(Call<ArrayList<ResetPin>> call, Response<ArrayList<ResetPin>> response) {
                // Only status 206 counts as success; any other code falls to the snackbar branch.
                if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                    ArrayList<ResetPin> data = response.body();
                    resets = data;

                    // An empty list hides the RecyclerView and shows a message; the cached list is
                    // not cleared.
                    if (resets.isEmpty()) {
                        mRecyclerView.setVisibility(View.GONE);
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.VISIBLE);
                        message_loading.setText("Aucune demande de reset de PIN en cours actuellement!");
                        loading.setVisibility(View.GONE);
                    } else {
                        // Only non-empty lists overwrite the cache, which the row click handler
                        // reads back to resolve positions.
                        String jsonReset = gson.toJson(data);
                        editor.putString("listResets", jsonReset).apply();
                        editor.commit();

                        mRecyclerView.setHasFixedSize(true);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                        mRecyclerView.setLayoutManager(linearLayoutManager);

                        ResetAdapter adapter = new ResetAdapter(resets, getContext());
                        mRecyclerView.setAdapter(adapter);

                        // The root container is made visible only here, once a non-empty list has
                        // arrived.
                        root.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        block_loading.setVisibility(View.GONE);
                        message_loading.setVisibility(View.GONE);
                        loading.setVisibility(View.GONE);
                    }

                } else {
                    // The loading block stays and only the spinner is hidden, so any cached rows
                    // remain bound.
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);

                    // The indefinite snackbar's action reruns loadList on the same root view.
                    Snackbar.make(rootView, "Erreur de chargement des demandes, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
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
            public void onFailure(Call<ArrayList<ResetPin>> call, Throwable t) {
                block_loading.setVisibility(View.VISIBLE);
                message_loading.setVisibility(View.GONE);

                Snackbar.make(rootView, "Erreur de chargement des demandes, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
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

        // Retries and post-validation reloads call loadList again, so the previous listener is
        // removed first. This keeps one click handler, and so one dialog per tap.
        mRecyclerView.removeOnItemTouchListener(rowListener);
        mRecyclerView.addOnItemTouchListener(rowListener =
                new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, final int position) {
                        // Positions are resolved against the cache. After a 206 response with
                        // items, the cache holds the same list the adapter shows, so a tapped
                        // position maps to the row on screen.
                        String jsonReset = preferences.getString("listResets", null);

                        if (jsonReset != null) {
                            listresets = gson.fromJson(jsonReset, new TypeToken<ArrayList<ResetPin>>() {
                            }.getType());
                            resets = listresets;
                        }
                        // The dialog acts on the request tapped, though a refresh may replace the list.
                        final ResetPin reset = resets.get(position);
                        // Only requests whose state equals attente open the dialog; a tap on any
                        // other row does nothing. A null state would make equals throw here.
                        if (resets.get(position).getEtat().equals("attente")) {
                            // Inflated with a null parent because the dialog supplies its own
                            // container once the view is set on the builder.
                            final View alertDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_validation, null);
                            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                            final TextView action = alertDialogView.
                                    findViewById(R.id.section_action);
                            Button btn_valider = alertDialogView.
                                    findViewById(R.id.btn_valider);
                            Button btn_annuler = alertDialogView.
                                    findViewById(R.id.btn_annuler);
                            action.setText("Validation du reset de PIN");
                            adb.setView(alertDialogView);
                            // The confirm button shows the dialog's own spinner and sends the
                            // validation call for the captured request.
                            btn_valider.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ProgressBar loading = alertDialogView.findViewById(R.id.loading);
                                    loading.setVisibility(View.VISIBLE);
                                    // The id is that of the request tapped.
                                    Call<ResetPin> validerReset = Utils.retrofitBuilder().validerReset(reset.getId());
                                    validerReset.enqueue(new Callback<ResetPin>() {
                                        @Override
                                        public void onResponse(Call<ResetPin> call, Response<ResetPin> response) {
                                            // On 206 the list is reloaded, if the screen is still
                                            // there, and the dialog is closed. Any other status
                                            // keeps the dialog open and shows the message inside it.
                                            if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                                                if (getActivity() != null) loadList(rootView);
                                                dialog.cancel();
                                            } else {
                                                // The server's status message is put before the
                                                // error text. The snackbar is anchored on the dialog
                                                // view so it appears within the open dialog.
                                                Snackbar.make(alertDialogView, response.message() + "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                        .setAction("Action", null).show();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResetPin> call, Throwable t) {
                                            // A network failure also leaves the dialog open, so
                                            // confirm can be pressed again.
                                            Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                    .setAction("Action", null).show();
                                        }
                                    });
                                }
                            });
                            btn_annuler.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Closes the dialog without sending anything to the server.
                                    dialog.cancel();
                                }
                            });
                            // Stored in the field so both buttons and the validation callback can
                            // reach this dialog to cancel it.
                            dialog = adb.create();
                            dialog.show();
                        }
                    }
                })
        );
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
