/*
 * Records a PIN reset request as a code, a state string and the User who asked, with an id of 0
 * until set. The user field starts as a fresh empty User, so getUser returns non-null unless null
 * is passed in.
 */
package com.selnolix.globalachatgratuit.models;

public class ResetPin {
    private long id = 0;
    private String code = "";
    private String etat = "";
    private User user = new User();

    public ResetPin() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getEtat() {
        return etat;
    }

    public void setEtat(String etat) {
        this.etat = etat;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
