/*
 * Holds a user's identity, contact and account details as strings, with a numeric id that starts
 * at 0. Other models embed a fresh User by default, so this class has to be constructible with no
 * arguments. Each setter stores what it is given, including null, without any checks.
 */
package com.selnolix.globalachatgratuit.models;

public class User {
    private long id = 0;
    /**
     * Unlike every other string here, nom starts as null. A fresh User, or one embedded by default
     * in another model, therefore returns null from getNom, and callers must handle that case
     * before using the name.
     */
    private String nom = null;
    private String prenom = "";
    private String email = "";
    private String password = "";
    private String type = "";
    private String convention = "";
    private String code = "";
    /**
     * The telephone is kept as text, so leading zeros and formatting stay exactly as they were
     * given.
     */
    private String telephone = "";
    private String photo = "";
    private String phoneID = "";

    public User() {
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

    public String getPrenom() {
        return prenom;
    }

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConvention() {
        return convention;
    }

    public void setConvention(String convention) {
        this.convention = convention;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPhoneID() {
        return phoneID;
    }

    public void setPhoneID(String phoneID) {
        this.phoneID = phoneID;
    }
}
