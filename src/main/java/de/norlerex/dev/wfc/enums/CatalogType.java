/*
 * Lists the kinds of catalog the app keeps, from branches and order types to checklists, address
 * field sets and device types.
 */
package de.norlerex.dev.wfc.enums;

public enum CatalogType {
    BRANCH,
    ORDER_TYPE,
    INSTALL_REASON,
    INSTALL_SYSTEM_INFORMATION,
    INSTALL_FAULT,
    OPTION,
    INSTALL_TYPE,
    CHECKLIST,
    CHECKLIST_ITEM,
    ALLOWED_CODE,
    ADDRESS_FIELDS_7_CONSUMER,
    ADDRESS_FIELDS_8_CONTRACT,
    ADDRESS_FIELDS_10_PLUMBER,
    ADDRESS_FIELDS_11_CUSTOMER,
    DEVICE_TYPES
}
