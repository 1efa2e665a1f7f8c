/*
 * Wraps an Element as the catalog element behind each ChecklistItem.
 */
package de.norlerex.dev.wfc.model;

public class ChecklistItemElement extends CatalogElement {
    public ChecklistItemElement(Element element) {
        super(element);
    }
}
