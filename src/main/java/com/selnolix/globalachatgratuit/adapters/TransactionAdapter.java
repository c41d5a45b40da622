/*
 * Shows transactions in a RecyclerView using the trans_row layout, with the user's photo and name,
 * merchant, amount, balance, status and creation date. The adapter reads the caller's list by
 * position, and the nested Holder fills one row per bind. Unlike the row in TransListAdapter, this
 * row has no hidden blocks and no status colour.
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
import com.selnolix.globalachatgratuit.models.Transaction;

import java.util.ArrayList;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.Holder> {
    ArrayList<Transaction> transactions = new ArrayList<>();

    /**
     * The list is kept by reference; a null list becomes an empty one, so the view shows zero
     * rows.
     */
    public TransactionAdapter(ArrayList<Transaction> transactions, Context context) {
        if (transactions == null)
            this.transactions = new ArrayList<>();
        else
            this.transactions = transactions;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.trans_row, parent, false);
        Holder holder = new Holder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int i) {
        Transaction currentTransaction = transactions.get(i);
        holder.bind(currentTransaction);
    }

    @Override
    public long getItemId(int position) {
        // Returns the transaction's id rather than the position.
        return transactions.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        ImageView logoUser;
        TextView nomMarchand;
        TextView nomUser;
        TextView montant;
        TextView etat;
        TextView solde;
        TextView dateCreated;

        /**
         * The views are found once per inflated row, and bind reuses these references.
         */
        public Holder(View itemView) {
            super(itemView);
            logoUser = itemView.findViewById(R.id.user_photo);
            nomUser = itemView.findViewById(R.id.user);
            nomMarchand = itemView.findViewById(R.id.marchand);
            montant = itemView.findViewById(R.id.montant);
            solde = itemView.findViewById(R.id.solde);
            etat = itemView.findViewById(R.id.etat);
            dateCreated = itemView.findViewById(R.id.dateCreated);
        }

        public void bind(Transaction currentTransaction) {
            // An empty photo still goes through Glide, loading the bundled logo. A new request on
            // the same view replaces any request left from the row's previous transaction, so no
            // older image arrives late.
            if (currentTransaction.getUser().getPhoto().isEmpty())
                Glide.with(logoUser.getContext()).load(R.mipmap.logo_gag)
                        .fallback(R.mipmap.logo_gag).into(logoUser);
            else
                Glide.with(logoUser.getContext()).load(currentTransaction.getUser().getPhoto())
                    .fallback(R.mipmap.logo_gag).into(logoUser);
            if (currentTransaction.getUser().getNom() == null) {
                nomUser.setText(currentTransaction.getUser().getTelephone());
            } else {
                // If prenom is null, concatenation prints "null" after the name, e.g. "Ba null".
                nomUser.setText(currentTransaction.getUser().getNom() + " " + currentTransaction.getUser().getPrenom());
            }
            nomMarchand.setText(currentTransaction.getEntreprise().getNom());
            montant.setText(currentTransaction.getMontant() + " F CFA ");
            solde.setText(currentTransaction.getSolde() + " F CFA ");
            // Only "attente", "validé" and "annulé" are mapped, matched exactly with their
            // accents. Any other status is shown as received.
            if (currentTransaction.getStatut().equals("attente")) {
                etat.setText("En attente");
            }
            else if (currentTransaction.getStatut().equals("validé")) {
                etat.setText("Validé");
            }
            else if (currentTransaction.getStatut().equals("annulé")) {
                etat.setText("Annulé");
            }
            else {
                etat.setText(currentTransaction.getStatut());
            }
            // The date string is shown exactly as the model holds it, with no formatting.
            dateCreated.setText(currentTransaction.getDateCreated());
        }
    }
}
