package de.norlerex.dev.wfc.model

/**
 * Order id, number and error messages, defaulting to -1 and empty values.
 */
@Suppress("PropertyName", "unused")
data class FailedOrder(
    var id: Int = -1,
    var no: String = "",
    var errors: List<String> = emptyList(),
)
