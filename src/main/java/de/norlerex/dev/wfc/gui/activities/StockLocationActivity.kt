package de.norlerex.dev.wfc.gui.activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SearchBar
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import bayern.kickner.barcode_scanner_library.BarcodeScannerDialogV2
import de.norlerex.dev.wfc.other.DeviceListHandler
import de.norlerex.dev.wfc.theme.WfcTheme
import de.norlerex.dev.wfc.theme.colorPrimary

class StockLocationActivity : ComponentActivity() {

    /**
     * Loaded once on first use and reused on every recomposition; filtering always works on
     * copies, so this list itself is not narrowed.
     */
    private val stockLocations by lazy {
        DeviceListHandler.getFullStoredServerDevices(this)
    }

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, so the top bar has to supply its own status-bar
        // spacing.
        enableEdgeToEdge()
        setContent {
            WfcTheme(dynamicColor = false) {
                // Held with remember, so the query survives recomposition but not a configuration
                // change, after which the list shows unfiltered again.
                val searchQuery = remember { mutableStateOf("") }
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    topBar = {
                        Column(
                            modifier = Modifier
                                .background(colorPrimary)
                        ) {
                            // An app bar with a zero-height title, used for its top spacing under
                            // edge-to-edge, so the search row below starts beneath the status bar.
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

                                // The search bar is disabled, so searchQuery only changes through
                                // the scanner below; onQueryChange stays wired but cannot fire
                                // from typing.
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

                                // Scanning writes the found value straight into searchQuery, which
                                // recomposes the content and reapplies the device filter.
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
                                // Copies each location with only the devices whose deviceNo
                                // contains the query as a substring; an empty query matches every
                                // device, so the full list shows until something is scanned.
                                it.copy(
                                    devices = it.devices?.filter { device ->
                                        device.deviceNo.contains(searchQuery.value)
                                    }
                                )
                            }.filter {
                                // Drops every location left with no matching devices; a location
                                // whose devices list is null is dropped too, because null == false
                                // is false.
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
