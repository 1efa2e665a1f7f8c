/*
 * Keeps the configurable list of order detail lines, meaning the label, getter name and display
 * type of each row, as a single process-wide object. The list is read lazily from the JSON string
 * in the settings and held in an in-memory cache. When no settings exist it falls back to the
 * built-in defaults. storeSettingsList writes both the settings JSON and the cache, so later reads
 * see the stored state. init should run at startup: whenever INVALIDATION is raised, it merges the
 * defaults into the stored list once, so new or renamed lines reach existing installs.
 */
package de.norlerex.dev.wfc.managers

import android.content.Context
import com.bugfender.sdk.Bugfender
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.norlerex.dev.wfc.gui.viewholders.OrderViewHelper
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.services.SettingsService

/**
 * Holds shared mutable state with no locking, so all calls are expected to come from one thread.
 */
object DynamicOrderViewStorage {

    /** Datum der Date.getTime Methode im stets als Tag des letzten Updates speichern */
    private const val INVALIDATION = 1731584253437L
    /**
     * Cache of the current lines. It is null before the first read. An empty list counts as not
     * loaded, so getStoredSettingsDANGER parses the settings JSON again.
     */
    private var optionsList: ArrayList<OrderViewHelper.OrderLine>? = null

    /**
     * Built-in lines with ids 1 to 49. The id is the only key init uses to match stored lines to
     * defaults, so ids must stay unique and must not be reused for other content. Several lines
     * share the getter getAddresses or getDevices and differ only in type. Only id 43 sets visible
     * and visibility here, and only ids 44 to 48 restrict orderType.
     */
    private val optionListDefault = listOf(
            OrderViewHelper.OrderLine(
                    id = 1,
                    "Auftragsnummer:",
                    getterName = "getNo",
                    isShortName = true
            ),
            OrderViewHelper.OrderLine(
                    id = 2,
                    "Auftragsart:",
                    getterName = "getType"
            ),
            OrderViewHelper.OrderLine(
                    id = 3,
                    "Auftragsunterart:",
                    getterName = "getSubType"
            ),
            OrderViewHelper.OrderLine(
                    id = 4,
                    "Sparte:",
                    getterName = "getBranch",
                    isShortName = true,
                    type = OrderViewHelper.Type.BRANCH
            ),
            OrderViewHelper.OrderLine(
                    id = 5,
                    "Montagezeit (Start):",
                    type = OrderViewHelper.Type.CALENDAR_TIME,
                    getterName = "getStartInstallDate"
            ),
            OrderViewHelper.OrderLine(
                    id = 6,
                    "Montagezeit (Ende):",
                    type = OrderViewHelper.Type.CALENDAR_TIME,
                    getterName = "getEndInstallDate"
            ),
            OrderViewHelper.OrderLine(
                    id = 7,
                    "Montagedatum:",
                    type = OrderViewHelper.Type.CALENDAR_DATE,
                    getterName = "getInstallDate"
            ),
            OrderViewHelper.OrderLine(
                    id = 8,
                    "Montagegrund:",
                    getterName = "getInstallReason"
            ),
            OrderViewHelper.OrderLine(
                    id = 9,
                    "Zählpunkt:",
                    getterName = "getMeterPoint"
            ),
            OrderViewHelper.OrderLine(
                    id = 10,
                    "Messkonzept:",
                    getterName = "getMeasureConcept"
            ),
            OrderViewHelper.OrderLine(
                    id = 11,
                    "Montageanlageninformation:",
                    type = OrderViewHelper.Type.INSTALL_SYSTEM_INFORMATION_LIST,
                    getterName = "getInstallSystemInformation"
            ),
            OrderViewHelper.OrderLine(
                    id = 12,
                    name = "Verbrauchsstelle:",
                    getterName = "getAddresses",
                    type = OrderViewHelper.Type.ADDRESS_CONSUMER,
                    isShortName = true
            ),
            OrderViewHelper.OrderLine(
                    id = 13,
                    "Vertragspartner:",
                    getterName = "getAddresses",
                    type = OrderViewHelper.Type.ADDRESS_CONTRACT,
                    isShortName = true
            ),
            OrderViewHelper.OrderLine(
                    id = 14,
                    "Rechnungsanschrift:",
                    getterName = "getAddresses",
                    type = OrderViewHelper.Type.ADDRESS_BILL
            ),
            OrderViewHelper.OrderLine(
                    id = 15,
                    "Installateur:",
                    getterName = "getAddresses",
                    type = OrderViewHelper.Type.ADDRESS_PLUMBER
            ),
            OrderViewHelper.OrderLine(
                    id = 16,
                    "Auftraggeber:",
                    getterName = "getAddresses",
                    type = OrderViewHelper.Type.ADDRESS_CUSTOMER
            ),
            OrderViewHelper.OrderLine(
                    id = 17,
                    "Geräteadresse:",
                    getterName = "getAddresses",
                    type = OrderViewHelper.Type.ADDRESS_DEVICE
            ),
            OrderViewHelper.OrderLine(
                    id = 18,
                    "Geräte:",
                    getterName = "getDevices",
                    isShortName = true,
                    type = OrderViewHelper.Type.DEVICES_LIST
            ),
            OrderViewHelper.OrderLine(
                    id = 19,
                    "Anmerkung für Monteur:",
                    getterName = "getRemarkToTechnician",
                    isShortName = true
            ),
            OrderViewHelper.OrderLine(
                    id = 20,
                    "Externer Schlüssel:",
                    getterName = "getExternKey",
                    isShortName = true
            ),
            OrderViewHelper.OrderLine(
                    id = 21,
                    "Montagestatus:",
                    getterName = "getLastInstallState",
                    isShortName = true
            ),
            OrderViewHelper.OrderLine(
                    id = 22,
                    "Bezirk:",
                    getterName = "getReadingDistrict"
            ),
            OrderViewHelper.OrderLine(
                    id = 23,
                    "Lauftour:",
                    getterName = "getReadingGroup"
            ),
            OrderViewHelper.OrderLine(
                    id = 24,
                    "Gangfolge:",
                    getterName = "getReadingSequence"
            ),
            OrderViewHelper.OrderLine(
                    id = 25,
                    "Inbetriebsetzer:",
                    getterName = "getMontageLastMnt"
            ),
            OrderViewHelper.OrderLine(
                    id = 26,
                    "Netzebene:",
                    getterName = "getGridLevel"
            ),
            OrderViewHelper.OrderLine(
                    id = 27,
                    "Messebene:",
                    getterName = "getMeteringLevel"
            ),
            OrderViewHelper.OrderLine(
                    id = 28,
                    "Bedarfsart:",
                    getterName = "getRequirementType"
            ),
            OrderViewHelper.OrderLine(
                    id = 29,
                    "Dokumente:",
                    getterName = "getDocuments",
                    isShortName = true,
                    type = OrderViewHelper.Type.DOCUMENT
            ),
            OrderViewHelper.OrderLine(
                    id = 30,
                    "Externe Auftragsnummer:",
                    getterName = "getExtOrderNo"
            ),
            OrderViewHelper.OrderLine(
                    id = 31,
                    "Name des Ablesers:",
                    getterName = "getMeterReader"
            ),
            OrderViewHelper.OrderLine(
                    id = 32,
                    "Name des Prüfers:",
                    getterName = "getInspector"
            ),
            OrderViewHelper.OrderLine(
                    id = 33,
                    "Saldo:",
                    type = OrderViewHelper.Type.BALANCE,
                    getterName = "getBalance"
            ),
            OrderViewHelper.OrderLine(
                    id = 34,
                    "Anlagentyp:",
                    getterName = "getSystemType"
            ),
            OrderViewHelper.OrderLine(
                    id = 35,
                    "Name des Anlagentyps:",
                    getterName = "getSystemTypeName"
            ),
            OrderViewHelper.OrderLine(
                    id = 36,
                    "Anlagennummer:",
                    getterName = "getSystemNo"
            ),
            OrderViewHelper.OrderLine(
                    id = 37,
                    "Kosten für An-/Abfahrt:",
                    type = OrderViewHelper.Type.BOOLEAN,
                    getterName = "isCalcTravelCosts"
            ),
            OrderViewHelper.OrderLine(
                    id = 38,
                    "Fixer Montagetermin:",
                    type = OrderViewHelper.Type.BOOLEAN,
                    getterName = "isFixedInstallDate"
            ),
            OrderViewHelper.OrderLine(
                    id = 39,
                    "Lagezusatz:",
                    type = OrderViewHelper.Type.DEVICE_ADD_LOCATION,
                    getterName = "getDevices"
            ),
            OrderViewHelper.OrderLine(
                    id = 40,
                    "Geräteplatz:",
                    type = OrderViewHelper.Type.DEVICE_LOCATIONS,
                    getterName = "getDevices"
            ),
            OrderViewHelper.OrderLine(
                    id = 41,
                    "Name Dienstleister:",
                    type = OrderViewHelper.Type.DEVICE_SERVICE_PROVIDER,
                    getterName = "getDevices"
            ),
            OrderViewHelper.OrderLine(
                    id = 42,
                    "Weitere Adressen:",
                    type = OrderViewHelper.Type.ADDRESS_ADDITIONAL,
                    getterName = "getAddresses"
            ),
            OrderViewHelper.OrderLine(
                    id = 43,
                    "Gerätedetails (Fertig):",
                    getterName = "getDevices",
                    type = OrderViewHelper.Type.METER_VALUES_OVERVIEW,
                    visible = true,
                    visibility = OrderViewHelper.Visibility.DONE_ORDERS
            ),
            OrderViewHelper.OrderLine(
                    id = 44,
                    "Objektklasse:",
                    getterName = "getObjectClass",
                    orderType = OrderViewHelper.OrderType.MAINTENANCE
            ),
            OrderViewHelper.OrderLine(
                    id = 45,
                    "Herkunft:",
                    getterName = "getOriginType",
                    orderType = OrderViewHelper.OrderType.MAINTENANCE
            ),
            OrderViewHelper.OrderLine(
                    id = 46,
                    "Bewertungscode:",
                    getterName = "getRatingCode",
                    orderType = OrderViewHelper.OrderType.MAINTENANCE
            ),
            OrderViewHelper.OrderLine(
                    id = 47,
                    "Infos zum Arbeitsauftrag",
                    getterName = "getResource",
                    orderType = OrderViewHelper.OrderType.MAINTENANCE,
                    type = OrderViewHelper.Type.MAINTENANCE_RESOURCE
            ),
            OrderViewHelper.OrderLine(
                    id = 48,
                    "Technischer Platz",
                    getterName = "getFunctionalLocation",
                    orderType = OrderViewHelper.OrderType.MAINTENANCE,
                    type = OrderViewHelper.Type.MAINTENANCE_FUNCTIONAL_LOCATION
            ),
            OrderViewHelper.OrderLine(
                    id = 49,
                    "Aktuelle Einbausituation",
                    getterName = "getInstallationStatus",
                    type = OrderViewHelper.Type.INSTALLATION_STATUS_BUTTON
            )
    )

    /** Gleicht die gespeicherten Zeilen mit den Standardzeilen ab, sobald die Liste invalidiert wurde. */
    fun init(context: Context) {
        if (!isInvalidated(context)) {
            return
        }
        Bugfender.i(getTAG(), "Dynamische Auftragsansicht wird aktualisiert.")
        // Works on the live cache rather than a copy, so the changes below take effect in memory
        // even before they are persisted.
        val currentList = getStoredSettingsDANGER()
        for (defaultLine in optionListDefault) {
            val currentLine = currentList.firstOrNull { it.id == defaultLine.id }
            if (currentLine == null) {
                // A default id missing from the stored list is appended after all existing lines,
                // not inserted at its id position. Stored lines whose id has no default are left
                // in place.
                currentList.add(defaultLine)
            } else {
                if (currentLine.name != defaultLine.name) {
                    currentLine.name = defaultLine.name
                }
                if (currentLine.getterName != defaultLine.getterName) {
                    currentLine.getterName = defaultLine.getterName
                }
                if (currentLine.type != defaultLine.type) {
                    currentLine.type = defaultLine.type
                }
            }
        }
        // Persists the merged list and resets the cache contents to it.
        storeSettingsList(currentList)
    }

    /**
     * Each cached line goes through copy(), so callers get new line objects rather than the cached
     * ones. Changes to the returned lines only take effect once they are passed to
     * storeSettingsList.
     */
    val storedSettings: List<OrderViewHelper.OrderLine> get() {
        val list = getStoredSettingsDANGER()
        return list.map {
            it.copy()
        }
    }

    /**
     * Returns the cached ArrayList itself, so any change by the caller alters the shared cache.
     * The one exception is the empty-result case at the end.
     */
    private fun getStoredSettingsDANGER(): ArrayList<OrderViewHelper.OrderLine> {
        // Caching
        if (!optionsList.isNullOrEmpty()) {
            return optionsList!!
        }
        // Neu anlegen
        optionsList = arrayListOf()

        val optionsListJSON = SettingsService.getSettings()?.dynamicOrderViewListJson
        if (optionsListJSON == null) {
            // With no saved JSON the cache holds the default line objects themselves, not copies
            // of them.
            optionsList?.addAll(optionListDefault)
            return optionsList!!
        }
        val gson = Gson()
        // The TypeToken keeps the generic element type, so Gson builds OrderLine elements and not
        // untyped maps.
        val listType = object : TypeToken<List<OrderViewHelper.OrderLine>>() {}.type
        // This local value shadows the property, which is why the property is reached as
        // this.optionsList below.
        val optionsList = try {
            gson.fromJson<List<OrderViewHelper.OrderLine>>(optionsListJSON, listType)
        } catch (e: Exception) {
            Bugfender.e(optionsListJSON.getTAG(), "DynamicOrderViewStorage#getStoredSettings - Fehler beim Laden der Einstellungen. Verwende default.")
            // JSON that cannot be parsed is logged, and the defaults are used for this load only.
            // The broken string stays in the settings until the next storeSettingsList.
            optionListDefault
        }
        this.optionsList?.clear()
        this.optionsList?.addAll(optionsList)
        // If the parsed JSON held no lines, for example "[]", a fresh list of the defaults is
        // returned. The cache stays empty, so the next call parses the JSON again.
        return if (this.optionsList.isNullOrEmpty()) ArrayList(optionListDefault) else this.optionsList!!
    }

    /**
     * Saves before updating memory. The cache then holds the caller's own line objects, so later
     * changes to those objects are visible through the cache.
     */
    fun storeSettingsList(optionsList: List<OrderViewHelper.OrderLine>) {
        SettingsService.getSettings().setDynamicOrderViewListJson(Gson().toJson(optionsList))
        SettingsService.save()

        // The cache may still be null if nothing has been read yet, so it is created here.
        if (this.optionsList == null) {
            this.optionsList = arrayListOf()
        }
        this.optionsList?.clear()
        this.optionsList?.addAll(optionsList)
    }

    /** Welche Version dieser Liste wurde zum letzten Start benutzt? */
    private fun isInvalidated(context: Context): Boolean {
        val pref = context.getSharedPreferences("invalidation", Context.MODE_PRIVATE)
        if (pref.getLong("date", 0) < INVALIDATION) {
            // apply() writes asynchronously, but the in-memory preferences return the new value
            // right away, so a second call in the same process returns false.
            pref.edit()
                    .putLong("date", INVALIDATION)
                    .apply()
            return true
        }
        return false
    }
}
