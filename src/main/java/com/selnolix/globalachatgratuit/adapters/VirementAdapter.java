/*
 * Shows transfers in a RecyclerView using the virement_row layout: merchant logo and name, amount,
 * period, status and creation date. The adapter reads the caller's list by position, and the
 * nested Holder refills one row on each bind. The logo and status follow the same patterns as
 * TransactionAdapter, but keyed on the enterprise and on etat.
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
import com.selnolix.globalachatgratuit.models.Virement;

import java.util.ArrayList;

public class VirementAdapter extends RecyclerView.Adapter<VirementAdapter.Holder> {
    ArrayList<Virement> virements = new ArrayList<>();

    /**
     * The list is stored by reference. A null list is replaced by an empty one, so getItemCount
     * returns 0.
     */
    public VirementAdapter(ArrayList<Virement> virements, Context context) {
        if (virements == null)
            this.virements = new ArrayList<>();
        else
            this.virements = virements;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.virement_row, parent, false);
        Holder holder = new Holder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int i) {
        Virement currentVirement = virements.get(i);
        holder.bind(currentVirement);
    }

    @Override
    public long getItemId(int position) {
        // Item ids come from each transfer's getId, not from its position.
        return virements.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return virements.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        ImageView marchandphoto;
        TextView marchand;
        TextView montant;
        TextView dateDebut;
        TextView dateFin;
        TextView etat;
        TextView dateCreated;

        public Holder(View itemView) {
            super(itemView);
            marchandphoto = itemView.findViewById(R.id.marchand_photo);
            marchand = itemView.findViewById(R.id.marchand);
            montant = itemView.findViewById(R.id.montant);
            dateDebut = itemView.findViewById(R.id.dateDebut);
            dateFin = itemView.findViewById(R.id.dateFin);
            etat = itemView.findViewById(R.id.etat);
            dateCreated = itemView.findViewById(R.id.dateCreated);
        }

        public void bind(Virement currentVirement) {
            // Both branches go through Glide, so a reused row always gets a new request. An empty
            // photo shows the bundled logo, and the fallback applies only to a null model.
            if (currentVirement.getEntreprise().getPhoto().isEmpty())
                Glide.with(marchandphoto.getContext()).load(R.mipmap.logo_gag)
                        .fallback(R.mipmap.logo_gag).into(marchandphoto);
            else
                Glide.with(marchandphoto.getContext()).load(currentVirement.getEntreprise().getPhoto())
                    .fallback(R.mipmap.logo_gag).into(marchandphoto);
            marchand.setText(currentVirement.getEntreprise().getNom());
            // Unlike the transaction rows, no trailing space follows "F CFA".
            montant.setText(currentVirement.getMontant() + " F CFA");
            // Prefixes make a range: dates "1/2" and "5/2" read "Du 1/2" and "Au 5/2". The dates
            // are shown exactly as stored.
            dateFin.setText("Au " + currentVirement.getDateFin());
            dateDebut.setText("Du " + currentVirement.getDateDebut());
            dateCreated.setText(currentVirement.getDateCreated());
            // Only an exact "attente" is reworded; every other etat, including "validé", is shown
            // as received.
            if (currentVirement.getEtat().equals("attente"))
                etat.setText("En attente");
            else
                etat.setText(currentVirement.getEtat());
        }
    }
}
