/*
 * Shows the details of the meter picked from the MultiFunk list and hands the choice back through
 * callbacks: onSelect with the matched order, onSelect(null) for a free order task, or onDismiss.
 * The dialog keeps no state of its own and does not close itself; that is up to the caller.
 */
package de.norlerex.dev.wfc.plugin.funk.multifunk

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.norlerex.dev.wfc.theme.WfcButton

/**
 * Shows the selected meter and lets the user store its data in the matched order or in a new
 * free order task (onSelect(null)).
 */
@Composable
fun TelegramSelectedDialog(
    meterStatus: FunkMeterStatus,
    onDismiss: () -> Unit,
    onSelect: (ExistingOrder?) -> Unit,
) {
    // meter is read from Compose state, so the open dialog redraws when a newer telegram of this
    // meter arrives.
    val meter = meterStatus.meter
    val order = meterStatus.existingOrder

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Zähler ${meter.meterNumber}") },
        text = {
            Column {
                // A missing manufacturer or medium is shown as "-".
                Text("Hersteller: ${meter.manufacturer ?: "-"}")
                Text("Art: ${meter.meterMedium ?: "-"}")
                Text("RSSI: ${meterStatus.rssi}")
                Text("Verschlüsselt: ${if (meter.isEncrypted) "Ja" else "Nein"}")
                Spacer(Modifier.height(8.dp))
                if (order != null)
                    Text("Auftrag ${order.orderNo} (${meterStatus.status.description}), Zähler ${order.meterNo}")
                else
                    Text("Kein passender Auftrag gefunden. Die Daten können in einem freien Auftrag gespeichert werden.")
            }
        },
        confirmButton = {
            Column {
                // The order button exists only when a match was found, so onSelect only ever
                // receives the matched order or null; the free order and cancel buttons always
                // show.
                if (order != null)
                    WfcButton(text = "In Auftrag übernehmen", modifier = Modifier.fillMaxWidth()) { onSelect(order) }
                WfcButton(text = "Freier Auftrag", modifier = Modifier.fillMaxWidth()) { onSelect(null) }
                WfcButton(text = "Abbrechen", modifier = Modifier.fillMaxWidth()) { onDismiss() }
            }
        }
    )
}
