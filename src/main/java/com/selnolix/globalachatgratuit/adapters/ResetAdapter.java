/*
 * Fills PIN reset request rows with the user's full name, the phone, the request's state text as
 * received and the user's photo. The given list is kept as is, or replaced by an empty one when
 * null, and rows get no click handling.
 */
package com.selnolix.globalachatgratuit.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.models.ResetPin;

import java.util.ArrayList;

public class ResetAdapter  extends RecyclerView.Adapter<ResetAdapter.Holder> {

    /**
     * The constructor replaces this initial list, and a non-null argument is shared with the
     * caller rather than copied.
     */
    ArrayList<ResetPin> resets=new ArrayList<>();

    public ResetAdapter(ArrayList<ResetPin> resets, Context context) {

        if(resets == null){
            this.resets = new ArrayList<>();
        }
        else {
            this.resets = resets;
        }

    }


    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.resetpin_row,parent,false);

        return new Holder(v);
    }


    @Override
    public void onBindViewHolder(Holder holder, int position) {

        final ResetPin currentReset= resets.get(position);

        holder.bind(currentReset);

    }



    @Override
    public long getItemId(int position) {
        // Each item id is the reset request's id.
        return resets.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return resets.size();
    }


    public static class Holder extends RecyclerView.ViewHolder {

        TextView nom;
        TextView telephone;

        TextView etat ;

        ImageView photo;


        public Holder(View itemView) {
            super(itemView);


            nom=itemView.findViewById(R.id.nom);
            telephone = itemView.findViewById(R.id.telephone);
            etat = itemView.findViewById(R.id.etat);

            photo = itemView.findViewById(R.id.user_photo);


        }

        public void bind(ResetPin currentReset) {

            // The last name and the first name are joined by a single space.
            nom.setText(currentReset.getUser().getNom()+" "+currentReset.getUser().getPrenom());
            telephone.setText(currentReset.getUser().getTelephone());
            // The state string is shown without any translation, unlike in the suggestion rows.
            etat.setText(currentReset.getEtat());


            // The photo loads only when the URL is non-empty. The person icon is the fallback, and
            // what a row, maybe reused from another user, shows again when there is no photo.
            if(!currentReset.getUser().getPhoto().isEmpty()){
                Glide.with(photo.getContext()).load(currentReset.getUser().getPhoto()).fallback(R.drawable.ic_person_black_24dp).into(photo);
            }
            else {
                Glide.clear(photo);
                photo.setImageResource(R.drawable.ic_person_black_24dp);
            }



        }

    }

}
