/*
 * Lists the address kinds, each with the display name taken from a WFC constant. getName returns
 * that stored name and differs from the enum's name(), which gives the constant's identifier such
 * as CONSUMER. The declaration order is tied to the wire codes.
 */
package de.norlerex.dev.wfc.enums;

import de.norlerex.dev.wfc.WFC;

/**
 * Kind of an order address. On the wire the types are the codes 7 to 12 (see
 * AddressTypeConverter), in the order declared here.
 */
public enum AddressType {
    CONSUMER(WFC.ENUM_ADDRESS_NAME_CONSUMER),
    CONTRACT(WFC.ENUM_ADDRESS_NAME_CONTRACT),
    BILL(WFC.ENUM_ADDRESS_NAME_BILL),
    PLUMBER(WFC.ENUM_ADDRESS_NAME_PLUMBER),
    CUSTOMER(WFC.ENUM_ADDRESS_NAME_CUSTOMER),
    DEVICE(WFC.ENUM_ADDRESS_NAME_DEVICE);

    private final String name;

    AddressType(String name) {
        this.name = name;
    }

    /**
     * German display name of the address type.
     */
    public String getName() {
        return name;
    }
}
