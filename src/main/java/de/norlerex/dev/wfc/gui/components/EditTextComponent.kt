/*
 * A labelled text field bound through a DatabindingMap to a value in a PcObjStack, with an
 * optional voice-input button. Construction inflates the layout, picks the keyboard from the bound
 * data type and calls refreshData, which loads the label, value, enabled state and multiline flag.
 * Spoken results are checked against the bound type before they reach the field. retrieveData
 * writes non-blank text back to the stack, and validate matches the text against an optional regex
 * taken from the bindings.
 */
package de.norlerex.dev.wfc.gui.components

import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.bugfender.sdk.Bugfender

import de.norlerex.R
import de.norlerex.dev.wfc.interfaces.callbacks.IVoiceRecognitionCallback
import de.norlerex.dev.wfc.kotlin.showToastOnMainThread
import de.norlerex.dev.wfc.kotlin.textAsString
import de.norlerex.dev.wfc.kotlin.toStringOrDefault
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.DatabindingException
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.component.IBaseComponent
import de.norlerex.dev.wfc.processconfig.component.ValidationResult
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.services.showErrorDialogJ
import de.norlerex.dev.wfc.services.VoiceRecognition

class EditTextComponent(private val activityV2: ProcessConfigurationActivityV2, private val stack: PcObjStack, private val databinding: DatabindingMap) : IBaseComponent {
    private val DATABINDING_KEY_LABEL = "label"

    private val DATABINDING_KEY_DATA = "data"

    private val DATABINDING_KEY_ENABLED = "enabled"

    private val DATABINDING_KEY_MULTILINE = "multiline"

    private val DATABINDING_KEY_VALIDATION_REGEX = "validation_regex"

    private val DATABINDING_KEY_VOICE_KEYWORD = "voice_keyword"

    private val DATABINDING_KEY_VALIDATION_LABEL = "validation_label"

    private val rootView: View = View.inflate(activityV2, R.layout.component_edittext, null)

    private val tvLabel: TextView = rootView.findViewById<TextView>(R.id.tv_label)

    private val etInput: EditText = rootView.findViewById<EditText>(R.id.et1)

    private val imgVoice: ImageView = rootView.findViewById<ImageView>(R.id.img_voice)

    /**
     * Set by refreshData from the "enabled" binding; while false, retrieveData writes nothing back
     * to the stack.
     */
    private var editable: Boolean = true

    private val voiceRecognitionService: VoiceRecognition = VoiceRecognition(activityV2, object : IVoiceRecognitionCallback {
        override fun onVoiceResults(result: String) {
            val dataType = stack.getTypeOfDatabinding(databinding, DATABINDING_KEY_DATA)

            val convertedInput: Any? = when (dataType) {
                Float::class.javaObjectType, Double::class.javaObjectType -> result.toDoubleOrNull()
                Int::class.javaObjectType -> result.toIntOrNull()
                else -> result
            }

            if (convertedInput == null) {
                showErrorDialogJ(activityV2, "Falscher Datentyp", "In dieses Eingabefeld können Sie nur Zahlen eintragen. Bitte korrigieren Sie Ihre Eingabe.")
            } else {
                // The raw spoken text is shown, not the converted number, so retrieveData later
                // stores the same string a user could have typed.
                etInput.setText(result)
            }
        }

        override fun onEndOfSpeech() {
            // Restores the white icon that the click listener swapped for the accent one when
            // recording started.
            imgVoice.setImageResource(R.drawable.ic_keyboard_voice_white_24dp)
        }

        override fun onError(error: String) {
            activityV2.showToastOnMainThread(error)
        }
    })

    init {
        imgVoice.setOnClickListener { v ->
            (v as ImageView).setImageResource(R.drawable.ic_keyboard_voice_accent_24dp)
            voiceRecognitionService.startRecording()
        }

        // Only boxed types match here; refreshData below runs the same choice again and also
        // matches primitive types, so its result is the one that stays.
        val dataType = stack.getTypeOfDatabinding(databinding, DATABINDING_KEY_DATA)
        when (dataType) {
            Float::class.javaObjectType, Double::class.javaObjectType -> {
                etInput.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            }

            Int::class.javaObjectType -> {
                etInput.inputType = InputType.TYPE_CLASS_NUMBER
            }

            else -> {
                etInput.inputType = InputType.TYPE_CLASS_TEXT
            }
        }

        this.refreshData()
    }

    override val view: View get() = rootView

    override fun retrieveData(): Boolean {
        // Blank input returns early and leaves the stored value untouched instead of clearing it.
        if (editable && databinding[DATABINDING_KEY_DATA] != null) {
            val newInput: String = etInput.textAsString
            if (newInput.isBlank()) {
                return true
            } else {
                if (databinding[DATABINDING_KEY_DATA] != null) {
                    stack.setWithDatabindingMap(databinding, DATABINDING_KEY_DATA, newInput)
                }
            }
        }
        // Every path returns true, so this method never stops the caller.
        return true
    }

    override fun validate(): ValidationResult {
        // Clears the label marker first so a failure from an earlier call does not linger after a
        // pass.
        tvLabel.error = null
        val regex = databinding[DATABINDING_KEY_VALIDATION_REGEX]
        return if (regex != null) {
            // matches needs the whole text to fit and DOT_MATCHES_ALL lets "." cross line breaks,
            // so with "[0-9]+" the text "123" passes while "12a" fails.
            val match = regex.toRegex(RegexOption.DOT_MATCHES_ALL).matches(etInput.text.toString())

            if (match) {
                ValidationResult.Success
            } else {
                val valLabel = stack.getWithDatabindingMap<Any>(databinding, DATABINDING_KEY_VALIDATION_LABEL)
                // Falls back to "Fehler" when no validation label is bound.
                etInput.error = valLabel.toStringOrDefault("Fehler")
                // An empty error on the label marks it as failed as well, while the message itself
                // appears on the input.
                tvLabel.error = ""
                ValidationResult.Failed()
            }
        } else {
            ValidationResult.Success
        }
    }

    override fun refreshData() {
        // The multiline keyboard is applied first; a numeric type in the switch below replaces it,
        // so multiline only survives for strings and unsupported types.
        if (databinding.getAsBoolean(DATABINDING_KEY_MULTILINE, nullCase = true)) {
            etInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }

        val dataType: Class<*>? = stack.getDataTypeOnly(databinding, DATABINDING_KEY_DATA)
        when (dataType) {
            Float::class.javaPrimitiveType, Double::class.javaPrimitiveType, Float::class.javaObjectType, Double::class.javaObjectType -> {
                etInput.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            }
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> {
                etInput.inputType = InputType.TYPE_CLASS_NUMBER
            }
            String::class.java, String::class.java -> {
            }
            else -> {
                // Unsupported types keep whatever input type was set before and only log a
                // warning.
                Bugfender.w(getTAG(this), "EditTextComponent: Datentyp $dataType wird nicht unterstützt. Wir belassen mal die String-Eingabe.")
            }
        }

        tvLabel.text = databinding[DATABINDING_KEY_LABEL].toStringOrDefault()
        etInput.setText(stack.getWithDatabindingMap<Any>(databinding, DATABINDING_KEY_DATA, false, true).toStringOrDefault())
        // Read with nullCase = true, the same way as the multiline flag above.
        editable = databinding.getAsBoolean(DATABINDING_KEY_ENABLED, nullCase = true)
        etInput.isEnabled = editable
        // A read-only field hides the voice button and greys its text.
        if (!editable) {
            imgVoice.visibility = View.GONE
            etInput.setTextColor(rootView.resources.getColor(R.color.process_text_grey))
        }
    }
}
