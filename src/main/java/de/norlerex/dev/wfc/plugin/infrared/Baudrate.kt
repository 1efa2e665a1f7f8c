/*
 * Lists the supported serial speeds, each with a numeric id, a letter code, the rate in bits per
 * second and a byte value; IEC1107Command writes baudId into its speed-change message.
 */
package de.norlerex.dev.wfc.plugin.infrared

enum class Baudrate(val baudId: Int,
                    val baudIdAlphanumeric: String,
                    val baudrate: Int,
                    val byte: Byte) {

    Baud_300(0, " ", 300, 0x30),
    Baud_600(1, "A", 600, 0x31),
    Baud_1200(2, "B", 1200, 0x32),
    Baud_2400(3, "C", 2400, 0x33),
    Baud_4800(4, "D", 4800, 0x34),
    Baud_9600(5, "E", 9600, 0x35),
    Baud_19200(6, "F", 19200, 0x36),
    Baud_38400(7, "G", 38400, 0x37),
    Baud_57600(8, "H", 57600, 0x38),
    Baud_115200(9, "J", 115200, 0x39)
}
