/*
 * Shows the notifications of the user whose id is stored in the private preferences, cached as
 * JSON per user and refreshed from the server. onCreateView keeps the inflated root and calls
 * loadList. loadList binds any cached list, shows the loading block, enqueues the Retrofit request
 * and then replaces the row click listener. A 206 response with items is cached and shown, an
 * empty one shows a message, and any other status or a failure shows a snackbar whose action calls
 * loadList again. onViewCreated makes the fragment's toolbar the activity's action bar and ties it
 * to the activity's navigation drawer.
 */
package com.selnolix.globalachatgratuit.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.RecyclerItemClickListener;
import com.selnolix.globalachatgratuit.adapters.NotificationAdapter;
import com.selnolix.globalachatgratuit.models.Notification;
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
public class ListNotificationFragment extends Fragment {

    /**
     * Last list decoded from the user's cache key; it is replaced only when that key holds a
     * value.
     */
    public ArrayList<Notification> listNotifications = null;
    /**
     * List bound to the adapter: the cached one first, then the server body after a 206 response
     * with items.
     */
    private ArrayList<Notification> notifications;
    public RecyclerView mRecyclerView;
    /**
     * Kept so the next loadList call can detach the previous listener before it adds a new one.
     */
    private RecyclerItemClickListener rowListener;
    public View rootView;

    public ListNotificationFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_notification, container, false);
        mRecyclerView = rootView.findViewById(R.id.notif_list);
        loadList(rootView);
        return rootView;
    }

    private void loadList(final View rootView) {
        LinearLayout block_loading = rootView.findViewById(R.id.block_loading);
        LinearLayout root = rootView.findViewById(R.id.notif_root);
        final TextView message_loading = rootView.findViewById(R.id.messageLoading);
        final ProgressBar loading = rootView.findViewById(R.id.loading);

        SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        final Gson gson = new Gson();

        // The user id comes from the id preference, 0 if absent. It is both the cache key suffix
        // and the request argument; for user 7 the key is listNotifications7.
        long userId = preferences.getLong("id", 0);
        String jsonNotif = preferences.getString("listNotifications"+userId, null);

        if (jsonNotif != null) {
            listNotifications = gson.fromJson(jsonNotif, new TypeToken<ArrayList<Notification>>() {
            }.getType());
            notifications = listNotifications;

            mRecyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(linearLayoutManager);

            NotificationAdapter adapter = new NotificationAdapter(notifications, getContext());
            mRecyclerView.setAdapter(adapter);
        }

        // The spinner shows while the request runs, even when cached rows are already bound.
        block_loading.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);

        final Call<ArrayList<Notification>> notifs = Utils.retrofitBuilder().listNotification(userId);
        notifs.enqueue(new Callback<ArrayList<Notification>>() {
            @Override
            public void onResponse(Call<ArrayList<Notification>> call, Response<ArrayList<Notification>> response) {
                // Only status 206 counts as success; every other code shows the same snackbar as a
                // network failure.
                if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                    ArrayList<Notification> data = response.body();
                    notifications = data;

                    // An empty list hides the RecyclerView and shows a message instead of the
                    // spinner. The cached list is not cleared, so it is drawn again on the next
                    // load.
                    if (notifications.isEmpty()) {
                        mRecyclerView.setVisibility(View.GONE);
                        block_loading.setVisibility(View.VISIBLE);
                        message_loading.setVisibility(View.VISIBLE);
                        message_loading.setText("Aucune notification pour le moment!");
                        loading.setVisibility(View.GONE);
                    } else {
                        // Only non-empty lists are cached, under the same per-user key that is
                        // read at the top of loadList.
                        String jsonNotif = gson.toJson(data);
                        editor.putString("listNotifications" + userId, jsonNotif).apply();
                        editor.commit();

                        mRecyclerView.setHasFixedSize(true);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                        mRecyclerView.setLayoutManager(linearLayoutManager);

                        NotificationAdapter adapter = new NotificationAdapter(notifications, getContext());
                        mRecyclerView.setAdapter(adapter);

                        // notif_root is made visible only here, once a non-empty list has arrived.
                        root.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        block_loading.setVisibility(View.GONE);
                        message_loading.setVisibility(View.GONE);
                        loading.setVisibility(View.GONE);
                    }

                } else {
                    // The loading block stays up and only the spinner is hidden, so any cached
                    // rows remain bound underneath.
                    block_loading.setVisibility(View.VISIBLE);
                    message_loading.setVisibility(View.GONE);

                    // The indefinite snackbar's action reruns loadList on the stored root, which
                    // reads the cache and sends the request again.
                    Snackbar.make(rootView, "Erreur de chargement des notifications, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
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
            public void onFailure(Call<ArrayList<Notification>> call, Throwable t) {
                block_loading.setVisibility(View.VISIBLE);
                message_loading.setVisibility(View.GONE);

                Snackbar.make(rootView, "Erreur de chargement des notifications, Vérifiez votre connexion internet", Snackbar.LENGTH_INDEFINITE)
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

        // Each retry calls loadList again, so removing the stored listener before adding a new one
        // keeps a single click listener on the list. The listener is attached at once, before the
        // request answers.
        mRecyclerView.removeOnItemTouchListener(rowListener);
        mRecyclerView.addOnItemTouchListener(rowListener =
                new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                    }
                })
        );
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment layout must contain a toolbar, and the host must be an AppCompatActivity
        // for the casts below to hold.
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // The drawer belongs to the activity's layout, not the fragment's, so it is looked up
        // through getActivity().
        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                getActivity(), drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Registering the toggle lets drawer slides animate the toolbar icon. syncState then sets
        // that icon to match the drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Notifications");
    }

}
