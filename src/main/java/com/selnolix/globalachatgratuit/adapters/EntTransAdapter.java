/*
 * Keeps one TransactionEntreprise per row. onCreateViewHolder inflates ent_trans_row into a
 * Holder, which finds its three views once. onBindViewHolder then hands the item at the position
 * to Holder.bind, which fills the logo, name and total. Row ids come from the merchant's id.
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
import com.selnolix.globalachatgratuit.models.TransactionEntreprise;

import java.util.ArrayList;

/**
 * Lists per-merchant totals as grid cells with the merchant's logo, name and total. Taps are
 * handled by the hosting fragments.
 */
public class EntTransAdapter  extends RecyclerView.Adapter<EntTransAdapter.Holder> {

    /**
     * The constructor replaces this with the caller's own list, not a copy, so later changes the
     * caller makes to that list reach this adapter.
     */
    ArrayList<TransactionEntreprise> transactions=new ArrayList<>();

    public EntTransAdapter(ArrayList<TransactionEntreprise> transactions, Context context) {

        // A null list becomes empty, so getItemCount gives 0 and the list shows no rows.
        if(transactions == null){
            this.transactions = new ArrayList<>();
        }
        else {
            this.transactions = transactions;
        }

    }


    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false: the parent only supplies the layout params, because the
        // RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ent_trans_row,parent,false);

        return new Holder(v);
    }


    @Override
    public void onBindViewHolder(Holder holder, int position) {

        final TransactionEntreprise currentTransaction= transactions.get(position);

        holder.bind(currentTransaction);

    }



    @Override
    public long getItemId(int position) {
        // A total has no id of its own; it stands for one merchant.
        return transactions.get(position).getEntreprise().getId();
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }


    public static class Holder extends RecyclerView.ViewHolder {

        ImageView logo;
        TextView nom;
        TextView solde;


        public Holder(View itemView) {
            super(itemView);


            logo=itemView.findViewById(R.id.logo);
            nom = itemView.findViewById(R.id.nom);
            solde = itemView.findViewById(R.id.solde);


        }

        public void bind(TransactionEntreprise currentTransaction) {

            // An empty photo loads the bundled logo. Otherwise the URL is loaded, with the same
            // logo as the fallback Glide shows when it is given a null model.
            if (currentTransaction.getEntreprise().getPhoto().isEmpty())
                Glide.with(logo.getContext()).load(R.mipmap.logo_gag)
                        .fallback(R.mipmap.logo_gag).into(logo);
            else
                Glide.with(logo.getContext()).load(currentTransaction.getEntreprise().getPhoto())
                        .fallback(R.mipmap.logo_gag).into(logo);

            nom.setText(currentTransaction.getEntreprise().getNom());
            // The total is a float: 1500 shows as "1500.0 F CFA".
            solde.setText(currentTransaction.getSolde() + " F CFA");

        }

    }

}
