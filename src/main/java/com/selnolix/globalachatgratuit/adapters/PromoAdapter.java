/*
 * Fills promotion rows with an image, title, creation date and description. The listener set
 * through setOnItemClickListener is kept in a static field, so all instances of the adapter share
 * it. The row listeners installed in onBindViewHolder do nothing and do not call it. The given
 * list is kept as is, or replaced by an empty one when null.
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
import com.selnolix.globalachatgratuit.models.Promotion;

import java.util.ArrayList;

public class PromoAdapter extends RecyclerView.Adapter<PromoAdapter.Holder> {

    ArrayList<Promotion> promotions=new ArrayList<>();

    /**
     * Because the field is static, a later call on any instance replaces the listener for every
     * instance, and the listener outlives the adapter.
     */
    private static OnItemClickListener listener;
    public PromoAdapter(ArrayList<Promotion> promotions, Context context) {

        if(promotions == null){
            this.promotions = new ArrayList<>();
        }
        else {
            this.promotions = promotions;
        }

    }

    public void setOnItemClickListener( PromoAdapter.OnItemClickListener listener){
        PromoAdapter.listener =  listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.promotion_row,parent,false);

        return new Holder(v);
    }


    @Override
    public void onBindViewHolder(Holder holder, int position) {

        final Promotion currentPromotion= promotions.get(position);

        holder.bind(currentPromotion);

        // The empty listener makes the row clickable without any effect. The long-click listener
        // returns true, which marks the long press as handled.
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
        // Each item id is the promotion's id.
        return promotions.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return promotions.size();
    }


    public static class Holder extends RecyclerView.ViewHolder {

        ImageView image;

        TextView titre;
        TextView text_date;
        TextView description ;


        public Holder(View itemView) {
            super(itemView);


            image=itemView.findViewById(R.id.image_promo);
            titre = itemView.findViewById(R.id.titre_promo);
            text_date = itemView.findViewById(R.id.btn_date);
            description = itemView.findViewById(R.id.description_promo);


        }

        public void bind(Promotion currentPromotion) {


            // The image loads only for a non-empty URL. Otherwise the row, maybe reused from another
            // promotion, drops that load and shows the layout's default image again.
            if(!currentPromotion.getImage().isEmpty()){
                // The fallback drawable is shown when Glide gets a null model. An empty URL takes
                // the branch below and shows the same drawable directly.
                Glide.with(image.getContext()).load(currentPromotion.getImage()).fallback(R.drawable.side_nav_bar).into(image);
            }
            else {
                Glide.clear(image);
                image.setImageResource(R.drawable.side_nav_bar);
            }

            titre.setText(currentPromotion.getTitre());
            text_date.setText(currentPromotion.getDateCreated());
            description.setText(currentPromotion.getDescription());



        }

    }

    /**
     * A callback that receives the clicked view and its adapter position.
     */
    public interface OnItemClickListener{
        void onItemClick(View v, int position);
    }

}
