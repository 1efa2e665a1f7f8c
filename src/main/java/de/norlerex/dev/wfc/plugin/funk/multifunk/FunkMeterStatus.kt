/*
 * Keeps the live entry of one heard meter in the MultiFunk list; status and matched order are
 * fixed at creation, while update replaces telegram, signal strength and time together.
 */
package de.norlerex.dev.wfc.plugin.funk.multifunk

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.quavatra.hydrometer.HydroMeterTelegram

/**
 * A meter heard during the MultiFunk search: its latest telegram, signal strength and time of
 * reception, and the order it was matched to. meter, rssi and time are Compose state, so the
 * list entry redraws when a new telegram of the same meter arrives.
 */
class FunkMeterStatus(
    val status: Status,
    meter: HydroMeterTelegram,
    val existingOrder: ExistingOrder?,
    rssi: Int
) {
    var meter by mutableStateOf(meter)
        private set
    var rssi by mutableIntStateOf(rssi)
        private set
    /**
     * Reception time of the latest telegram in epoch milliseconds.
     */
    var time by mutableLongStateOf(System.currentTimeMillis())
        private set

    /**
     * The only way to change these three values, since their setters are private; it stamps the
     * time itself, so the time always belongs to the latest telegram.
     */
    fun update(telegram: HydroMeterTelegram, rssi: Int) {
        this.meter = telegram
        this.rssi = rssi
        this.time = System.currentTimeMillis()
    }
}
