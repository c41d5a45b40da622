/*
 * Carries one notification's message, type, state and creation date, all kept as plain strings
 * that start empty, plus a numeric id that starts at 0. Nothing here parses or checks these
 * values, so the date and state are exactly as consistent as whatever code sets them.
 */
package com.selnolix.globalachatgratuit.models;

public class Notification {
    private long id = 0;
    private String message = "";
    private String type = "";
    private String etat = "";
    private String dateCreated = "";

    public Notification() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEtat() {
        return etat;
    }

    public void setEtat(String etat) {
        this.etat = etat;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }
}
