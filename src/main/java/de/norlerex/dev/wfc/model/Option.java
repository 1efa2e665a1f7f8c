/*
 * Passes an Element to CatalogElement and adds no behavior of its own.
 */
package de.norlerex.dev.wfc.model;

public class Option extends CatalogElement {
    public Option(Element element) {
        super(element);
    }
}
