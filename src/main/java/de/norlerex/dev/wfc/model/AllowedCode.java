/*
 * Adds nothing to CatalogElement, but because equals compares runtime classes, an AllowedCode
 * never equals a plain CatalogElement with the same id.
 */
package de.norlerex.dev.wfc.model;

public class AllowedCode extends CatalogElement {

    public AllowedCode(Element element) {
        super(element);
    }
}
