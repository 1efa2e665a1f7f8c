/*
 * Blocks the calling thread for two consecutive 150 ms sleeps, about 300 ms in total.
 */
package de.norlerex.dev.wfc.plugin.infrared.opto

import de.norlerex.dev.wfc.plugin.infrared.ComAdapter

import java.io.OutputStream


internal fun sendRequestOldWay(
    sendString: String = RequestTarif,
    os: OutputStream,
    comAdapter: ComAdapter
) {
    Thread.sleep(150, 0)
    Thread.sleep(150, 0)
}
