/*
 * Wraps one catalog Element as an install fault through the CatalogElement constructor.
 */
package de.norlerex.dev.wfc.model;

public class InstallFault extends CatalogElement {

    public InstallFault(Element element) {
        super(element);
    }

}
