/*
 * Passes an Element to CatalogElement and adds no behavior of its own.
 */
package de.norlerex.dev.wfc.model;

public class InstallReason extends CatalogElement {

    public InstallReason(Element element) {
        super(element);
    }
}
