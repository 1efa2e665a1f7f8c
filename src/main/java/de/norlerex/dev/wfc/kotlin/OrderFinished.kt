package de.norlerex.dev.wfc.kotlin

import android.content.Context
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.other.DeviceListHandler
import de.norlerex.dev.wfc.services.SettingsService

object OrderFinished {
    fun doThisOnOrderFinish(context: Context, order: Order) {
        updateLocalDeviceNoList(context, order)
    }

    /**
     * Bei Abschluss wird hier die Funktion aufgerufen, damit die lokale Geräteliste aktualisiert wird
     * (in den Einstellungen).
     * Übernommen werden die eingebauten Geräte des Auftrags, die eine Gerätenummer haben.
     */
    private fun updateLocalDeviceNoList(context: Context, order: Order) {
        // Only runs when the check for devices used twice is enabled in the settings.
        if (!SettingsService.settings.isCheckForDoubleUsedDevices) return
        val devices = order.devices
                .filter{it.isOptionEinbau && it.no.isNotNullOrBlank()}
        DeviceListHandler.addDevicesToLocalDeviceList(devices, context)
    }
}
