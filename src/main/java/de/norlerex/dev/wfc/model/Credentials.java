/*
 * Login body that Gson serializes into username and password. There are no getters, so the values
 * are read only through serialization.
 */
package de.norlerex.dev.wfc.model;

import com.google.gson.annotations.SerializedName;

/**
 * Login request body: the user's name and password, sent as JSON to the login endpoint.
 */
public class Credentials {

    @SerializedName("username")
    private final String username;

    @SerializedName("password")
    private final String password;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
