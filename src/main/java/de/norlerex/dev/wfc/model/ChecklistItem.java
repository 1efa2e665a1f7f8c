/*
 * Models one checklist entry. It is built from an Element, which it wraps as a
 * ChecklistItemElement, and it copies that element's data type and option at construction. The
 * entered value, display type and display text are set later through setters. Reads of the data
 * type, and toString, go back to the wrapped element.
 */
package de.norlerex.dev.wfc.model;

import com.google.gson.annotations.SerializedName;

import de.norlerex.dev.wfc.enums.DataType;
import de.norlerex.dev.wfc.enums.DisplayType;

public class ChecklistItem {
	public final static String BINDING_CLASSNAME = "ChecklistItem";

	@SerializedName("id")
	private int id;

	@SerializedName("catId")
	private ChecklistItemElement checklistItemElement;

	@SerializedName("value")
	private String value;

	@SerializedName("required")
	private boolean required;

	@SerializedName("dataType")
	private DataType dataType;

	@Deprecated
	@SerializedName("option")
	private OptionElement option;

	private DisplayType displayType;
	private String displayText;

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	public DisplayType getDisplayType() {
		return this.displayType;
	}

	public void setDisplayType(DisplayType displayType) {
		this.displayType = displayType;
	}

	/**
	 * Copies the type and option into fields once, here; getOption returns this copy.
	 */
	public ChecklistItem(Element element) {
		checklistItemElement = new ChecklistItemElement(element);
		dataType = checklistItemElement.getDataType();
		option = checklistItemElement.getOption();
	}

	@Override
	public String toString() {
		return checklistItemElement.toString();
	}

	public int getId() {
		return id;
	}

	public ChecklistItemElement getCatId() {
		return checklistItemElement;
	}

	public String getValue() {
		return value;
	}

	public void setId(ChecklistItemElement checklistItemElement) {
		this.checklistItemElement = checklistItemElement;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Reads the wrapped element's type rather than the dataType field, and answers STRING when the
	 * element has none.
	 */
	public DataType getDataType() {
		if (checklistItemElement.getDataType() == null) {
			return DataType.STRING;
		}
		return checklistItemElement.getDataType();
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	@Deprecated
	public OptionElement getOption() {
		return option;
	}

	@Deprecated
	public void setOption(OptionElement option) {
		this.option = option;
	}

	/**
	 * Scans the option list in order and returns the first item whose value equals currentValue;
	 * it returns null when there is no option or no item matches.
	 */
	@Deprecated
	public OptionItem getSelectedOption(String currentValue) {
		if (option != null) {
			for (OptionItem item : option.getOptions())
				if (item.getValue().equals(currentValue))
					return item;
		}
		return null;
	}

	public boolean isRequired() {
		return required;
	}

	public ChecklistItemElement getChecklistItemElement() {
		return checklistItemElement;
	}
}
