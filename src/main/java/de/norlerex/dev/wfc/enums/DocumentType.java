/*
 * Kinds of stored files: images, documents, signatures, device data and ZIP data.
 */
package de.norlerex.dev.wfc.enums;

public enum DocumentType {
    IMAGE_ORDER, IMAGE_DEVICE, DOCUMENT_ORDER, DOCUMENT_FREE_ORDER, DOCUMENT_DEVICE, SIGNATURE, OPTO_LOAD, OPTO_TARIF, OPTO_SML, OPTO_FUNK, ZIP_DATA, DEVICE_INFRARED, DEVICE_GSM, DEVICE_CRYPTO;

    public static final String BINDING_CLASSNAME = "DocumentType";
}
