/*
 * Turns a raw meter identification string into a MeterDefinition. Fixed character positions give
 * the manufacturer code and the baud character, and the rest of the string selects the
 * load-profile protocol and the BCC-write and set-time flags. The Manufacturer and Baudrate
 * entries are then looked up, falling back to Other and Baud_300. The new definition is logged and
 * returned, and requiresSeason later checks its raw manufacturer code.
 */
package de.norlerex.dev.wfc.plugin.infrared

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.other.getTAG

class MeterDefinition(
    val meterIdentification: String,
    val meterManufacturer: Manufacturer,
    val manufacturerRaw: String,
    val meterModel: String,
    val baudRateRaw: Char,
    val bccWrite: Boolean,
    val setTime: Boolean,
    val lpProtokoll: Protocol,
    val baudRate: Baudrate,
    val rawMeterDefinition: String
) {
    companion object {
        /**
         * The input needs at least five characters, or substring throws
         * StringIndexOutOfBoundsException; character 0 is skipped. Example: "?LGZ4ZMB310" gives
         * manufacturer "LGZ", baud char '4' and remainder "ZMB310".
         */
        fun parseRawMeterDefinitionString(rawMeterDefinition: String): MeterDefinition {
            val baudRateRaw = rawMeterDefinition.substring(4, 5).first()
            val manufacturerRaw = rawMeterDefinition.substring(1, 4)
            val afterManufacturerDefinition = rawMeterDefinition.substring(5)

            // Derives the load profile protocol and the BCC-write / set-time flags from the manufacturer code
            var bccWriteFlag = true
            var setTimeFlag = true
            val lpProtokoll: Protocol = when (manufacturerRaw) {
                "ABB", "ELS" -> {
                    // In Kotlin, "\\@" is the two characters backslash and @, compared ignoring
                    // case; a remainder shorter than two characters throws here.
                    if(afterManufacturerDefinition.substring(0, 2).equals("\\@", true))
                        Protocol.VDEW
                    else
                        Protocol.Unbekannt
                }

                "EMH" -> {
                    if(afterManufacturerDefinition.substring(0, 2).equals("\\@", true))
                        Protocol.VDEW
                    else
                        Protocol.IEC1107
                }

                "ACE", "DZG", "EMO", "ISK", "MCS", "SLB" -> Protocol.VDEW

                "SAT" -> Protocol.IEC1107
                "SIE" -> {
                    // This needs at least six characters after the manufacturer code, or substring
                    // throws.
                    if(afterManufacturerDefinition.substring(0,6).equals("EDISSL", true))
                        Protocol.Unbekannt
                    else
                        Protocol.VDEW

                }

                "KAM" -> {
                    bccWriteFlag = false
                    setTimeFlag = false
                    Protocol.IEC1107
                }

                "LGZ" -> {
                    // Branches are tested top to bottom, so longer prefixes must stay above
                    // shorter ones: "ZMB4" and "ZMB310" above "ZMB", "\\2ZMD120" above "\\2ZMD".
                    when {
                        // Tracing "ZMB310": it fails "213", "ZMB4" and "ZMF100AC", then matches
                        // "ZMB310", so it gets IEC1107 with both flags left true. It never reaches
                        // the plain "ZMB" branch, which would clear bccWriteFlag.
                        afterManufacturerDefinition.startsWith("213", true) -> {
                            bccWriteFlag = false
                            setTimeFlag = false
                            Protocol.IEC1107
                        }

                        afterManufacturerDefinition.startsWith("ZMB4", true) -> {
                            Protocol.IEC1107
                        }

                        afterManufacturerDefinition.startsWith("ZMF100AC", true) -> {
                            bccWriteFlag = false
                            setTimeFlag = false
                            Protocol.IEC1107
                        }

                        afterManufacturerDefinition.startsWith("ZMB310", true) -> {
                            Protocol.IEC1107
                        }

                        afterManufacturerDefinition.startsWith("ZMB", true) -> {
                            bccWriteFlag = false
                            Protocol.IEC1107
                        }

                        afterManufacturerDefinition.startsWith("\\2ZMD120", true) -> {
                            Protocol.IEC1107
                        }

                        afterManufacturerDefinition.startsWith("\\2ZMD", true) -> {
                            Protocol.VDEW
                        }

                        afterManufacturerDefinition.startsWith("\\2ZFD4", true) -> {
                            Protocol.VDEW
                        }

                        afterManufacturerDefinition.startsWith("\\2\\@", true) -> {
                            Protocol.VDEW
                        }

                        afterManufacturerDefinition.startsWith("ZFB", true) -> {
                            Protocol.IEC1107
                        }

                        afterManufacturerDefinition.startsWith("EKM", true) -> {
                            Protocol.IEC1107
                        }

                        else -> {
                            // An unmatched LGZ remainder clears only bccWriteFlag, unlike the
                            // other unknown manufacturers, which keep both flags true.
                            bccWriteFlag = false
                            Protocol.Unbekannt
                        }
                    }
                }

                else -> Protocol.Unbekannt
            }

            Bugfender.i(this.getTAG(), toString())

            // The identification and the model both hold the same trimmed remainder.
            val meterIdentification = afterManufacturerDefinition.trim()
            // The enum name is compared with the three-letter code ignoring case, and a code with
            // no matching name becomes Other.
            val meterManufacturer = Manufacturer.values().firstOrNull { manufacturerRaw.equals(it.name, true) } ?: Manufacturer.Other
            val meterModel = afterManufacturerDefinition.trim()
            // A digit char is compared with baudId. Otherwise the char as a one-letter string is
            // compared with baudIdAlphanumeric. With no match on either, the rate becomes
            // Baud_300.
            val baudRate = Baudrate.values().firstOrNull { (baudRateRaw.digitToIntOrNull() == it.baudId) || baudRateRaw.toString() == it.baudIdAlphanumeric } ?: Baudrate.Baud_300
            val rawMeterDefinitionNew = rawMeterDefinition.trim()

            val newDefinition = MeterDefinition(
                meterIdentification,
                meterManufacturer,
                manufacturerRaw,
                meterModel,
                baudRateRaw,
                bccWriteFlag,
                setTimeFlag,
                lpProtokoll,
                baudRate,
                rawMeterDefinitionNew
            )

            Bugfender.d(newDefinition.getTAG(), newDefinition.toString())

            return newDefinition
        }
    }

    /**
     * Shows the raw baud character rather than the resolved Baudrate, and leaves out the flags.
     */
    override fun toString(): String {
        return "Meter definition:\n Protocol: ${lpProtokoll.name};\n Baud rate: ${baudRateRaw};\n Ident-String: $meterIdentification;\n Manufacturer: $meterManufacturer;\n Ident: $meterModel"
    }

    /**
     * The comparison is exact and case-sensitive. For definitions built by the parser,
     * manufacturerRaw is always three characters, so only "LGZ" can match there.
     */
    fun requiresSeason(): Boolean {
        return manufacturerRaw == "LGZ" || manufacturerRaw == "ZMB120" || manufacturerRaw == "ZMB120T413.809"
    }
}
