/*
 * Asks for a password in an AlertDialog with a title and message, and runs onPasswordOk only when
 * the entry matches the given password. Both buttons are created with null listeners. The positive
 * one is replaced once the dialog is shown, and the negative one simply closes the dialog.
 */
package de.norlerex.dev.wfc.gui.dialogs

import android.app.Activity
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import bayern.kickner.kotlin_extensions_android.getTextAsString

import de.norlerex.R
import de.norlerex.dev.wfc.kotlin.inflate

class PasswordEnterDialog(
    activity: Activity,
    title: String,
    message: String,
    password: String,
    onPasswordOk: () -> Unit
) {

    private val dialog: AlertDialog

    init {
        val dialogBuilder = AlertDialog.Builder(activity)
        val view = inflate(activity, R.layout.dialog_password_enter)

        val txtViewMsg: TextView = view.findViewById(R.id.dialog_message)
        val edittextPwd: EditText = view.findViewById(R.id.dialog_password)

        txtViewMsg.text = message

        dialogBuilder.setView(view)
        dialogBuilder.setTitle(title)
        dialogBuilder.setPositiveButton("Bestätigen", null)
        dialogBuilder.setNegativeButton("Abbrechen", null)

        dialog = dialogBuilder.create()
        // Eigener Listener, damit der Dialog bei falschem Passwort offen bleibt
        dialog.setOnShowListener {
            // getButton only returns the button once the dialog has been shown, which is why this
            // lookup sits in the show listener.
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                // Clears the previous error before each attempt.
                edittextPwd.error = null

                // The comparison is exact, with no trimming and case-sensitive. The dialog closes
                // before the callback runs.
                if (edittextPwd.getTextAsString() == password) {
                    dialog.dismiss()
                    onPasswordOk()
                } else {
                    edittextPwd.error = "Falsches Passwort"
                }
            }
        }
    }

    fun show() {
        dialog.show()
    }

}
