/*
 * Lists categories in a vertical RecyclerView and lets a tap on a row rename that category through
 * a dialog. loadList first shows any JSON copy cached under "listCategories" in "gag_preferences".
 * It then fetches the list from the server and rewrites the cache when a 206 response carries
 * rows. Each call installs a new row listener that re-reads the cache when a row is tapped and
 * builds the edit dialog for that position; a successful rename calls loadList again so the list
 * and cache refresh. Load failures show a Snackbar whose action calls loadList again.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.RecyclerItemClickListener;
import com.selnolix.globalachatgratuit.adapters.CategorieAdapter;
import com.selnolix.globalachatgratuit.models.Categorie;
import com.selnolix.globalachatgratuit.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ListCategorieFragment extends Fragment {

    /**
     * The list that the rows and the edit dialog index into. It is replaced by the cached list, by
     * each fetch's body, and again from the cache on every tap.
     */
    private ArrayList<Categorie> categories;

    public ArrayList<Categorie> listCategories = null;

    /**
     * Kept as a field so the rename callback can pass it back to loadList.
     */
    public View rootView;

    public RecyclerView mRecyclerView;
    private RecyclerItemClickListener rowListener;

    /**
     * The edit dialog opened most recently, stored so its buttons and the rename callback can
     * cancel it. It is assigned before show, so it is set whenever a button can be tapped.
     */
    private AlertDialog dialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_categorie, container, false);
        mRecyclerView = rootView.findViewById(R.id.list);

        loadList(rootView);
        return rootView;
    }

    private void loadList(final View rootView) {

        final LinearLayout block_loading = rootView.findViewById(R.id.block_loading);
        final LinearLayout root = rootView.findViewById(R.id.root);
        final TextView message_loading = rootView.findViewById(R.id.messageLoading);
        final ProgressBar loading = rootView.findViewById(R.id.loading);

        final SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        final Gson gson = new Gson();

        final String listCategoriesSave = preferences.getString("listCategories", null);

        if (listCategoriesSave != null) {
            listCategories = gson.fromJson(listCategoriesSave, new TypeToken<ArrayList<Categorie>>() {
            }.getType());
            categories = listCategories;
            // Cached rows are shown at once, before the request below returns.
            mRecyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(linearLayoutManager);

            CategorieAdapter adapter = new CategorieAdapter(categories, getContext());
            mRecyclerView.setAdapter(adapter);

        }

        block_loading.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
        Call<ArrayList<Categorie>> list = Utils.retrofitBuilder().listCategorie();
        list.enqueue(new Callback<ArrayList<Categorie>>() {
            @Override
            public void onResponse(Call<ArrayList<Categorie>> call, Response<ArrayList<Categorie>> response) {
                // Only a 206 status counts as success; other statuses show the retry Snackbar.
                if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                    ArrayList<Categorie> data = response.body();
                    categories = data;
                    // An empty result hides the list and leaves any older cached copy stored.
                    if (categories.isEmpty()) {
                        mRecyclerView.setVisibility(View.GONE);
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.VISIBLE);
                        message_loading.setText("Aucune categorie entrégistrée  pour le moment!");
                        loading.setVisibility(View.GONE);
                    } else {
                        String jsonCategories = gson.toJson(data);
                        editor.putString("listCategories", jsonCategories)
                                .apply();
                        editor.commit();
                        mRecyclerView.setHasFixedSize(true);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                        mRecyclerView.setLayoutManager(linearLayoutManager);

                        CategorieAdapter adapter = new CategorieAdapter(categories, getContext());
                        mRecyclerView.setAdapter(adapter);


                        root.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.VISIBLE);

                        block_loading.setVisibility(View.GONE);
                        message_loading.setVisibility(View.GONE);
                        loading.setVisibility(View.GONE);
                    }

                } else {
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    Snackbar.make(rootView, "Erreur de chargement des categories, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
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
            public void onFailure(Call<ArrayList<Categorie>> call, Throwable t) {
                block_loading.setVisibility(View.VISIBLE);
                message_loading.setVisibility(View.GONE);
                Snackbar.make(rootView, "Erreur de chargement des categories, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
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

        // Registered right after the request is queued, not in its callback, so cached rows can
        // already be tapped. Each loadList call swaps the previous listener for a new one.
        mRecyclerView.removeOnItemTouchListener(rowListener);
        mRecyclerView.addOnItemTouchListener(rowListener = new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {

        // Re-reads the cache at tap time so that position indexes the stored list; when nothing is
        // cached, categories keeps the list it already held.
        final String listCategories = preferences.getString("listCategories", null);
        if (listCategories != null) {
            ListCategorieFragment.this.listCategories = gson.fromJson(listCategories, new TypeToken<ArrayList<Categorie>>() {
            }.getType());
            categories = ListCategorieFragment.this.listCategories;
        }

        final View alertDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_categorie, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

        final TextView action = alertDialogView.findViewById(R.id.section_action);
        final EditText cat = alertDialogView.findViewById(R.id.libelle);

        final Button btn_valider = alertDialogView.findViewById(R.id.btn_valider);
        final Button btn_annuler = alertDialogView.findViewById(R.id.btn_annuler);

        action.setText("Modification de la catégorie");
        // Fills the field with the current label of the tapped row.
        cat.setText(categories.get(position).getLibelle());




        adb.setView(alertDialogView);

        btn_valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Surrounding spaces are trimmed, so a label made only of spaces counts as empty
                // and is refused.
                String libelle = cat.getText().toString().trim();

                if (TextUtils.isEmpty(libelle)) {
                    Snackbar.make(alertDialogView, "Entrez le libellé de la catégorie", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }else {

                    final ProgressBar loading = alertDialogView.findViewById(R.id.loading);

                    // Sends the new label with the id of the tapped category, looked up in
                    // categories when the button is pressed.
                    Call<Categorie> modifyCategorie = Utils.retrofitBuilder().modifyCategorie(libelle, categories.get(position).getId());
                    modifyCategorie.enqueue(new Callback<Categorie>() {
                        @Override
                        public void onResponse(Call<Categorie> call, Response<Categorie> response) {
                            // On 206 the list is reloaded while the screen is still there, which
                            // also rewrites the cache, and the dialog closes. Any other outcome
                            // leaves the dialog open so the user can submit again.
                            if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                                loading.setVisibility(View.GONE);
                                if (getActivity() != null) loadList(rootView);
                                dialog.cancel();
                            }else {

                                Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<Categorie> call, Throwable t) {

                            Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    });
                }
            }
        });

        btn_annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        // The dialog is created only after both button handlers are set, and a new one is built on
        // every tap.
        dialog = adb.create();
        dialog.show();


            }
        }));

    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
