/*
 * Plain data holder for a merchant category, an id and a label, with 0 and an empty string as
 * defaults.
 */
package com.selnolix.globalachatgratuit.models;

public class Categorie {
    private long id = 0;
    private String libelle = "";

    public Categorie() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }
}
