/*
 * Carries a search filter: ten Gson-mapped flags that choose which order fields a search compares,
 * plus a list of address types to search. The constructor turns six booleans into that list.
 * Location and Street read the city, zip code, street and street number flags to decide which
 * fields can match and which labels to build. The ten field flags are final and have only getters,
 * so changing one means building a new instance.
 */
package de.norlerex.dev.wfc.model;

import com.google.gson.annotations.SerializedName;

import de.norlerex.dev.wfc.enums.AddressType;

import java.util.ArrayList;
import java.util.List;

public class SearchFlags {

    @SerializedName("searchFlagOrderNo")
    private final boolean orderNoRequired;

    @SerializedName("searchFlagOrderType")
    private final boolean orderTypeRequired;

    @SerializedName("searchFlagBranch")
    private final boolean branchRequired;

    @SerializedName("searchFlagStreet")
    private final boolean streetRequired;

    @SerializedName("searchFlagStreetNo")
    private final boolean streetNoRequired;

    @SerializedName("searchFlagCity")
    private final boolean cityRequired;

    @SerializedName("searchFlagZipCode")
    private final boolean zipCodeRequired;

    @SerializedName("searchFlagFirstName")
    private final boolean firstNameRequired;

    @SerializedName("searchFlagLastName")
    private final boolean lastNameRequired;

    @SerializedName("searchFlagDeviceNo")
    private final boolean deviceNoRequired;

    /**
     * Not final, and it can be null when deserialization creates an instance without running the
     * constructor or the key is absent, which is why it is read through getRequiredAddressTypes.
     */
    @SerializedName("searchFlagAddressType")
    private List<AddressType> requiredAddressTypes;

    /**
     * The last six booleans are not stored as flags. Each true one adds its AddressType to the
     * list in a fixed order, so consumer and bill true give [CONSUMER, BILL], and all false gives
     * an empty list, never null.
     */
    public SearchFlags(boolean orderNoRequired,
                       boolean orderTypeRequired,
                       boolean branchRequired,
                       boolean streetRequired,
                       boolean streetNoRequired,
                       boolean cityRequired,
                       boolean zipCodeRequired,
                       boolean firstNameRequired,
                       boolean lastNameRequired,
                       boolean deviceNoRequired,
                       boolean consumer,
                       boolean contract,
                       boolean bill,
                       boolean plumber,
                       boolean customer,
                       boolean device) {

        this.orderNoRequired = orderNoRequired;
        this.orderTypeRequired = orderTypeRequired;
        this.branchRequired = branchRequired;
        this.streetRequired = streetRequired;
        this.streetNoRequired = streetNoRequired;
        this.cityRequired = cityRequired;
        this.zipCodeRequired = zipCodeRequired;
        this.firstNameRequired = firstNameRequired;
        this.lastNameRequired = lastNameRequired;
        this.deviceNoRequired = deviceNoRequired;

        requiredAddressTypes = new ArrayList<>();

        if(consumer) {
            requiredAddressTypes.add(AddressType.CONSUMER);
        }
        if(contract) {
        requiredAddressTypes.add(AddressType.CONTRACT);
        }
        if(bill) {
        requiredAddressTypes.add(AddressType.BILL);
        }
        if(plumber) {
        requiredAddressTypes.add(AddressType.PLUMBER);
        }
        if(customer) {
        requiredAddressTypes.add(AddressType.CUSTOMER);
        }
        if(device) {
        requiredAddressTypes.add(AddressType.DEVICE);
        }
    }

    public boolean isOrderNoRequired() {
        return orderNoRequired;
    }

    public boolean isOrderTypeRequired() {
        return orderTypeRequired;
    }

    public boolean isBranchRequired() {
        return branchRequired;
    }

    public boolean isStreetRequired() {
        return streetRequired;
    }

    public boolean isStreetNoRequired() {
        return streetNoRequired;
    }

    public boolean isCityRequired() {
        return cityRequired;
    }

    public boolean isZipCodeRequired() {
        return zipCodeRequired;
    }

    public boolean isFirstNameRequired() {
        return firstNameRequired;
    }

    public boolean isLastNameRequired() {
        return lastNameRequired;
    }

    public boolean isDeviceNoRequired() {
        return deviceNoRequired;
    }

    public boolean isAddressRequired(){
        // True when any of the six name or address fields is searched; the order number, order
        // type, branch and device number flags do not count, and neither do the address types.
        return streetRequired
                || streetNoRequired
                || cityRequired
                || zipCodeRequired
                || firstNameRequired
                || lastNameRequired;
    }

    public boolean isAdressTypeRequired(AddressType addressType){
        // Membership test on the lazily created list, so a missing list means that no type is
        // required.
        return getRequiredAddressTypes().contains(addressType);
    }

    public List<AddressType> getRequiredAddressTypes() {
        // Creates and keeps an empty list when none is set; the internal list itself is returned,
        // so additions made by callers show up in later calls.
        if(requiredAddressTypes == null){
            requiredAddressTypes = new ArrayList<>();
        }
        return requiredAddressTypes;
    }
}
