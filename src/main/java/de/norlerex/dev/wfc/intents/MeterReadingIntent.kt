/*
 * Builds a broadcast-style Intent for a meter-reading plugin. Each putData method sets TYPE to one
 * plugin constant, then stores a Bundle as IR_DATA. That Bundle always starts with the logged-in
 * user (MNT) and the server URL (MNT_URL), and each method adds its own fields. Call one putData
 * method per intent, because a second call overwrites TYPE and IR_DATA.
 */
package de.norlerex.dev.wfc.intents

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.gson.Gson
import de.norlerex.dev.wfc.interfaces.other.IIRAblesung
import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.multiFunk.OrderMultiFunk
import de.norlerex.dev.wfc.multiFunk.getUsernameOrMeterNumber
import de.norlerex.dev.wfc.services.LoginService
import java.util.Calendar
import java.util.Locale

class MeterReadingIntent(private val context: Context)
    : Intent("de.artisit.turasplugin.METERREADING")
{

    fun putDataSML() {
        putExtra("TYPE", IIRAblesung.PLUGIN_TYPE_SML)
        val px = getPrepairedBundle()
        putExtra("IR_DATA", px)
    }

    fun putDataTarif() {
        putExtra("TYPE", IIRAblesung.PLUGIN_TYPE_TARIFDATEN)
        val px = getPrepairedBundle()
        putExtra("IR_DATA", px)
    }

    /**
     * time is a window length in milliseconds ending at the moment of the call. For example, time
     * = 3,600,000 sends a one-hour range from D_START to D_END.
     */
    fun putDataLast(password: String?, time: Long) {
        putExtra("TYPE", IIRAblesung.PLUGIN_TYPE_LASTPROFIL)
        val px = getPrepairedBundle()
        val now = System.currentTimeMillis()
        val start: Long
        if (time <= 0) {
            // no range given: read the last 31 days
            val lastTime = Calendar.getInstance(Locale.GERMANY)
            lastTime.add(Calendar.DATE, -31)
            start = lastTime.time.time
        } else {
            // Only this branch derives start from the same now that becomes D_END, so the span is
            // exactly time.
            start = now - time
        }
        px.putLong("D_START", start)
        px.putLong("D_END", now)
        px.putString("PWD", password)
        putExtra("IR_DATA", px)
    }

    fun putDataTime(password: String?) {
        putExtra("TYPE", IIRAblesung.PLUGIN_TYPE_SET_TIME)
        val px = getPrepairedBundle()
        px.putString("PWD", password)
        px.putLong("DATE", System.currentTimeMillis())
        putExtra("IR_DATA", px)
    }

    fun putDataReset(password: String?) {
        putExtra("TYPE", IIRAblesung.PLUGIN_TYPE_RUECKSTELLUNG)
        val px = getPrepairedBundle()
        px.putString("PWD", password)
        putExtra("IR_DATA", px)
    }

    fun putDataFunkBrabeNor(device: Device) {
        putExtra("TYPE", IIRAblesung.PLUGIN_TYPE_FUNK_BRABENOR)
        val px = getPrepairedBundle()
        px.putString("METER_NR", getUsernameOrMeterNumber(device))
        px.putString("METER_PW", device.password)
        putExtra("IR_DATA", px)
    }

    /**
     * The whole list is serialized by Gson into one JSON string rather than as separate Bundle
     * entries.
     */
    fun putDataMultiFunk(orderMultiFunk: List<OrderMultiFunk>) {
        putExtra("TYPE", IIRAblesung.PLUGIN_TYPE_FUNK_MULTI)
        val px = getPrepairedBundle()
        px.putString("DATA_JSON", Gson().toJson(orderMultiFunk))
        putExtra("IR_DATA", px)
    }

    /**
     * Shared base for every payload; the username comes from LoginService, so it reflects whoever
     * is logged in when the method runs.
     */
    private fun getPrepairedBundle(): Bundle {
        val px = Bundle()
        px.putString("MNT", LoginService.getInstance().getDecryptedUsername())
        // Mode 0 is private mode. If no "url" key was saved, the placeholder text is sent as the
        // URL.
        px.putString("MNT_URL", context.getSharedPreferences("settings", 0).getString("url", "URL NOT SET - USING DEFAULT"))
        return px
    }
}
