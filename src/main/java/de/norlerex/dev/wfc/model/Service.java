package de.norlerex.dev.wfc.model;

import com.google.gson.annotations.SerializedName;

public class Service {

    @SerializedName("name")
    private String name;

    @SerializedName("copyright")
    private String copyright;

    /**
     * Primitive int, so a missing key reads as 0 while the string fields stay null.
     */
    @SerializedName("apiVersion")
    private int apiVersion;

    @SerializedName("minAppVersion")
    private String minAppVersion;

    @SerializedName("latestAppVersion")
    private String latestAppVersion;

    @SerializedName("backendVersion")
    private String backendVersion;

    public String getName() {
        return name;
    }

    public String getCopyright() {
        return copyright;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public String getMinAppVersion() {
        return minAppVersion;
    }

    public String getLatestAppVersion() {
        return latestAppVersion;
    }

    public String getBackendVersion() {
        return backendVersion;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public void setApiVersion(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setMinAppVersionn(String minAppVersion) {
        this.minAppVersion = minAppVersion;
    }

    public void setLatestAppVersion(String latestAppVersion) {
        this.latestAppVersion = latestAppVersion;
    }

    public void setBackendVersion(String backendVersion) {
        this.backendVersion = backendVersion;
    }
}
