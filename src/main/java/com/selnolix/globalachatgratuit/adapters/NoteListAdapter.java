/*
 * Fills review rows with the reviewer's photo, the name and phone, a word label derived from the
 * numeric rating and the comment text. The given list is kept as is, or replaced by an empty one
 * when null, and rows get no click handling.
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
import com.selnolix.globalachatgratuit.models.Note;

import java.util.ArrayList;

public class NoteListAdapter extends RecyclerView.Adapter<NoteListAdapter.Holder> {

    ArrayList<Note> notes=new ArrayList<>();

    public NoteListAdapter(ArrayList<Note> notes, Context context) {

        if(notes == null){
            this.notes = new ArrayList<>();
        }
        else {
            this.notes = notes;
        }

    }


    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.note_row,parent,false);

        return new Holder(v);
    }


    @Override
    public void onBindViewHolder(Holder holder, int position) {

        Note currentNote= notes.get(position);

        holder.bind(currentNote);



    }



    @Override
    public long getItemId(int position) {
        // Each item id is the review's id.
        return notes.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }


    /**
     * Holds the four views of a review row, looked up once per inflated row.
     */
    public static class Holder extends RecyclerView.ViewHolder {

        ImageView logoUser;

        TextView nomUser;
        TextView note ;
        TextView commentaire;



        public Holder(View itemView) {
            super(itemView);

            logoUser = itemView.findViewById(R.id.drawer_avatar);
            nomUser = itemView.findViewById(R.id.nameUser);
            note = itemView.findViewById(R.id.note);
            commentaire = itemView.findViewById(R.id.comment);

        }

        public void bind(Note currentNote) {

            // The photo loads only when the URL is non-empty. Otherwise the row, maybe reused from
            // another review, shows the layout's default image again.
            if(!currentNote.getUser().getPhoto().isEmpty()){
                Glide.with(logoUser.getContext()).load(currentNote.getUser().getPhoto()).fallback(R.drawable.ic_person_black_24dp).into(logoUser);
            }
            else {
                Glide.clear(logoUser);
                logoUser.setImageResource(R.drawable.ic_person_black_24dp);
            }

            // Shows the last name, the first name and then the phone in parentheses, with a space
            // before the closing parenthesis.
            nomUser.setText(currentNote.getUser().getNom()+" "+currentNote.getUser().getPrenom()+"  ("+currentNote.getUser().getTelephone()+" )");

            // Above 2.5 gives "Bien" and below 1.5 gives "Mauvais" with a coloured background.
            // Anything else gives "Passable", so both 1.5 and 2.5 read "Passable". Those have no
            // background, even in a row reused from a "Mauvais" one.
            if (currentNote.getNote()> 2.5f){

                note.setText("Bien");
                // Resource 0 removes any background left over from a reused "Mauvais" row.
                note.setBackgroundResource(0);
            }

            else if (currentNote.getNote()<1.5f) {

                note.setText("Mauvais");
                note.setBackgroundResource(R.color.bd);
            }else{

                note.setText("Passable");
                note.setBackgroundResource(0);
            }

            // A rating of exactly 5 replaces "Bien" with "Excellent" and keeps the cleared
            // background. This check must stay after the chain above, or that chain would
            // overwrite the label. For example, 3 reads "Bien", 1 "Mauvais", 2 "Passable" and 5
            // "Excellent".
            if(currentNote.getNote() == 5f){

                note.setText("Excellent");
            }

            commentaire.setText(currentNote.getCommentaire());



        }

    }

}
