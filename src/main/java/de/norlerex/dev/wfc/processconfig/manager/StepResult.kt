/*
 * Outcomes of StepManager navigation, which callers branch on.
 */
package de.norlerex.dev.wfc.processconfig.manager

import de.norlerex.dev.wfc.processconfig.component.ValidationResult
import de.norlerex.dev.wfc.processconfig.model.ViewStep

sealed class StepResult {
    data class Success(val value: ViewStep) : StepResult()
    data object NoNextChildStepFound : StepResult() // wartet für den sonstigen Übergehenden Seiten (Parent) eine Next Seite zu finden
    /**
     * Used instead of NoNextChildStepFound when a RootStepManager runs past either end of its
     * list.
     */
    data object NoNextStepFound : StepResult()
    data object DoNothing : StepResult()
    data object BackwardsNotAllowed : StepResult()
    data class ValidationError(val validationResult: ValidationResult) : StepResult()
    data object RetrieveDataError : StepResult()
}
