/*
 * Persisted record of one file that belongs to an order. The no-argument constructor gives
 * defaults for the store. The other constructors fill in the order, the optional process, step and
 * component, the identifier, the path and the DocumentType name; the last one only reorders
 * arguments.
 */
package de.norlerex.dev.wfc.model.persistance

import de.norlerex.dev.wfc.enums.DocumentType
import java.io.File

/**
 * A stored file (image, document, signature or meter reading) of an order, kept on disk at [file];
 * [type] holds the DocumentType name.
 */
class ImageData() {

    var id: Long = 0

    var orderId: Long? = null

    var processId: Int? = null
    var stepId: Int? = null
    var componentId: Int? = null

    var identifier: String? = null

    var file: String = ""

    var type: String = ""

    var created: Long = System.currentTimeMillis()
    /**
     * modified starts equal to created, because property initializers run in declaration order.
     */
    var modified: Long = created

    /**
     * The file name without its folder.
     */
    val rawFileName: String
        get() = File(file).name

    constructor(
        orderId: Long, processId: Int?, stepId: Int?, componentId: Int?, identifier: String?, file: String,
        type: DocumentType
    ) : this() {
        this.orderId = orderId
        this.processId = processId
        this.stepId = stepId
        this.componentId = componentId
        this.identifier = identifier
        this.file = file
        this.type = type.name
    }

    /**
     * The Int order id is widened to Long, and process, step and component stay null.
     */
    constructor(orderId: Int, path: String, type: DocumentType, identifier: String?) : this() {
        this.orderId = orderId.toLong()
        this.identifier = identifier
        this.file = path
        this.type = type.name
    }

    constructor(orderId: Int, identifier: String?, file: String, type: DocumentType) : this(orderId, file, type, identifier)
}
