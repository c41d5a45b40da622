/*
 * Adapts a list of Notification objects to rows of R.layout.notification_row, each filled by
 * Holder.bind. The list is kept by reference, so its owner can change it and then notify the
 * adapter. Item ids are the notification ids.
 */
package com.selnolix.globalachatgratuit.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.models.Notification;

import java.util.ArrayList;

/**
 * Lists notifications with message, date and whether they were read. Unread ones are in bold.
 */
public class NotificationAdapter  extends RecyclerView.Adapter<NotificationAdapter.Holder> {

    ArrayList<Notification> notifications=new ArrayList<>();

    public NotificationAdapter(ArrayList<Notification> notifications, Context context) {

        // A null list becomes an empty one, so getItemCount returns 0.
        if(notifications == null){
            this.notifications = new ArrayList<>();
        }
        else {
            this.notifications = notifications;
        }

    }


    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_row,parent,false);

        return new Holder(v);
    }


    @Override
    public void onBindViewHolder(Holder holder, int position) {

        final Notification currentNotification= notifications.get(position);

        holder.bind(currentNotification);

    }



    @Override
    public long getItemId(int position) {
        // Taking the id from the notification keeps a row's identity when stable ids are turned
        // on.
        return notifications.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }


    public static class Holder extends RecyclerView.ViewHolder {

        TextView message;
        TextView dateCreated;
        TextView etat ;


        public Holder(View itemView) {
            super(itemView);


            message=itemView.findViewById(R.id.message);
            dateCreated = itemView.findViewById(R.id.dateCreated);
            etat = itemView.findViewById(R.id.etat);


        }

        /**
         * Both the read style and the unread style are set in full, because a recycled holder
         * keeps the bold typeface and background of the row it showed last. getEtat must not be
         * null, since equals is called on it.
         */
        public void bind(Notification currentNotification) {

            message.setText(currentNotification.getMessage());
            // The date string is shown as received, after the "Le: " prefix.
            dateCreated.setText("Le: "+currentNotification.getDateCreated());

            // Only the raw state "non lu" counts as unread. Every other state is shown as read.
            if(currentNotification.getEtat().equals("non lu")){
                etat.setText("Non lue");
                etat.setBackgroundResource(R.color.bd);
                message.setTypeface(null, Typeface.BOLD);
            }
            else {
                etat.setText("Lue");
                etat.setBackgroundResource(R.color.b);
                message.setTypeface(null, Typeface.NORMAL);
            }

        }

    }

}
