/*
 * Models one device as read from and written to JSON through Gson: each annotated field maps to
 * the key in its @SerializedName, and the unannotated fields further down map by their own names
 * under Gson's default policy. Most members are plain accessors. The others derive results from
 * the stored data: search matching on the number, a joined display string, case-insensitive checks
 * of the option and category text, and a plausibility check over the attached codes. The code list
 * and the allowed options are created lazily on first get. A transient callback lets a view
 * register itself so that the codes display can be refreshed from the model.
 */
package de.norlerex.dev.wfc.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import de.norlerex.dev.wfc.gui.other.SearchItem;
import de.norlerex.dev.wfc.interfaces.callbacks.ISimpleCallback;
import de.norlerex.dev.wfc.other.WfcApplicationKt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Device {

    public final static String BINDING_CLASSNAME = "Device";

    @SerializedName("no")
    private String no;
    @SerializedName("category")
    private String category;
    @SerializedName("id")
    private int id;
    @SerializedName("type")
    private String type;
    @SerializedName("option")
    private String option;
    @SerializedName("location")
    private String location;
    @SerializedName("codes")
    private List<Code> codes;
    @SerializedName("date")
    private Calendar date;
    @SerializedName("additionalLocation")
    private String additionalLocation;
    @SerializedName("extendedType")
    private String extendedType;
    @SerializedName("endCertificate")
    private String endCertificate;
    @SerializedName("clusterNo")
    private String clusterNo;
    @SerializedName("batchNo")
    private String batchNo;
    /**
     * Kept boxed so that an absent JSON value stays null and differs from false; isRequiresPhoto
     * reads null as true, and setRequiresPhoto takes a primitive, so after any call the field can
     * no longer be null.
     */
    @SerializedName("requiresPhoto")
    private Boolean requiresPhoto;
    @SerializedName("allowedChanges")
    private String allowedChanges;
    @SerializedName("serviceProvider")
    private String serviceProvider;
    @SerializedName("loadProfile")
    private String loadProfile;
    @SerializedName("maxIdenticalNotifiableDevices")
    private Integer maxIdenticalNotifiableDevices;
    @SerializedName("realPower")
    private String realPower;
    @SerializedName("remark")
    private String remark;
    @SerializedName("installedPower")
    private String installedPower;
    @SerializedName("allowedOptions")
    private List<Option> allowedOptions;
    @SerializedName("commandGroup")
    private String commandGroup;
    @SerializedName("contactingType")
    private String contactingType;
    @SerializedName("password")
    private String password;
    @SerializedName("systemType")
    private String systemType;
    @SerializedName("installType")
    private InstallType installType;
    @SerializedName("voltageFactor")
    private Double voltageFactor;
    @SerializedName("currentFactor")
    private Double currentFactor;
    @SerializedName("contactMaking")
    private String contactMaking;
    @SerializedName("amperage")
    private String amperage;
    @SerializedName("voltage")
    private String voltage;
    @SerializedName("serialNo")
    private String serialNo;
    @SerializedName("ownerNo")
    private String ownerNo;
    @SerializedName("profileType")
    private String profileType;
    @SerializedName("hazardousArea")
    private Boolean hazardousArea;
    @SerializedName("impulseTransmitter")
    private Boolean impulseTransmitter;
    @SerializedName("encoder")
    private Boolean encoder;
    @SerializedName("cpValue")
    private String cpValue;
    @SerializedName("nominalPower")
    private Double nominalPower;
    @SerializedName("measuredPressure")
    private Double measuredPressure;
    @SerializedName("noteLoadProfile")
    private String noteLoadProfile;
    @SerializedName("timeStartup")
    private Calendar timeStartup;
    @SerializedName("modemPhone")
    private String modemPhone;
    @SerializedName("modemTime")
    private String modemTime;
    /**
     * The JSON key is dataLoggerValue while the field and its accessors spell it dataloggerValue;
     * only the annotation ties them together, so changing the annotation changes which key is
     * read.
     */
    @SerializedName("dataLoggerValue")
    private Double dataloggerValue;
    @SerializedName("quantityTransformerVb")
    private Double quantityTransformerVb;
    @SerializedName("quantityTransformerVn")
    private Double quantityTransformerVn;
    @SerializedName("modemIp")
    private String modemIp;
    @SerializedName("branchLevelType")
    private String branchLevelType;
    @SerializedName("role")
    private String role;
    @SerializedName("meteringType")
    private String meteringType;
    @SerializedName("revisionNo")
    private String revisionNo;
    @SerializedName("superiorMeterNo")
    private String superiorMeterNo;
    @SerializedName("ownDevice")
    private Boolean ownDevice;
    @SerializedName("otherDevce")
    private String otherDevce;
    @SerializedName("tarifAssignment")
    private String tarifAssignment;
    /**
     * Filled from the key catId; as a primitive it stays 0 when the key is missing, and the class
     * offers no setter for it.
     */
    @SerializedName("catId")
    private int categoryId;
    /**
     * Primitive, so a missing key leaves it false, unlike requiresPhoto, which reads a missing
     * value as true.
     */
    @SerializedName("requiresInput")
    private boolean requiresInput;
    private List<DeviceLocation> deviceLocations;
    private String serverId;
    private String costsBplGateway;
    private String pin;
    private String firstConfigPin;
    private String userName;

    private String yearOfConstruction;
    private String yearOfCalibration;

    /**
     * Nur für die App, nicht im JSON enthalten
     */
    private transient ISimpleCallback<Void> reloadCodes = null;

    /**
     * Public no-arg constructor, so Gson can create instances through it and the default values of
     * fields whose keys are absent stay in place.
     */
    public Device() {
    }

    public String getNo() {
        return no;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Lower-cases only the number, not the filter, so the caller must pass an already lower-cased
     * filter for a case-insensitive search; a null number never matches. Example: number "AB12"
     * with filter "b1" gives true, with filter "B1" false.
     */
    public boolean contains(String filter) {
        if(no == null) {
            return false;
        }

        return no.toLowerCase().contains(filter);
    }

    /**
     * Uses the same test as contains and wraps the number in a SearchItem on a match; otherwise it
     * returns null, so callers must check the result.
     */
    public SearchItem getSearchItem(String filter, Context context) {
        if(no != null && no.toLowerCase().contains(filter)) {
            return new SearchItem(no, context);
        }

        return null;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getOption() {
        return option;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Creates an empty list when none was deserialized or set, so it never returns null; the
     * returned list is the stored one, so anything the caller adds stays on the device.
     */
    public List<Code> getCodes() {
        if (codes == null) {
            codes = new ArrayList<>();
        }

        return codes;
    }

    public String getYearOfConstruction() {
        return yearOfConstruction;
    }

    public String getYearOfCalibration() {
        return yearOfCalibration;
    }

    public void setYearOfConstruction(String yearOfConstruction) {
        this.yearOfConstruction = yearOfConstruction;
    }

    public void setYearOfCalibration(String yearOfCalibration) {
        this.yearOfCalibration = yearOfCalibration;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Logs only when an already set number changes to a different value; the first assignment from
     * null and re-setting the same value are not logged. The new value, null included, is always
     * stored.
     */
    public void setNo(String no) {
        if (this.no != null && !this.no.equals(no)) {
            WfcApplicationKt.debugLogJava(this, "Changed Device.no from " + this.no + " to " + no);
        }

        this.no = no;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Stores the reference as given; passing null makes the next getCodes create a fresh empty
     * list, and areAllCodesPlausible treats null as plausible.
     */
    public void setCodes(List<Code> codes) {
        this.codes = codes;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public String getAdditionalLocation() {
        return additionalLocation;
    }

    public void setAdditionalLocation(String additionalLocation) {
        this.additionalLocation = additionalLocation;
    }

    public String getExtendedType() {
        return extendedType;
    }

    public void setExtendedType(String extendedType) {
        this.extendedType = extendedType;
    }

    public String getEndCertificate() {
        return endCertificate;
    }

    public void setEndCertificate(String endCertificate) {
        this.endCertificate = endCertificate;
    }

    public String getClusterNo() {
        return clusterNo;
    }

    public void setClusterNo(String clusterNo) {
        this.clusterNo = clusterNo;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    /**
     * A missing value counts as required: null and true both give true, and only an explicit false
     * gives false.
     */
    public boolean isRequiresPhoto() {
        return requiresPhoto == null || requiresPhoto;

    }

    public void setRequiresPhoto(boolean requiresPhoto) {
        this.requiresPhoto = requiresPhoto;
    }

    public boolean isRequiresInput() {
        return requiresInput;
    }

    public void setRequiresInput(boolean requiresInput) {
        this.requiresInput = requiresInput;
    }

    public String getAllowedChanges() {
        return allowedChanges;
    }

    public void setAllowedChanges(String allowedChanges) {
        this.allowedChanges = allowedChanges;
    }

    public String getServiceProvider() {
        return serviceProvider;
    }

    public void setServiceProvider(String serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public String getLoadProfile() {
        return loadProfile;
    }

    public void setLoadProfile(String loadProfile) {
        this.loadProfile = loadProfile;
    }

    public Integer getMaxIdenticalNotifiableDevices() {
        return maxIdenticalNotifiableDevices;
    }

    public void setMaxIdenticalNotifiableDevices(Integer maxIdenticalNotifiableDevices) {
        this.maxIdenticalNotifiableDevices = maxIdenticalNotifiableDevices;
    }

    public String getRealPower() {
        return realPower;
    }

    public void setRealPower(String realPower) {
        this.realPower = realPower;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getInstalledPower() {
        return installedPower;
    }

    public void setInstalledPower(String installedPower) {
        this.installedPower = installedPower;
    }

    /**
     * Same lazy creation as getCodes: never null, and the caller receives the stored list itself.
     */
    public List<Option> getAllowedOptions() {
        if (allowedOptions == null) {
            allowedOptions = new ArrayList<>();
        }

        return allowedOptions;
    }

    public void setAllowedOptions(List<Option> allowedOptions) {
        this.allowedOptions = allowedOptions;
    }

    public String getCommandGroup() {
        return commandGroup;
    }

    public void setCommandGroup(String commandGroup) {
        this.commandGroup = commandGroup;
    }

    public String getContactingType() {
        return contactingType;
    }

    public void setContactingType(String contactingType) {
        this.contactingType = contactingType;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSystemType() {
        return systemType;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }

    public InstallType getInstallType() {
        return installType;
    }

    public void setInstallType(InstallType installType) {
        this.installType = installType;
    }

    public Double getVoltageFactor() {
        return voltageFactor;
    }

    public void setVoltageFactor(Double voltageFactor) {
        this.voltageFactor = voltageFactor;
    }

    public Double getCurrentFactor() {
        return currentFactor;
    }

    public void setCurrentFactor(Double currentFactor) {
        this.currentFactor = currentFactor;
    }

    public String getContactMaking() {
        return contactMaking;
    }

    public void setContactMaking(String contactMaking) {
        this.contactMaking = contactMaking;
    }

    public String getAmperage() {
        return amperage;
    }

    public void setAmperage(String amperage) {
        this.amperage = amperage;
    }

    public String getVoltage() {
        return voltage;
    }

    public void setVoltage(String voltage) {
        this.voltage = voltage;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getOwnerNo() {
        return ownerNo;
    }

    public void setOwnerNo(String ownerNo) {
        this.ownerNo = ownerNo;
    }

    public String getProfileType() {
        return profileType;
    }

    public void setProfileType(String profileType) {
        this.profileType = profileType;
    }

    public Boolean getHazardousArea() {
        return hazardousArea;
    }

    public void setHazardousArea(Boolean hazardousArea) {
        this.hazardousArea = hazardousArea;
    }

    public Boolean getImpulseTransmitter() {
        return impulseTransmitter;
    }

    public void setImpulseTransmitter(Boolean impulseTransmitter) {
        this.impulseTransmitter = impulseTransmitter;
    }

    public Boolean getEncoder() {
        return encoder;
    }

    public void setEncoder(Boolean encoder) {
        this.encoder = encoder;
    }

    public String getCpValue() {
        return cpValue;
    }

    public void setCpValue(String cpValue) {
        this.cpValue = cpValue;
    }

    public Double getNominalPower() {
        return nominalPower;
    }

    public void setNominalPower(Double nominalPower) {
        this.nominalPower = nominalPower;
    }

    public Double getMeasuredPressure() {
        return measuredPressure;
    }

    public void setMeasuredPressure(Double measuredPressure) {
        this.measuredPressure = measuredPressure;
    }

    public String getNoteLoadProfile() {
        return noteLoadProfile;
    }

    public void setNoteLoadProfile(String noteLoadProfile) {
        this.noteLoadProfile = noteLoadProfile;
    }

    public Calendar getTimeStartup() {
        return timeStartup;
    }

    public void setTimeStartup(Calendar timeStartup) {
        this.timeStartup = timeStartup;
    }

    public String getModemPhone() {
        return modemPhone;
    }

    public void setModemPhone(String modemPhone) {
        this.modemPhone = modemPhone;
    }

    public String getModemTime() {
        return modemTime;
    }

    public void setModemTime(String modemTime) {
        this.modemTime = modemTime;
    }

    public Double getDataloggerValue() {
        return dataloggerValue;
    }

    public void setDataloggerValue(Double dataloggerValue) {
        this.dataloggerValue = dataloggerValue;
    }

    public Double getQuantityTransformerVb() {
        return quantityTransformerVb;
    }

    public void setQuantityTransformerVb(Double quantityTransformerVb) {
        this.quantityTransformerVb = quantityTransformerVb;
    }

    public Double getQuantityTransformerVn() {
        return quantityTransformerVn;
    }

    public void setQuantityTransformerVn(Double quantityTransformerVn) {
        this.quantityTransformerVn = quantityTransformerVn;
    }

    public String getModemIp() {
        return modemIp;
    }

    public void setModemIp(String modemIp) {
        this.modemIp = modemIp;
    }

    public String getBranchLevelType() {
        return branchLevelType;
    }

    public void setBranchLevelType(String branchLevelType) {
        this.branchLevelType = branchLevelType;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getMeteringType() {
        return meteringType;
    }

    public void setMeteringType(String meteringType) {
        this.meteringType = meteringType;
    }

    public String getRevisionNo() {
        return revisionNo;
    }

    public void setRevisionNo(String revisionNo) {
        this.revisionNo = revisionNo;
    }

    public String getSuperiorMeterNo() {
        return superiorMeterNo;
    }

    public void setSuperiorMeterNo(String superiorMeterNo) {
        this.superiorMeterNo = superiorMeterNo;
    }

    public Boolean getOwnDevice() {
        return ownDevice;
    }

    public void setOwnDevice(Boolean ownDevice) {
        this.ownDevice = ownDevice;
    }

    public String getOtherDevce() {
        return otherDevce;
    }

    public void setOtherDevce(String otherDevce) {
        this.otherDevce = otherDevce;
    }

    public String getTarifAssignment() {
        return tarifAssignment;
    }

    public void setTarifAssignment(String tarifAssignment) {
        this.tarifAssignment = tarifAssignment;
    }

    /**
     * A null number or category appears as the text null. Example: number "123" with no category
     * gives "Gerät: 123 null".
     */
    @Override
    public String toString() {
        return "Gerät: " + this.getNo() + " " + this.getCategory();
    }

    /**
     * Joins category, type, number, location and additional location with ", ", skipping null
     * parts. Every part after the category is added with a leading separator, so when the category
     * is null the text would start with ", " and the first two characters are cut. Example:
     * category null, type "T", number "7" builds ", T, 7" and returns "T, 7"; with all parts null
     * the result is an empty string.
     */
    public String getFullString() {
        String fulltext = "";
        if (category != null) fulltext += "" + this.category;
        if (type != null) fulltext += ", " + this.type;
        if (no != null) fulltext += ", " + this.no;
        if (location != null) fulltext += ", " + this.location;
        if (additionalLocation != null) fulltext += ", " + this.additionalLocation;
        if (fulltext.indexOf(", ") == 0) {
            fulltext = fulltext.substring(2);
        }

        return fulltext;
    }

    /**
     * Calls the registered callback with null if one is set, otherwise does nothing. The callback
     * is transient, so a device rebuilt from JSON has none until setReloadCodes is called again.
     */
    public void reloadCodesViewIfAvailable() {
        if(reloadCodes != null) {
            reloadCodes.onCall(null);
        }
    }

    /**
     * Replaces any earlier callback; passing null switches the refresh off.
     */
    public void setReloadCodes(ISimpleCallback<Void> reloadCodes) {
        this.reloadCodes = reloadCodes;
    }

    /**
     * The option checks compare the whole option text against a fixed label, ignoring case, and
     * return false when no option is set.
     */
    public boolean isOptionEinbau() {
        return option != null && option.equalsIgnoreCase("einbau");
    }

    public boolean isOptionNoAction() {
        return option != null && option.equalsIgnoreCase("Keine Aktion");
    }

    public boolean isOptionAblesung() {
        return option != null && option.equalsIgnoreCase("ablesung");
    }

    public boolean isOptionAusbau() {
        return option != null && option.equalsIgnoreCase("ausbau");
    }

    public String getCostsBplGateway() {
        return costsBplGateway;
    }

    public void setCostsBplGateway(String costsBplGateway) {
        this.costsBplGateway = costsBplGateway;
    }

    /**
     * Reads the field directly instead of calling getCodes, so no list is created here. A null or
     * empty list counts as plausible; otherwise the loop returns false at the first code whose
     * isPlausible is false.
     */
    public boolean areAllCodesPlausible() {
        if(codes == null || codes.isEmpty()) {
            return true;
        }

        for(Code code : codes) {
            if(!code.isPlausible()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Unlike the code list, this list is not created lazily: it returns null until
     * setDeviceLocation has stored a list or Gson has filled the field.
     */
    public List<DeviceLocation> getDeviceLocations() {
        return deviceLocations;
    }

    /**
     * Stores the given reference as the location list; null is accepted and then returned by
     * getDeviceLocations.
     */
    public void setDeviceLocation(List<DeviceLocation> deviceLocations) {
        this.deviceLocations = deviceLocations;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getFirstConfigPin() {
        return firstConfigPin;
    }

    public void setFirstConfigPin(String firstConfigPin) {
        this.firstConfigPin = firstConfigPin;
    }

    /**
     * Gives the same result as isOptionEinbau for every option value.
     */
    public boolean isInstalltion() {
        return (option != null) && option.equalsIgnoreCase("einbau");
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getCategoryId() {
        return categoryId;
    }

    /**
     * The category checks compare the whole category text, ignoring case, and are false for a null
     * category.
     */
    public boolean isCategoryWandler() {
        return category != null && category.equalsIgnoreCase("Wandler");
    }

    public boolean isCategoryZaehler() {
        return category != null && category.equalsIgnoreCase("Zähler");
    }
}
