/*
 * Describes and shows a simple information dialog: InfoDialogOption holds the texts and callbacks,
 * and InfoDialog turns them into a Material 3 AlertDialog with WfcButton buttons.
 */
package de.norlerex.dev.wfc.plugin.funk.multifunk

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.norlerex.dev.wfc.theme.WfcButton

/**
 * Content of an information dialog: confirmButton is the button text and its action. With
 * onDismiss a second button "Abbrechen" is shown; dismissing the dialog calls it as well.
 */
data class InfoDialogOption(
    val title: String,
    val description: String,
    val confirmButton: Pair<String, () -> Unit>,
    val onDismiss: (() -> Unit)? = null
)

@Composable
fun InfoDialog(option: InfoDialogOption) {
    /**
     * Without onDismiss, tapping outside or pressing back does nothing, and dismissButton is null,
     * so only the confirm button is shown.
     */
    AlertDialog(
        onDismissRequest = { option.onDismiss?.invoke() },
        confirmButton = {
            WfcButton(text = option.confirmButton.first) { option.confirmButton.second() }
        },
        dismissButton = option.onDismiss?.let { onDismiss ->
            { WfcButton(text = "Abbrechen") { onDismiss() } }
        },
        title = { Text(option.title) },
        text = { Text(option.description) }
    )
}
