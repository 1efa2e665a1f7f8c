/*
 * Runs the main order screen. In onCreate, AppService decides through setContext whether the
 * screen may start. If it may, the screen sets up the drawer menu, starts catalog loading and the
 * download timer, and builds a four-tab pager plus the scan and MultiFunk buttons. If it may not,
 * it only sets blockMenu so that onCreateOptionsMenu shows no menu. Menu actions open filter,
 * grouping, search and sort dialogs, or they store a new OrderPoolFilter in the settings and
 * refresh the order adapter. onResume registers the activity again, checks the login, redraws the
 * list and checks free heap. onActivityResult passes MultiFunk results on before reaching super.
 */
package de.norlerex.dev.wfc.gui.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import bayern.kickner.barcode_scanner_library.BarcodeScannerDialogV2
import bayern.kickner.barcode_scanner_library.Torch
import bayern.kickner.kotlin_extensions_android.vibrate
import com.bugfender.sdk.Bugfender
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import de.norlerex.R
import de.norlerex.dev.wfc.enums.ComparatorType
import de.norlerex.dev.wfc.gui.components.BarcodeScanComponent
import de.norlerex.dev.wfc.gui.dialogs.FilterDialog
import de.norlerex.dev.wfc.gui.dialogs.GroupingSelectionDialog
import de.norlerex.dev.wfc.gui.dialogs.SearchDialog
import de.norlerex.dev.wfc.gui.dialogs.SortDialog
import de.norlerex.dev.wfc.gui.listeners.other.ViewPagerOnTabChangedListener
import de.norlerex.dev.wfc.gui.other.NoSwipeViewPager
import de.norlerex.dev.wfc.gui.other.PagerAdapter
import de.norlerex.dev.wfc.kotlin.getHeapInfo
import de.norlerex.dev.wfc.managers.SharedPrefsManager
import de.norlerex.dev.wfc.managers.SharedPrefsSettings
import de.norlerex.dev.wfc.messages.MessageHandler
import de.norlerex.dev.wfc.model.OrderPoolFilter
import de.norlerex.dev.wfc.model.grouping.GroupingMethod
import de.norlerex.dev.wfc.multiFunk.MultiFunkManager
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.plugin.funk.multifunk.MultiFunkActivity
import de.norlerex.dev.wfc.plugin.funk.multifunk.ReturnMultiFunkData
import de.norlerex.dev.wfc.services.AppService
import de.norlerex.dev.wfc.services.CatalogService
import de.norlerex.dev.wfc.services.LocationService
import de.norlerex.dev.wfc.services.LoginService
import de.norlerex.dev.wfc.services.OrderDataService
import de.norlerex.dev.wfc.services.OrderService
import de.norlerex.dev.wfc.services.SettingsService
import de.norlerex.dev.wfc.services.printer.PrinterLayoutManager
import de.norlerex.dev.wfc.services.printer.PrinterService
import de.norlerex.dev.wfc.services.showDialog
import de.norlerex.dev.wfc.services.showErrorDialogJ

class OrdersActivity : LeftDrawerActivity() {

    /**
     * Becomes true only when AppService refuses to start. onCreateOptionsMenu then returns false,
     * so the options menu is not shown.
     */
    private var blockMenu = false

    /**
     * Registered as a field initializer, so the launcher exists before the activity is started,
     * which the Activity Result API requires. The callback is empty, so the granted or denied
     * results are not used here.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders)

        val appService = AppService.getInstance()
        // The returned flag decides the whole setup below. When it is false, only the later
        // permission request, sync hint, messages and experimental warning still run.
        val allowStart = appService.setContext(this)
        if (allowStart) {
            blockMenu = false
            super.initMenu()

            // An existing order adapter with no stored order data takes the first branch: catalogs
            // are requested, the last known location is set up and the timer starts with true.
            // Every other case loads catalogs from the database with false and starts the timer
            // with false.
            if (OrderService.getInstance().orderAdapter != null && OrderDataService.isEmpty) {
                CatalogService.getInstance().requestCatalogs(this)
                LocationService.getInstance().initLastKnownLocation(this)
                OrderService.getInstance().downloadTimer.start(true)
            } else {
                CatalogService.getInstance().getCatalogsFromDB(false)
                OrderService.getInstance().downloadTimer.start(false)
            }

            // Default grouping selection. This field is marked deprecated and is only assigned
            // here.
            selectedGroupingRadiogroupId = R.id.radioButton_grouping_city_street_number
            val actionBar = supportActionBar
            if (actionBar != null) {
                actionBar.title = ""
                actionBar.setDisplayShowTitleEnabled(true)
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeButtonEnabled(true)
                // The home-as-up slot shows a menu icon. The title is left empty.
                actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp)
            }

            // Tab layout
            val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
            // The tabs must be added before the PagerAdapter is built, because the adapter
            // receives tabLayout.tabCount, which is 4 here.
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_orders)))
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_map)))
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_grouping)))
            tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_done))
            tabLayout.tabGravity = TabLayout.GRAVITY_FILL

            val viewPager = findViewById<NoSwipeViewPager>(R.id.pager)
            val adapter =
                PagerAdapter(this.supportFragmentManager, tabLayout.tabCount)
            viewPager.adapter = adapter
            // Keeps three pages beside the current one, so all four tab pages stay alive while
            // tabs are switched.
            viewPager.offscreenPageLimit = 3
            // Tab selection is the route by which the pager changes page here.
            tabLayout.addOnTabSelectedListener(ViewPagerOnTabChangedListener(this, viewPager))

            // Alias for the activity, used inside the click and scan lambdas below.
            val activity = this
            findViewById<View>(R.id.floatingActionButton_scan).setOnClickListener {
                // Each click opens a scanner with a manually switched torch. Each barcode result
                // is run through prepaireBarcodeResult, preset into a new SearchDialog that is
                // then shown, and the device vibrates.
                BarcodeScannerDialogV2(this, torch = Torch.Manual, onBarcodeResult = {
                    val searchDialog = SearchDialog(this)
                    searchDialog.setSearch(BarcodeScanComponent.prepaireBarcodeResult(it))
                    searchDialog.show()
                    activity.vibrate()
                })
            }

            val button = findViewById<FloatingActionButton>(R.id.fabMultiFunk)
            // The MultiFunk button is shown only when cbUseMultiFunk is set. The
            // experimentalFeatures setting, read on each click, chooses between the
            // result-returning MultiFunkActivity and the plugin. Both paths are handled later in
            // onActivityResult.
            if (SettingsService.getSettings().cbUseMultiFunk) {
                button.setOnClickListener { v: View? ->
                    if (SettingsService.getSettings().experimentalFeatures) {
                        MultiFunkActivity.startMultiFunkActivityWithResult(activity)
                    } else {
                        MultiFunkManager.startMultiFunkPlugin(activity)
                    }
                }
            } else {
               button.visibility = View.GONE
            }
        } else {
            // Menu stays hidden, and none of the tabs, buttons or timers above are set up.
            blockMenu = true
        }

        requestPermissions()
        showSyncHint()
        MessageHandler.showMessages(this)

        // Shown on every creation while experimental features are enabled in the settings.
        if (SettingsService.getSettings().experimentalFeatures) {
            showErrorDialogJ(
                this,
                "Experimentell",
                "Warnung: Experimentelle Features sind in den Einstellungen aktiviert worden!"
            )
        }
    }

    /**
     * The hint appears only if the setting is on, a sync timestamp above 0 has been stored, and
     * that timestamp lies more than 12 h (43,200,000 ms, which still fits in Int) in the past. For
     * example, a timestamp of 1,000,000 shows the hint once currentTimeMillis exceeds 44,200,000.
     */
    private fun showSyncHint() {
        val context = this
        val sharedPrefsManager = SharedPrefsManager(context)
        if (SettingsService.getSettings()
                .isShowSyncHint && sharedPrefsManager.readSyncTimestamp() > 0 && sharedPrefsManager.readSyncTimestamp() + 12 * 60 * 60 * 1000 < System.currentTimeMillis()
        ) {
            AlertDialog.Builder(context)
                .setTitle("Synchronisation")
                .setMessage("Die letzte Synchronisation ist bereits länger als 12h vergangen. Bitte versuchen Sie die Aufträge zu aktualisieren.")
                .setPositiveButton(R.string.ok, null)
                .show()
        }
    }

    /**
     * Every branch falls through to super.onOptionsItemSelected, so the base class still sees each
     * item, including the home button, and its return value is used.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        when (itemId) {
            // Removes every entry from the done-orders adapter at once, without a confirmation
            // dialog.
            R.id.action_delete -> OrderService.getInstance().doneOrderAdapter.deleteAll()
            R.id.action_filter -> {
                val dialog = FilterDialog(this)
                dialog.show()
            }
            R.id.action_grouping -> {
                // The callback receives the chosen GroupingMethod. The icon turns white for the
                // default CITY_STREET_NR and red for any other method, matching the icon rule in
                // onCreateOptionsMenu.
                val groupingDialog = GroupingSelectionDialog(this, {
                    if (it == GroupingMethod.CITY_STREET_NR) {
                        item.icon = ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_clear_all_white_24dp
                        )
                    } else {
                        item.icon = ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_clear_all_red_24dp
                        )
                    }

                })

                groupingDialog.show()
            }
            R.id.action_search -> {
                val dialog = SearchDialog(this)
                dialog.show()
            }
            R.id.action_sort -> {
                // The same icon rule as grouping: black for the default DATE_ASC and red for any
                // other ComparatorType. Identity comparison works here because enum constants are
                // singletons.
                val dialog = SortDialog(this, { comparatorType: ComparatorType ->
                    if (comparatorType === ComparatorType.DATE_ASC) {
                        item.icon =
                            ContextCompat.getDrawable(this, R.drawable.ic_sort_black_24dp)
                    } else {
                        item.icon = ContextCompat.getDrawable(this, R.drawable.ic_sort_red_24dp)
                    }
                })
                dialog.show()
            }
            // The four filter entries share the same steps. Each one retitles the selection item,
            // stores and saves the filter in the settings, and then hands the adapter the full
            // order list. Saving happens before the refresh, and the list passed is identical in
            // all four cases. The adapter is skipped when it is null.
            R.id.menuAll -> {
                // findItem is dereferenced without a null check, so the menu must contain
                // menuOrderSelection.
                menu.findItem(R.id.menuOrderSelection)
                    .title = OrderPoolFilter.ALL.readableName
                SettingsService.getSettings()
                    .selectedOrderFilter = OrderPoolFilter.ALL
                SettingsService.save()
                OrderService.getInstance().orderAdapter?.updateDataSet(
                    OrderDataService.getAllOrders()
                )
            }
            R.id.menuAssumed -> {
                menu.findItem(R.id.menuOrderSelection)
                    .title = OrderPoolFilter.ASSUMED.readableName
                SettingsService.getSettings()
                    .selectedOrderFilter = OrderPoolFilter.ASSUMED
                SettingsService.save()
                OrderService.getInstance().orderAdapter?.updateDataSet(
                    OrderDataService.getAllOrders()
                )
            }
            R.id.menuPool -> {
                menu.findItem(R.id.menuOrderSelection)
                    .title = OrderPoolFilter.POOL.readableName
                SettingsService.getSettings()
                    .selectedOrderFilter = OrderPoolFilter.POOL
                SettingsService.save()
                OrderService.getInstance().orderAdapter?.updateDataSet(
                    OrderDataService.getAllOrders()
                )
            }
            R.id.menuToday -> {
                menu.findItem(R.id.menuOrderSelection)
                    .title = OrderPoolFilter.TODAY.readableName
                SettingsService.getSettings()
                    .selectedOrderFilter = OrderPoolFilter.TODAY
                SettingsService.save()
                OrderService.getInstance().orderAdapter?.updateDataSet(
                    OrderDataService.getAllOrders()
                )
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Unnötig...")
    var selectedGroupingRadiogroupId = 0

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    /**
     * Delegates unchanged to LeftDrawerActivity.
     */
    override fun handleIntent(intent: Intent) {
        super.handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()

        // Registers this activity with AppService again on each resume. The start flag returned
        // here is ignored.
        AppService.getInstance().setContext(this)
        LoginService.getInstance().getLoginSafe(this)
        // Redraws the order list with the adapter's current data, if an adapter exists.
        OrderService.getInstance().orderAdapter?.notifyDataSetChanged()

        // Warn when less than 10% of the heap is still available
        try {
            val heapInfo = getHeapInfo()
            Bugfender.d(getTAG(this), heapInfo.toString())
            // Warns when the available heap falls below 10 % of the maximum. For example, a 512 MB
            // maximum gives a threshold of 51.2 MB, so 40 MB available shows the dialog and 60 MB
            // does not.
            if (heapInfo.maxHeapSizeInMB * 0.1 > heapInfo.availableHeapSizeInMB) {
                showDialog(
                    this,
                    AppCompatResources.getDrawable(this, R.drawable.ic_warning_accent_48dp),
                    "Speicherwarnung",
                    "Der verfügbare Arbeitsspeicher der App ist aktuell unter 10%. Bitte starten Sie die App nach Möglichkeit neu, um einen Absturz zu vermeiden."
                )
            }
        } catch (e: Exception) {
            // Any failure while reading heap info is only logged at info level, and no dialog is
            // shown.
            Bugfender.i(getTAG(this), "Die Heap-Analyse ist wohl schief gelaufen")
        }
    }

    /**
     * When the menu is not blocked, it adjusts the base menu: the sort and grouping icons turn red
     * when the stored choice differs from its default, and the selection item shows the saved
     * filter's name.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean = if (blockMenu) false else {
        val result = super.onCreateOptionsMenu(menu)

        val sortByItem = menu.findItem(R.id.action_sort)
        if (sortByItem != null) {
            if (SharedPrefsSettings.getSelectedSortOrDefault(
                    this,
                    ComparatorType.DATE_ASC
                ) !== ComparatorType.DATE_ASC
            ) {
                // Only the non-default case sets an icon here, so the default icon comes from the
                // menu resource.
                sortByItem.icon = ContextCompat.getDrawable(this, R.drawable.ic_sort_red_24dp)
            }
        }

        val groupByItem = menu.findItem(R.id.action_grouping)
        if (groupByItem != null) {
            if (SharedPrefsSettings.getSelectedGroupOrDefault(
                    this,
                    GroupingMethod.CITY_STREET_NR
                )
                !== GroupingMethod.CITY_STREET_NR
            ) {
                groupByItem.icon =
                    ContextCompat.getDrawable(this, R.drawable.ic_clear_all_red_24dp)
            }
        }

        // Requires menuOrderSelection to exist in the inflated menu, because findItem is not
        // null-checked.
        menu.findItem(R.id.menuOrderSelection).title = SettingsService.getSettings()
            .selectedOrderFilter.readableName

        result
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back closes an open drawer first. Only with the drawer closed does it ask before
        // leaving.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            val activity = this
            AlertDialog.Builder(this).setTitle(R.string.exit)
                .setMessage(R.string.exit_app)
                .setPositiveButton(R.string.exit) { _, _ ->
                    Bugfender.w(getTAG(activity), "Beende App regulär über zurück und Dialog.")
                    // The task is moved to the background first, and then this activity is
                    // finished.
                    activity.moveTaskToBack(true)
                    activity.finish()
                }.setNegativeButton(R.string.cancel, null).create().show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // The Intent? extension from MultiFunkActivity's companion returns null when the result is
        // not MultiFunk data. The checks run in order: MultiFunkActivity data, then
        // MultiFunkManager, then super. The first one that handles the result returns.
        val activityResult: ReturnMultiFunkData? =
            with(MultiFunkActivity) { intent.getActivityResult(resultCode, requestCode) }
        if (activityResult != null) {
            MultiFunkActivity.handleNewMultiFunkData(this, activityResult)
            return
        }
        // MultiFunkManager returns true when it consumed the result, which stops the call from
        // reaching super.
        if (MultiFunkManager.manageMultiFunkResult(requestCode, resultCode, intent, this)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * Collects only permissions that are not yet granted. Bluetooth scan and connect are checked
     * from API 31 (S), notifications from API 33 (TIRAMISU), and camera and audio on every
     * version. When all are granted, the list stays empty and no prompt appears.
     */
    private fun requestPermissions() {
        val requiredPermissions = ArrayList<String>()

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requiredPermissions.add(Manifest.permission.BLUETOOTH_SCAN)
            }

            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requiredPermissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        }

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requiredPermissions.add(Manifest.permission.CAMERA)
        }

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requiredPermissions.add(Manifest.permission.RECORD_AUDIO)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requiredPermissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        if (requiredPermissions.isNotEmpty()) {
            // All missing permissions go into a single system request through the launcher
            // registered above.
            requestPermissionLauncher.launch(requiredPermissions.toTypedArray())
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only requests with code 112233 are inspected. A result of -1 equals
        // PackageManager.PERMISSION_DENIED and 0 equals PERMISSION_GRANTED. If any permission was
        // denied, the permission names and their results are logged as a warning.
        if (requestCode == 112233) {
            if (grantResults.any { p -> p == -1 }) {
                Bugfender.w(
                    getTAG(this),
                    "Berechtigungen verweigert: Berechtigungen:" + permissions.contentToString() + "; Berechtigungsstand (-1 abgelehnt, 0 angenommen): " + grantResults.contentToString()
                )
            }
        }
    }

    companion object {

        /**
         * Builds a PrinterService whose executer prints firstOrderForTesting with the configured
         * layout and printer type. The !! throws if no test order is set when the executer runs.
         * The service then shows the device list and is registered as the shared service. The
         * method returns true on every call.
         */
        private fun testPrinter(activity: OrdersActivity, item: View?): Boolean {
            val printerService = PrinterService(activity)
            printerService.setExecuter({
                printerService.printMessages(
                    PrinterLayoutManager(
                        SettingsService.getSettings().getPrinterLayout(),
                        PrinterLayoutManager.firstOrderForTesting!!
                    ), SettingsService.getSettings().getPrinterType()
                )
            })
            // Enables the executer set above for this service.
            printerService.isUseExecuter = true
            printerService.showDeviceList(activity)
            PrinterService.setPrinterService(printerService)
            return true
        }
    }

}
