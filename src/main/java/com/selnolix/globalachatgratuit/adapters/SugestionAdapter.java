/*
 * Fills merchant suggestion rows with the merchant name, the contact number, the author, the state
 * and the creation date, each with a French label where one is set. The given list is kept as is,
 * or replaced by an empty one when null.
 */
package com.selnolix.globalachatgratuit.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.models.Sugestion;

import java.util.ArrayList;

public class SugestionAdapter  extends RecyclerView.Adapter<SugestionAdapter.Holder> {

    ArrayList<Sugestion> sugestions=new ArrayList<>();

    public SugestionAdapter(ArrayList<Sugestion> sugestions, Context context) {

        if(sugestions == null){
            this.sugestions = new ArrayList<>();
        }
        else {
            this.sugestions = sugestions;
        }

    }


    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sugestion_row,parent,false);

        return new Holder(v);
    }


    @Override
    public void onBindViewHolder(Holder holder, int position) {

        final Sugestion currentSugestion= sugestions.get(position);

        holder.bind(currentSugestion);



    }



    @Override
    public long getItemId(int position) {
        // Each item id is the suggestion's id.
        return sugestions.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return sugestions.size();
    }


    public static class Holder extends RecyclerView.ViewHolder {

        TextView auteur;
        TextView dateCreated;
        TextView etat ;
        TextView nom;
        TextView contact;



        public Holder(View itemView) {
            super(itemView);


            auteur=itemView.findViewById(R.id.auteur);
            dateCreated = itemView.findViewById(R.id.dateCreated);
            etat = itemView.findViewById(R.id.etat);
            nom = itemView.findViewById(R.id.nom);
            // The contact number goes into the view whose id is telephone.
            contact = itemView.findViewById(R.id.telephone);


        }

        public void bind(Sugestion currentSugestion) {

            nom.setText("Nom du Marchand: "+currentSugestion.getNom());
            contact.setText(currentSugestion.getNumero());
            auteur.setText("Poposée par: "+currentSugestion.getUser().getNom()+" "+currentSugestion.getUser().getPrenom());

            // Only the state "attente" is turned into "En attente", and any other state is shown
            // as received. A null state throws here, because equals is called on it.
            if(currentSugestion.getEtat().equals("attente")){
                etat.setText("En attente");
            }
            else {
                etat.setText(currentSugestion.getEtat());
            }

            // The date is shown as received after a "Le: " prefix.
            dateCreated.setText("Le: "+currentSugestion.getDateCreated());



        }

    }

}
