/*
 * Builds and writes messages for a meter's optical port. sendRequest resets the probe to 300 baud
 * 7E1 and sends the sign-on. The two speed-change methods send an acknowledgement, ending in mode
 * digit 1 for load-profile reading and 0 for tariff reading, and only then switch the probe's
 * speed. requestLp frames a read command with its date range for either protocol. setSMLConfig
 * sets 8N1 at 9600 baud and sends nothing.
 */
package de.norlerex.dev.wfc.plugin.infrared

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.plugin.infrared.opto.OptoInterface
import kotnexlib.calcBcc
import java.io.IOException
import java.util.Date

object IEC1107Command {

    /**
     * Lastprofil anfordern (R2 für IEC1107, R5 für VDEW)
     */
    @Throws(IOException::class, InterruptedException::class)
    fun requestLp(connection: IOptoConnection, readingDateFrom: Date, readingDateTo: Date, protocol: Protocol) {
        Thread.sleep(50)
        when (protocol) {
            Protocol.IEC1107 -> {
                // The bracketed range text comes from getDateLP, which is also given the protocol,
                // so each branch may get a different form.
                val dateFromStr = getDateLP(readingDateFrom, readingDateTo, Protocol.IEC1107)

                val txHeader = "R2"
                val txAddress = "9040"
                val str = "$txHeader\u0002$txAddress($dateFromStr)\u0003"
                // The frame is SOH, header, STX, address with range, ETX, then the value from
                // calcBcc over str; str starts at the header, so SOH is left out of that
                // calculation.
                val dataStr = 0x01.toChar().toString() + str + calcBcc(str, false)

                connection.write(dataStr)
            }
            Protocol.VDEW -> {
                val dateFromStr = getDateLP(readingDateFrom, readingDateTo, Protocol.VDEW)

                val txHeader = "R5"
                val txAddress = "P.01"
                val str = "$txHeader\u0002$txAddress($dateFromStr)\u0003"
                val dataStr = 0x01.toChar().toString() + str + calcBcc(str, false)

                connection.write(dataStr)
            }
            // An unknown protocol only logs an error, so nothing is written and the caller gets no
            // exception.
            Protocol.Unbekannt -> {
                Bugfender.e(TAG, "Neuer Zähler, der noch nicht unterstützt wird, wird ausgelesen! -> Protokoll: $protocol")
            }
        }
    }


    /*****************************************************************************************
     * LPA-Spezifische Methoden
     *****************************************************************************************/

    /**
     * LPA - Spezifisches Setting
     */
    @Throws(IOException::class, InterruptedException::class)
    fun setBaudrateAndPrepaireLpa(opto: OptoInterface<*>, baudrate: Baudrate) {
        // With Baud_9600 this writes ACK, "051" and CRLF. The probe speed changes only after the
        // write and a 200 ms pause, so the message goes out at the previous speed.
        opto.connection.write("\u00060${baudrate.baudId}1\r\n".toByteArray())
        Thread.sleep(200)
        opto.setBaudrate(baudrate)
    }

    /**
     * tarif - Spezifisches Setting
     */
    @Throws(IOException::class, InterruptedException::class)
    fun setBaudrateAndPrepaireTarif(opto: OptoInterface<*>, baudrate: Baudrate) {
        // Differs from the load-profile variant only in the final mode digit, 0 instead of 1.
        opto.connection.write("\u00060${baudrate.baudId}0\r\n".toByteArray())
        Thread.sleep(200)
        opto.setBaudrate(baudrate)
    }




    @Throws(IOException::class, InterruptedException::class)
    fun sendRequest(opto: OptoInterface<*>) {
        // Power, 7E1 framing and 300 baud are set each time, so the sign-on starts from the same
        // port state even after an earlier speed change.
        opto.sendPowerHigh()
        opto.set7E1()
        opto.setBaudrate(Baudrate.Baud_300)
        Thread.sleep(200)
        opto.connection.write("/?!\r\n".toByteArray())
    }



    @Throws(IOException::class)
    fun setSMLConfig(opto: OptoInterface<*>){
        // Unlike sendRequest, this uses 8N1 framing at 9600 baud with no pause and no message.
        opto.sendPowerHigh()
        opto.set8N1()
        opto.setBaudrate(Baudrate.Baud_9600)
    }

}
