/*
 * Holds two text values, users and marchands, kept as strings. Both start empty, so each getter
 * returns "" unless its setter has stored something else.
 */
package com.selnolix.globalachatgratuit.models;

public class Statistique {
    private String users = "";
    private String marchands = "";

    public Statistique() {
    }

    public String getUsers() {
        return users;
    }

    public void setUsers(String users) {
        this.users = users;
    }

    public String getMarchands() {
        return marchands;
    }

    public void setMarchands(String marchands) {
        this.marchands = marchands;
    }
}
