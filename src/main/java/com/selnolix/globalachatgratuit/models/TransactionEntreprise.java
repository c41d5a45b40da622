/*
 * Pairs a Commerce with a single float solde, starting at 0 and a fresh Commerce. Unlike the other
 * models in this package, it has no id field.
 */
package com.selnolix.globalachatgratuit.models;

public class TransactionEntreprise {
    private float solde = 0;
    private Commerce entreprise = new Commerce();

    public TransactionEntreprise() {
    }

    public float getSolde() {
        return solde;
    }

    public void setSolde(float solde) {
        this.solde = solde;
    }

    public Commerce getEntreprise() {
        return entreprise;
    }

    public void setEntreprise(Commerce entreprise) {
        this.entreprise = entreprise;
    }
}
