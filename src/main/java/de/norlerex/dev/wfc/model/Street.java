/*
 * Holds a Gson-mapped street name, house number and option, and supports display, number parsing
 * and text search on them. The getters replace null with an empty string, so search code can
 * lowercase and concatenate without null checks, while toString reads the fields directly and
 * leaves out blank parts. Location delegates its street matching and labels to the methods here,
 * under the same flag rules.
 */
package de.norlerex.dev.wfc.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import de.norlerex.R;
import de.norlerex.dev.wfc.gui.other.SearchItem;
import de.norlerex.dev.wfc.gui.other.SearchLabel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Street {

    @SerializedName("name")
    private String name;

    @SerializedName("no")
    private String no;

    @SerializedName("option")
    private String option;

    public int getNoAsInt() {
        // Goes through getNo, so a null number yields 0.
        return tryToCast(getNo());
    }

    /**
     * hilfsmethode die recursiv einen String in einen int wandelt, im fehlerfall wird der letzte char des strings gelöscht
     * im nächsten durchlauf und so fort. Immer so lange bis nichts mehr übrig ist. dann wird 0 zurückgeliefert.
     */
    private int tryToCast(String toCast){
        // Trims from the end, so only a leading number survives: "12a" fails, then "12" parses to
        // 12; "a12" shrinks to "a1", "a", then "" and returns 0. The recursion makes at most one
        // call per character.
        if(toCast.length() > 0) {
            try {
                return Integer.parseInt(toCast);
            } catch (Exception e) {
               return tryToCast(toCast.substring(0, toCast.length() - 1));
            }
        }
        else{
            return 0;
        }
    }

    /**
     * Matches the lowercased fields against searchString unchanged, so the caller supplies
     * lowercase text.
     */
    public boolean contains(String searchString) {
        return  getName().toLowerCase().contains(searchString)
                || getNo().toLowerCase().contains(searchString)
                || getOption().toLowerCase().contains(searchString);
    }

    public boolean contains(String searchString, SearchFlags searchFlags) {
        // The street number flag covers both the number and the option, so a search for a letter
        // suffix matches only when isStreetNoRequired is set.
        return  (searchFlags.isStreetRequired() && getName().toLowerCase().contains(searchString))
                || (searchFlags.isStreetNoRequired() && (getNo().toLowerCase().contains(searchString) || getOption().toLowerCase().contains(searchString)));
    }

    public List<SearchLabel> getSearchLabels(String searchString, SearchFlags searchFlags, Context context) {
        List<SearchLabel> labels = new ArrayList<>();

        if(searchFlags.isStreetRequired() && getName().toLowerCase().contains(searchString)){
            SearchLabel searchLabel = new SearchLabel(R.string.search_flag_street, context);
            searchLabel.addItem(new SearchItem(getName(), context));
            labels.add(searchLabel);
        }

        if(searchFlags.isStreetNoRequired() && (getNo().toLowerCase().contains(searchString) || getOption().toLowerCase().contains(searchString))){
            SearchLabel searchLabel = new SearchLabel(R.string.search_flag_street_no, context);
            // The label text joins number and option without a space, so 12 and a give 12a.
            searchLabel.addItem(new SearchItem(getNo() + getOption(), context));
            labels.add(searchLabel);
        }

        return labels;
    }

    /**
     * Unflagged form of the checks above, with the same label order and text.
     */
    public List<SearchLabel> getSearchLabels(String searchString, Context context) {
        List<SearchLabel> labels = new ArrayList<>();

        if(getName().toLowerCase().contains(searchString)){
            SearchLabel searchLabel = new SearchLabel(R.string.search_flag_street, context);
            searchLabel.addItem(new SearchItem(getName(), context));
            labels.add(searchLabel);
        }

        if(getNo().toLowerCase().contains(searchString) || getOption().toLowerCase().contains(searchString)){
            SearchLabel searchLabel = new SearchLabel(R.string.search_flag_street_no, context);
            searchLabel.addItem(new SearchItem(getNo() + getOption(), context));
            labels.add(searchLabel);
        }

        return labels;
    }

    public String getName() {
        // Returning an empty string for null lets every caller use the result directly.
        return Objects.requireNonNullElse(name, "");
    }

    public String getNo() {
        return Objects.requireNonNullElse(no, "");
    }

    public String getOption() {
        return Objects.requireNonNullElse(option, "");
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public void setOption(String option) {
        this.option = option;
    }

    @Override
    public String toString(){
        // Reads the raw fields and drops a blank number or option together with its space. The
        // name is always kept, so a null name with number 5 gives a space followed by 5.
        String street = name == null ? "" : name;
        if(no != null && !no.isBlank()){
            street = street + " " + no;
        }
        if(option != null && !option.isBlank()){
            street = street + " " + option;
        }

        return street;
    }
}
