/*
 * Models the outcome of a check as success, failure with a user-facing message, or failure without
 * one, and maps Booleans onto it. isSuccessful is true only for Success, so both failure kinds
 * count as unsuccessful.
 */
package de.norlerex.dev.wfc.processconfig.component

sealed class ValidationResult {
    data object Success : ValidationResult()
    data class Failed(val msg: String = "Die Voraussetzungen für die weitere Bearbeitung wurden nicht erfüllt. Bitte prüfen Sie vorhandene Hinweise.") : ValidationResult()
    data object FailedSilent : ValidationResult()
    val isSuccessful: Boolean get() {
        return when (this) {
            is Success -> true
            else -> false
        }
    }
}

/**
 * Both Boolean helpers map true to Success and differ only in which failure the false case
 * produces.
 */
fun Boolean.toValidationResult(msg: String ="Die Voraussetzungen für die weitere Bearbeitung wurden nicht erfüllt. Bitte prüfen Sie vorhandene Hinweise."): ValidationResult {
    return when(this){
        true -> ValidationResult.Success
        false -> ValidationResult.Failed(msg)
    }
}

fun Boolean.toValidationResultSilent(): ValidationResult {
    return when(this){
        true -> ValidationResult.Success
        false -> ValidationResult.FailedSilent
    }
}
