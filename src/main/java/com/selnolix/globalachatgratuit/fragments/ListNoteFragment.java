/*
 * Shows the notes of the enterprise whose id is stored in the private preferences, first from a
 * JSON cache and then from the server. onCreateView inflates the layout and calls loadList.
 * loadList decodes any cached list with Gson into an adapter, shows the loading block and sends an
 * asynchronous Retrofit request for that enterprise. The callback treats only HTTP 206 as success:
 * an empty body shows a message, and a non-empty one is cached and bound to the list. Any other
 * status, or a failure, shows an indefinite snackbar whose action calls loadList again with the
 * same root view.
 */
package com.selnolix.globalachatgratuit.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.RecyclerItemClickListener;
import com.selnolix.globalachatgratuit.adapters.NoteListAdapter;
import com.selnolix.globalachatgratuit.models.Note;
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
public class ListNoteFragment extends Fragment {
    /**
     * Holds the list last decoded from the "listNotes" + entrepriseId preference. It is replaced
     * only when a cached value exists, so it can lag behind notes.
     */
    public ArrayList<Note> listNotes = null;
    /**
     * Holds the list the adapter was last given: the decoded cache at first, then the server body
     * once a 206 response arrives.
     */
    private ArrayList<Note> notes;
    /**
     * Set twice: onCreateView takes the view under list, then loadList replaces it with the one
     * under note_list. The note_list view is the one that receives the adapter.
     */
    public RecyclerView noteRecyclerView;

    public ListNoteFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_note, container, false);
        noteRecyclerView = rootView.findViewById(R.id.list);
        this.loadList(rootView);
        return rootView;
    }

    /**
     * Draws the cached list at once, then fetches a fresh one. It is also the retry action, so
     * each call re-reads the cache and sends a new request from the given root view.
     */
    private void loadList(final View rootView) {
        LinearLayout block_loading = rootView.findViewById(R.id.block_loading);
        final TextView message_loading = rootView.findViewById(R.id.messageLoading);
        final ProgressBar loading = rootView.findViewById(R.id.loading);
        noteRecyclerView = rootView.findViewById(R.id.note_list);

        SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        final Gson gson = new Gson();
        // The cache key is the prefix plus the enterprise id, 0 when none is stored; with id 42
        // the key is listNotes42. A null result means nothing was cached yet, and the list has no
        // adapter until the server answers.
        String jsonNotes = preferences.getString("listNotes" + preferences.getLong("entrepriseId", 0), null);

        if (jsonNotes != null) {
            listNotes = gson.fromJson(jsonNotes, new TypeToken<ArrayList<Note>>() {
            }.getType());
            this.notes = listNotes;
            noteRecyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            noteRecyclerView.setLayoutManager(linearLayoutManager);

            NoteListAdapter adapter = new NoteListAdapter(listNotes, getContext());
            noteRecyclerView.setAdapter(adapter);
        }

        // The loading block and spinner stay visible while the request runs, even when a cached
        // list is already bound.
        block_loading.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);

        long entrepriseId = preferences.getLong("entrepriseId", 0);
        Log.e("entrepriseId", entrepriseId + "");
        // Retrofit runs the call off the main thread and delivers onResponse or onFailure back on
        // it, which is why the callbacks can touch views directly.
        final Call<ArrayList<Note>> list = Utils.retrofitBuilder().listNoteEntreprise(entrepriseId);
        list.enqueue(new Callback<ArrayList<Note>>() {
            @Override
            public void onResponse(Call<ArrayList<Note>> call, Response<ArrayList<Note>> response) {
                // Only status 206 counts as success here; any other code, 200 included, goes to
                // the else branch and shows the error snackbar.
                if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                    ArrayList<Note> data = response.body();
                    notes = data;

                    // An empty list hides the RecyclerView and swaps the spinner for a text
                    // message. The cache is left as it was, so the next load still draws the older
                    // cached notes first.
                    if (notes.isEmpty()) {
                        noteRecyclerView.setVisibility(View.GONE);
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.VISIBLE);
                        message_loading.setText("Aucun avis donné pour le moment!");
                        loading.setVisibility(View.GONE);
                    } else {
                        // Only non-empty lists are cached, under a key that carries the
                        // enterprise id, so each enterprise has its own cached list.
                        String jsonNotes = gson.toJson(data);
                        editor.putString("listNotes" + entrepriseId, jsonNotes).apply();
                        editor.commit();

                        noteRecyclerView.setHasFixedSize(true);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
                        noteRecyclerView.setLayoutManager(linearLayoutManager);

                        // The adapter gets the server list, not listNotes, so listNotes keeps the
                        // decoded cache until the next load.
                        NoteListAdapter adapter = new NoteListAdapter(notes, getContext());
                        noteRecyclerView.setAdapter(adapter);

                        noteRecyclerView.addOnItemTouchListener(
                                new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {

                                    }
                                })
                        );

                        noteRecyclerView.setVisibility(View.VISIBLE);
                        block_loading.setVisibility(View.GONE);
                        message_loading.setVisibility(View.GONE);
                        loading.setVisibility(View.GONE);
                    }
                } else {
                    // The loading block stays and only the spinner is hidden; the RecyclerView
                    // keeps whatever cached list it already had.
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    // LENGTH_INDEFINITE keeps the snackbar until it is dismissed or its action is
                    // used; the action reruns loadList on the same root.
                    Snackbar.make(rootView, "Erreur de chargement des avis, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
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
            public void onFailure(Call<ArrayList<Note>> call, Throwable t) {
                // A network or conversion failure is handled the same way as a status other than
                // 206.
                block_loading.setVisibility(View.VISIBLE);
                message_loading.setVisibility(View.GONE);

                Snackbar.make(rootView, "Erreur de chargement des avis, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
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
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the framework call the two menu callbacks below for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

}
