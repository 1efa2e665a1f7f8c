/*
 * Shows the bonded Bluetooth devices in a list built in code and returns the tapped one to the
 * caller as an activity result. onCreate presets the canceled result and reads address and name
 * pairs from pairedDevices. It shows the hint with the list, or only the hint when nothing is
 * bonded. A tapped row's position indexes the same list the adapter shows, so the returned address
 * belongs to the row the user saw.
 */
package de.norlerex.dev.wfc.services.printer

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.other.TAG

/**
 * Lists the paired Bluetooth devices. Tapping one finishes with RESULT_OK and the device's
 * address in the extra [Intent.EXTRA_DEVICE_ADDRESS]; leaving without a choice gives
 * RESULT_CANCELED. The view is built in code (no layout resource).
 */
class DeviceListActivity : Activity() {

    /**
     * Result extras (read by PrinterService as DeviceListActivity.Intent.EXTRA_DEVICE_ADDRESS).
     */
    object Intent {
        const val EXTRA_DEVICE_ADDRESS = "device_address"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first, so the back button or any other exit without a tap returns RESULT_CANCELED.
        setResult(RESULT_CANCELED)

        val devices = pairedDevices()
        // 16 dp in pixels, e.g. 32 at a density of 2.0.
        val padding = (16 * resources.displayMetrics.density).toInt()

        val hint = TextView(this).apply {
            setPadding(padding, padding, padding, padding)
            text = if (devices.isEmpty()) "Keine gekoppelten Bluetooth-Geräte gefunden. Bitte koppeln Sie den Drucker in den Bluetooth-Einstellungen."
            else "Bitte wählen Sie den Drucker aus."
        }

        val listView = ListView(this).apply {
            // Each row shows the name and, on a second line, the address.
            adapter = ArrayAdapter(
                this@DeviceListActivity,
                android.R.layout.simple_list_item_1,
                devices.map { "${it.second}\n${it.first}" }
            )
            setOnItemClickListener { _, _, position, _ ->
                val address = devices[position].first
                // The platform Intent is written out in full because the nested object Intent
                // hides the short name here.
                setResult(RESULT_OK, android.content.Intent().putExtra(Intent.EXTRA_DEVICE_ADDRESS, address))
                finish()
            }
            // Without devices only the hint is visible.
            visibility = if (devices.isEmpty()) View.GONE else View.VISIBLE
        }

        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(hint, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(listView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        })
    }

    /**
     * Address and name of every bonded device; empty without Bluetooth or without permission.
     */
    @SuppressLint("MissingPermission")
    private fun pairedDevices(): List<Pair<String, String>> {
        val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter ?: return emptyList()
        return try {
            // A null set gives an empty list. A device without a name shows its address, and the
            // list is sorted by that label.
            adapter.bondedDevices.orEmpty().map { device: BluetoothDevice ->
                device.address to (device.name ?: device.address)
            }.sortedBy { it.second }
        } catch (e: SecurityException) {
            Bugfender.e(TAG, "DeviceListActivity - keine Berechtigung für Bluetooth: ${e.message}")
            emptyList()
        }
    }
}
