/*
 * Lets the handler start the external module and receive its outcome.
 */
package de.norlerex.dev.wfc.plugins.device

interface DeviceModulCaller {

    /**
     * A null result makes the handler report Q4ModulNotInstalled.
     */
    fun callQ4Modul(onResult: (success:Boolean?) -> Unit)
}
