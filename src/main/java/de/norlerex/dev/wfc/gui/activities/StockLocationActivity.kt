/*
 * Shows the stored stock locations with their devices in a Compose screen and lets the user narrow
 * the list by a device number read from a barcode scan. The activity holds the search text as
 * state, and every change recomposes the content. Each recomposition builds a filtered copy of the
 * lazily loaded location list and passes it, with the query, to Root. Root lists each location as
 * a collapsible card, each card lists its devices, and tapping a device opens a dialog of its
 * fields as key and value rows.
 */
package de.norlerex.dev.wfc.gui.activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SearchBar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import bayern.kickner.barcode_scanner_library.BarcodeScannerDialogV2
import de.norlerex.dev.wfc.model.responses.StockLocation
import de.norlerex.dev.wfc.model.responses.StockLocationDevice
import de.norlerex.dev.wfc.other.DeviceListHandler
import de.norlerex.dev.wfc.theme.WfcTheme
import de.norlerex.dev.wfc.theme.colorPrimary

class StockLocationActivity : ComponentActivity() {

    /**
     * Loaded on first access, which happens in the first composition of the content, and kept by
     * this activity instance. Filtering never changes this list; it only derives copies from it.
     */
    private val stockLocations by lazy {
        DeviceListHandler.getFullStoredServerDevices(this)
    }

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            WfcTheme(dynamicColor = false) {
                // Remembered across recompositions but not saved, so it starts empty again when
                // the activity is recreated.
                val searchQuery = remember { mutableStateOf("") }
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    topBar = {
                        Column(
                            modifier = Modifier
                                .background(colorPrimary)
                        ) {
                            // The title is a zero-height box, so the bar adds only its own height
                            // and window insets, in the primary color, above the search row.
                            TopAppBar(
                                title = {
                                    Box(
                                        modifier = Modifier.height(0.dp)
                                    )
                                },
                                colors = TopAppBarDefaults.topAppBarColors(
                                    containerColor = colorPrimary,
                                    titleContentColor = Color.White,
                                )
                            )
                            Row(
                                verticalAlignment = Alignment.CenterVertically
                            ) {

                                // Disabled, so it takes no typed input and its query changes only
                                // through the scanner callback. Zero window insets keep it from
                                // adding inset padding of its own inside the header.
                                SearchBar(
                                    query = searchQuery.value,
                                    onQueryChange = { searchQuery.value = it },
                                    onSearch = {},
                                    active = false,
                                    onActiveChange = {},
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
                                    // Flags the composable as being disabled
                                    enabled = false,
                                    placeholder = {
                                        Text(
                                            text = "Search with barcode",
                                            style = MaterialTheme.typography.titleMedium
                                        )
                                    },
                                    windowInsets = WindowInsets(0, 0, 0, 0),
                                ) {

                                }

                                // Each click opens a new scanner dialog. A found value replaces
                                // the whole query rather than appending to it, which triggers the
                                // filtering in the content.
                                IconButton(
                                    onClick = {
                                        BarcodeScannerDialogV2(this@StockLocationActivity, onValueFound = {
                                            searchQuery.value = it
                                        })
                                    },
                                ) {
                                    Icon(
                                        imageVector = Icons.Filled.QrCodeScanner,
                                        contentDescription = "Scan bad0ge"
                                    )
                                }
                            }
                        }
                    },
                    content = { innerPadding ->
                        Root(
                            modifier = Modifier.padding(innerPadding),
                            stockLocations = stockLocations.map {
                                // Copies each location with only the devices whose number contains
                                // the query. An empty query matches every number, because any
                                // string contains the empty string. For example, devices A12 and
                                // B34 with query 12 keep only A12.
                                it.copy(
                                    devices = it.devices?.filter { device ->
                                        device.deviceNo.contains(searchQuery.value)
                                    }
                                )
                            }.filter {
                                // Drops locations left with no devices. It also drops locations
                                // whose device list is null, because the null result does not
                                // equal false. This runs again on every recomposition that reads
                                // the query.
                                it.devices?.isEmpty() == false
                            },
                            searchQuery = searchQuery.value
                        )
                    }
                )
            }
        }
    }
}

@Composable
private fun StockLocationElement() {
    WfcTheme {

    }
}


@Composable
fun Root(
    modifier: Modifier = Modifier,
    stockLocations: List<StockLocation>,
    searchQuery: String
) {
    // An empty list shows a fixed message instead of the LazyColumn; the modifier is applied
    // to whichever of the two is shown.
    if (stockLocations.isEmpty())
        Text(text = "Keine Lagerorte vorhanden", modifier = modifier)
    else {
        LazyColumn(
            modifier = modifier
        ) {
            // No key is given, so each item's remembered expanded state is tied to its position in
            // the list rather than to a particular location.
            items(stockLocations) { location ->
                location.Element(searchQuery)
            }
        }
    }
}

@Composable
fun StockLocation.Element(searchQuery: String) {
        // Per-card state that starts collapsed and is lost when the card leaves composition, for
        // example when it scrolls out of the lazy list.
        var expanded by remember { mutableStateOf(false) }

        // The first padding spaces the cards apart and the background is drawn inside it. The
        // second padding insets the content from the edge of the rounded background.
        Column(
            modifier = Modifier
                .padding(8.dp)
                .background(
                    MaterialTheme.colorScheme.surfaceVariant,
                    MaterialTheme.shapes.small
                )
                .padding(8.dp),

            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Only this header row toggles the card. The weighted spacer pushes the arrow to the
            // end of the row.
            Row(
                modifier = Modifier.clickable { expanded = !expanded },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "$name ($stockLocationNo)",
                    fontWeight = FontWeight.ExtraBold,
                )
                Spacer(Modifier.weight(1f))
                Icon(
                    imageVector = Icons.Default.ArrowDropDown,
                    contentDescription = null
                )
            }

            // The divider under the header is drawn whether the card is collapsed or not.
            HorizontalDivider(
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Devices are always listed while a search query is active
            if (expanded || searchQuery.isNotBlank()) {
                // A null device list shows nothing. Each device is followed by its own divider.
                devices?.forEach { device ->
                    StockLocationDeviceView(device)
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
}

@Preview(widthDp = 256, showBackground = true, heightDp = 500)
@Composable
fun RootPreview() {
    WfcTheme {

    }

}

@Composable
fun ColumnScope.StockLocationDeviceView(device: StockLocationDevice) {
    // Controls the details dialog rather than expanding the row in place. Dismissing the dialog
    // resets it to false.
    var expanded by remember { mutableStateOf(false) }
    // Clickable comes after the padding, so the 32 dp indent and the other padding lie outside the
    // tappable area.
    Column(
        modifier = Modifier
            .padding(
                start = 32.dp,
                top = 8.dp,
                bottom = 8.dp,
                end = 8.dp
            )
            .clickable { expanded = !expanded },

        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = device.deviceNo,
            fontWeight = FontWeight.Bold
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = device.deviceType ?: "null",
            )
            Spacer(Modifier.weight(1f))
            // A missing model shows as empty text, which leaves only the type on the left of the
            // row.
            Text(
                text = device.deviceModel ?: "",
            )
        }
        if (expanded) {
            DetailsDialog(
                device = device,
                onDismiss = { expanded = false }
            )
        }
    }
}

@Composable
fun DetailsDialog(device: StockLocationDevice, onDismiss: () -> Unit) {
    // An outside dismiss and the close button both call the same callback. That callback clears
    // the caller's expanded state, which removes the dialog from composition.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Schließen") }
        },
        title = { Text("Details") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each field goes through KeyValueText, so null or blank values appear as a dash.
                // Branch and the ratio fields use safe calls, so a null stays null instead of
                // becoming text.
                KeyValueText("Gerätenummer", device.deviceNo)
                KeyValueText("Geräteart", device.deviceType)
                KeyValueText("Gerätetyp", device.deviceModel)
                KeyValueText("Lagerort ID", device.stockLocationId.toString())
                KeyValueText("Server ID", device.serverId)
                KeyValueText("Sparte", device.branch?.toString())
                KeyValueText("Passwort", device.pwd)
                KeyValueText("Zugriffs-Pin", device.pin)
                KeyValueText("Erstkonfiguration PIN", device.firstConfigPin)
                KeyValueText("Wandlerfaktor Spannung", device.transformerRatioVoltage?.toString())
                KeyValueText("Wandlerfaktor Strom", device.transformerRatioCurrent?.toString())
                KeyValueText("Hersteller", device.manufacturer)
                KeyValueText("Bauart", device.constructionType)
                KeyValueText("Bauklasse", device.constructionClass)
                KeyValueText("Funktionsklasse", device.functionClass)
                KeyValueText("Nenngröße", device.nominalSize)
                KeyValueText("Energie Richtung", device.energyDirection)
                KeyValueText("Tarifzahl", device.tariffNumber)
                KeyValueText("Befestigungsart", device.mountingType)
                val obisCodes = device.obisCodes
                // A null list and an empty list both lead to the fixed no-codes message. Otherwise
                // each code gets a row under one heading, and every row uses the same key label.
                if (!obisCodes.isNullOrEmpty()) {
                    Spacer(Modifier.height(16.dp))
                    Text("OBIS Codes:", style = MaterialTheme.typography.headlineSmall)
                    for (code in obisCodes) {
                        KeyValueText("OBIS Code", code.obisCode)
                    }
                } else {
                    Text(text = "Keine OBIS Codes")
                }
            }
        }
    )
}

@Composable
fun KeyValueText(key: String, value: String?) {
    // Full width with SpaceBetween puts the key at the start of the row and the value at the end.
    Row(
        modifier = Modifier
            .padding(4.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(text = key, style = MaterialTheme.typography.bodyMedium)
        // A null, empty or whitespace-only value is shown as a dash, so every row still has a
        // visible value.
        Text(
            text = if (value.isNullOrBlank()) "-" else value,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
