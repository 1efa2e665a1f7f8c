/*
 * Passes an Element to CatalogElement and adds no behavior of its own.
 */
package de.norlerex.dev.wfc.model;

public class InstallSystemInformationElement extends CatalogElement {

    public InstallSystemInformationElement(Element element) {
        super(element);
    }
}
