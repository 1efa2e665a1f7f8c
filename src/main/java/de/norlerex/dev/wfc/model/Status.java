/*
 * Gson-mapped status with one message, null when the answer carries none.
 */
package de.norlerex.dev.wfc.model;

import com.google.gson.annotations.SerializedName;

/**
 * Status part of a server answer; error bodies carry the text shown to the user in message.
 */
public class Status {

    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
