package com.selnolix.globalachatgratuit.utils;

/**
 * Configuration class for the project.
 *
 */
public class config {

    public static final String FIREBASE_URL = "https://app-database.example";
}
