/*
 * Caches two settings objects in memory and stores each as Gson JSON in the first row of its
 * ObjectBox box. The getters load the row once, falling back to defaults, and then always return
 * the same instance. Callers change that instance and must call save or saveMapSettings to persist
 * it. clear drops both rows and both cached instances. Every public method is synchronized on the
 * object, so loading, caching and saving do not interleave.
 */
package de.norlerex.dev.wfc.services

import com.bugfender.sdk.Bugfender
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import de.norlerex.dev.wfc.model.MapSettings
import de.norlerex.dev.wfc.model.Settings
import de.norlerex.dev.wfc.model.persistance.MapSettingsData
import de.norlerex.dev.wfc.model.persistance.SettingsData
import de.norlerex.dev.wfc.other.TAG
import io.objectbox.Box

/**
 * Holds the app settings and the map settings. Both are kept in memory once read and stored as Gson JSON in a
 * single row of their ObjectBox box (SettingsData / MapSettingsData). Changes to the returned objects are only
 * persisted by [save] / [saveMapSettings].
 */
object SettingsService {

    /**
     * Gson is created once and used to read and write both settings types.
     */
    private val gson: Gson = GsonBuilder().create()

    /**
     * The box is looked up from DatabaseService.boxStore on every access rather than stored in a
     * field.
     */
    private val settingsBox: Box<SettingsData>
        get() = DatabaseService.boxStore.boxFor(SettingsData::class.java)

    private val mapSettingsBox: Box<MapSettingsData>
        get() = DatabaseService.boxStore.boxFor(MapSettingsData::class.java)

    /**
     * The value is null until the first get and again after clear. It is not refreshed when the DB
     * row changes in another way.
     */
    private var currentSettings: Settings? = null
    private var currentMapSettings: MapSettings? = null

    /**
     * The current app settings (same instance as [getSettings]); read from the DB on first access.
     */
    val settings: Settings
        @JvmName("settings")
        get() = getSettings()

    @Synchronized
    fun getSettings(): Settings {
        currentSettings?.let { return it }
        // Only the first row is read. Unreadable JSON falls back to defaults, and the bad row
        // stays until the next save overwrites it.
        val loaded = settingsBox.all.firstOrNull()?.data?.let { json ->
            try {
                gson.fromJson(json, Settings::class.java)
            } catch (e: Exception) {
                Bugfender.e(TAG, "Gespeicherte Einstellungen konnten nicht gelesen werden. Es werden die Standardwerte verwendet.\nException: ${e.message}")
                null
            }
        } ?: Settings()
        // Defaults are cached as well, so later changes to them are kept once save is called.
        currentSettings = loaded
        return loaded
    }

    /**
     * Writes the current settings into the DB (one row, updated in place).
     */
    @Synchronized
    fun save() {
        val box = settingsBox
        // The existing row is reused, so the box never gets a second row. A new SettingsData is
        // put only when the box is empty.
        val row = box.all.firstOrNull() ?: SettingsData()
        row.data = gson.toJson(getSettings())
        box.put(row)
    }

    @Synchronized
    fun getMapSettings(): MapSettings {
        currentMapSettings?.let { return it }
        // The same fallback to defaults applies as for the app settings, using the map settings
        // row.
        val loaded = mapSettingsBox.all.firstOrNull()?.data?.let { json ->
            try {
                gson.fromJson(json, MapSettings::class.java)
            } catch (e: Exception) {
                Bugfender.e(TAG, "Gespeicherte Karteneinstellungen konnten nicht gelesen werden. Es werden die Standardwerte verwendet.\nException: ${e.message}")
                null
            }
        } ?: MapSettings()
        currentMapSettings = loaded
        return loaded
    }

    /**
     * Writes the current map settings into the DB (one row, updated in place).
     */
    @Synchronized
    fun saveMapSettings() {
        val box = mapSettingsBox
        // The existing map settings row is reused for the same reason as in save.
        val row = box.all.firstOrNull() ?: MapSettingsData()
        row.data = gson.toJson(getMapSettings())
        box.put(row)
    }

    /**
     * Removes the stored settings and map settings; the next access starts with the defaults.
     */
    @Synchronized
    fun clear() {
        // The cache is reset after the rows are removed, so the next get loads defaults instead of
        // returning the old objects.
        settingsBox.removeAll()
        mapSettingsBox.removeAll()
        currentSettings = null
        currentMapSettings = null
    }

    /**
     * Empties the editable states and validations before a new server configuration is stored (not saved here).
     */
    @Synchronized
    fun clearEditableSettingsAndValidations() {
        val s = getSettings()
        // The changes are in memory only, and the caller has to call save afterwards.
        s.editableSettings.clear()
        s.validations.clear()
    }

    /**
     * Replaces the printer layouts allowed by the server configuration and saves the settings.
     */
    @Synchronized
    fun setAllowedPrinterLayoutIDs(layoutIDs: List<Int>) {
        val s = getSettings()
        s.allowedPrinterLayoutIDs.clear()
        // The list is replaced in the given order, and duplicates are not removed.
        s.allowedPrinterLayoutIDs.addAll(layoutIDs)
        save()
    }
}
