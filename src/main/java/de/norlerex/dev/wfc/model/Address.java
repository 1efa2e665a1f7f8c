/*
 * Holds one address record deserialized from JSON by Gson and builds display strings and search
 * results from it. The name getters turn null into an empty string, which the display and search
 * methods rely on, while company and contact person are null-checked where used. Search methods
 * lowercase only the stored text, so queries must already be lowercase. The flag-aware overloads
 * test only the names the SearchFlags enable and pass the flags to Location. Every method that
 * touches location needs it non-null.
 */
package de.norlerex.dev.wfc.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import de.norlerex.R;
import de.norlerex.dev.wfc.enums.AddressType;
import de.norlerex.dev.wfc.gui.other.SearchItem;
import de.norlerex.dev.wfc.gui.other.SearchLabel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Address {

    @SerializedName("id") private int id;
    @SerializedName("type") private AddressType type;
    @SerializedName("company") private String company;
    @SerializedName("lastName") private String lastName;
    @SerializedName("firstName") private String firstName;
    @SerializedName("location") private Location location;
    @SerializedName("customerNo") private String customerNo;
    @SerializedName("contactPerson") private String contactPerson;
    @SerializedName("phoneNo") private String phoneNo;
    @SerializedName("option") private String option;
    @SerializedName("keyNo") private String keyNo;
    @SerializedName("fields") private List<Field> fields;

    /**
     * Company on its own line when set, then first and last name; missing names become empty, so
     * only a last name B yields " B".
     */
    public String getConsumerString() {
        return (company != null ? (company + " \n") : "") + getFirstName() + " " + getLastName();
    }

    /**
     * Delegates to Location, then strips every literal "null" substring and trims; a null result
     * gives an empty string.
     */
    public String getAddressString() {
        String address = location.getAddressString();
        if (address != null) {
            return address.replace("null", "").trim();
        } else {
            return "";
        }
    }

    /**
     * A null contact person concatenates as "null", which the replace removes, and trim drops the
     * leading newline that remains.
     */
    public String getAddressAndContactPerson() {
        return (contactPerson + "\n" + getAddressString()).replace("null", "").trim();
    }

    /**
     * The contact person line is added only when non-null and non-empty; the location string is
     * used as returned, without null stripping.
     */
    public String getWellFormedAddress() {
        String address = location.getWellFormedAddressString();
        return (contactPerson != null && !contactPerson.isEmpty() ? (contactPerson + "\n" + address) : (address));
    }

    /**
     * Same layout as getConsumerString but with a plain newline after the company; with only
     * company C set it yields "C\n ".
     */
    public String getCompanyAndCompleteName() {
        return (company == null ? "" : company + "\n") + (firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName);
    }

    /**
     * Matches if the query occurs in either name or, per Location.contains, in the location.
     */
    public boolean contains(String query) {
        return (getFirstName().toLowerCase().contains(query)
                || getLastName().toLowerCase().contains(query)
                || location.contains(query));
    }

    public boolean contains(String query, SearchFlags flags) {
        return ((flags.isFirstNameRequired() && getFirstName().toLowerCase().contains(query))
                || (flags.isLastNameRequired() && getLastName().toLowerCase().contains(query))
                || location.contains(query, flags));
    }

    /**
     * Builds a search label with a title for the address type, one child label per matching name,
     * and every label Location returns. Returns null when nothing matched, so callers can skip the
     * address.
     */
    public SearchLabel getSearchLabel(String query, SearchFlags flags, Context context) {
        String title = "";
        // A null type throws here; a type without a case leaves the title empty.
        switch (type) {
            case CONSUMER:
                title = context.getString(R.string.address_type_consumer);
                break;
            case CONTRACT:
                title = context.getString(R.string.address_type_contract);
                break;
            case BILL:
                title = context.getString(R.string.address_type_bill);
                break;
            case PLUMBER:
                title = context.getString(R.string.address_type_plumber);
                break;
            case CUSTOMER:
                title = context.getString(R.string.address_type_customer);
                break;
            case DEVICE:
                title = context.getString(R.string.address_type_device);
                break;
        }
        SearchLabel result = new SearchLabel(title, context);
        boolean addResult = false;

        if (flags.isFirstNameRequired() && getFirstName().toLowerCase().contains(query)) {
            addResult = true;
            SearchLabel label = new SearchLabel(R.string.search_flag_first_name, context);
            label.addItem(new SearchItem(getFirstName(), context));
            result.addLabel(label);
        }
        if (flags.isLastNameRequired() && getLastName().toLowerCase().contains(query)) {
            addResult = true;
            SearchLabel label = new SearchLabel(R.string.search_flag_last_name, context);
            label.addItem(new SearchItem(getLastName(), context));
            result.addLabel(label);
        }
        // Each label Location returns counts as a match, so an empty list adds nothing.
        for(SearchLabel sl : location.getSearchLabels(query, flags, context)) {
            result.addLabel(sl);
            addResult = true;
        }
        return addResult ? result : null;
    }

    /**
     * Same as the flag-aware overload, but both names and the location are always checked.
     */
    public SearchLabel getSearchLabel(String query, Context context) {
        String title = "";
        switch (type) {
            case CONSUMER:
                title = context.getString(R.string.address_type_consumer);
                break;
            case CONTRACT:
                title = context.getString(R.string.address_type_contract);
                break;
            case BILL:
                title = context.getString(R.string.address_type_bill);
                break;
            case PLUMBER:
                title = context.getString(R.string.address_type_plumber);
                break;
            case CUSTOMER:
                title = context.getString(R.string.address_type_customer);
                break;
            case DEVICE:
                title = context.getString(R.string.address_type_device);
                break;
        }
        SearchLabel result = new SearchLabel(title, context);
        boolean addResult = false;

        if (getFirstName().toLowerCase().contains(query)) {
            addResult = true;
            SearchLabel label = new SearchLabel(R.string.search_flag_first_name, context);
            label.addItem(new SearchItem(getFirstName(), context));
            result.addLabel(label);
        }
        if (getLastName().toLowerCase().contains(query)) {
            addResult = true;
            SearchLabel label = new SearchLabel(R.string.search_flag_last_name, context);
            label.addItem(new SearchItem(getLastName(), context));
            result.addLabel(label);
        }
        for(SearchLabel sl : location.getSearchLabels(query, context)) {
            result.addLabel(sl);
            addResult = true;
        }
        return addResult ? result : null;
    }

    public AddressType getType() {
        return type;
    }

    public Location getLocation() {
        return location;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public String getOption() {
        return option;
    }

    public String getCustomerNo() {
        return customerNo;
    }

    public int getId() {
        return id;
    }

    public String getCompany() {
        return company;
    }

    public String getLastName() {
        return (lastName == null) ? "" : lastName;
    }

    public String getFirstName() {
        // Same null-to-empty rule as getLastName, which lets the search methods call toLowerCase
        // without a null check.
        return Objects.requireNonNullElse(firstName, "");
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public String getKeyNo() {
        return keyNo;
    }

    /**
     * Replaces a null list, as left by Gson when the JSON has no fields entry, with an empty list
     * that is kept, so additions through the returned list persist.
     */
    public List<Field> getFields() {
        if (fields == null) {
            fields = new ArrayList<>();
        }
        return fields;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(AddressType type) {
        this.type = type;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setCustomerNo(String customerNo) {
        this.customerNo = customerNo;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public void setKeyNo(String keyNo) {
        this.keyNo = keyNo;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        // Type name and consumer string are joined with no separator; a null type throws.
        return this.type.getName() + getConsumerString();
    }

}
