/*
 * Shows a Compose screen for running a MultiFunk radio-meter search, listing the meters found and
 * letting the user pick a telegram; it also turns the returned result into order data for the
 * calling OrdersActivity. The activity reads all of its state from MultiFunkViewModel, so dialogs,
 * the loading message and the running flag appear or vanish as the view model's properties change.
 * A caller starts the screen with startMultiFunkActivityWithResult, reads the result in its own
 * onActivityResult through getActivityResult, and then passes it to handleNewMultiFunkData. The
 * last of these writes the values into a matching device of an existing order, or stores them in a
 * file for a free order task.
 */
package de.norlerex.dev.wfc.plugin.funk.multifunk

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SearchBar
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import bayern.kickner.loadingdialogs.LoadingDialog
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.gui.activities.OrdersActivity
import de.norlerex.dev.wfc.gui.dialogs.FreeOrderTaskDialogFragment
import de.norlerex.dev.wfc.gui.dialogs.LoadingDialog
import de.norlerex.dev.wfc.kotlin.default
import de.norlerex.dev.wfc.kotlin.runOnUiThread
import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.multiFunk.MultiFunkManager
import de.norlerex.dev.wfc.multiFunk.getUsernameOrMeterNumber
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.processconfig.manager.ProzKonManager
import de.norlerex.dev.wfc.services.Licencer
import de.norlerex.dev.wfc.services.Licences
import de.norlerex.dev.wfc.services.OrderDataService
import de.norlerex.dev.wfc.services.showDialog
import de.norlerex.dev.wfc.theme.WfcTheme
import de.norlerex.dev.wfc.theme.WfcButton
import de.norlerex.dev.wfc.theme.colorPrimary
import kotnexlib.format
import kotnexlib.toDate

class MultiFunkActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the search state is scoped to this activity and survives
     * configuration changes instead of being rebuilt on rotation.
     */
    private val viewModel: MultiFunkViewModel by viewModels()
    /**
     * Prefix put in front of a meter's title line when the meter reports isEncrypted; the other
     * field is used for unencrypted meters.
     */
    private val lockWithKey = "\uD83D\uDD10"
    private val key = "\uD83D\uDD11"
    
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Runs before setContent, so the view model starts its order setup before the first frame
        // is composed.
        viewModel.initOrders()
        
        // Registered with this activity as owner, so the callback is removed together with the
        // activity and back presses never finish it directly while a search runs.
        onBackPressedDispatcher.addCallback(this) {
            // A null reading and a reading that is not running both take the else branch and
            // finish at once; only an explicit true asks for confirmation.
            val isRunning = viewModel.multiFunkMeterReading?.running
            if (isRunning == true)
                viewModel.infoDialogOption = InfoDialogOption(
                    title = "MultiFunk beenden",
                    description = "Soll die MultiFunk Suche wirklich beendet werden?",
                    confirmButton = "Beenden" to
                    {
                        // finish() is passed as a callback to stopMultiFunkSearch, so the activity
                        // closes only when the view model calls it after the search stops.
                        viewModel.stopMultiFunkSearch { finish() }
                    }
                ) { viewModel.infoDialogOption = null }
            else
                finish()
        }
        
        // Lets the content draw behind the system bars; the Scaffold's innerPadding below keeps
        // the content clear of them.
        enableEdgeToEdge()
        setContent {
            WfcTheme(dynamicColor = false) {
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    topBar = {
                        TopAppBar(
                                title = { Text("MultiFunk") },
                                colors = TopAppBarDefaults.topAppBarColors(
                                        containerColor = colorPrimary,
                                        titleContentColor = Color.White
                                ),
                                actions = {
                                    IconButton(
                                            onClick = { viewModel.showHelperDialog() },
                                            content = { Icon(Icons.Outlined.HelpOutline, null) }
                                    )
                                }
                        )
                    },
                    content = { innerPadding ->
                        Box(modifier = Modifier
                            .padding(innerPadding)
                            .padding(8.dp), contentAlignment = Alignment.TopStart) {
                            // Root is composed first, so the dialogs that follow in this Box are
                            // drawn above the main content.
                            Root()
                            
                            // Read into a local so the null check and the call work on one value
                            // of the observable property.
                            val multiFunkSelectionDialog = viewModel.multiFunkSelectionDialog
                            if (multiFunkSelectionDialog != null)
                                // Dismiss clears the selection in the view model; confirm passes
                                // this activity and the chosen telegram to handleSelectedTelegram,
                                // which needs the activity to act on the result.
                                TelegramSelectedDialog(
                                    multiFunkSelectionDialog,
                                    { viewModel.multiFunkSelectionDialog = null },
                                    { viewModel.handleSelectedTelegram(this@MultiFunkActivity, it) },
                                )
                            
                            // While loadingMessage is non-null a blocking loading dialog is shown;
                            // setting it back to null removes the dialog on the next
                            // recomposition.
                            val message = viewModel.loadingMessage
                            if (message != null)
                                LoadingDialog(message)
                            
                            val infoDialogOption = viewModel.infoDialogOption
                            if (infoDialogOption != null)
                                // Handles both the back-press confirmation and any other info the
                                // view model posts through infoDialogOption.
                                InfoDialog(infoDialogOption)
                        }
                    }
                )
            }
        }
    }
    
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun Root() {
        // Stacks the search bar or start hint, the live status lines, the meter list and the
        // Start/Stop row; the list takes the leftover height.
        Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
            // Searchbox
            if (viewModel.multiFunkMeterReading?.running.default(false))
                // Used only as an inline filter field: expanded is fixed to false and onSearch
                // does nothing, so filtering happens as the query changes in FunkMetersView.
                SearchBar(
                        inputField = {
                            SearchBarDefaults.InputField(
                                    query = viewModel.searchQuery,
                                    onQueryChange = { viewModel.searchQuery = it },
                                    onSearch = { },
                                    expanded = false,
                                    onExpandedChange = {},
                                    placeholder = { Text("Zähler suchen") }
                            )
                        },
                        expanded = false,
                        onExpandedChange = {},
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
                        windowInsets = WindowInsets(0, 0, 0, 0),
                        content = {},
                )
            
            // Uses the same expression as the search-bar check, so exactly one of the search bar
            // and this hint is shown.
            if (viewModel.multiFunkMeterReading?.running.default(false) == false)
                Text("Starten Sie die MultiFunk Suche mit dem Button \"Start\".")
            
            if (viewModel.multiFunkMeterReading?.running.default(false))
                // Each status handler of the running reading draws its own line, and this happens
                // only while a search runs.
                viewModel.multiFunkMeterReading?.uiHandlers?.forEach { lineModel -> lineModel.LineView() }
            Spacer(Modifier.height(16.dp))
            // Called inside the Column's scope, so the weight(1f) in FunkMetersView can take the
            // height left over between these lines and the button row.
            FunkMetersView()
            Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
            ) {
                // Stop is enabled only while running and Start only while not, both from the same
                // expression, so exactly one of the two buttons can be pressed at any time.
                WfcButton(
                        text = "Stop",
                        modifier = Modifier.weight(1f),
                        enabled = viewModel.multiFunkMeterReading?.running.default(false),
                        onClick = {
                            viewModel.stopMultiFunkSearch()
                        },
                )
                
                Spacer(Modifier.width(16.dp))
                
                WfcButton(
                        text = "Start",
                        modifier = Modifier.weight(1f),
                        enabled = viewModel.multiFunkMeterReading?.running.default(false) == false,
                        onClick = { viewModel.runMultiFunkSearch() },
                )
            }
        }
    }
    
    @Composable
    fun ColumnScope.FunkMetersView() {
        // weight(1f) makes the list fill the height left in the column and scroll inside it,
        // keeping the button row visible.
        LazyColumn(modifier = Modifier.weight(1f)) {
            val searchQuery = viewModel.searchQuery
            // The filter runs on an ArrayList copy of deviceList. A blank query keeps every entry;
            // otherwise an entry stays if its meter number, medium or manufacturer contains the
            // query, ignoring case. A null medium or manufacturer never matches. Example: query
            // "12" keeps meter number 41203 through the number test.
            val filteredList = ArrayList(viewModel.deviceList)
                .filter { item ->
                    searchQuery.isBlank() ||
                            item.meter.meterNumber.toString().contains(searchQuery, ignoreCase = true) ||
                            item.meter.meterMedium?.contains(searchQuery, ignoreCase = true) == true ||
                            item.meter.manufacturer?.contains(searchQuery, ignoreCase = true) == true
                }
            
            // Tapping an entry stores that FunkMeterStatus as multiFunkSelectionDialog, and
            // onCreate then shows TelegramSelectedDialog for it.
            items(filteredList) {
                FunkMeterEntry(it) {
                    viewModel.multiFunkSelectionDialog = it
                }
            }
        }
    }
    
    @Composable
    fun FunkMeterEntry(meter: FunkMeterStatus, onClick: () -> Unit) {
        Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
        ) {
            // A 40 dp white circle behind a 36 dp icon leaves a 2 dp ring around the status image;
            // Color.Unspecified keeps the drawable's own colours.
            Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(Color.White, shape = CircleShape),
                    contentAlignment = Alignment.Center // Zentriert den Inhalt innerhalb der Box
            ) {
                Icon(
                        painter = painterResource(meter.status.imageDrawable),
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        tint = Color.Unspecified
                )
            }
            Spacer(Modifier.width(8.dp))
            // Only the text column is clickable, so tapping the status icon does not open the
            // selection dialog.
            Column(modifier = Modifier.clickable { onClick() }) {
                Text(
                        text = "${if (meter.meter.isEncrypted) lockWithKey else key} ${meter.meter.manufacturer} ${meter.meter.meterMedium} ${meter.meter.meterNumber}",
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp
                )
                Text(
                        text = "RSSI: ${meter.rssi} - Zuletzt aktualisiert: ${format(meter.time.toDate(), "HH:mm:ss")} Uhr",
                        fontSize = 12.sp
                )
                HorizontalDivider()
            }
        }
    }
    
    companion object {
        
        /**
         * Uses the legacy startActivityForResult, so the result comes back through the caller's
         * onActivityResult and must be decoded there with getActivityResult.
         */
        fun startMultiFunkActivityWithResult(activity: Activity) {
            val intent = Intent(activity, MultiFunkActivity::class.java)
            // This request code must match the one checked in getActivityResult, or every result
            // is rejected.
            activity.startActivityForResult(intent, 37895)
        }
        
        /**
         * Extension on the result Intent for use in onActivityResult. It returns null if the
         * request code is a different one, the user did not confirm with RESULT_OK, or no intent
         * came back; otherwise it returns the serialized "returnData" extra.
         */
        fun Intent?.getActivityResult(resultCode: Int, requestCode: Int): ReturnMultiFunkData? {
            if (requestCode != 37895 || resultCode != Activity.RESULT_OK || this == null)
                return null
            return getSerializableExtra("returnData") as ReturnMultiFunkData
        }
        
        fun handleNewMultiFunkData(activity: OrdersActivity, data: ReturnMultiFunkData) {
            // Called before the try block, so an exception thrown here is not turned into the
            // error dialog below.
            val orderToStoreTheData = data.getOrderToStoreTheData()
            try {
                // The work block returns a tri-state Boolean that the finish callback switches on:
                // true means data was written to an existing order, false means no matching device
                // was found, null means a free order task was offered.
                LoadingDialog(activity).showAsync(doWhileLoading = {
                    if (orderToStoreTheData != null) {
                        Bugfender.i(TAG, "MultiFunkManager#writeData - Suche eindeutigen Zähler")
                        var device: Device? =
                                orderToStoreTheData.devices.firstOrNull { getUsernameOrMeterNumber(it) == data.meterNoFromTelegram }
                        if (device == null) device = orderToStoreTheData.devices.firstOrNull { getUsernameOrMeterNumber(it).contains(data.meterNoFromTelegram, true) }
                        if (device == null) {
                            // The dialog is posted to the UI thread because this block runs as the
                            // loading dialog's background work.
                            runOnUiThread {
                                showDialog(
                                        activity,
                                        R.string.error,
                                        "Es konnte kein passendes Gerät für die Auslesung gefunden werden."
                                )
                            }
                            // false sends the finish callback to the else branch, so the user gets
                            // both this error dialog and the failure toast.
                            return@showAsync false
                        }
                        // Codes are written into the order first, and only then is the order
                        // persisted and a backup added, so both store the written values.
                        MultiFunkManager.writeCodes(
                                activity,
                                orderToStoreTheData,
                                device,
                                data.rawMeterValues,
                                data.getDataParsed(orderToStoreTheData)
                        )
                        OrderDataService.updateOrder(orderToStoreTheData)
                        OrderDataService.addBackUpData(orderToStoreTheData)
                        return@showAsync true
                    } else {
                        Bugfender.i(TAG, "MultiFunkManager#writeData - Erzeuge freien Auftrag für MultiFunk Ergebnis")
                        
                        // Without a target order, the raw values are written to a file whose path
                        // is later handed to the free order task.
                        val file = MultiFunkManager.storeDataInFile(activity, data.rawMeterValues, data.meterNoFromTelegram)
                        
                        runOnUiThread {
                            // The task dialog opens only if the AUFGABE licence is present;
                            // otherwise the licence check shows its own error and the stored file
                            // gets no task.
                            if (Licencer.hasLicenceAndShowErrorOnMissing(
                                    activity,
                                    Licences.AUFGABE
                            ))
                                FreeOrderTaskDialogFragment(null,
                                    activity,
                                    arrayListOf(file.absolutePath),
                                    data.meterNoFromTelegram).show(
                                    activity.supportFragmentManager,
                                    "FreeOrderTaskDialogFragment")
                        }
                        
                        // null marks this path, so the finish callback only logs it and shows
                        // neither the open-order prompt nor the failure toast.
                        return@showAsync null
                    }
                }) {
                    when (it) {
                        null  -> Bugfender.d(
                                TAG,
                                "MultiFunkManager#manageMultiFunkResult - Funkauslesung mit freiem Auftrag abgeschlossen."
                        )
                        
                        // The prompt cannot be cancelled by tapping outside it. The user either
                        // opens the order through ProzKonManager or closes the prompt with
                        // "Fertig".
                        true  -> // Open started order
                            AlertDialog.Builder(activity)
                                .setTitle("Auftrag öffnen")
                                .setMessage("Die ausgelesenen Daten wurden erfolgreich geschrieben. Möchten Sie den Auftrag direkt öffnen?")
                                .setPositiveButton(
                                        "Öffnen"
                                ) { dialog, _ ->
                                    
                                    if (orderToStoreTheData == null ||
                                        ProzKonManager.startProcessOrError(
                                                activity,
                                                orderToStoreTheData,
                                                true
                                        ) == null
                                    ) Bugfender.e(
                                                TAG,
                                                "MultiFunkManager#manageMultiFunkResult - Order ist null. Daher kann der Auftrag nicht geöffnet werden."
                                        )
                                    
                                    // Dismissed in every case, even when the order could not be
                                    // started and only an error was logged.
                                    dialog.dismiss()
                                }
                                .setNegativeButton(
                                        "Fertig"
                                ) { dialog, _ -> dialog.dismiss() }
                                .setCancelable(false)
                                .show()
                        
                        else  -> {
                            // Reached only by false. Its cause has already been logged or shown in
                            // the work block.
                            Toast.makeText(activity, "Funkauslesung wurde nicht erfolgreich beendet", Toast.LENGTH_LONG).show()
                            Bugfender.w(
                                    TAG,
                                    "MultiFunkManager#manageMultiFunkResult-LoadingDialog#finished - Irgendwo gab es ein Problem. Sollte vorher geloggt worden sein."
                            )
                            
                        }
                    }
                }
            } catch (ex: Exception) {
                // Reports an exception thrown by the showAsync call itself as an error dialog that
                // includes the exception message.
                showDialog(
                        activity,
                        R.string.error,
                        "Fehler beim Verarbeiten der Daten. Message: " + ex.message
                )
            }
        }
        
    }
    
}
