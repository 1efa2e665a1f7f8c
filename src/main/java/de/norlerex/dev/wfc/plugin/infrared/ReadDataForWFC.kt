/*
 * Renders the section that starts a data read, plus the optional inputs shown before it starts.
 * ReadDataView shows either caller-supplied content or per-handler progress lines, depending on
 * uiData.running, and disables its start button during a run. readLPDataView builds such content
 * for a LastprofilUIData. It keeps date and password edits in remembered state and writes each
 * edit back to the data object. The private DatePicker wraps the Material3 dialog and passes the
 * chosen day back as a Date.
 */
package de.norlerex.dev.wfc.plugin.infrared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.norlerex.dev.wfc.plugin.Line
import de.norlerex.dev.wfc.plugin.common.UIData
import de.norlerex.dev.wfc.theme.WfcButton
import java.util.Date
import kotnexlib.format
import kotnexlib.switchText
import kotnexlib.toDate

@Composable
fun ReadDataView(
    uiData: UIData<*, *, *>,
    usb: Boolean,
    content: @Composable (() -> Unit)? = null,
    onClick: () -> Unit
) {

    Column(
        Modifier.padding(4.dp),
        Arrangement.Top,
        Alignment.Start
    ) {
        // While running, the caller's content is hidden and one Line per handler reports its state
        // and text. With no handlers, only the button and divider remain.
        if (uiData.running) {
            uiData.uiHandlers.forEach {
                Line(state = it.state, text = it.text)
            }
        } else {
            content?.invoke()
        }
        // The button is disabled while running, so a second start cannot be triggered mid-read.
        // The label picks USB or Bluetooth from usb via switchText.
        WfcButton(
            text = "Starten über ${usb.switchText("USB", "Bluetooth")}",
            modifier = Modifier.fillMaxWidth(),
            enabled = !uiData.running,
            onClick = onClick
        )
        HorizontalDivider()
    }
}

/**
 * This function is not composable itself. It returns a composable lambda, capturing lpUiData, that
 * is meant to be passed as content to ReadDataView.
 */
fun readLPDataView(lpUiData: LastprofilUIData): (@Composable () -> Unit) = {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The remembered states copy the initial values from lpUiData; edits to password and dates
        // are kept in this composable's state and also written back to data.
        val data = lpUiData
        // remember has no key, so these values are taken from lpUiData only on first composition.
        // Later changes made to lpUiData elsewhere do not show up here.
        val password = remember { mutableStateOf(data.password) }
        val dateStart = remember { mutableStateOf(data.dateStart) }
        val dateEnd = remember { mutableStateOf(data.dateEnd) }
        val showStartPicker = remember { mutableStateOf(false) }
        val showEndPicker = remember { mutableStateOf(false) }
        if (data.allowManualTimeSet) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                WfcButton(
                    text = dateStart.value.format("E, dd.MM.yyyy"),
                    modifier = Modifier.weight(1f)
                ) { showStartPicker.value = true }
                Spacer(Modifier.width(8.dp))
                WfcButton(
                    text = dateEnd.value.format("E, dd.MM.yyyy"),
                    modifier = Modifier.weight(1f)
                ) { showEndPicker.value = true }
            }

        }
        // The dialogs sit outside the allowManualTimeSet check, but only the date buttons set
        // these flags to true.
        if (showStartPicker.value) {
            // One callback stores the picked date in local state and in the data object, then
            // closes the dialog, so the button text and the data stay in step.
            DatePicker(
                date = dateStart.value,
                onDismissRequest = { showStartPicker.value = false },
                onDateSelected = { dateStart.value = it; data.dateStart = it; showStartPicker.value = false }
            )
        }
        if (showEndPicker.value) {
            DatePicker(
                date = dateEnd.value,
                onDismissRequest = { showEndPicker.value = false },
                onDateSelected = { dateEnd.value = it; data.dateEnd = it; showEndPicker.value = false }
            )
        }
        if (data.allowPasswordChange) {
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it; data.password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Passwort") },
                placeholder = { Text("Passwort *") },
                visualTransformation = PasswordVisualTransformation(0x2601.toChar()) // cloud
            )
        }
    }
}

/**
 * The name matches Material3's DatePicker. The inner call with a DatePickerState resolves to the
 * library version, because this function's first parameter is a Date.
 */
@Composable
private fun DatePicker(
    date: Date = Date(),
    onDismissRequest: () -> Unit,
    onDateSelected: (Date) -> Unit
) {
    // The initial selection is read only on first composition, so a later date argument does not
    // move the picker.
    @OptIn(ExperimentalMaterial3Api::class)
    val state = rememberDatePickerState(initialSelectedDateMillis = date.time)
    // The dialog has no dismiss button and does not close itself on confirm. Closing relies on the
    // caller clearing its flag in onDateSelected or onDismissRequest. If no day is selected,
    // confirming passes the current time.
    @OptIn(ExperimentalMaterial3Api::class)
    DatePickerDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(
                onClick = {
                    val ts = state.selectedDateMillis?.toDate() ?: Date()
                    onDateSelected(ts)
                }
            ) {
                Text("OK")
            }
        }
    ) {
        DatePicker(state)
    }
}
