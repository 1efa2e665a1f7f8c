/*
 * Catalog element that flags two order types by comparing its catalog id with fixed values.
 */
package de.norlerex.dev.wfc.model;

public class OrderType extends CatalogElement {
    public OrderType(Element element) {
        super(element);
    }

    public boolean isMaintenance(){
        return getId() == 49;
    }

    public boolean isTurnuswechselSondermessanlage(){
        return getId() == 24;
    }
}
