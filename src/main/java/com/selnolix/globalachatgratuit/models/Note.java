/*
 * Holds one rating with its comment, tying a User to the Commerce being rated. Every field starts
 * at 0, an empty string or a fresh default object, so a new instance returns no nulls until a
 * setter is given one. No check is made on the rating, so any float value is accepted as is.
 */
package com.selnolix.globalachatgratuit.models;

public class Note {
    private long id = 0;
    private float note = 0;
    private String commentaire = "";
    private User user = new User();
    private Commerce entreprise = new Commerce();

    public Note() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public float getNote() {
        return note;
    }

    public void setNote(float note) {
        this.note = note;
    }

    public String getCommentaire() {
        return commentaire;
    }

    public void setCommentaire(String commentaire) {
        this.commentaire = commentaire;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Commerce getEntreprise() {
        return entreprise;
    }

    public void setEntreprise(Commerce entreprise) {
        this.entreprise = entreprise;
    }
}
