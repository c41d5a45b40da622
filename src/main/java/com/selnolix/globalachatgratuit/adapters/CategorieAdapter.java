/*
 * Binds a list of Categorie objects to rows of R.layout.categorie_row, one label per row, through
 * Holder.bind. The adapter keeps the list it was given, not a copy, so its owner can change that
 * list and then notify the adapter.
 */
package com.selnolix.globalachatgratuit.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.models.Categorie;

import java.util.ArrayList;

/**
 * Lists the merchant categories by label. Taps (rename) are handled by ListCategorieFragment.
 */
public class CategorieAdapter  extends RecyclerView.Adapter<CategorieAdapter.Holder> {

    ArrayList<Categorie> categories=new ArrayList<>();

    public CategorieAdapter(ArrayList<Categorie> categories, Context context) {

        // A null list becomes an empty one, so getItemCount returns 0. The cached list parses to
        // null when it was stored as "".
        if(categories == null){
            this.categories = new ArrayList<>();
        }
        else {
            this.categories = categories;
        }

    }


    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.categorie_row,parent,false);

        return new Holder(v);
    }


    @Override
    public void onBindViewHolder(Holder holder, int position) {

        // RecyclerView passes a position from 0 to getItemCount minus one.
        final Categorie currentCategorie= categories.get(position);

        holder.bind(currentCategorie);

    }



    /**
     * The ids come from the category id; RecyclerView uses them only when stable ids are turned on
     * with setHasStableIds(true).
     */
    @Override
    public long getItemId(int position) {
        return categories.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }


    public static class Holder extends RecyclerView.ViewHolder {

        TextView libelle;


        public Holder(View itemView) {
            super(itemView);


            libelle=itemView.findViewById(R.id.libelle);


        }

        /**
         * Only the label is shown; the id is reached only through getItemId.
         */
        public void bind(Categorie currentCategorie) {

            libelle.setText(currentCategorie.getLibelle());

        }

    }

}
