/*
 * Describes a transfer to one Commerce as an amount, a period bounded by start and end dates, a
 * creation date and a state. All dates are strings, so this class neither parses them nor checks
 * that the start comes before the end. Fields default to 0, empty strings and a fresh Commerce.
 */
package com.selnolix.globalachatgratuit.models;

public class Virement {
    private long id = 0;
    private float montant = 0;
    private String dateDebut = "";
    private String dateFin = "";
    private String dateCreated = "";
    /**
     * The admin tests read attente for a transfer that has been sent, and validé once the admin
     * confirms it.
     */
    private String etat = "";
    private Commerce entreprise = new Commerce();

    public Virement() {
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

    public String getDateDebut() {
        return dateDebut;
    }

    public void setDateDebut(String dateDebut) {
        this.dateDebut = dateDebut;
    }

    public String getDateFin() {
        return dateFin;
    }

    public void setDateFin(String dateFin) {
        this.dateFin = dateFin;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getEtat() {
        return etat;
    }

    public void setEtat(String etat) {
        this.etat = etat;
    }

    public Commerce getEntreprise() {
        return entreprise;
    }

    public void setEntreprise(Commerce entreprise) {
        this.entreprise = entreprise;
    }
}
