/*
 * Shows a non-cancelable dialog with four single-character PIN fields and reports the outcome
 * through callback: the checked PIN on success, or null when the cancel button is pressed. Typing
 * a character moves focus to the next field, and a character in the fourth field starts
 * validation. Validation requires all fields to be filled, then checks the PIN with LoginService.
 * A wrong PIN shows tvError, clears every field and refocuses the first, and the dialog stays
 * open. Callers construct the dialog, then call show.
 */
package de.norlerex.dev.wfc.other

import android.app.Activity
import android.app.AlertDialog
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import de.norlerex.R
import de.norlerex.dev.wfc.kotlin.getTextAsString
import de.norlerex.dev.wfc.services.LoginService

class RequestPinDialog(
    private val activity: Activity,
    private val callback: (String?) -> Unit
) {

    private val etPin1: EditText
    private val etPin2: EditText
    private val etPin3: EditText
    private val etPin4: EditText
    private val tvError: TextView
    private val dialog: AlertDialog

    init {
        val view = LayoutInflater.from(activity).inflate(R.layout.pin_request_dialog, null)
        etPin1 = view.findViewById(R.id.etPin1)
        etPin2 = view.findViewById(R.id.etPin2)
        etPin3 = view.findViewById(R.id.etPin3)
        etPin4 = view.findViewById(R.id.etPin4)
        this.tvError = view.findViewById(R.id.tvError)
        pinJumpToNext(etPin1, etPin2)
        pinJumpToNext(etPin2, etPin3)
        pinJumpToNext(etPin3, etPin4)
        pinJumpToNext(etPin4, null)

        this.dialog = AlertDialog.Builder(activity)
            .setCancelable(false)
            .setTitle("Pin Eingabe")
            .setView(view)
            .setNegativeButton(R.string.cancel) { dialog, which -> callback(null) }
            .create()
        // Each time the dialog appears, focus goes to the first field and the soft keyboard is
        // forced visible.
        dialog.setOnShowListener {
            etPin1.requestFocus()
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    private fun pinJumpToNext(start: EditText, destination: EditText?) {
        start.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length == 1) {
                    // Only the last field has no destination, so only it starts validation; a
                    // false from requestFocus is still non-null and does not start it.
                    destination?.requestFocus() ?: handlePositiveButton()
                }
            }
        })
    }

    private fun handlePositiveButton() {
        val pin = getPinOrNull() ?: return
        if (!LoginService.getInstance().checkPin(pin, activity)) {
            this.tvError.setVisibility(View.VISIBLE)
            resetPinAndRequestFirst()
            return
        }

        this.tvError.setVisibility(View.GONE)
        this.callback(pin)
        this.dialog.dismiss()
    }

    private fun getPinOrNull(): String? {
        // Fields are checked in order and checking stops at the first blank one, which gets an
        // empty error; a field holding only whitespace counts as blank.
        if (etPin1.getTextAsString().isBlank()) {
            etPin1.setError("")
            return null
        } else
            etPin1.setError(null)

        if (etPin2.getTextAsString().isBlank()) {
            etPin2.setError("")
            return null
        } else
            etPin2.setError(null)

        if (etPin3.getTextAsString().isBlank()) {
            etPin3.setError("")
            return null
        } else
            etPin3.setError(null)
        if (etPin4.getTextAsString().isBlank()) {
            etPin4.setError("")
            return null
        } else
            etPin4.setError(null)

        // For example, fields holding 1, 2, 3 and 4 give "1234".
        return etPin1.getTextAsString() + etPin2.getTextAsString() + etPin3.getTextAsString() + etPin4.getTextAsString()
    }

    private fun resetPinAndRequestFirst() {
        // Clearing sets each text length to 0, so the watchers neither move focus nor start
        // validation.
        this.etPin1.setText("")
        this.etPin2.setText("")
        this.etPin3.setText("")
        this.etPin4.setText("")
        this.etPin1.requestFocus()
    }

    fun show() {
        dialog.show()
    }
}
