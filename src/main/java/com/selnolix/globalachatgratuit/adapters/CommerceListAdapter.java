/*
 * Fills merchant rows in a RecyclerView with a logo, name, head office, distance and a status
 * icon. What the icon means depends on the user type stored in the "gag_preferences" shared
 * preferences. Admins see an activated or deactivated icon taken from the merchant's state. Other
 * users see a star taken from a rating cached in those preferences. When nothing is cached, the
 * row shows an empty star, asks the server and caches the answer, so later binds skip the request.
 * Row clicks and long clicks are taken without any action.
 */
package com.selnolix.globalachatgratuit.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.models.Commerce;
import com.selnolix.globalachatgratuit.models.Note;
import com.selnolix.globalachatgratuit.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommerceListAdapter  extends RecyclerView.Adapter<CommerceListAdapter.Holder> {

    /**
     * The constructor replaces this initial list. A non-null argument is kept by reference, not
     * copied, so changes the caller makes to it show up here.
     */
    ArrayList<Commerce> commerces=new ArrayList<>();

    public CommerceListAdapter(ArrayList<Commerce> commerces, Context context) {

        if(commerces == null){
            this.commerces = new ArrayList<>();
        }
        else {
            this.commerces = commerces;
        }

    }


    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.commerce_row,parent,false);

        return new Holder(v);
    }


    @Override
    public void onBindViewHolder(Holder holder, int position) {

        final Commerce currentCommerce= commerces.get(position);

        holder.bind(currentCommerce);

        // The empty listener still makes each row clickable. Returning true from the long-click
        // listener marks the long press as handled.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

    }



    @Override
    public long getItemId(int position) {
        // Each item id is the merchant's id.
        return commerces.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return commerces.size();
    }


    /**
     * Caches the row's views once, so that bind only sets their content on each reuse.
     */
    public static class Holder extends RecyclerView.ViewHolder {

        ImageView logo;
        ImageView favori;

        TextView nom;
        TextView distance;
        TextView siege ;

        LinearLayout localisation;


        public Holder(View itemView) {
            super(itemView);


            logo=itemView.findViewById(R.id.logo);
            nom = itemView.findViewById(R.id.nom);
            distance = itemView.findViewById(R.id.distance);
            siege = itemView.findViewById(R.id.siege);
            favori = itemView.findViewById(R.id.favori);
            localisation = itemView.findViewById(R.id.localisation);


        }

        public void bind(Commerce currentCommerce) {


            // The logo loads only for a non-empty URL. Otherwise the row, maybe reused from another
            // merchant, drops that load and shows the layout's default logo again.
            if(!currentCommerce.getPhoto().isEmpty()){
                Glide.with(logo.getContext()).load(currentCommerce.getPhoto()).fallback(R.drawable.side_nav_bar).into(logo);
            }
            else {
                Glide.clear(logo);
                logo.setImageResource(R.mipmap.logo_gag);
            }

            nom.setText(currentCommerce.getNom());
            siege.setText(currentCommerce.getSiege());

            Log.e("azerty",""+currentCommerce.getDistance()+"----"+currentCommerce.getNom());

            // A distance of 0 hides the location line and 1 shows "Non précisé". Any other value
            // is printed between "Situé à " and " km".
            if(currentCommerce.getDistance() == 0){

                localisation.setVisibility(View.GONE);
            }
            else if(currentCommerce.getDistance() == 1){

                localisation.setVisibility(View.VISIBLE);
                distance.setText("Non précisé");
            }else {

                localisation.setVisibility(View.VISIBLE);
                distance.setText("Situé à "+currentCommerce.getDistance()+" km");
            }


            final SharedPreferences preferences = itemView.getContext().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE) ;
            final SharedPreferences.Editor editor = preferences.edit();
            final Gson gson=new Gson();

            // The user id falls back to 0 when none is stored. The cache key is then built with
            // that 0.
            final Long userId = preferences.getLong("id", 0);

            // The type falls back to an empty string, so a missing type takes the non-admin
            // branch.
            if(preferences.getString("type", "").equals("admin")){

                // Any state other than exactly "activé" shows the cancel icon.
                if(currentCommerce.getEtat().equals("activé")){
                    favori.setImageResource(R.drawable.ic_check_circle_black_24dp);
                }
                else {
                    favori.setImageResource(R.drawable.ic_cancel_black_24dp);
                }
            }
            else{

                // The cache key joins "note", the user id and the merchant id. User 7 and merchant
                // 42 give "note742".
                String jsonNote = preferences.getString("note"+userId+currentCommerce.getId(), null);

                if(jsonNote != null){

                    Note note= gson.fromJson(jsonNote, new TypeToken<Note>() { }.getType());

                    // A rating above 2.5 gives a full star. A rating of 2.5 or less gives a half
                    // star.
                    if(note.getNote() > 2.5f){

                        favori.setImageResource(R.drawable.ic_star_black_24dp);
                    }
                    else{

                        favori.setImageResource(R.drawable.ic_star_half_black_24dp);
                    }

                }
                else {

                    // The empty star goes up before the request so that a recycled row drops the
                    // previous merchant's star while it waits.
                    favori.setImageResource(R.drawable.ic_star_border_black_24dp);

                    Call<Note> checkNote = Utils.retrofitBuilder().checkNote(currentCommerce.getId(), userId);
                    // The row may show another merchant when the answer comes: its star is then left alone
                    final int position = getAdapterPosition();

                    checkNote.enqueue(new Callback<Note>() {
                        @Override
                        public void onResponse(Call<Note> call, Response<Note> response) {

                            // Only a 206 answer is read as a rating. The cache write below runs
                            // even when the row has moved on, using the user and merchant ids from
                            // the response body.
                            if(response.code() == HttpURLConnection.HTTP_PARTIAL){

                                if(getAdapterPosition() != position){
                                    // Another merchant's row by now
                                }
                                else if(response.body().getNote() > 2.5f){
                                    favori.setImageResource(R.drawable.ic_star_black_24dp);
                                }
                                else{
                                    favori.setImageResource(R.drawable.ic_star_half_black_24dp);
                                }

                                String jsonNote = gson.toJson(response.body());
                                editor.putString("note"+response.body().getUser().getId()+response.body().getEntreprise().getId(), jsonNote).apply();
                                editor.commit();
                            }
                            else if(getAdapterPosition() == position){

                                favori.setImageResource(R.drawable.ic_star_border_black_24dp);
                            }

                        }

                        @Override
                        public void onFailure(Call<Note> call, Throwable t) {

                            if(getAdapterPosition() == position)
                                favori.setImageResource(R.drawable.ic_star_border_black_24dp);
                        }
                    });
                }


                favori.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                    }
                });
            }



        }

    }

}
