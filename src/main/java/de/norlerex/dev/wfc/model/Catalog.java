/*
 * A named, typed list of Elements from JSON, with lookups by id, by value and by branch and
 * order-type availability. A failed id lookup does not return null: it flags missing elements on
 * the CatalogService singleton and returns a placeholder Element with the requested id and
 * MISSING_ELEMENT.
 */
package de.norlerex.dev.wfc.model;

import com.google.gson.annotations.SerializedName;

import de.norlerex.dev.wfc.enums.CatalogType;
import de.norlerex.dev.wfc.services.CatalogService;

import java.util.ArrayList;
import java.util.List;

public class Catalog {

    public static final String MISSING_ELEMENT = "Missing Element";

    public static final String BINDING_CLASSNAME = "Catalog";

    @SerializedName("name") private final String name;
    @SerializedName("type") private final CatalogType type;
    @SerializedName("elements") private final List<Element> elements;

    public Catalog(String name, CatalogType type, List<Element> elements) {
        this.name = name;
        this.type = type;
        this.elements = elements;
    }

    public Element getElemetById(int id) {
        // Linear scan; if ids repeat, the first matching element wins.
        for ( Element element : elements ) {
            if (element.getCatId() == id) {
                return element;
            }
        }
        CatalogService.getInstance().setMissingElements(true);
        return new Element(id, MISSING_ELEMENT);
    }

    /**
     * Unlike the id lookup, a miss returns null and sets no flag; every scanned element's value
     * must be non-null because equals is called on it.
     */
    public Element getElementByValue(String value) {
        for ( Element element : elements ) {
            if (element.getValue().equals(value)) {
                return element;
            }
        }
        return null;
    }

    public CatalogType getType() {
        return type;
    }

    public String getTypeName() {
        return (type == null ? "" : type.toString());
    }

    public String getName() {
        return name;
    }

    public List<Element> getElements() {
        return elements;
    }

    public List<Element> getElements(Integer branchId, Integer orderTypeId) {
        // A new list holds the elements whose availableFor accepts both arguments; the stored list
        // is left unchanged.
        List<Element> result = new ArrayList<>();
        for ( Element element : elements ) {
            if (element.availableFor(branchId, orderTypeId)) {
                result.add(element);
            }
        }
        return result;
    }
}
