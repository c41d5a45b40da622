/*
 * Describes a promotion by its title, description, image and creation date, each a string that
 * starts empty, so a fresh instance never returns null. The image and the date are stored exactly
 * as given, with no parsing or lookup in this class, and the id stays 0 until it is set.
 */
package com.selnolix.globalachatgratuit.models;

public class Promotion {
    private long id = 0;
    private String titre = "";
    private String description = "";
    private String image = "";
    private String dateCreated = "";

    public Promotion() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitre() {
        return titre;
    }

    public void setTitre(String titre) {
        this.titre = titre;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }
}
