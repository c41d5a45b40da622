/*
 * Shows merchants (Commerce) in a two-column grid, filtered by a category spinner, and lets an
 * admin add merchants and categories. Lists are cached as JSON in the "gag_preferences"
 * SharedPreferences and refreshed through the Retrofit service from Utils. loadList is the hub: it
 * clears the search state, fills the spinner and grid from the caches, requests categories, and
 * registers the spinner listener that fetches merchants for the chosen category and caches them
 * under "listMarchands" + category id. The location dialog, the map icons and the return from
 * location settings all rerun loadList with new coordinates. The search menu filters the
 * all-categories cache into "listMar", which the item click listener reads to turn a grid position
 * into a merchant.
 */
package com.selnolix.globalachatgratuit.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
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
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnolix.globalachatgratuit.GPSTracker;
import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.RecyclerItemClickListener;
import com.selnolix.globalachatgratuit.activities.AffichageMarchandActivity;
import com.selnolix.globalachatgratuit.adapters.CommerceListAdapter;
import com.selnolix.globalachatgratuit.models.Categorie;
import com.selnolix.globalachatgratuit.models.Commerce;
import com.selnolix.globalachatgratuit.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The shared fields carry state between loadList, the spinner and item click listeners, the search
 * listener and the dialogs, so any of them can change what the others read.
 */
public class ListMarchandFragment extends Fragment {

    /**
     * Category spinner: position 0 is "all categories", and position n shows categories[n - 1].
     */
    public Spinner listCategorie;
    /**
     * Value of the "action" argument; "principale" adds the location prompt when the view is
     * created.
     */
    public String action;

    /**
     * Spinner labels: the "all" label first, then one label per category, so the array is one
     * longer than categories.
     */
    public String[] nameCategories;
    /**
     * cat holds the selected spinner position and is sent as the "cat" extra on item clicks; j is
     * cat - 1, used as an index into categories; k and size are counters for building
     * nameCategories.
     */
    public int k, j, size, cat;
    /**
     * Id of the selected category, or 0 for all of them; it is the suffix of the merchant cache
     * key and the category sent with each merchant request.
     */
    public long categorieId;
    /**
     * Assigned in loadList, which onCreateView calls before attaching the item click listener;
     * loadList only swaps the adapter on this same view.
     */
    public RecyclerView commerceRecyclerView;
    /**
     * Kept so that callbacks, retry actions and onActivityResult can rerun loadList on the same
     * layout.
     */
    public View rootView;
    /**
     * Latest non-empty merchant list received from the server.
     */
    private ArrayList<Commerce> commerces;
    /**
     * Latest category list, taken from the cache or the server; the spinner listener indexes it
     * with position - 1, so it has to match the labels the spinner currently shows.
     */
    private ArrayList<Categorie> categories;
    /**
     * Labels for the add-merchant dialog spinner, with a blank entry at position 0 that means "not
     * chosen".
     */
    public String[] cats;
    /**
     * The add-category dialog; it is a field so the callbacks inside it can cancel it.
     */
    private AlertDialog dialog;
    /**
     * The add-merchant dialog; it is a field because the add-category button, the cancel button
     * and the success callback each close it.
     */
    private AlertDialog show;
    /**
     * Merchant list last read from a "listMarchands…" cache entry to fill the grid before a server
     * reply arrives.
     */
    public ArrayList<Commerce> listMarchands = null;
    /**
     * Tracker used by the location dialog and the map icon; onActivityResult replaces it with a
     * new one.
     */
    public GPSTracker gps;
    /**
     * Coordinates default to 0, 0 until a fix is read; retry actions pass these fields back to
     * loadList.
     */
    public double latitude = 0;
    public double longitude = 0;
    /**
     * Request code for the location settings screen, compared in onActivityResult.
     */
    static final int LOCATION_SETTINGS_REQUEST = 1;

    /**
     * Builds the tracker first because the dialog and map listeners use it. loadList runs at once
     * with the current coordinates (0, 0 at first), so cached lists show before any location is
     * known.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        gps = new GPSTracker(getActivity());
        rootView = inflater.inflate(R.layout.fragment_list_marchand, container, false);
        listCategorie = rootView.findViewById(R.id.categorie);

        // Must run before the item touch listener below, because loadList is what assigns
        // commerceRecyclerView.
        loadList(rootView, latitude, longitude);

        // The arguments bundle has to contain "action": equals is called on the value, so a
        // missing key throws a NullPointerException.
        action = getArguments().getString("action");
        if (action.equals("principale")) {

            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

            adb.setTitle("Autoriser la géolocalisation");
            adb.setIcon(R.drawable.ic_pin_drop_black_24dp);
            adb.setMessage("Activez votre géolocalisaton et retrouvez les marchands plus proches de vous.");

            // OUI reloads the list with a GPS fix when one is available; otherwise it shows a
            // persistent snackbar that opens the system location settings.
            adb.setPositiveButton("OUI", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if (gps.canGetLocation()) {

                        latitude = gps.getLatitude();
                        longitude = gps.getLongitude();

                        Log.e("azerty", "" + latitude + longitude);

                        loadList(rootView, latitude, longitude);

                    } else {

                        Snackbar snackbar = Snackbar
                                .make(rootView, "GPS INACTIF ! Veuillez l'activer", Snackbar.LENGTH_INDEFINITE)
                                .setAction("ACTIVER", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // NO_HISTORY keeps the settings screen off the back stack;
                                        // coming back delivers LOCATION_SETTINGS_REQUEST to
                                        // onActivityResult.
                                        Intent intentRedirectionGPSSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        intentRedirectionGPSSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        startActivityForResult(intentRedirectionGPSSettings, LOCATION_SETTINGS_REQUEST);
                                    }
                                });

                        snackbar.setActionTextColor(Color.RED);
                        View snackbarView = snackbar.getView();
                        snackbarView.setBackgroundColor(Color.CYAN);
                        // Reaches the snackbar's text view through the support library id, to add
                        // the pin icon on its right and draw black text on the cyan background.
                        TextView textView = snackbarView.findViewById(android.support.design.R.id.snackbar_text);
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_pin_drop_black_24dp, 0);
                        textView.setTextColor(Color.BLACK);
                        snackbar.show();
                    }
                }
            });

            // NON only closes the dialog, so the list stays as loaded, without coordinates.
            adb.setNegativeButton("NON", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.cancel();
                }
            });

            adb.show();
        } else {

            loadList(rootView, latitude, longitude);
        }

        // Same preferences file that loadList and the search listener write, so the click listener
        // sees their current "listMar" and cache values.
        final SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);

        // Attached once here and kept across reloads, because loadList reuses the same
        // RecyclerView and only replaces its adapter.
        commerceRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                String json_list_marchands;
                Gson gson;
                ArrayList<Commerce> listMar;
                Intent intent;

                // An empty "listMar" means no search is active, so positions refer to the cache
                // of the chosen category, "listMarchands" + categorieId. loadList resets "listMar"
                // to "", while a search that matches nothing stores "[]", which is not empty and
                // keeps this branch off.
                if (preferences.getString("listMar", "").equals("")) {

                    // For example, with categorieId 3 this reads "listMarchands3", the same key
                    // the spinner listener used to fill the grid, so the clicked position points
                    // into the list that is shown.
                    json_list_marchands = preferences.getString("listMarchands" + categorieId, null);

                    gson = new Gson();
                    Log.e("cat", "" + cat);
                    listMar = null;
                    if (json_list_marchands != null) {
                        listMar = gson.fromJson(json_list_marchands, new TypeToken<ArrayList<Commerce>>() {
                        }.getType());
                    }

                    // "id" is the grid position as text, not a merchant id, and "cat" is the
                    // spinner position, not the category id.
                    intent = new Intent(getActivity(), AffichageMarchandActivity.class);
                    intent.putExtra("id", "" + position);
                    intent.putExtra("nom", listMar.get(position).getNom());
                    intent.putExtra("cat", "" + cat);

                    Log.e("nameM", listMar.get(position).getNom());
                    getActivity().startActivity(intent);

                } else {

                    // Search branch: "listMar" holds the filtered list that the adapter is
                    // showing, so the position indexes that list.
                    json_list_marchands = preferences.getString("listMar", null);

                    gson = new Gson();
                    Log.e("cat", "" + cat);
                    listMar = null;
                    if (json_list_marchands != null) {
                        listMar = gson.fromJson(json_list_marchands, new TypeToken<ArrayList<Commerce>>() {
                        }.getType());
                    }

                    intent = new Intent(getActivity(), AffichageMarchandActivity.class);
                    intent.putExtra("id", "" + position);
                    intent.putExtra("nom", listMar.get(position).getNom());
                    intent.putExtra("cat", "" + cat);

                    Log.e("nameM", listMar.get(position).getNom());
                    getActivity().startActivity(intent);
                }
            }
        }));

        return rootView;
    }

    /**
     * The bundle becomes the fragment arguments and must hold "action", which onCreateView reads.
     */
    public static ListMarchandFragment newInstance(Bundle b) {
        ListMarchandFragment fragment = new ListMarchandFragment();
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Returning from location settings builds a new tracker; if a fix is now available, the list
     * reloads with it, and if not, nothing changes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Ensure request code matches the method
        // call earlier to open the location settings
        if (requestCode == LOCATION_SETTINGS_REQUEST)
        {
            gps = new GPSTracker(getActivity());

            if (gps.canGetLocation()) {

                latitude = gps.getLatitude();
                longitude = gps.getLongitude();

                loadList(rootView, latitude, longitude);
            }
        }
    }

    /**
     * Rebuilds the screen in a fixed order: clear the search keys, show cached categories and
     * all-category merchants, request fresh categories, install the spinner listener, then the map
     * icon listeners. lat and longi are captured by the spinner listener and sent with every
     * merchant request it makes; the retry actions use the latitude and longitude fields instead.
     */
    private void loadList(final View rootView, final double lat, final double longi) {

        /*** INITIALISATION ***/
        final LinearLayout block_loading = rootView.findViewById(R.id.block_loading);
        final LinearLayout root = rootView.findViewById(R.id.marchand_root);
        final TextView message_loading = rootView.findViewById(R.id.messageLoading);
        final ProgressBar loading = rootView.findViewById(R.id.loading);
        final ImageView map = rootView.findViewById(R.id.map);
        final ImageView map1 = rootView.findViewById(R.id.map1);

        // The lookup returns the same view on every call, which keeps the touch listener set up in
        // onCreateView in place.
        commerceRecyclerView = rootView.findViewById(R.id.marchand_list);

        String json_list_marchands;
        final SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();

        // Clearing "recherche" and "listMar" marks that no search is active, so the click and
        // spinner listeners fall back to the category caches.
        editor.putString("recherche", "");
        editor.apply();
        editor.commit();

        // Stored user type, passed with each merchant request.
        final String type = preferences.getString("type", "");
        final Gson gson = new Gson();
        editor.putString("listMar", "").apply();
        editor.commit();

        // The cached categories fill the spinner right away, before the network reply; without a
        // cache the spinner stays empty until the server answers.
        final String json_list_categories = preferences.getString("listCategories", null);
        if (json_list_categories != null) {
            ArrayList<Categorie> listCategories;
            listCategories = gson.fromJson(json_list_categories, new TypeToken<ArrayList<Categorie>>() {
            }.getType());
            categories = listCategories;

            // Key suffix 0 is the "all categories" cache, the same list the search filters.
            json_list_marchands = preferences.getString("listMarchands0", null);
            if (json_list_marchands != null) {
                listMarchands = gson.fromJson(json_list_marchands, new TypeToken<ArrayList<Commerce>>() {
                }.getType());

                commerceRecyclerView.setHasFixedSize(true);

                // Two columns laid out vertically; a new manager is set each time the adapter is
                // replaced.
                StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                commerceRecyclerView.setLayoutManager(staggeredGridLayoutManager);

                CommerceListAdapter adapter = new CommerceListAdapter(listMarchands, getContext());
                commerceRecyclerView.setAdapter(adapter);
            }

            // Example: with 4 categories size is 5; nameCategories[0] is the "all" label, and for
            // i = 1..4, k = 0..3 copies each category's libelle, so position i matches
            // categories[i - 1].
            size = categories.size() + 1;
            nameCategories = new String[size];

            nameCategories[0] = "Toutes les catégories";

            k = 0;
            for (int i = 1; i < size; i++) {
                String cat = categories.get(k).getLibelle();
                nameCategories[i] = cat;
                k++;
            }

            ArrayAdapter<String> categorieArrayAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item, nameCategories);
            categorieArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            listCategorie.setAdapter(categorieArrayAdapter);

        }

        // The loader stays visible until a merchant callback or an error path hides it.
        block_loading.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);

        // Asynchronous request; the callbacks run later and use the views captured above.
        Call<ArrayList<Categorie>> list = Utils.retrofitBuilder().listCategorie();
        list.enqueue(new Callback<ArrayList<Categorie>>() {
            @Override
            public void onResponse(Call<ArrayList<Categorie>> call, Response<ArrayList<Categorie>> response) {
                // Only HTTP 206 (HTTP_PARTIAL) counts as success here; every other code goes to
                // the retry snackbar.
                if (response.code() == HttpURLConnection.HTTP_PARTIAL) {

                    ArrayList<Categorie> data = response.body();
                    categories = data;

                    // With no categories, the grid is hidden behind a message, and "[]" is cached
                    // so that later reads parse to an empty list rather than finding no entry.
                    if (data.isEmpty()) {

                        commerceRecyclerView.setVisibility(View.GONE);
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.VISIBLE);
                        message_loading.setText("Aucune Catégorie n'a été enregistrée pour le moment!");
                        // After "[]" is cached, the spinner keeps its old labels and the loader is
                        // hidden.
                        editor.putString("listCategories", "[]").apply();
                        editor.commit();
                        loading.setVisibility(View.GONE);
                    }
                    else {

                        String jsonCategories = gson.toJson(data);
                        editor.putString("listCategories", jsonCategories).apply();
                        editor.commit();

                        // Same label mapping as the cache path: the "all" label first, then
                        // category i - 1 at position i.
                        size = categories.size() + 1;
                        nameCategories = new String[size];

                        nameCategories[0] = "Toutes les catégories";

                        k = 0;
                        for (int i = 1; i < size; i++) {
                            String cat = categories.get(k).getLibelle();
                            nameCategories[i] = cat;
                            k++;
                        }

                        // The spinner's own context: the answer may come once the screen is left.
                        ArrayAdapter<String> categorieArrayAdapter = new ArrayAdapter<>(listCategorie.getContext(),
                                android.R.layout.simple_spinner_item, nameCategories);
                        categorieArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        listCategorie.setAdapter(categorieArrayAdapter);

                        // Shows the all-categories merchant cache again, now under the refreshed
                        // spinner.
                        String json_list_marchands = preferences.getString("listMarchands0", null);
                        if (json_list_marchands != null) {
                            listMarchands = gson.fromJson(json_list_marchands, new TypeToken<ArrayList<Commerce>>() {
                            }.getType());

                            commerceRecyclerView.setHasFixedSize(true);

                            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                            commerceRecyclerView.setLayoutManager(staggeredGridLayoutManager);

                            CommerceListAdapter adapter = new CommerceListAdapter(listMarchands, getContext());
                            commerceRecyclerView.setAdapter(adapter);
                        }
                    }

                    // The loader stays up after a successful category reply; the merchant request
                    // started by the spinner is what hides it.
                    block_loading.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.VISIBLE);

                } else {

                    // Error path: the message is hidden, and "Réessayer" reruns the whole loadList
                    // with the current coordinate fields.
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    Snackbar.make(rootView, "Erreur de chargement des catégories, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE).setAction("Réessayer", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadList(rootView, latitude, longitude);
                        }
                    }).show();
                    loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Categorie>> call, Throwable t) {

                block_loading.setVisibility(View.VISIBLE);
                message_loading.setVisibility(View.GONE);
                Snackbar.make(rootView, "Erreur de chargement des catégories, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE).setAction("Réessayer", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadList(rootView, latitude, longitude);
                    }
                }).show();
                loading.setVisibility(View.GONE);
            }
        });

        // setOnItemSelectedListener replaces the previous listener, so only the one from the
        // latest loadList call, with its lat and longi, stays active. The spinner also reports its
        // initial selection after an adapter is set, which starts the first merchant request.
        listCategorie.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Stored for the item click listener, which sends it as the "cat" extra.
                cat = position;
                // A search sets position 0 over its own results ("listMar"): they stay. Any other
                // choice ends the search, so item clicks read the category's cache again.
                if (cat == 0 && !preferences.getString("listMar", "").equals("")) {
                    categorieId = 0;
                    return;
                }
                // Any other selection ends a search, so item clicks read the category cache again.
                editor.putString("listMar", "").apply();
                if (cat == 0) {

                    categorieId = 0;
                }

                else {

                    // Example: position 2 gives j = 1, the second category; its id picks both the
                    // cache key and the category sent to the server.
                    j = cat - 1;
                    categorieId = categories.get(j).getId();
                }

                String json_list_marchands;
                // A cached list for this category is shown while the request is pending; with no
                // cache, the grid keeps what it had.
                json_list_marchands = preferences.getString("listMarchands" + categorieId, null);
                if (json_list_marchands != null) {
                    listMarchands = gson.fromJson(json_list_marchands, new TypeToken<ArrayList<Commerce>>() {
                    }.getType());

                    commerceRecyclerView.setHasFixedSize(true);

                    StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                    commerceRecyclerView.setLayoutManager(staggeredGridLayoutManager);

                    CommerceListAdapter adapter = new CommerceListAdapter(listMarchands, getContext());
                    commerceRecyclerView.setAdapter(adapter);
                }

                // The loader is shown again for this request; the callbacks below hide it.
                block_loading.setVisibility(View.VISIBLE);
                loading.setVisibility(View.VISIBLE);

                // Sends the category id (0 for all), the coordinates captured when loadList ran,
                // and the stored type.
                Call<ArrayList<Commerce>> listEntreprise = Utils.retrofitBuilder().listEntreprise(categorieId, lat, longi, type);
                listEntreprise.enqueue(new Callback<ArrayList<Commerce>>() {
                    @Override
                    public void onResponse(Call<ArrayList<Commerce>> call, Response<ArrayList<Commerce>> response) {
                        Log.e("seigneur", "f");

                        // As with categories, only HTTP 206 counts as success.
                        if (response.code() == HttpURLConnection.HTTP_PARTIAL) {

                            // An empty reply hides the grid and shows a message; this category's
                            // cache is not changed, so older cached entries stay.
                            if (response.body().isEmpty()) {

                                Log.e("seigneur", "fini");
                                commerceRecyclerView.setVisibility(View.GONE);
                                block_loading.setVisibility(View.VISIBLE);
                                message_loading.setVisibility(View.VISIBLE);
                                message_loading.setText("Aucun marchand enregistré pour le moment!");
                                loading.setVisibility(View.GONE);
                            }

                            else {

                                Log.e("seigneur", "fi");
                                ArrayList<Commerce> data = response.body();
                                commerces = data;

                                // Cached under this category's key, which is the one the item
                                // click listener reads when no search is active.
                                String jsonResult = gson.toJson(data);
                                editor.putString("listMarchands" + categorieId, jsonResult).apply();
                                editor.commit();

                                commerceRecyclerView.setHasFixedSize(true);

                                StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                                commerceRecyclerView.setLayoutManager(staggeredGridLayoutManager);

                                CommerceListAdapter adapter = new CommerceListAdapter(commerces, getContext());
                                commerceRecyclerView.setAdapter(adapter);

                                // Makes the root and the grid visible again, undoing the GONE set
                                // by an earlier empty reply.
                                root.setVisibility(View.VISIBLE);
                                commerceRecyclerView.setVisibility(View.VISIBLE);
                                block_loading.setVisibility(View.GONE);
                                message_loading.setVisibility(View.GONE);
                                loading.setVisibility(View.GONE);
                            }
                        } else {

                            Log.e("seigneur", "aide");
                            block_loading.setVisibility(View.VISIBLE);
                            message_loading.setVisibility(View.GONE);
                            Snackbar.make(rootView, "Erreur de chargement des marchands, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE).setAction("Réessayer", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadList(rootView, latitude, longitude);
                                }
                            }).show();
                            loading.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<Commerce>> call, Throwable t) {

                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.GONE);
                        Log.e("seigneur", "moi");
                        Snackbar.make(rootView, "Erreur de chargement des marchands, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE).setAction("Réessayer", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadList(rootView, latitude, longitude);
                            }
                        }).show();
                        loading.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The map icon switches to map1 and reloads with a GPS fix. With no fix, it shows the
        // settings snackbar, and map stays hidden.
        map.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                map.setVisibility(View.GONE);
                map1.setVisibility(View.VISIBLE);

                // On success, the fix is also stored in the fields, so later retries send it too.
                if (gps.canGetLocation()) {

                    latitude = gps.getLatitude();
                    longitude = gps.getLongitude();

                    Log.e("azerty", "" + latitude + longitude);

                    loadList(rootView, latitude, longitude);

                }

                else {

                    Snackbar snackbar = Snackbar
                            .make(rootView, "GPS INACTIF ! Veuillez l'activer", Snackbar.LENGTH_INDEFINITE)
                            .setAction("ACTIVER", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent intentRedirectionGPSSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    intentRedirectionGPSSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    startActivityForResult(intentRedirectionGPSSettings, LOCATION_SETTINGS_REQUEST);
                                }
                            });

                    snackbar.setActionTextColor(Color.RED);
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(Color.CYAN);
                    TextView textView = snackbarView.findViewById(android.support.design.R.id.snackbar_text);
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_pin_drop_black_24dp, 0);
                    textView.setTextColor(Color.BLACK);
                    snackbar.show();
                }
            }
        });

        // map1 switches back and reloads with 0, 0.
        map1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Local zeros: the latitude and longitude fields keep the last fix, so retry
                // actions still send it.
                double lat1 = 0.0;
                double lng1 = 0.0;
                map.setVisibility(View.VISIBLE);
                map1.setVisibility(View.GONE);

                loadList(rootView, lat1, lng1);
            }
        });
    }

    /**
     * Expects an AppCompatActivity host whose layout contains drawer_layout; the fragment's
     * toolbar becomes the action bar, and the toggle links it to that drawer.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setting the support action bar here lets the activity's options menu, including the
        // search item, attach to this toolbar.
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // toggle.syncState aligns the drawer icon with the drawer's current open or closed state.
        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                getActivity(), drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Marchands");

        FloatingActionButton fab = view.findViewById(R.id.fab);
        SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        // Only a stored "admin" type sees the add button.
        if (preferences.getString("type", "").equals("admin")) {

            fab.setVisibility(View.VISIBLE);
        } else {

            fab.setVisibility(View.GONE);
        }

        // The click listener is set whatever the visibility; only an admin can see the button to
        // press it.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view_fab) {
                loadAddEntreprise(view_fab);
            }
        });
    }

    /**
     * Builds and shows the add-merchant dialog. Its category spinner is filled from the cache and
     * then from the server. The form is checked field by field before the request. A plus icon
     * swaps to an add-category dialog that reopens this one afterwards.
     */
    private void loadAddEntreprise(final View view) {

        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View alertDialogView = factory.inflate(R.layout.dialog_add_entreprise, null);

        // The dialog's loader is shown at the start and hidden only when a non-empty category list
        // arrives or a merchant is added.
        final ProgressBar loading = alertDialogView.findViewById(R.id.loading);
        final Spinner spinCategorie = alertDialogView.findViewById(R.id.categorie);

        final SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();

        final Gson gson = new Gson();
        String json_list_categories = preferences.getString("listCategories", null);

        // With no category cache, the spinner stays empty until the server answers.
        loading.setVisibility(View.VISIBLE);
        if (json_list_categories != null) {
            ArrayList<Categorie> listCategories;
            listCategories = gson.fromJson(json_list_categories, new TypeToken<ArrayList<Categorie>>() {
            }.getType());
            categories = listCategories;

            // Example: 3 categories give 4 entries, with " " at 0 and labels at 1 to 3; position 0
            // is rejected on submit.
            cats = new String[categories.size() + 1];

            cats[0] = " ";

            for (int i = 0; i < categories.size(); i++) {
                String cat = categories.get(i).getLibelle();
                Log.e("dieu", "" + categories.get(i).getId());
                Log.e("dieu", categories.get(i).getLibelle());
                Log.e("dieu", "" + i);
                cats[i + 1] = cat;
            }

            ArrayAdapter<String> catArrayAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item, cats);
            catArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinCategorie.setAdapter(catArrayAdapter);
        }

        // Refreshes both the category cache and this dialog's spinner.
        Call<ArrayList<Categorie>> list = Utils.retrofitBuilder().listCategorie();
        list.enqueue(new Callback<ArrayList<Categorie>>() {
            @Override
            public void onResponse(Call<ArrayList<Categorie>> call, Response<ArrayList<Categorie>> response) {

                // HTTP 206 is the success code here as well.
                if (response.code() == HttpURLConnection.HTTP_PARTIAL) {

                    ArrayList<Categorie> data = response.body();
                    categories = data;

                    // With an empty list, "[]" is cached, while the spinner and the loader are
                    // left as they were.
                    if (data.isEmpty()) {

                        editor.putString("listCategories", "[]").apply();
                        editor.commit();

                    } else {

                        String jsonCategories = gson.toJson(data);
                        editor.putString("listCategories", jsonCategories).apply();
                        editor.commit();

                        cats = new String[data.size() + 1];

                        cats[0] = " ";

                        for (int i = 0; i < data.size(); i++) {
                            String cat = data.get(i).getLibelle();
                            cats[i + 1] = cat;
                        }

                        // Uses the spinner's context, so the adapter does not depend on the
                        // fragment still being attached when the reply comes.
                        ArrayAdapter<String> catArrayAdapter = new ArrayAdapter<>(spinCategorie.getContext(),
                                android.R.layout.simple_spinner_item, cats);
                        catArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinCategorie.setAdapter(catArrayAdapter);

                        loading.setVisibility(View.GONE);
                    }
                } else {

                    // The "Réessayer" action reruns loadList, which refreshes the main screen and
                    // the "listCategories" cache.
                    Snackbar.make(alertDialogView, "Erreur de chargement des catégories, Réessayer", Snackbar.LENGTH_INDEFINITE).setAction("Réessayer", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadList(rootView, latitude, longitude);
                        }
                    }).show();
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Categorie>> call, Throwable t) {

                Snackbar.make(alertDialogView, "Erreur de chargement des catégories, Réessayer", Snackbar.LENGTH_INDEFINITE).setAction("Réessayer", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadList(rootView, latitude, longitude);
                    }
                }).show();
            }
        });

        final EditText telephone = alertDialogView.findViewById(R.id.numero);
        final EditText tauxMin = alertDialogView.findViewById(R.id.tauxMin);
        final EditText tauxMax = alertDialogView.findViewById(R.id.tauxMax);
        final EditText nom = alertDialogView.findViewById(R.id.nom);
        final EditText siege = alertDialogView.findViewById(R.id.siege);
        final Button btn_valider = alertDialogView.findViewById(R.id.btn_valider);
        final Button btn_annuler = alertDialogView.findViewById(R.id.btn_annuler);
        final ImageView add_categorie = alertDialogView.findViewById(R.id.add);

        // Closes the merchant dialog first and opens the add-category dialog, storing it in
        // dialog.
        add_categorie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancelling discards whatever was typed in the merchant form; it is rebuilt from
                // scratch afterwards.
                show.cancel();

                View alertDialogView = LayoutInflater.from(v.getContext()).inflate(R.layout.dialog_add_categorie, null);

                AlertDialog.Builder adb = new AlertDialog.Builder(v.getContext());

                final EditText cat = alertDialogView.findViewById(R.id.libelle);
                final Button btn_valider = alertDialogView.findViewById(R.id.btn_valider);
                final Button btn_annuler = alertDialogView.findViewById(R.id.btn_annuler);

                adb.setView(alertDialogView);

                btn_valider.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {

                        // The label is trimmed, so text made only of spaces counts as empty and is
                        // rejected.
                        String libelle = cat.getText().toString().trim();
                        if (TextUtils.isEmpty(libelle)) {

                            Snackbar snackbar = Snackbar.make(alertDialogView, "Entrez le libellé de la catégorie", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null);
                            snackbar.show();

                        } else {

                            // The label is sent as typed after trimming; a duplicate label is not
                            // checked here.
                            Call<Categorie> addCategorie = Utils.retrofitBuilder().addCategorie(libelle);

                            addCategorie.enqueue(new Callback<Categorie>() {

                                @Override
                                public void onResponse(Call<Categorie> call, Response<Categorie> response) {
                                    if (response.code() == HttpURLConnection.HTTP_PARTIAL) {

                                        // While the screen is still there, reloads the list to
                                        // refresh the category cache, then reopens the merchant
                                        // dialog so its spinner is rebuilt; then closes the
                                        // category dialog.
                                        loading.setVisibility(View.GONE);
                                        if (getActivity() != null) {
                                            loadList(rootView, latitude, longitude);
                                            loadAddEntreprise(view);
                                        }
                                        // Runs even when the fragment is detached, so the category
                                        // dialog always closes after a 206 reply.
                                        dialog.cancel();

                                    } else {

                                        Snackbar snackbar = Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null);
                                        snackbar.show();
                                    }
                                }

                                @Override
                                public void onFailure(Call<Categorie> call, Throwable t) {

                                    Snackbar snackbar = Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null);
                                    snackbar.show();
                                }
                            });
                        }
                    }
                });

                // Annuler closes the category dialog and reopens a blank merchant dialog.
                btn_annuler.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.cancel();
                        loadAddEntreprise(view);
                    }
                });

                // Assigned before it is shown, so the button callbacks above can cancel it.
                dialog = adb.create();
                dialog.show();
            }
        });

        // The merchant dialog uses the fragment's context, so it is built only while the fragment
        // is attached.
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setView(alertDialogView);

        btn_valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loading.setVisibility(View.VISIBLE);

                String text_telephone = telephone.getText().toString().trim();
                String text_nom = nom.getText().toString().trim();
                String text_siege = siege.getText().toString().trim();

                // Checks run in order, and only the first failing one shows its message; position
                // 0 is the blank category entry.
                if (spinCategorie.getSelectedItemPosition() == 0) {

                    Snackbar snackbar = Snackbar.make(alertDialogView, "Choisissez la catégorie du marchand", Snackbar.LENGTH_LONG)
                            .setAction("Action", null);
                    snackbar.show();

                } else if (TextUtils.isEmpty(text_telephone)) {

                    Snackbar snackbar = Snackbar.make(alertDialogView, "Entrez le numéro de téléphone du marchand", Snackbar.LENGTH_LONG)
                            .setAction("Action", null);
                    snackbar.show();

                } else if (TextUtils.isEmpty(text_nom)) {

                    Snackbar snackbar = Snackbar.make(alertDialogView, "Entrez le nom du marchand", Snackbar.LENGTH_LONG)
                            .setAction("Action", null);
                    snackbar.show();

                } else if (TextUtils.isEmpty(tauxMax.getText().toString().trim())) {

                    Snackbar snackbar = Snackbar.make(alertDialogView, "Entrez le taux de ristourne maximum", Snackbar.LENGTH_LONG)
                            .setAction("Action", null);
                    snackbar.show();

                } else if (TextUtils.isEmpty(tauxMin.getText().toString().trim())) {

                    Snackbar snackbar = Snackbar.make(alertDialogView, "Entrez le taux de ristourne minimum", Snackbar.LENGTH_LONG)
                            .setAction("Action", null);
                    snackbar.show();

                } else if (TextUtils.isEmpty(text_siege)) {

                    Snackbar snackbar = Snackbar.make(alertDialogView, "Entrez le siège du marchand", Snackbar.LENGTH_LONG)
                            .setAction("Action", null);
                    snackbar.show();

                } else {

                    // Both fields are non-empty at this point, but parseFloat still throws
                    // NumberFormatException for text that is not a number.
                    Float value_tauxMin = Float.parseFloat(tauxMin.getText().toString().trim());
                    Float value_tauxMax = Float.parseFloat(tauxMax.getText().toString().trim());

                    // Equal rates pass: min 5 and max 5 are sent, while min 7 and max 5 are
                    // rejected.
                    if (value_tauxMin > value_tauxMax) {

                        Snackbar snackbar = Snackbar.make(alertDialogView, "Entrez le taux de ristourne minimum doit etre inférieur au taux de ristourne maximum", Snackbar.LENGTH_LONG)
                                .setAction("Action", null);
                        snackbar.show();

                    } else {

                        // The category is sent as the selected label text, not as an id.
                        Call<Commerce> addEntreprise = Utils.retrofitBuilder().addEntreprise(text_telephone, text_nom, text_siege, spinCategorie.getSelectedItem().toString(), value_tauxMin, value_tauxMax);
                        addEntreprise.enqueue(new Callback<Commerce>() {
                            @Override
                            public void onResponse(Call<Commerce> call, Response<Commerce> response) {

                                if (response.code() == HttpURLConnection.HTTP_PARTIAL) {

                                    loading.setVisibility(View.GONE);

                                    // Reloads the list only while the fragment is attached, then
                                    // closes the dialog either way.
                                    if (getActivity() != null) loadList(rootView, latitude, longitude);

                                    show.cancel();

                                } else {

                                    Snackbar snackbar = Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null);
                                    snackbar.show();
                                }
                            }

                            @Override
                            public void onFailure(Call<Commerce> call, Throwable t) {

                                Snackbar snackbar = Snackbar.make(alertDialogView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null);
                                snackbar.show();
                            }

                        });
                    }
                }
            }
        });

        // Closes the merchant dialog without saving anything.
        btn_annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show.cancel();
            }
        });

        // Assigned before it is shown, because the add-category button, Annuler and the success
        // callback all close it through this field.
        show = adb.create();
        show.show();
    }

    /**
     * Enabling the options menu is what makes the system call onCreateOptionsMenu for this
     * fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Nothing is inflated here, so the menu must already contain R.id.menu_search.
        final MenuItem searchItem = menu.findItem(R.id.menu_search);

        // Reads the action view through MenuItemCompat and casts it to the support SearchView.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // The search always covers the all-categories cache ("listMarchands0"), whatever
                // category is selected.
                SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                String jsonMarchands = preferences.getString("listMarchands0", null);
                // Nothing cached yet to search in
                if (jsonMarchands == null) {
                    return false;
                }
                Log.e("nommmm", jsonMarchands);
                Gson gson = new Gson();
                ArrayList<Commerce> listCommerce = gson.fromJson(jsonMarchands, new TypeToken<ArrayList<Commerce>>() {
                }.getType());

                ArrayList<Commerce> resultGalerie = new ArrayList<>();
                ArrayList<Commerce> resultSearchGalerie = listCommerce;
                for (int i = 0, resultSearchGalerieLength = resultSearchGalerie.size(); i < resultSearchGalerieLength; i++) {

                    Log.e("nommmm", resultSearchGalerie.get(i).getNom());
                    // Case-insensitive substring match on name, description, seat and phone. For
                    // example, "caf" matches the name "Café Central", and an empty query matches
                    // every merchant.
                    if (resultSearchGalerie.get(i).getNom().toLowerCase().contains(query.toLowerCase())
                            || resultSearchGalerie.get(i).getDescription().toLowerCase().contains(query.toLowerCase())
                            || resultSearchGalerie.get(i).getSiege().toLowerCase().contains(query.toLowerCase())
                            || resultSearchGalerie.get(i).getTelephone().toLowerCase().contains(query.toLowerCase())) {

                        resultGalerie.add(resultSearchGalerie.get(i));
                    }
                }
                // Results are saved even when empty (as "[]"), so item clicks map positions to the
                // filtered list.
                String jsonMar = gson.toJson(resultGalerie);
                editor.putString("listMar", jsonMar).apply();
                editor.commit();

                commerceRecyclerView.setHasFixedSize(true);

                StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                commerceRecyclerView.setLayoutManager(staggeredGridLayoutManager);

                CommerceListAdapter adapter = new CommerceListAdapter(resultGalerie, getContext());
                commerceRecyclerView.setAdapter(adapter);

                // The spinner listener sees "listMar" set and keeps these results, only resetting
                // categorieId to 0, instead of reloading a category.
                listCategorie.setSelection(0);

                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            // Runs the same filter on every change to the text, so the grid follows each
            // keystroke.
            @Override
            public boolean onQueryTextChange(String newText) {

                SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                // Reads the same all-categories cache as on submit.
                String jsonMarchands = preferences.getString("listMarchands0", null);
                // Nothing cached yet to search in
                if (jsonMarchands == null) {
                    return false;
                }
                Log.e("nommmm", jsonMarchands);
                Gson gson = new Gson();
                ArrayList<Commerce> listCommerce = gson.fromJson(jsonMarchands, new TypeToken<ArrayList<Commerce>>() {
                }.getType());

                ArrayList<Commerce> resultGalerie = new ArrayList<>();
                ArrayList<Commerce> resultSearchGalerie = listCommerce;
                for (int i = 0, resultSearchGalerieLength = resultSearchGalerie.size(); i < resultSearchGalerieLength; i++) {

                    Log.e("nommmm", resultSearchGalerie.get(i).getNom());
                    if (resultSearchGalerie.get(i).getNom().toLowerCase().contains(newText.toLowerCase())
                            || resultSearchGalerie.get(i).getDescription().toLowerCase().contains(newText.toLowerCase())
                            || resultSearchGalerie.get(i).getSiege().toLowerCase().contains(newText.toLowerCase())
                            || resultSearchGalerie.get(i).getTelephone().toLowerCase().contains(newText.toLowerCase())) {

                        resultGalerie.add(resultSearchGalerie.get(i));
                    }
                }

                // Overwrites "listMar" on each keystroke, so item clicks always follow the latest
                // filter.
                String jsonMar = gson.toJson(resultGalerie);
                editor.putString("listMar", jsonMar).apply();
                editor.commit();

                commerceRecyclerView.setHasFixedSize(true);

                StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                commerceRecyclerView.setLayoutManager(staggeredGridLayoutManager);

                CommerceListAdapter adapter = new CommerceListAdapter(resultGalerie, getContext());
                commerceRecyclerView.setAdapter(adapter);

                // As on submit, position 0 keeps the search results in the grid.
                listCategorie.setSelection(0);

                return false;
            }
        });
    }

    /**
     * No menu item is handled here; every selection goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
