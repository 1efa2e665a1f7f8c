/*
 * Drives the K01-Blue optical head by writing ASCII configuration frames over the
 * BluetoothOptoConnection. Each frame is two start bytes 0xFE, then "BLUE", echo cancel, data
 * bits, parity, stop bits and baud code, then 0xFF. set7E1 and set8N1 store their framing in the
 * fields, so a later setBaudrate resends the same framing with a new baud code. For example,
 * set8N1 writes 0xFE 0xFE, then "BLUE", "0", "8", the NONE parity value, "1", "5", then 0xFF.
 */
package de.norlerex.dev.wfc.plugin.infrared.opto

/**
 * Optokopf mit seriellem Protokoll.
 * Konfiguration als ASCII-kodierter String.
 *
 * Startwert: 1+1 Byte, 0xFE 0xFE
 * Endwert: 1 Byte, 0xFF
 */
class K01Blue(connection: BluetoothOptoConnection) : OptoInterface<BluetoothOptoConnection>(connection) {


    //Baud rate table:
    //Range: 0-8
    // 0 = 300, 1 = 600, 2 = 1200, 3 = 2400, 4 = 4800, 5 = 9600, 6 = 19200, 7 = 38400, 8 = 57600

    //Stopbits: 1 = LEVEL_1_STOP_BIT, 2 = LEVEL_2_STOP_BIT
    private val start: Byte = 0xFE.toByte()
    /**
     * Sent as ASCII right after the two start bytes of every frame.
     */
    private val identifier = "BLUE"
    /**
     * Closes every frame and is appended after the ASCII part.
     */
    private val end: Byte = 0xFF.toByte()

    /**
     * These fields start as 7E1 and are only changed by set7E1 or set8N1. setBaudrate reads them
     * so that only the baud changes.
     */
    private var databits = Databits.SEVEN
    private var parityBit = ParityBit.EVEN
    private var stopbits = Stopbits.ONE

    override fun set7E1() {
        val databits = Databits.SEVEN
        val parityBit = ParityBit.EVEN
        val stopbits = Stopbits.ONE

        // set7E1 always sends baud code "0" (300). The baud is not kept in a field.
        val baudrate = Baudrate.Baud_300
        this@K01Blue.databits = databits
        this@K01Blue.parityBit = parityBit
        this@K01Blue.stopbits = stopbits
        this@K01Blue.connection.write(createConfig(databits = databits, parityBit = parityBit, stopbits = stopbits, baudrate = baudrate).value)
    }

    override fun set8N1() {
        val databits = Databits.EIGHT
        val parityBit = ParityBit.NONE
        val stopbits = Stopbits.ONE

        // set8N1 always sends baud code "5" (9600).
        val baudrate = Baudrate.Baud_9600
        this@K01Blue.databits = databits
        this@K01Blue.parityBit = parityBit
        this@K01Blue.stopbits = stopbits
        this@K01Blue.connection.write(createConfig(databits = databits, parityBit = parityBit, stopbits = stopbits, baudrate = baudrate).value)
    }

    /**
     * The argument is the plugin-level Baudrate, and it is matched to the nested enum by its
     * numeric rate. For example, 19200 gives Baud_19200 with code "6", while a rate not in the
     * table, such as 115200, falls back to Baud_300 with code "0".
     */
    override fun setBaudrate(baudrate: de.norlerex.dev.wfc.plugin.infrared.Baudrate) {
        val bd = Baudrate.entries.firstOrNull { bd -> (bd.baudrate == baudrate.baudrate) } ?: Baudrate.Baud_300
        this@K01Blue.connection.write(createConfig(databits = this@K01Blue.databits, parityBit = this@K01Blue.parityBit, stopbits = this@K01Blue.stopbits, baudrate = bd).value)
    }

    // Befehl: Start, Start, Kennung und Parameter als ASCII, Ende
    private fun createConfig(echoCancel: EchoCancel = EchoCancel.ON, databits: Databits = Databits.SEVEN, parityBit: ParityBit = ParityBit.EVEN, stopbits: Stopbits = Stopbits.ONE, baudrate: Baudrate) =
            Config(value = byteArrayOf(this@K01Blue.start, this@K01Blue.start)
                    .plus((this@K01Blue.identifier + echoCancel.value + databits.value + parityBit.value + stopbits.value + baudrate.value).toByteArray())
                    .plus(this@K01Blue.end)
            )


    /**
     * Writes nothing, so calling it has no effect on the device.
     */
    override fun sendPowerHigh() {
        // die Send-Power-Funktionen werden für den K01-Blue nicht benötigt
    }

    /**
     * Wraps the finished frame. Only its value bytes are written.
     */
    @JvmInline
    private value class Config(val value: ByteArray)

    /**
     * The value is inserted as one ASCII character after the echo-cancel code.
     */
    enum class Databits(val value: String) {
        SEVEN("7"),
        EIGHT("8")
    }

    enum class ParityBit(val value: String) {
        NONE(""),
        EVEN(""),
        ODD("")
    }

    /**
     * The value is inserted right before the baud code.
     */
    enum class Stopbits(val value: String) {
        ONE("1"),
        TWO("2")
    }

    /**
     * No caller passes echoCancel, so every frame uses the default ON with code "0".
     */
    enum class EchoCancel(val value: String) {
        ON("0"),
        OFF("3")
    }

    /**
     * value is the single ASCII digit sent in the frame. baudrate is the numeric rate that
     * setBaudrate matches against.
     */
    enum class Baudrate(val value: String, val baudrate: Int) {
        Baud_300("0", 300),
        Baud_600("1", 600),
        Baud_1200("2", 1200),
        Baud_2400("3", 2400),
        Baud_4800("4", 4800),
        Baud_9600("5", 9600),
        Baud_19200("6", 19200),
        Baud_38400("7", 38400),
        Baud_57600("8", 57600)
    }
}
