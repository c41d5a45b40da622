/*
 * Represents one purchase by a User at a Commerce, with the amount and solde as floats, a status
 * string and a creation date kept as text. Defaults are 0, empty strings and fresh objects, so a
 * new instance holds no nulls. No arithmetic happens here, so solde is whatever value the caller
 * sets and is never derived from montant.
 */
package com.selnolix.globalachatgratuit.models;

public class Transaction {
    private long id = 0;
    private float montant = 0;
    private float solde = 0;
    /**
     * In the admin tests, a merchant's sales read back from the server carry values such as
     * attente while pending and annulé once cancelled.
     */
    private String statut = "";
    private String dateCreated = "";
    private User user = new User();
    private Commerce entreprise = new Commerce();

    public Transaction() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public float getMontant() {
        return montant;
    }

    public void setMontant(float montant) {
        this.montant = montant;
    }

    public float getSolde() {
        return solde;
    }

    public void setSolde(float solde) {
        this.solde = solde;
    }

    public String getStatut() {
        return statut;
    }

    public void setStatut(String statut) {
        this.statut = statut;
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

    public Commerce getEntreprise() {
        return entreprise;
    }

    public void setEntreprise(Commerce entreprise) {
        this.entreprise = entreprise;
    }
}
