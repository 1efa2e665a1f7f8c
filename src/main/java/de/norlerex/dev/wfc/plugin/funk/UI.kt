/*
 * Builds the Compose input form for reading one meter. The form's two text fields read from and
 * write to the `meterNoToSearch` and `meterPassword` properties of a `FunkMeterReading`, and a
 * button opens a manual-entry dialog. The dialog keeps its own local number, password and "without
 * password" flag. It checks them on confirm and only then hands them back through `onSetData`,
 * whose caller copies them into the reading and closes the dialog. A preview renders the dialog
 * alone.
 */
package de.norlerex.dev.wfc.plugin.funk

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.norlerex.dev.wfc.kotlin.showToastOnMainThread
import de.norlerex.dev.wfc.theme.WfcButton

/**
 * Returns a composable lambda instead of being composable itself, so the caller decides where the
 * form is placed. The remembered state inside belongs to wherever that lambda is composed.
 */
fun readSingleFunk(meterReading: FunkMeterReading) =
    @Composable {
        // Controls whether the dialog is shown. The button sets it to true, and both dismissing
        // and a successful confirm reset it to false.
        var checked by remember { mutableStateOf(false) }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(10.dp)
        ) {
            OutlinedTextField(
                value = meterReading.meterNoToSearch,
                onValueChange = { meterReading.meterNoToSearch = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Zählernummer") }
            )
            OutlinedTextField(
                value = meterReading.meterPassword,
                onValueChange = { meterReading.meterPassword = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Passwort") },
                visualTransformation = PasswordVisualTransformation()
            )
            WfcButton(
                text = "Manuelle Eingabe",
                modifier = Modifier.fillMaxWidth()
            ) {
                checked = true
            }

            if (checked)
                // Confirming overwrites both reading fields. The password may arrive blank when
                // the dialog's checkbox was ticked.
                MeterDataDialog(
                    onDismiss = { checked = false },
                    onSetData = { meterNo, meterPassword ->
                        meterReading.meterNoToSearch = meterNo
                        meterReading.meterPassword = meterPassword
                        checked = false
                    }
                )
        }
    }

@Composable
fun MeterDataDialog(onDismiss: () -> Unit, onSetData: (String, String) -> Unit) {
    var meterNo by remember { mutableStateOf("") }
    var meterPassword by remember { mutableStateOf("") }
    var checked by remember { mutableStateOf(false) }

    // The cast requires that the composition's context is an `Activity`. Any other context type
    // throws a `ClassCastException` here.
    val activity = LocalContext.current as Activity

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            WfcButton(text = "Fertig") {
                // The meter number is always required, but the password is required only while the
                // checkbox is unticked. For example, number "123" with a blank password and the
                // box unticked shows the toast, and the dialog stays open.
                if (meterNo.isBlank() || (!checked && meterPassword.isBlank())) {
                    activity.showToastOnMainThread("Bitte geben Sie die notwendigen Daten an.")
                    // Returns from the button's click lambda only, so `onSetData` is skipped and
                    // the dialog remains visible.
                    return@WfcButton
                }
                onSetData(meterNo, meterPassword)
            }
        },
        dismissButton = { WfcButton(text = "Abbrechen") { onDismiss() } },
        title = { Text("Manuelle Eingabe") },
        text = {
            Column {
                Text("Bitte geben Sie die Daten des Zählers unten an.")
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = meterNo,
                    onValueChange = { meterNo = it.trim() },
                    label = { Text("Zählernummer") },
                    placeholder = { Text("Zählernummer eingeben") },
                    isError = meterNo.isBlank()
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The password is only required when "continue without password" is not checked
                OutlinedTextField(
                    value = meterPassword,
                    onValueChange = { meterPassword = it.trim() },
                    label = { Text("Passwort") },
                    placeholder = { Text("Passwort eingeben") },
                    isError = !checked && meterPassword.isBlank()
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = checked, onCheckedChange = { checked = it })
                    Text(
                        "Ohne Passwort fortfahren",
                        modifier = Modifier.clickable { checked = !checked })
                }
            }
        }
    )
}

@Composable
@Preview
private fun PreviewReadSingleFunk() {
    // No-op callbacks let the dialog render without a surrounding form.
    MeterDataDialog(onDismiss = {}, onSetData = { _, _ -> })
}
