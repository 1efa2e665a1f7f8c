/*
 * Lists the kinds of optical reading, each tied to the document type its raw data is saved under.
 */
package de.norlerex.dev.wfc.gui.components.util

import de.norlerex.dev.wfc.enums.DocumentType

enum class OptoType(val documentType: DocumentType) {
    Tarif(DocumentType.OPTO_TARIF),
    Sml(DocumentType.OPTO_SML),
    Load(DocumentType.OPTO_LOAD),
    Funk(DocumentType.OPTO_FUNK),
    OtherWithoutResponseFile(DocumentType.DOCUMENT_DEVICE)
}
