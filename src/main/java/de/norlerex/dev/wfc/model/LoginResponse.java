package de.norlerex.dev.wfc.model;

import com.google.gson.annotations.SerializedName;

/**
 * Server response carrying the login payload.
 */
public class LoginResponse extends Response {

    @SerializedName("login")
    private Login login;

    public Login getLogin() {
        return login;
    }

}
