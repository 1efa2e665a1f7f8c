/*
 * Keeps two device lists as Gson JSON in the private "devices" SharedPreferences. The local list
 * holds dated ComparableDevice entries that age out after 48 hours. Every local add reads the
 * stored list, appends to it, drops expired entries and writes the whole list back. The server
 * list of StockLocation objects is replaced as a whole by addAllServerDevices. It is read back
 * either flattened into ComparableDevice entries for lookups or as the full StockLocation list. A
 * local list that cannot be parsed is logged and treated as empty.
 */
package de.norlerex.dev.wfc.other

import android.content.Context
import android.content.SharedPreferences
import com.bugfender.sdk.Bugfender
import com.google.gson.Gson
import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.model.responses.StockLocation

object DeviceListHandler {

    private const val SHARED_PREFS = "devices"
    private const val SP_KEY_LOCAL = "local"
    private const val SP_KEY_SERVER = "server"
    /**
     * 1000 * 60 * 60 * 48 = 172,800,000 ms, which still fits in an Int.
     */
    private const val hoursAsMillis48 = 1000 * 60 * 60 * 48

    private val gson = Gson()

    private fun getSharedPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)

    /**
     * Checks if a [deviceNo] is in the local devices list stored to SharedPreferences within the last 48 hours
     * and returns true if it is.
     */
    fun hasDeviceInLocalList(deviceNo: DeviceNumber, context: Context): Boolean =
        getStoredLocalDevices(context).any {
            // An entry with this number that is older than 48 hours counts as absent; one exactly
            // 48 hours old still matches here, although the add methods' >= check removes it.
            it.deviceNo == deviceNo && System.currentTimeMillis() - it.date.time <= hoursAsMillis48
        }

    /**
     * Checks if a [deviceNo] is in the server devices list stored to SharedPreferences and returns true if it is.
     */
    fun hasDeviceInServerList(deviceNo: DeviceNumber, context: Context): Boolean =
        getStoredServerDevices(context).any { it.deviceNo == deviceNo }


    /**
     * Takes a new [device] and adds it to the locally stored list.
     */
    fun addDeviceToLocalDeviceList(device: Device, context: Context) {
        val editor = getSharedPrefs(context).edit()
        val deviceList = getStoredLocalDevices(context)

        // A device whose no is null is stored under an empty number, and nothing checks for
        // duplicates, so the same number can appear several times.
        deviceList.add(ComparableDevice(deviceNo = DeviceNumber(device.no ?: "")))

        // Expired entries are pruned only when a device is added, so they stay stored until the
        // next add.
        deviceList.removeAll {
            val currentTime = System.currentTimeMillis()
            currentTime - it.date.time >= hoursAsMillis48
        }

        editor.putString(SP_KEY_LOCAL, gson.toJson(deviceList)).apply()
    }

    /**
     * Takes new [devicesToAdd] and adds them to the locally stored list.
     */
    fun addDevicesToLocalDeviceList(devicesToAdd: List<Device>, context: Context) {
        try {
            // An empty input writes nothing, so expired entries are not pruned on this call.
            if (devicesToAdd.isEmpty())
                return

            Bugfender.i(TAG, "${devicesToAdd.size} zu lokaler 48h Liste hinzugefügt.")

            val editor = getSharedPrefs(context).edit()
            val deviceList = getStoredLocalDevices(context)

            devicesToAdd.forEach { device ->
                deviceList.add(ComparableDevice(deviceNo = DeviceNumber(device.no ?: "")))
            }

            deviceList.removeAll {
                val currentTime = System.currentTimeMillis()
                currentTime - it.date.time >= hoursAsMillis48
            }

            editor.putString(SP_KEY_LOCAL, gson.toJson(deviceList)).apply()
        } catch (e: Exception) {
            Bugfender.e(TAG, "Fehler beim Hinzufügen eines neuen Geräts\nException: ${e.message}")
        }
    }

    /**
     * Handles the preference editor for storing all current devices to SharedPreferences.
     */
    fun addAllServerDevices(context: Context, devices: List<StockLocation>) {
        val list = devices.toMutableList()

        val sharedRefs = getSharedPrefs(context)
        val editor = sharedRefs.edit()
        // Replaces the whole stored server list; an empty input is stored as [] rather than
        // removing the key.
        editor.putString(SP_KEY_SERVER, gson.toJson(list))
        editor.apply()
    }

    fun getStoredServerDevices(context: Context): MutableList<ComparableDevice> {
        val serverStockLocation: String = getSharedPrefs(context).getString(SP_KEY_SERVER, null)
            ?: return mutableListOf()

        val list: List<StockLocation> = gson.fromJson(serverStockLocation)

        val newList = mutableListOf<ComparableDevice>()

        // Flattens the devices of every location into one list; for example, locations with 2, 0
        // and null devices yield 2 entries.
        list.forEach { stockLocation ->
            newList.addAll(
                stockLocation.devices?.map {
                    ComparableDevice(deviceNo = DeviceNumber(it.deviceNo))
                } ?: listOf()
            )
        }

        return newList
    }

    fun getFullStoredServerDevices(context: Context): List<StockLocation> {
        val serverStockLocation: String = getSharedPrefs(context).getString(SP_KEY_SERVER, null)
            ?: return mutableListOf()

        try {
            return gson.fromJson(serverStockLocation)
        } catch (e: Exception) {
            Bugfender.e(
                TAG,
                "Fehler beim Laden der Lagerlisten. Lösche alle lokalen Lagerlisten\nException: ${e.message}"
            )
            // Overwrites the unreadable JSON with an empty list so later reads don't fail again,
            // then falls through to return an empty list.
            this.addAllServerDevices(context, listOf())
        }

        return emptyList()
    }

    fun getStoredLocalDevices(context: Context): MutableList<ComparableDevice> {
        val serverStockLocation: String? = getSharedPrefs(context).getString(SP_KEY_LOCAL, null)

        return try {
            if (serverStockLocation == null)
                mutableListOf()
            else
                gson.fromJson(serverStockLocation)
        } catch (e: Exception) {
            Bugfender.e(TAG, "JSON ist irgendwie kaputt, wie? JSON = $serverStockLocation\nException: ${e.message}")
            mutableListOf()
        }
    }

}
