/*
 * Three outcomes of finishing a form step: data retrieval failed, validation failed with its
 * result, or success.
 */
package de.norlerex.dev.wfc.processconfig.model

import de.norlerex.dev.wfc.processconfig.component.ValidationResult

sealed class FinishFormStepResults{

    data object RetrievingDataFailed : FinishFormStepResults()

    data class ValidationFailed(val validationResult: ValidationResult) : FinishFormStepResults()

    data object Success : FinishFormStepResults()

}
