/*
 * Image categories (device, order or other), plus the enum's name as a string constant.
 */
package de.norlerex.dev.wfc.enums;

public enum ImageType {

    DEVICE, ORDER, OTHER;

    public static final String BINDING_CLASSNAME = "ImageType";
}
