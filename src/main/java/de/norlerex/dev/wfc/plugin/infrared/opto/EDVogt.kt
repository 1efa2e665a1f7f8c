package de.norlerex.dev.wfc.plugin.infrared.opto

import com.bugfender.sdk.Bugfender

import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.plugin.infrared.Baudrate

class EDVogt(connection: BluetoothOptoConnection) : OptoInterface<BluetoothOptoConnection>(connection) {


    /**
     * Setzt die Baudrate.
     */
    override fun setBaudrate(baudrate: Baudrate) {
        Bugfender.d(getTAG(), "Set Baudrate: $baudrate")
        this@EDVogt.connection.write(byteArrayOf(-0x01, baudrate.byte))
    }

    /**
     * Setzt die Bits auf 7 Data- und 1 Stoppbit sowie Even-Paritybit ein.
     */
    override fun set7E1() {
        Bugfender.d(getTAG(), "Set 7E1")
        this@EDVogt.connection.write(byteArrayOf())
        this@EDVogt.connection.write(byteArrayOf())
        this@EDVogt.connection.write(byteArrayOf())
    }

    /**
     * Setzt die Bits auf 8 Data- und 1 Stoppbit sowie Kein Paritybit ein.
     */
    override fun set8N1() {
        Bugfender.d(getTAG(), "Set 8N1")
        this@EDVogt.connection.write(byteArrayOf())
        this@EDVogt.connection.write(byteArrayOf())
        this@EDVogt.connection.write(byteArrayOf())
    }

    /**
     * Sendet ein Signal mit der Signalhöhe High Normal
     */
    fun sendPowerN() {
        this@EDVogt.connection.write(byteArrayOf())
    }


    /**
     * Setzt die Signalhöhe High On
     */
    fun sendPowerH_N() {
        this@EDVogt.connection.write(byteArrayOf())
    }

    /**
     * Setzt die Signalhöhe High normal
     */
    fun sendPowerN_H() {
        this@EDVogt.connection.write(byteArrayOf())
    }

    /**
     * Setzt die Signalhöhe High ON
     */
    override fun sendPowerHigh() {
        this@EDVogt.connection.write(byteArrayOf())
    }
}
