/*
 * Wraps an Element as the catalog element behind a Checklist's catId.
 */
package de.norlerex.dev.wfc.model;

public class ChecklistElement extends CatalogElement {

    public ChecklistElement(Element element) {
        super(element);
    }
}
