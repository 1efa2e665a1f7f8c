package de.norlerex.dev.wfc.model.responses

import de.norlerex.dev.wfc.model.Response

/**
 * Response to a request to free an order task.
 *
 * @property taskId Id of the task, or null.
 * @property task The task, or null.
 */

data class FreeOrderTaskResponse(
    val taskId : Long?,
    val task : Task?) : Response()
