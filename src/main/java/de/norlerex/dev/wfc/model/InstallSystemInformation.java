/*
 * Holds one Gson-mapped system information entry: the catalog element under key catId, a string
 * value, its data type and an option list. The constructor wraps an Element and copies the
 * element's data type and option into their own fields, after which getSelectedOption looks up the
 * option item that matches a value.
 */
package de.norlerex.dev.wfc.model;

import com.google.gson.annotations.SerializedName;

import de.norlerex.dev.wfc.enums.DataType;

import java.util.List;

public class InstallSystemInformation {

    @SerializedName("catId")
    private InstallSystemInformationElement installSystemInformationElement;

    @SerializedName("value")
    private String value;

    @SerializedName("dataType")
    private DataType dataType;

    @SerializedName("option")
    private OptionElement option;

    public InstallSystemInformation(Element element){
        // Type and option are taken from the wrapped element once, here; the later setters replace
        // the fields without touching the element.
        this.installSystemInformationElement = new InstallSystemInformationElement(element);
        dataType = installSystemInformationElement.getDataType();
        this.option = installSystemInformationElement.getOption();
    }

    @Override
    public String toString() {
        return installSystemInformationElement.toString();
    }

    public InstallSystemInformationElement getId() {
        return installSystemInformationElement;
    }

    public String getValue() {
        return value;
    }

    public void setId(InstallSystemInformationElement installSystemInformationElement) {
        this.installSystemInformationElement = installSystemInformationElement;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * returns dataType if root defines any
     * if root don't defines datatype, this method will return default type 'STRING'
     */
    public DataType getDataType() {
        // The wrapped element is asked on every call rather than the dataType field, and a null
        // answer from it falls back to STRING.
        return installSystemInformationElement.getDataType() == null ? DataType.STRING : installSystemInformationElement.getDataType();
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public OptionElement getOption() {
        return option;
    }

    public void setOption(OptionElement option) {
        this.option = option;
    }

    /**
     * Scans the option items in list order and returns the first whose value equals the argument;
     * returns null when no option element is set or nothing matches, which includes a null
     * argument, since equals(null) is false.
     */
    public OptionItem getSelectedOption(String value){
        OptionElement optionElement = getOption();
        if(optionElement != null){
            List<OptionItem> optionItemList = optionElement.getOptions();
            for(OptionItem optionItem : optionItemList){
                if(optionItem.getValue().equals(value)){
                    return optionItem;
                }
            }
        }
        return null;
    }
}
