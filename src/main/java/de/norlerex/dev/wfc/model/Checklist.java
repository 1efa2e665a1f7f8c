/*
 * Holds one checklist as Gson maps it: id, position, name, the ChecklistItem entries under
 * elements, and the catalog element bound to the catId key. All members are plain accessors except
 * getCatId.
 */
package de.norlerex.dev.wfc.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Checklist {
	public static final String BINDING_CLASSNAME = "Checklist";
	
	@SerializedName("id")
	private int id;
	
	@SerializedName("catId")
	private ChecklistElement checklistElement;
	
	@SerializedName("position")
	private int position;
	
	@SerializedName("name")
	private String name;
	
	@SerializedName("elements")
	private List<ChecklistItem> elements;

	public int getId() {
		return id;
	}

	/**
	 * Reads the id from the bound element, so it throws NullPointerException while no element is
	 * set.
	 */
	public int getCatId() {
		return checklistElement.getId();
	}


	public int getPosition() {
		return position;
	}

	public String getName() {
		return name;
	}
	
	public List<ChecklistItem> getElements() {
		return elements;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setChecklistElement(ChecklistElement checklistElement) {
		this.checklistElement = checklistElement;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setElements(List<ChecklistItem> elements) {
		this.elements = elements;
	}
}
