/*
 * Shows the reviews (Note objects) of the business whose id is stored as "entrepriseId" in
 * "gag_preferences". loadList first draws any list cached as JSON under "listNotes" plus that id,
 * then asks the server. A non-empty 206 reply replaces both the cache and the adapter, and an
 * empty one shows a "no reviews" message. Errors show a Snackbar whose retry action calls loadList
 * again, while any cached list stays on screen.
 */
package com.selnolix.globalachatgratuit.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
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
import retrofit2.Response;

public class ListNoteActivity extends AppCompatActivity {
    /**
     * Set to R.id.list in onCreate, then rebound to R.id.note_list by loadList; the second view is
     * the one that receives the adapters.
     */
    public RecyclerView noteRecyclerView;
    /**
     * Stays null until a cached list is decoded in loadList.
     */
    public ArrayList<Note> listNotes = null;
    /**
     * Holds the most recent list, whether cached or downloaded.
     */
    private ArrayList<Note> notes;
    public CoordinatorLayout coordinatorLayoutNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_note);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null here because setSupportActionBar was just called with
        // the layout's toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Avis des utilisateurs");
        noteRecyclerView = findViewById(R.id.list);
        coordinatorLayoutNote = findViewById(R.id.coordinatorLayoutNote);
        loadList();
    }

    /**
     * Runs on create and again from each retry action; every run re-reads the cache and issues a
     * new request.
     */
    private void loadList() {

        final LinearLayout block_loading = findViewById(R.id.block_loading);
        final TextView message_loading = findViewById(R.id.messageLoading);
        final ProgressBar loading = findViewById(R.id.loading);
        noteRecyclerView = findViewById(R.id.note_list);

        final SharedPreferences sharedPreferences = getSharedPreferences("gag_preferences", MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        final Gson gson = new Gson();
        // The key is built from the business id; for example, id 42 gives "listNotes42". Without a
        // stored id, both reads default to 0 and "listNotes0" is used.
        final String jsonNotes = sharedPreferences.getString("listNotes" + sharedPreferences.getLong("entrepriseId", 0), null);

        if (jsonNotes != null){
            // Gson needs the TypeToken to rebuild ArrayList<Note>, because the generic type is
            // erased at runtime.
            listNotes = gson.fromJson(jsonNotes, new TypeToken<ArrayList<Note>>(){}.getType());
            notes = listNotes;
            noteRecyclerView.setHasFixedSize(true);
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ListNoteActivity.this);
            noteRecyclerView.setLayoutManager(linearLayoutManager);
            final NoteListAdapter adapter2 = new NoteListAdapter(listNotes,ListNoteActivity.this);
            noteRecyclerView.setAdapter(adapter2);
        }
        // The loading block and spinner show even while a cached list is displayed, until the
        // reply decides what to show.
        block_loading.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);


        final long entrepriseId = sharedPreferences.getLong("entrepriseId",0);
        Log.e("entrepriseId", "" + entrepriseId);
        final Call<ArrayList<Note>> list = Utils.retrofitBuilder().listNoteEntreprise(entrepriseId);
        list.enqueue(new retrofit2.Callback<ArrayList<Note>>() {
            @Override
            public void onResponse(Call<ArrayList<Note>> call, Response<ArrayList<Note>> response) {
                // Only 206 (HTTP_PARTIAL) counts as success; every other status goes to the retry
                // Snackbar.
                if (response.code()== HttpURLConnection.HTTP_PARTIAL){
                    ArrayList<Note> data = response.body();
                    notes = data;
                    // An empty list hides the recycler and shows a message, but leaves any earlier
                    // cached list in storage.
                    if (data.isEmpty()) {
                        noteRecyclerView.setVisibility(View.GONE);
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.VISIBLE);
                        message_loading.setText("Aucun avis donné pour le moment!");
                        loading.setVisibility(View.GONE);
                    } else {
                        // Only non-empty replies are cached, each one overwriting the previous
                        // entry for this business.
                        String jsonNotes = gson.toJson(data);
                        editor.putString("listNotes" + entrepriseId, jsonNotes).apply();
                        editor.commit();

                        noteRecyclerView.setHasFixedSize(true);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ListNoteActivity.this);
                        noteRecyclerView.setLayoutManager(linearLayoutManager);
                        NoteListAdapter adapter = new NoteListAdapter(data, ListNoteActivity.this);
                        noteRecyclerView.setAdapter(adapter);
                        noteRecyclerView.addOnItemTouchListener(
                                new RecyclerItemClickListener(ListNoteActivity.this, new RecyclerItemClickListener.OnItemClickListener() {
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
                }else {
                    // Leaves whatever the recycler already shows, such as a cached list, and
                    // offers an indefinite Snackbar whose "Réessayer" action reruns loadList.
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);
                    Snackbar.make(coordinatorLayoutNote,"Erreur de chargement des avis, Vérifiez votre connexion internet",
                            Snackbar.LENGTH_INDEFINITE).setAction("Réessayer", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadList();
                        }
                    }).show();
                    loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Note>> call, Throwable t) {
                // Handles network or conversion failures the same way as a non-206 reply.
                block_loading.setVisibility(View.VISIBLE);
                message_loading.setVisibility(View.GONE);
                Snackbar.make(coordinatorLayoutNote,"Erreur de chargement des avis, Vérifiez votre connexion internet",
                        Snackbar.LENGTH_INDEFINITE).setAction("Réessayer", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadList();
                    }
                }).show();
                loading.setVisibility(View.GONE);
            }
        });


    }

    /**
     * Every menu item, including the up arrow enabled in onCreate, just closes this screen;
     * returning true marks the event handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
