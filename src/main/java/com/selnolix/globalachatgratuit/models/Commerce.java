/*
 * Data holder for one merchant: contact details, description, photo URL, position, rebate rates,
 * distance, state and its promotions. Each field starts at zero, an empty string or an empty list,
 * so a field that is never set reads as that default instead of null. The rates are held as
 * strings, while the coordinates are floats.
 */
package com.selnolix.globalachatgratuit.models;

import java.util.ArrayList;

public class Commerce {
    private long id = 0;
    private String nom = "";
    private String telephone = "";
    private String categorie = "";
    private String siege = "";
    private String description = "";
    private String email = "";
    private String siteWeb = "";
    private String facebook = "";
    private String photo = "";
    /**
     * The coordinates are floats that default to 0.
     */
    private float latitude = 0;
    private float longitude = 0;
    /**
     * The rates are strings here, unlike the float tauxMin and tauxMax that ProfilMarchandFragment
     * reads from preferences.
     */
    private String tauxMin = "";
    private String tauxMax = "";
    /**
     * Holds whatever is set; nothing in this class computes it.
     */
    private double distance = 0;
    private String etat = "";
    /**
     * Starts as an empty list, so getPromotions returns a list unless setPromotions was given
     * null.
     */
    private ArrayList<Promotion> promotions = new ArrayList<>();

    public Commerce() {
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

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getCategorie() {
        return categorie;
    }

    public void setCategorie(String categorie) {
        this.categorie = categorie;
    }

    public String getSiege() {
        return siege;
    }

    public void setSiege(String siege) {
        this.siege = siege;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSiteWeb() {
        return siteWeb;
    }

    public void setSiteWeb(String siteWeb) {
        this.siteWeb = siteWeb;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public String getTauxMin() {
        return tauxMin;
    }

    public void setTauxMin(String tauxMin) {
        this.tauxMin = tauxMin;
    }

    public String getTauxMax() {
        return tauxMax;
    }

    public void setTauxMax(String tauxMax) {
        this.tauxMax = tauxMax;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getEtat() {
        return etat;
    }

    public void setEtat(String etat) {
        this.etat = etat;
    }

    /**
     * Returns the list it holds, so changes made through it change this object.
     */
    public ArrayList<Promotion> getPromotions() {
        return promotions;
    }

    /**
     * Keeps the given list by reference.
     */
    public void setPromotions(ArrayList<Promotion> promotions) {
        this.promotions = promotions;
    }
}
