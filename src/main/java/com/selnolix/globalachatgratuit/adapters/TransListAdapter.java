/*
 * Shows transactions in a RecyclerView, one transaction_row per item, with user, merchant, amount,
 * balance and a coloured status. The adapter keeps the caller's list and reads it only by
 * position. Holder looks up the row's views once, when the row is inflated, and bind refills them
 * each time the row is reused. Which side of the row is hidden comes from a shared preference read
 * at every bind, not from the transaction.
 */
package com.selnolix.globalachatgratuit.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.models.Transaction;

import java.util.ArrayList;

public class TransListAdapter extends RecyclerView.Adapter<TransListAdapter.Holder> {
    ArrayList<Transaction> transactions = new ArrayList<>();

    /**
     * The list is kept by reference, not copied, so later changes appear once the caller notifies
     * the adapter. A null list becomes an empty one, which gives zero rows instead of failing in
     * getItemCount.
     */
    public TransListAdapter(ArrayList<Transaction> transactions, Context context) {
        if (transactions == null)
            this.transactions = new ArrayList<>();
        else
            this.transactions = transactions;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView attach the row itself while the
        // parent's layout params still size it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_row, parent, false);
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
        // The item id is the transaction's own id, not its position, so it follows the transaction
        // when the list is reordered.
        return transactions.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        ImageView logoMarchand;
        ImageView logoUser;
        LinearLayout block_user;
        LinearLayout block_marchand;
        TextView nomMarchand;
        TextView nomUser;
        TextView montant;
        TextView statut;
        TextView solde;

        /**
         * These lookups run once per inflated row; bind only sets contents, which keeps scrolling
         * from searching the view tree again.
         */
        public Holder(View itemView) {
            super(itemView);
            logoUser = itemView.findViewById(R.id.drawer_avatar);
            logoMarchand = itemView.findViewById(R.id.logo);
            nomUser = itemView.findViewById(R.id.nameUser);
            nomMarchand = itemView.findViewById(R.id.nameEntreprise);
            montant = itemView.findViewById(R.id.montant);
            solde = itemView.findViewById(R.id.gain);
            statut = itemView.findViewById(R.id.statut);
            block_marchand = itemView.findViewById(R.id.block_marchand);
            block_user = itemView.findViewById(R.id.block_user);
        }

        public void bind(Transaction currentTransaction) {
            // An unset key yields "", which matches neither value, so both blocks stay as the
            // layout left them. "user" hides the user block and "marchand" hides the merchant
            // block.
            String typeTransaction = itemView.getContext().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE).getString("typeListeTransaction", "");
            if (typeTransaction.equals("user"))
                block_user.setVisibility(View.GONE);
            else if (typeTransaction.equals("marchand"))
                block_marchand.setVisibility(View.GONE);
            // An empty photo skips the load, and getPhoto must not be null here: the row, maybe
            // reused from another transaction, shows the layout's default image again. The fallback
            // image is used only when Glide receives a null model.
            if (!currentTransaction.getUser().getPhoto().isEmpty())
                Glide.with(logoUser.getContext()).load(currentTransaction.getUser().getPhoto())
                        .fallback(R.drawable.ic_person_black_24dp).into(logoUser);
            else {
                Glide.clear(logoUser);
                logoUser.setImageResource(R.drawable.ic_person_black_24dp);
            }
            if (!currentTransaction.getEntreprise().getPhoto().isEmpty())
                Glide.with(logoMarchand.getContext()).load(currentTransaction.getEntreprise().getPhoto())
                        .fallback(R.mipmap.logo_gag).into(logoMarchand);
            else {
                Glide.clear(logoMarchand);
                logoMarchand.setImageResource(R.mipmap.logo_gag);
            }
            // With no nom only the phone is shown; otherwise nom "Ba", prenom "Awa" and phone
            // "123" give "Ba Awa  (123 )", with two spaces before the parenthesis.
            if (currentTransaction.getUser().getNom() == null) {
                nomUser.setText(currentTransaction.getUser().getTelephone());
            } else {
                nomUser.setText(currentTransaction.getUser().getNom() + " " + currentTransaction.getUser().getPrenom() + "  (" + currentTransaction.getUser().getTelephone() + " )");
            }
            nomMarchand.setText(currentTransaction.getEntreprise().getNom());
            // String concatenation prints the value as Java renders it, then appends " F CFA "
            // with a trailing space.
            montant.setText(currentTransaction.getMontant() + " F CFA ");
            solde.setText(currentTransaction.getSolde() + " F CFA ");
            // Only an exact "attente" counts as pending, and an exact "annulé" is labelled
            // "Annulé". Every other status is labelled "Validé"; both use colour b.
            if (currentTransaction.getStatut().equals("attente")) {
                statut.setText("En attente");
                statut.setBackgroundResource(R.color.bd);
            }
            else {
                statut.setText(currentTransaction.getStatut().equals("annulé") ? "Annulé" : "Validé");
                statut.setBackgroundResource(R.color.b);
            }
        }
    }
}
