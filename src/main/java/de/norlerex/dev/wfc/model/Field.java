/*
 * Gson-mapped id/value pair; id is 0 and value is null when the JSON omits them.
 */
package de.norlerex.dev.wfc.model;

import com.google.gson.annotations.SerializedName;

/**
 * Additional address field; the id says what the value is (see kotlin/FieldExtensions.kt).
 */
public class Field {

    @SerializedName("id")
    private int id;

    @SerializedName("value")
    private String value;

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
