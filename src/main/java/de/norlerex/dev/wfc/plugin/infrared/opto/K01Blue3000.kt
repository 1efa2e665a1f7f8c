/*
 * Drives an opto head over a Bluetooth connection by writing short configuration frames: two start
 * bytes, an ASCII text of identifier and settings codes, then one end byte. Data bits, parity and
 * stop bits are kept in mutable fields. set7E1 and set8N1 overwrite those fields before sending,
 * and each uses its own fixed baud rate. setBaudrate reuses whatever framing the fields hold, so
 * it should come after the framing call; before any call they hold 7E1.
 */
package de.norlerex.dev.wfc.plugin.infrared.opto

import de.norlerex.dev.wfc.plugin.infrared.Baudrate

internal class K01Blue3000(connection: BluetoothOptoConnection) : OptoInterface<BluetoothOptoConnection>(connection) {


    /**
     * The start marker is written twice ahead of the text and the end marker once after it.
     */
    private val start 		= 0xFE.toByte()
    private val identifier 	= "BLUE"
    private val end		 	= 0xFF.toByte()

    private var databits: Databits = Databits.SEVEN
    private var parityBit: ParityBit = ParityBit.EVEN
    private var stopbits: Stopbits = Stopbits.ONE


    override fun set7E1() {
        databits = Databits.SEVEN
        parityBit = ParityBit.EVEN
        stopbits = Stopbits.ONE
        // With the default echo type this sends the text BLUE07E10, so the frame is 12 bytes: two
        // start markers, nine characters and one end marker.
        connection.write(createConfig(
            databits = databits,
            parityBit = parityBit,
            stopbits = stopbits,
            baudrate = BaudrateZVEI.Baud_300
        ).value)
    }

    override fun set8N1() {
        databits = Databits.EIGHT
        parityBit = ParityBit.NONE
        stopbits = Stopbits.ONE
        connection.write(createConfig(
            databits = databits,
            parityBit = parityBit,
            stopbits = stopbits,
            baudrate = BaudrateZVEI.Baud_9600
        ).value)
    }


    override fun sendPowerHigh() {
        // No power mode command is sent to this opto head.
    }


    override fun setBaudrate(baudrate: Baudrate) {
        // Matches on the numeric rate, so 4800 becomes code 4; a rate the ZVEI table lacks, such
        // as 38400, falls back to 300.
        val zvei = BaudrateZVEI.entries.firstOrNull { it.baudrate == baudrate.baudrate } ?: BaudrateZVEI.Baud_300
        connection.write(createConfig(
            databits = databits,
            parityBit = parityBit,
            stopbits = stopbits,
            baudrate = zvei
        ).value)
    }


    // Frame: start, start, "BLUE" + settings as text, end
    private fun createConfig(
        typeAndEcho: TypeAndEcho = TypeAndEcho.ZVEI_ECHO_CANCEL_ON,
        databits: Databits = Databits.SEVEN,
        parityBit: ParityBit = ParityBit.EVEN,
        stopbits: Stopbits = Stopbits.ONE,
        baudrate: BaudrateZVEI
    ): Config = Config(byteArrayOf(
        start,
        start,
        *(identifier + typeAndEcho.value + databits.value + parityBit.value + stopbits.value + baudrate.value).toByteArray(),
        end
    ))


    private fun sendDataToOpto(config: Config) {
        connection.write(config.value)
    }



    @JvmInline
    private value class Config(val value: ByteArray)




    /**
     * Each code is the last character of the frame text.
     */
    enum class BaudrateZVEI(val value: String, val baudrate: Int) {
        Baud_300("0", 300),
        Baud_600("1", 600),
        Baud_1200("2", 1200),
        Baud_2400("3", 2400),
        Baud_4800("4", 4800),
        Baud_9600("5", 9600),
        Baud_19200("6", 19200)
    }

    /**
     * These codes differ from the ZVEI table: 2 means 9600 here but 1200 there.
     */
    enum class BaudrateIRDA(val value: String, val baudrate: Int) {
        Baud_2400("0", 2400),
        Baud_4800("1", 4800),
        Baud_9600("2", 9600),
        Baud_19200("3", 19200),
        Baud_38400("4", 38400),
        Baud_57600("5", 57600)
    }

    enum class TypeAndEcho(val value: String) {
        ZVEI_ECHO_CANCEL_ON("0"),
        ZVEI_ECHO_CANCEL_OFF("3"),
        IRDA_ECHO_CANCEL_ON("1"),
        IRDA_ECHO_CANCEL_OFF("2")
    }

    enum class PulseLengthIRDA(val value: String, val lengthAsµs: Double) {
        SHORT("0", 1.63),
        LONG("1", 19.53)
    }

    enum class Databits(val value: String) {
        SEVEN("7"),
        EIGHT("8")
    }

    enum class ParityBit(val value: String) {
        NONE("N"),
        EVEN("E"),
        ODD("O")
    }

    enum class Stopbits(val value: String) {
        ONE("1"),
        TWO("2")
    }
}
