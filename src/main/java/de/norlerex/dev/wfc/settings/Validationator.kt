/*
 * Decides from the validation rules in SettingsService.settings whether OBIS+ and the photo check
 * stay enabled, and whether a typed device number has the required length. Each check looks up one
 * validation by category ID and tests its actions against the process stack and device. A missing
 * rule, action or usable parameter leaves the feature enabled or the input valid.
 */
package de.norlerex.dev.wfc.settings

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.services.SettingsService
import de.norlerex.dev.wfc.settings.model.CatSettingID
import de.norlerex.dev.wfc.settings.model.DataTypeValues

object Validationator {

    fun enableObisPlusStuff(stack: PcObjStack, device: Device): Boolean {
        with(SettingsService.settings) {
            val valActionList =  this.validations.findWithID(CatSettingID.ObisPlusDeactivation)?.actions
            /** prüfung liefert null zurück, wenn keine regel vorhanden ist. Dann ist ein aktiver Haken zu setzen. */
            return valActionList?.firstOrNull { it.name == "enableObisPlus" }?.let { action ->
                val enable = action.parameters?.getFirstParameterAsBooleanOrNull()
                if(enable != null) {
                    // The Boolean parameter applies when the action's conditions match and is
                    // inverted otherwise: with enable false, a matching device yields false and
                    // OBIS+ is switched off, while a non-matching one yields true.
                    return@let action.checkForDeviceCategoryOrderTypeAndBranchId(stack, device).let { if (it) enable else !enable }.also {
                        if (!it) {
                            Bugfender.d(getTAG(Validationator), "OBIS+ wird deaktiviert, wegen Einstellungen.")
                        }
                    }
                }
                // Reached only when the first parameter is not a Boolean, so the feature stays
                // enabled.
                true
            } ?: true
        }
    }

    fun enableImageCaptureValidation(stack: PcObjStack): Boolean {
        // Only a Device on top of the stack is checked; any other top element skips the rule and
        // keeps the photo check on.
        val device = stack.stack.peek().let {
            if (it !is Device)
                return true
            it
        }
        with(SettingsService.settings) {
            val valActionList =  this.validations.findWithID(CatSettingID.ImageCaptureRequired)?.actions
            /** prüfung liefert null zurück, wenn keine regel vorhanden ist. Dann ist ein aktiver Haken zu setzen. */
            return valActionList?.firstOrNull { it.name == "enablePhotoCheck" }?.let { action ->
                val enable = action.parameters?.getFirstParameterAsBooleanOrNull()
                if(enable != null) {
                    return@let action.checkForDeviceCategoryOrderTypeAndBranchId(stack, device).let { if (it) enable else !enable }.also {
                        if (!it) {
                            Bugfender.d(getTAG(Validationator), "Fotopflicht wird zwangsausgesetzt, wegen Einstellungen.")
                        }
                    }
                }
                true
            } ?: true
        }
    }

    fun validateCheckDeviceNoComponent(stack: PcObjStack, device: Device, userInput: String): ValidationResult {
        with(SettingsService.settings) {
            // Without an arity rule any input is accepted.
            val validation = this.validations.findWithID(CatSettingID.ArityDeviceNumber) ?: return ValidationResult.Valid
            val valActionList =  validation.actions
            valActionList
                ?.filter { action ->
                    action.checkForDeviceCategoryOrderTypeAndBranchId(stack, device)
                }?.also {
                    if (it.size > 1) Bugfender.d(getTAG(validation), "Es gibt mehr als eine Action für die Stelligkeit. Und nun?")
                }?.forEach { valAction ->
                    val arity = valAction.parameters?.firstOrNull { (it.values is DataTypeValues.TypeNumber) }?.values?.let {
                        (it as DataTypeValues.TypeNumber).values.firstOrNull()
                    }?.toInt() ?: -1
                    // Arity comes from the first value of the first parameter holding numbers, as
                    // an Int. With no such value it is -1, which no input length matches, so the
                    // action rejects the input. The first failing action decides the result.
                    if (userInput.length != arity) {
                        return ValidationResult.NotValid(msg =valAction.hint ?: "Eingabe prüfen.")
                    }
                }
        }
        return ValidationResult.Valid
    }

    sealed interface ValidationResult {
        data object Valid: ValidationResult
        data class NotValid(val msg: String): ValidationResult
    }
}
