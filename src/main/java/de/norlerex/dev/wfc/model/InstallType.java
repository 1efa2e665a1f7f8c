/*
 * Passes an Element to CatalogElement and adds no behavior of its own.
 */
package de.norlerex.dev.wfc.model;

public class InstallType extends CatalogElement {

    public InstallType(Element element) {
        super(element);
    }
}
