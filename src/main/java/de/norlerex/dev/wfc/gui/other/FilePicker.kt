/*
 * Serializable value naming a document type, identifier and id, with -1 as the default id.
 */
package de.norlerex.dev.wfc.gui.other

import de.norlerex.dev.wfc.enums.DocumentType
import java.io.Serializable

data class FilePicker(
    val documentType: DocumentType = DocumentType.DOCUMENT_ORDER,
    val identifier: String = "",
    val id: Int = -1
) : Serializable
