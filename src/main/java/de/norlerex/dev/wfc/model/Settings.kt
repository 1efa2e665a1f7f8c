/*
 * Holds app-wide settings as mutable fields with defaults, mostly flags and intervals. Printer
 * layout and type are kept as name strings, and their getters turn them back into enum values,
 * falling back to defaults. The editable-setting and validation collections are fixed instances
 * whose contents the setters replace wholesale or extend one entry at a time. The
 * experimental-features flag logs a Bugfender warning when it is set to true. @SerializedName
 * gives two notification flags snake_case Gson keys.
 */
package de.norlerex.dev.wfc.model

import com.bugfender.sdk.Bugfender
import com.google.gson.annotations.SerializedName
import de.norlerex.dev.wfc.enums.BackupTimes
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.services.printer.PrinterLayoutManager
import de.norlerex.dev.wfc.services.printer.PrinterService
import de.norlerex.dev.wfc.settings.model.CatSettingID
import de.norlerex.dev.wfc.settings.model.Config
import java.util.EnumMap

class Settings {
    var searchFlags: SearchFlags? = null
    var isCbLastMeterValue = false
    var isCbIgnoreImageValidationWithOpto = false
    var cbUseMultiFunk = false
    var imageRetryCounter = 0
        private set
    var orderRetryCounter = 0
        private set
    var isCheckForDoubleUsedDevices = false
    var isSyncImagesWithoutWiFi = true
    var dynamicOrderViewListJson: String? = null
        private set
    var isCbZeroSafety = true
    var isCbNoPictureIfMeterValueIsValid = true
    var isShowOrderSummary = false
    var settingsUUID: String? = null
    /**
     * This is a Long literal, while downloadInterval below infers Int from its literal, so the two
     * interval fields differ in type.
     */
    var syncInterval: Long = 300_000
    var downloadInterval = 900_000
    
    /**
     * boolean for show download notification in the status bar
     */
    @SerializedName("download_notification")
    var downloadNotification = false

    /**
     * boolean for show upload notification in the status bar
     */
    @SerializedName("upload_notification")
    var uploadNotification = false
    /**
     * Stored as the layout's name string; getPrinterLayout converts it back, and DEFAULT covers
     * unknown names.
     */
    private var printerLayout: String? = PrinterLayoutManager.Layout.DEFAULT.nameLayout
    private var printerType: String? = PrinterService.Types.ZEBRA.getName()
    var isAutomaticAddCodeForFunk = true
    var backupTimes = BackupTimes.DAYS_30
    /**
     * The getter logs a warning on every read while the flag is true, so frequent reads repeat the
     * log entry.
     */
    var experimentalFeatures = false
        get() {
            if (field) Bugfender.w(getTAG(this), "Experimentelle features sind aktiviert!")
            return field
        }
        set(experimentalFeatures) {
            field = experimentalFeatures
            if (experimentalFeatures) Bugfender.w(getTAG(this), "Experimentelle features aktiviert!")
        }
    var branchObisRecodingList: MutableList<BranchObisRecoding> = ArrayList()
    var useDarkMode = false
    var useUsernameForFunkSearch = false
    var isFirstSettingsSyncCompleted = false
    var fingerprintHint = true
    var isShowSyncHint = true
    var isLimitRemarkToTechnician = true
    var isShowPluginWarning = true
    var useAlternativeLayout = true
    var copyCodeSelectionFromEinbauToAusbau = false
    var ignoreDifferentDeviceNo = false
    var useNewCamera = true

    var fingerprint = false
    fun setPrinterLayout(layout: PrinterLayoutManager.Layout) {
        printerLayout = layout.nameLayout
    }

    /**
     * Returns a layout only when the stored name equals the name of one of getFilteredLayouts;
     * otherwise, including when the name is null, it returns DEFAULT. For example, a stored name
     * that is not in the filtered list gives DEFAULT.
     */
    fun getPrinterLayout(): PrinterLayoutManager.Layout {
        for (layout in PrinterLayoutManager.Layout.Companion.getFilteredLayouts()) {
            if (layout.nameLayout == printerLayout) {
                return if (!printerLayout.isNullOrEmpty()) PrinterLayoutManager.Layout.getLayoutFromNameOrDefault(printerLayout!!) else PrinterLayoutManager.Layout.DEFAULT
            }
        }
        return PrinterLayoutManager.Layout.DEFAULT
    }

    fun setPrinterType(type: PrinterService.Types) {
        printerType = type.getName()
    }

    fun getPrinterType(): PrinterService.Types {
        // The local copy lets the compiler smart-cast the mutable property after the null-or-empty
        // check.
        val printerType = printerType
        // A null or empty name yields ZEBRA; any other name goes to getTypeFromNameOrDefault.
        return if (!printerType.isNullOrEmpty()) {
            PrinterService.Types.getTypeFromNameOrDefault(printerType)
        } else {
            PrinterService.Types.ZEBRA
        }
    }

    /**
     * Get the status if the user got the hint if is good to use the fingerprint sensor
     * @return true if the user didn't got the fingerpritn hint
     */
    fun showFingerprintHint(): Boolean {
        return fingerprintHint
    }

    fun setDynamicOrderViewListJson(dynamicOrderViewListJson: String) {
        this.dynamicOrderViewListJson = dynamicOrderViewListJson
    }

    /**
     * The val reference never changes; the setters below replace or add entries, keyed by
     * CatSettingID.
     */
    val editableSettings: MutableMap<CatSettingID, Boolean> = EnumMap(CatSettingID::class.java)

    fun setEditableSettings(editableSettings: Map<CatSettingID, Boolean>?) {
        // Clearing before putAll drops keys that are missing from the new map. The argument must
        // be non-null, because !! throws only after clear has already emptied the map.
        this.editableSettings.clear()
        this.editableSettings.putAll(editableSettings!!)
    }

    fun addNewEditabelSettings(catID: CatSettingID, editable: Boolean) {
        editableSettings[catID] = editable
    }

    val validations: MutableList<Config.Validation> = ArrayList()

    fun setValidations(validations: List<Config.Validation>?) {
        this.validations.clear()
        this.validations.addAll(validations!!)
    }

    fun addNewValidation(validation: Config.Validation): Boolean {
        // ArrayList.add always returns true, so this method always returns true.
        return validations.add(validation)
    }

    var selectedOrderFilter = OrderPoolFilter.ALL

    val allowedPrinterLayoutIDs = mutableListOf<Int>()
}
