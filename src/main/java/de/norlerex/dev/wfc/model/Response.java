/*
 * Gson base type for server answers, mapping service and status; either getter returns null when
 * the JSON lacks that part.
 */
package de.norlerex.dev.wfc.model;

import com.google.gson.annotations.SerializedName;

/**
 * Common server answer: the backend's service metadata and a status. Typed answers extend it,
 * and error bodies are read as this class.
 */
public class Response {

    @SerializedName("service")
    private Service service;

    @SerializedName("status")
    private Status status;

    public Service getService() {
        return service;
    }

    public Status getStatus() {
        return status;
    }
}
