/*
 * Holds a user's suggestion of a name and a number, together with its state and creation date. The
 * strings default to empty and the user to a fresh User, so a new instance is complete without any
 * setter call.
 */
package com.selnolix.globalachatgratuit.models;

public class Sugestion {
    private long id = 0;
    private String nom = "";
    /**
     * The number is stored as free text, so leading zeros and any spacing are kept, and nothing
     * checks that it is well formed.
     */
    private String numero = "";
    private String etat = "";
    private String dateCreated = "";
    private User user = new User();

    public Sugestion() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getEtat() {
        return etat;
    }

    public void setEtat(String etat) {
        this.etat = etat;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
