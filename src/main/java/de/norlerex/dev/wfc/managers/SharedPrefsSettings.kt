/*
 * Reads and writes app-wide settings in the private preferences file global_settings. These are
 * the chosen sort, grouping and camera flash mode, the last process sync time, a survey flag and a
 * one-time-after-update marker. Enums are stored by name and read back by matching that name, so a
 * missing or renamed value falls back to the caller's default.
 */
package de.norlerex.dev.wfc.managers

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import de.norlerex.dev.wfc.enums.ComparatorType
import de.norlerex.dev.wfc.gui.components.NewImageCaptureComponent.FlashlightMode
import de.norlerex.dev.wfc.model.grouping.GroupingMethod
import de.norlerex.dev.wfc.services.AppService

object SharedPrefsSettings {
    private const val sharedPrefs = "global_settings"
    private const val keySortDialog = "selectedSort"
    private const val keyGroupDialog = "selectedGrouping"
    private const val keyLastTempSync = "tempSync"
    private const val cameraFlash = "cameraFlash"

    private fun getSharedPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(sharedPrefs, Context.MODE_PRIVATE)
    }

    fun storeSelectedSort(comparatorType: ComparatorType, context: Context) {
        getSharedPrefs(context).edit()
            .putString(keySortDialog, comparatorType.name)
            .apply()
    }

    fun getSelectedSortOrDefault(context: Context, default: ComparatorType): ComparatorType {
        getSharedPrefs(context).run {
            // Returns the default straight from inside run when nothing was stored.
            val type = getString(keySortDialog, null) ?: return default

            return ComparatorType.values().firstOrNull { it.name == type } ?: default
        }
    }

    fun storeSelectedGroup(groupingMethod: GroupingMethod, context: Context) {
        getSharedPrefs(context).edit()
            .putString(keyGroupDialog, groupingMethod.name)
            .apply()
    }

    fun getSelectedGroupOrDefault(context: Context, default: GroupingMethod): GroupingMethod {
        getSharedPrefs(context).run {
            val group = getString(keyGroupDialog, null) ?: return default

            return GroupingMethod.values().firstOrNull { it.name == group } ?: default
        }
    }

    /**
     * Stores wall-clock milliseconds, and the default context comes from the AppService singleton.
     */
    fun storeLastProcessSync(context: Context = AppService.getInstance().context) {
        getSharedPrefs(context).edit()
            .putLong(keyLastTempSync, System.currentTimeMillis())
            .apply()
    }

    fun getLastProcessSync(context: Context = AppService.getInstance().context): Long {
        // Returns 0 when no sync was ever stored.
        return getSharedPrefs(context).getLong(keyLastTempSync, 0L)
    }

    fun showServey(context: Context): Boolean {
        // True until setShowServey stores otherwise.
        return getSharedPrefs(context).getBoolean("survey", true)
    }

    fun setShowServey(context: Context, value: Boolean) {
        getSharedPrefs(context).edit().putBoolean("survey", value).apply()
    }

    fun doIfItsFirstTimeAfterUpdate(context: Context, atSpecificAppVersion: String? = null, run: () -> Unit) {
        val savedVersion = getSharedPrefs(context).getLong("lastUpdate", 0)

        // Runs run at most once. The marker below is saved before run, so a later call finds the
        // stored value equal to this constant and skips, even if run threw.
        if (savedVersion < 1731584253437L) {
            // The filter is substring containment in the literal. Passing "377" proceeds, while
            // "999" returns without saving the marker, so a later call may still run.
            if (atSpecificAppVersion != null && !"24.4.377.1".contains(atSpecificAppVersion)) return

            getSharedPrefs(context).edit().putLong("lastUpdate",
                1731584253437L
            ).commit()
            run()
        }
    }

    fun storeCameraFlash(context: Context, value: FlashlightMode) {
        getSharedPrefs(context).edit {
            // The KTX edit block applies asynchronously by default.
            putString(cameraFlash, value.name)
        }
    }

    fun getCameraFlashOrDefault(context: Context, default: FlashlightMode): FlashlightMode {
        getSharedPrefs(context).run {
            val mode = getString(cameraFlash, null) ?: return default

            return FlashlightMode.entries.firstOrNull { it.name == mode } ?: default
        }
    }
}
