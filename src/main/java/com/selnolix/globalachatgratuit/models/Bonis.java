/*
 * Holds a single float amount that starts at zero, with a plain getter and setter.
 */
package com.selnolix.globalachatgratuit.models;

public class Bonis {
    private float montant = 0;

    public Bonis() {
    }

    public float getMontant() {
        return montant;
    }

    public void setMontant(float montant) {
        this.montant = montant;
    }
}
