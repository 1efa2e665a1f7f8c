/*
 * Moves focus along a chain of PIN fields. After each edit, a non-empty field hands focus to
 * nextInput. The watcher on the last field is built with a null nextInput and calls the callback
 * on every change, including deletions.
 */
package de.norlerex.dev.wfc.gui.listeners.other

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import de.norlerex.dev.wfc.interfaces.callbacks.PinInputCallback

/**
 * TextWatcher EditText-Felder für die PIN-Eingabe
 *
 */
class PinTextWatcher(
    private val nextInput: EditText?,
    private val pinInputCallback: PinInputCallback,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Do nothing
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Do nothing
    }

    override fun afterTextChanged(s: Editable) {
        if (nextInput == null) {
            pinInputCallback.pinInputCallback()
        } else if (s.isNotEmpty()) {
            nextInput.requestFocus()
        }
    }
}
