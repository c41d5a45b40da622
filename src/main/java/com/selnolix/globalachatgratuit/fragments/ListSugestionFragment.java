/*
 * Shows merchant suggestions and lets the account add or validate them, depending on the "type"
 * string stored in the "gag_preferences" shared preferences. For "user", a form dialog opens as
 * soon as the view is built. Submitting or cancelling that form leads into loadList, which shows
 * the user's cached list and then refetches it from the server. Any other type goes straight to
 * loadList. For "admin", loadList fetches the whole list and adds a row tap handler that offers to
 * dial the merchant or validate a pending suggestion, then reloads. Every Retrofit call here
 * counts only HTTP 206 as success, and fetched lists are cached as Gson JSON in the same
 * preferences. onViewCreated wires the toolbar, the drawer toggle and the add button, which only
 * "user" sees.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.RecyclerItemClickListener;
import com.selnolix.globalachatgratuit.activities.AffichageMarchandActivity;
import com.selnolix.globalachatgratuit.adapters.SugestionAdapter;
import com.selnolix.globalachatgratuit.models.Sugestion;
import com.selnolix.globalachatgratuit.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ListSugestionFragment extends Fragment {
    /**
     * List view that gets a fresh adapter on each cache read and on each non-empty server reply.
     */
    public RecyclerView mRecyclerView;
    /**
     * Kept so loadList can remove the handler it added on an earlier run; without this, each admin
     * reload would stack another handler and one tap would open several dialogs.
     */
    private RecyclerItemClickListener rowListener;
    /**
     * Root of the inflated layout, set in onCreateView before addSugestion runs; snackbars, retry
     * actions and dialog callbacks all use it.
     */
    public View rootView;
    /**
     * List behind the adapter, replaced by cached JSON, by each server reply and again on every
     * admin row tap.
     */
    private ArrayList<Sugestion> sugestions;
    /**
     * Last list decoded from the preferences cache; null until a cache read succeeds.
     */
    public ArrayList<Sugestion> listSugestions=null;
    private AlertDialog dialog;
    /**
     * Add-suggestion dialog, assigned in addSugestion right after it is created. The cancel button
     * and the success snackbar's OK action close it through this field, which works because no
     * click can happen before it is assigned.
     */
    private AlertDialog show;

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public ListSugestionFragment() {
    }

    /**
     * Inflates the layout and picks the starting flow by account type: "user" opens the add dialog
     * at once, and its buttons call loadList later; any other value loads the list directly. A
     * missing "type" reads as "", so it goes to loadList and then matches neither branch there.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_sugestion, container,false);
        mRecyclerView = rootView.findViewById(R.id.sugestion_list);

        SharedPreferences preferences =getActivity().getSharedPreferences("gag_preferences",Context.MODE_PRIVATE);
        String type = preferences.getString("type","");


        if(type.equals("user"))
             addSugestion(getActivity(), rootView);
        else loadList(rootView);

        return rootView;
    }

    /**
     * Fills the list in two passes: first from the JSON cache, so something shows at once, then
     * from the server, replacing the adapter when the reply arrives. Users use their own cache key
     * and request their own suggestions; admins share one key and request without an id. This runs
     * again after adding, validating or a retry tap, so it must be fine to call repeatedly.
     */
    private void loadList(View rootView) {
        LinearLayout block_loading = rootView.findViewById(R.id.block_loading);
        LinearLayout root=rootView.findViewById(R.id.sugestion_root);
        final TextView message_loading = rootView.findViewById(R.id.messageLoading);
        final ProgressBar loading= rootView.findViewById(R.id.loading);

        // One editor, shared by the callbacks below, writes each fresh list back to the cache.
        final SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences",Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor =preferences.edit();
        final Gson gson = new Gson();

        String type = preferences.getString("type","");
        // The id as text. A missing id reads as 0, so the key becomes "listSugestions0" and the
        // request is sent for "0".
        final String userId = preferences.getLong("id",0)+"";

        if(type.equals("user")){
            // Per-user cache key: id 42 reads "listSugestions42", so several users on one device
            // keep separate lists.
            String jsonSugestion = preferences.getString("listSugestions"+userId,null);
            if(jsonSugestion!=null){
                // Gson needs the TypeToken to rebuild ArrayList<Sugestion>; a plain class literal
                // would lose the element type.
                listSugestions=gson.fromJson(jsonSugestion, new TypeToken<ArrayList<Sugestion>>(){}.getType());
                sugestions=listSugestions;
                mRecyclerView.setHasFixedSize(true);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                mRecyclerView.setLayoutManager(linearLayoutManager);
                SugestionAdapter adapter = new SugestionAdapter(sugestions,getContext());
                mRecyclerView.setAdapter(adapter);


            }

            // The spinner shows over any cached list while the request runs, and each callback
            // branch hides it again.
            block_loading.setVisibility(View.VISIBLE);
            loading.setVisibility(View.VISIBLE);
            // Retrofit's enqueue runs the request off the main thread and delivers the callbacks
            // on it, so the views can be touched directly inside them.
            Call<ArrayList<Sugestion>> list =Utils.retrofitBuilder().listSugestion(userId);
            list.enqueue(new Callback<ArrayList<Sugestion>>() {
                @Override
                public void onResponse(Call<ArrayList<Sugestion>> call, Response<ArrayList<Sugestion>> response) {
                    // Only 206 counts as success; any other code, 200 included, goes to the retry
                    // snackbar.
                    if (response.code()== HttpURLConnection.HTTP_PARTIAL){
                        ArrayList<Sugestion> data= response.body();
                        sugestions=data;
                        // An empty reply hides the list and shows a message instead. The cache is
                        // only rewritten for a non-empty list, so after an empty reply the earlier
                        // stored copy is still the one read next time.
                        if(sugestions.isEmpty()){

                            mRecyclerView.setVisibility(View.GONE);

                            block_loading.setVisibility(View.VISIBLE);
                            message_loading.setVisibility(View.VISIBLE);
                            message_loading.setText("Aucune sugestion pour le moment!");
                            loading.setVisibility(View.GONE);

                        }
                        else {
                            String jsonSugestions=gson.toJson(data);
                            // Stored under the same key read above, so the next run shows this
                            // list before the network answers.
                            editor.putString("listSugestions"+userId,jsonSugestions).apply();
                            editor.commit();

                            // recycler view

                            mRecyclerView.setHasFixedSize(true);
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                            mRecyclerView.setLayoutManager(linearLayoutManager);
                            SugestionAdapter adapter = new SugestionAdapter(sugestions,getContext());
                            mRecyclerView.setAdapter(adapter);

                            // Shows the list and its container and hides every loading widget, the
                            // reverse of the empty case.
                            root.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                            block_loading.setVisibility(View.GONE);
                            message_loading.setVisibility(View.GONE);
                            loading.setVisibility(View.GONE);
                        }
                    } else {

                        // The loading block stays visible and its text is hidden. The indefinite
                        // snackbar stays until tapped, and its action reruns the whole method,
                        // cache read included.
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.GONE);
                        Snackbar.make(rootView, "Erreur de chargement des sugestions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Réessayer", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loadList(rootView);
                                    }
                                }).show();
                        // Hidden last so the spinner doesn't keep turning with no request pending.
                        loading.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<Sugestion>> call, Throwable t) {
                    // Retrofit calls this on network errors or a body that can't be converted; it
                    // is handled the same way as a non-206 reply.
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    Snackbar.make(rootView, "Erreur de chargement des sugestions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Réessayer", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadList(rootView);
                                }
                            }).show();
                    loading.setVisibility(View.GONE);

                }
            });
        }
        else if(type.equals("admin")){
            // Admins read one shared key with no id suffix, kept apart from the per-user keys.
            String jsonSugestion = preferences.getString("listSugestions",null);
            if(jsonSugestion!=null){
                listSugestions=gson.fromJson(jsonSugestion, new TypeToken<ArrayList<Sugestion>>(){}.getType());
                sugestions=listSugestions;
                mRecyclerView.setHasFixedSize(true);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                mRecyclerView.setLayoutManager(linearLayoutManager);
                SugestionAdapter adapter = new SugestionAdapter(sugestions,getContext());
                mRecyclerView.setAdapter(adapter);

            }

            block_loading.setVisibility(View.VISIBLE);
            loading.setVisibility(View.VISIBLE);
            // Same request as the user branch, but with null in place of a user id.
            Call<ArrayList<Sugestion>> list =Utils.retrofitBuilder().listSugestion(null);
            list.enqueue(new Callback<ArrayList<Sugestion>>() {
                @Override
                public void onResponse(Call<ArrayList<Sugestion>> call, Response<ArrayList<Sugestion>> response) {
                    // As in the user branch, only 206 is treated as success.
                    if (response.code()== HttpURLConnection.HTTP_PARTIAL){
                        ArrayList<Sugestion> data= response.body();
                        sugestions=data;
                        if(sugestions.isEmpty()){

                            mRecyclerView.setVisibility(View.GONE);

                            block_loading.setVisibility(View.VISIBLE);
                            message_loading.setVisibility(View.VISIBLE);
                            message_loading.setText("Aucune sugestion pour le moment!");
                            loading.setVisibility(View.GONE);

                        }
                        else {
                            String jsonSugestions=gson.toJson(data);
                            // Refreshes the shared admin cache that row taps read back.
                            editor.putString("listSugestions",jsonSugestions).apply();
                            editor.commit();

                            // recycler view

                            mRecyclerView.setHasFixedSize(true);
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                            mRecyclerView.setLayoutManager(linearLayoutManager);
                            SugestionAdapter adapter = new SugestionAdapter(sugestions,getContext());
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
                        Snackbar.make(rootView, "Erreur de chargement des sugestions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Réessayer", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loadList(rootView);
                                    }
                                }).show();
                        loading.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<Sugestion>> call, Throwable t) {
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    Snackbar.make(rootView, "Erreur de chargement des sugestions, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Réessayer", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadList(rootView);
                                }
                            }).show();
                    loading.setVisibility(View.GONE);

                }
            });

            // item click: call the merchant or validate the suggestion
            mRecyclerView.removeOnItemTouchListener(rowListener);
            // The listener from any earlier run is removed first, so repeated reloads keep exactly
            // one tap handler. The new one is stored in rowListener for the next removal.
            mRecyclerView.addOnItemTouchListener(rowListener = new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, final int position) {
                    // Each tap reloads sugestions from the admin cache when one exists, so the
                    // position is looked up in the last stored list.
                    String jsonSugestion = preferences.getString("listSugestions",null);
                    if(jsonSugestion!=null){
                        listSugestions=gson.fromJson(jsonSugestion, new TypeToken<ArrayList<Sugestion>>(){}.getType());
                        sugestions= listSugestions;
                    }

                    // The dialog acts on the suggestion tapped, though a refresh may replace the list.
                    final Sugestion sugestion = sugestions.get(position);

                    // Only suggestions in state "attente" open the dialog; taps on any other state
                    // do nothing.
                    if(sugestions.get(position).getEtat().equals("attente"))
                    {
                        // Order matters: the click handler below maps index 0 to dialing and index
                        // 1 to validating.
                        final AffichageMarchandActivity.Item[] items = {
                                new AffichageMarchandActivity.Item("Contacter le marchand", R.drawable.ic_call_black_24dp),
                                new AffichageMarchandActivity.Item("Valider", R.drawable.ic_check_circle_black_24dp),
                        };

                        // Uses the platform's select-dialog row layout and adds each item's icon
                        // in getView.
                        ListAdapter adapter = new ArrayAdapter<AffichageMarchandActivity.Item>(
                                getActivity(),
                                android.R.layout.select_dialog_item,
                                android.R.id.text1,
                                items){
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                //Use super class to create the View
                                View v = super.getView(position, convertView, parent);
                                TextView tv = v.findViewById(android.R.id.text1);
                                tv.setTextSize(16);
                                // Left padding is in raw pixels, unlike the 25dp gap computed
                                // below.
                                tv.setPadding(80, 0, 0, 0);
                                tv.setCompoundDrawablesWithIntrinsicBounds( items[position].icon, 0, 0, 0);

                                // Converts 25dp to pixels, adding 0.9 before truncating so
                                // fractions nearly always round up: density 1.5 gives 37.5 + 0.9 =
                                // 38.4, which becomes 38, and density 2.0 gives 50.9, which
                                // becomes 50.
                                int dp25 = (int)(25.0f * getResources().getDisplayMetrics().density + 0.9f);
                                tv.setCompoundDrawablePadding(dp25);

                                return v;
                            }
                        };
                        // This is the framework AlertDialog builder, unlike the support-library
                        // dialog used in addSugestion.
                        final android.app.AlertDialog.Builder alertDialog= new android.app.AlertDialog.Builder(getActivity());
                        alertDialog.setTitle("Répondre");
                        alertDialog.setIcon(R.drawable.ic_enhanced_encryption_black_24dp)
                                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        if(item==0){
                                            // ACTION_DIAL opens the dialer with the number filled
                                            // in but doesn't place the call, so no call permission
                                            // is needed.
                                            Intent appel = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sugestion.getNumero() ));
                                            startActivity(appel);
                                        } else if(item==1){
                                            // This is the spinner from the list layout, shown
                                            // while validation runs.
                                            loading.setVisibility(View.VISIBLE);
                                            // Validation is sent with the id of the suggestion
                                            // captured when the row was tapped.
                                            Call<Sugestion> validerSugestion = Utils.retrofitBuilder().validerSugestion(sugestion.getId());
                                            validerSugestion.enqueue(new Callback<Sugestion>() {
                                                @Override
                                                public void onResponse(Call<Sugestion> call, Response<Sugestion> response) {

                                                    // Validation also treats 206 as success. On success
                                                    // the whole list is fetched again, while the screen
                                                    // is still there, so the new state shows.
                                                    switch (response.code())
                                                    { case HttpURLConnection.HTTP_PARTIAL :
                                                        loading.setVisibility(View.GONE);
                                                        // Skips the reload once the fragment is detached,
                                                        // since loadList reads preferences through
                                                        // getActivity().
                                                        if (getActivity() != null) loadList(rootView);
                                                        break;

                                                        default :
                                                            // The server's reason phrase is placed directly
                                                            // before the generic error text.
                                                            Snackbar.make(rootView, response.message()+"Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                                    .setAction("Action", null).show();
                                                            loading.setVisibility(View.GONE);

                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<Sugestion> call, Throwable t) {

                                                        // Network or conversion errors get the same generic
                                                        // message and hide the spinner.
                                                        Snackbar.make(rootView, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                                .setAction("Action", null).show();
                                                        loading.setVisibility(View.GONE);

                                                    }
                                            });

                                        }
                                    }}).show();

                    }
                }
            }));
        }
    }

    /**
     * Builds and shows the form dialog for a new suggestion. The phone and merchant name are
     * trimmed and checked in that order, and only then is the request sent with the stored user
     * id. On success a snackbar appears whose OK button loads the list and closes the dialog; the
     * cancel button does the same at once. Both close paths rely on the show field.
     */
    private void addSugestion(Context context,final View rootView)
    {

        final View alertDialogView;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent because the dialog provides the container.
        alertDialogView = inflater.inflate(R.layout.dialog_add_sugestion, null);

        AlertDialog.Builder adb = new AlertDialog.Builder(context); //or use getActivity() if a fragment
        final EditText phone=alertDialogView.findViewById(R.id.tel);
        final EditText nom=alertDialogView.findViewById(R.id.nom);
        final Button btn_valider=alertDialogView.findViewById(R.id.btn_valider);
        Button btn_annuler=alertDialogView.findViewById(R.id.btn_annuler);
        adb.setView(alertDialogView);


        btn_valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This spinner belongs to the dialog layout, not the list screen.
                final ProgressBar loading=alertDialogView.findViewById(R.id.loading);

                loading.setVisibility(View.VISIBLE);

                String tel = phone.getText().toString().trim();
                final String marchand = nom.getText().toString().trim();

                // The phone is checked first, so when both fields are blank only the phone field
                // shows an error.
                if (TextUtils.isEmpty(tel))
                {
                    phone.setError("Veuillez mettre un contact du marchand");
                }
                else if(TextUtils.isEmpty(marchand))
                {
                    nom.setError("Veuillez renseigner le nom du marchand");
                }
                else
                {
                    // Uses the context passed in by the caller, which is the activity from
                    // onCreateView or from the add button.
                    final SharedPreferences preferences = context.getSharedPreferences("gag_preferences",Context.MODE_PRIVATE);

                    // A missing id reads as 0 and is sent as the user.
                    final long userId = preferences.getLong("id",0);
                    // Logs the id, merchant name and phone at error level under the tag "enfinir".
                    Log.e("enfinir",userId+"-----"+marchand+"-----"+tel);

                    Call<Sugestion> addSugestion = Utils.retrofitBuilder().addSugestion(userId,marchand,tel);
                    addSugestion.enqueue(new Callback<Sugestion>() {
                        @Override
                        public void onResponse(Call<Sugestion> call, Response<Sugestion> response) {
                            // 206 is again the only success code.
                            if(response.code()== HttpURLConnection.HTTP_PARTIAL)
                            {
                                // Attached to the dialog's view so the message appears inside the
                                // dialog rather than behind it.
                                Snackbar snackbar = Snackbar.make(alertDialogView, "Suggestion enregistrée avec succès", Snackbar.LENGTH_INDEFINITE)
                                        .setAction("OK", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Only tapping OK loads the list and closes the
                                                // dialog; until then the dialog stays open under the
                                                // snackbar.
                                                loadList(rootView);
                                                show.cancel();
                                            }
                                        });
                                // Red action text and a cyan background with black message text
                                // set this success snackbar apart from the failure ones.
                                snackbar.setActionTextColor(Color.RED);
                                View snackbarView = snackbar.getView();
                                snackbarView.setBackgroundColor(Color.CYAN);
                                // R.id.snackbar_text is the design library's id for the snackbar's
                                // message view.
                                TextView tv = snackbarView.findViewById(R.id.snackbar_text);
                                tv.setTextColor(Color.BLACK);
                                snackbar.show();

                            }else {
                                // The spinner is shown and then hidden in the same pass, so it
                                // ends up hidden.
                                loading.setVisibility(View.VISIBLE);
                                Snackbar.make(alertDialogView, "Echec, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE).show();
                                loading.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onFailure(Call<Sugestion> call, Throwable t) {


                            // Same handling as a non-206 reply: an indefinite failure snackbar,
                            // with the spinner ending up hidden.
                            loading.setVisibility(View.VISIBLE);
                            Snackbar.make(alertDialogView, "Echec, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE).show();
                            loading.setVisibility(View.GONE);

                        }
                    });



                }

            }
        });



        // Loads the list before closing, so the list screen has content once the dialog is gone.
        btn_annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadList(rootView);
                show.cancel();
            }
        });


        // create() comes before show() so the field is set before any button in the dialog can be
        // tapped.
        show =adb.create();
        show.show();

    }

    /**
     * Runs after onCreateView, so rootView is already set when the add button's listener uses it.
     * The hosting activity must be an AppCompatActivity with a drawer_layout view for the casts
     * and lookups below to work.
     */
    @Override
    public void onViewCreated(View view,@Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                (AppCompatActivity)getActivity(), drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Registers the toggle so the toolbar icon follows the drawer opening and closing;
        // syncState then matches the icon to the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Sugestions");


        FloatingActionButton fab = view.findViewById(R.id.fab);

        SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences",Context.MODE_PRIVATE);
        String type = preferences.getString("type","");
        // The add button is shown only for "user"; any other type hides it.
        if(type.equals("user"))
            fab.setVisibility(View.VISIBLE);
        else
            fab.setVisibility(View.GONE);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds a new dialog and replaces the show field with it.
                addSugestion(getActivity(), rootView);
            }
        });
    }

}
