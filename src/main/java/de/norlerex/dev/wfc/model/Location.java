/*
 * Models a Gson-mapped postal address with a nested Street and serves both display formatting and
 * text search over it. The string getters turn null fields into empty strings, so formatting and
 * search code can lowercase and concatenate name, zip code and country without null checks. Search
 * comes in two forms, unfiltered and gated by SearchFlags. Each form matches city and zip code
 * here and delegates the street name, number and option to the matching Street method.
 */
package de.norlerex.dev.wfc.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import de.norlerex.R;
import de.norlerex.dev.wfc.gui.other.SearchItem;
import de.norlerex.dev.wfc.gui.other.SearchLabel;

import java.util.ArrayList;
import java.util.List;

public class Location {

    @SerializedName("street")
    private Street street;

    @SerializedName("zipCode")
    private String zipCode;

    @SerializedName("name")
    private String name;

    @SerializedName("country")
    private String country;

    @SerializedName("coordinates")
    private Coordinates coordinates;

    /**
     * Not read by either address string, which take the house number from the street.
     */
    private String no;

    /**
     * Liefert den formatierten Address String für die Adresse
     */
    public String getAddressString() {
        // Number and option are joined without a space, and the country comes before the zip code:
        // street Main, no 5, option a, country DE, zip 12345, name Town gives "Main 5a " then a
        // line break and "DE 12345 Town".
        return street.getName() + " " + street.getNo() + street.getOption() + " \n" + getCountry() + " " + getZipCode() + " " + getName();
    }

    public String getWellFormedAddressString() {
        // Same data without the country and with a space before the option, so the example above
        // gives "Main 5 a" on one line and "12345 Town" on the next.
        return street.getName() + " " + street.getNo() + " " + street.getOption() + "\n" + getZipCode() + " " + getName();
    }

    /**
     * hilfsmethode der versucht den zipCode der adresse in einen int zu casten
     * wenn das nicht geht wird 0 zurückgegeben
     */
    public int getZipCodeAsInt(){
        try {
            // Any parse failure returns 0 rather than a partial number; this includes an empty zip
            // code and one with letters, such as 12345a.
            return Integer.parseInt(getZipCode());
        }
        catch (Exception e){
            return 0;
        }

    }

    /**
     * Only the fields are lowercased, not searchString, so callers must pass lowercase text for
     * matching to ignore case; an empty string matches every location.
     */
    public boolean contains(String searchString) {
        return  getName().toLowerCase().contains(searchString)
                || getZipCode().toLowerCase().contains(searchString)
                || street.contains(searchString);
    }

    /**
     * City and zip code count only when their flag is set; the street part is always asked and
     * applies its own flags.
     */
    public boolean contains(String searchString, SearchFlags searchFlags) {
        return  (searchFlags.isCityRequired() && getName().toLowerCase().contains(searchString))
                || (searchFlags.isZipCodeRequired() && getZipCode().toLowerCase().contains(searchString))
                || street.contains(searchString,searchFlags);
    }

    /**
     * Builds one label per matching field, in the order city, zip code, then the street's labels.
     * It uses the same checks as the flagged contains, so any location for which that returns true
     * yields at least one label.
     */
    public List<SearchLabel> getSearchLabels(String searchString, SearchFlags searchFlags, Context context) {
        List<SearchLabel> labels = new ArrayList<>();

        if(searchFlags.isCityRequired() && getName().toLowerCase().contains(searchString)){
            SearchLabel searchLabel = new SearchLabel(R.string.search_flag_city, context);
            searchLabel.addItem(new SearchItem(getName(), context));
            labels.add(searchLabel);
        }

        if(searchFlags.isZipCodeRequired() && getZipCode().toLowerCase().contains(searchString)){
            SearchLabel searchLabel = new SearchLabel(R.string.search_flag_zip_code, context);
            searchLabel.addItem(new SearchItem(getZipCode(), context));
            labels.add(searchLabel);
        }

        labels.addAll(street.getSearchLabels(searchString,searchFlags, context));

        return labels;
    }

    /**
     * Unflagged counterpart that checks every field, mirroring contains(String) in both the checks
     * and the label order.
     */
    public List<SearchLabel> getSearchLabels(String searchString, Context context) {
        List<SearchLabel> labels = new ArrayList<>();

        if(getName().toLowerCase().contains(searchString)){
            SearchLabel searchLabel = new SearchLabel(R.string.search_flag_city, context);
            searchLabel.addItem(new SearchItem(getName(), context));
            labels.add(searchLabel);
        }

        if(getZipCode().toLowerCase().contains(searchString)){
            SearchLabel searchLabel = new SearchLabel(R.string.search_flag_zip_code, context);
            searchLabel.addItem(new SearchItem(getZipCode(), context));
            labels.add(searchLabel);
        }

        labels.addAll(street.getSearchLabels(searchString, context));

        return labels;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public Street getStreet() {
        return street;
    }

    public String getZipCode() {
        return zipCode == null ? "" : zipCode;
    }

    public String getCountry() {
        return country == null ? "" : country;
    }

    public String getNo() {
        return no == null ? "" : no;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setStreet(Street street) {
        this.street = street;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public void setNo(String no) {
        this.no = no;
    }

    @Override
    public String toString() {
        return getAddressString();
    }
}
