/*
 * Turns a decoded SML file into an SML result by walking its messages in order. An open response
 * sets the meter number in both formatted and plain hex form, and each entry of a get-list
 * response is sorted by its OBIS code into either status entries or measured codes. Close
 * responses are ignored, and any other body type is logged as an error.
 */
package de.norlerex.dev.wfc.plugin.infrared.sml

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.other.getTAG
import org.openmuc.jsml.structures.ASNObject
import org.openmuc.jsml.structures.OctetString
import org.openmuc.jsml.structures.SmlFile
import org.openmuc.jsml.structures.responses.SmlGetListRes
import org.openmuc.jsml.structures.responses.SmlPublicCloseRes
import org.openmuc.jsml.structures.responses.SmlPublicOpenRes

object SmlUtils {
    fun parseSML(smlFile: SmlFile): SML {
        val sml = SML()

        smlFile.messages.forEach { smlMessage ->
            when (val body = smlMessage.messageBody.getChoice<ASNObject>()) {
                is SmlPublicOpenRes -> {
                    // If several open responses occur, the later one overwrites the meter number.
                    sml.meterNo = body.serverId.toPrepairedHexString()
                    sml.meterNoRaw = body.serverId.toHexString()
                }

                is SmlGetListRes -> {
                    body.valList.valListEntry.forEach {
                        val code = it.objName.getObisCode()
                        // The first Status.Obis whose code appears anywhere in the entry's OBIS
                        // string, ignoring case, marks the entry as a status; entries with no
                        // match become codes.
                        val status = SML.Status.Obis.values().firstOrNull { obis -> code.contains(obis.code, ignoreCase = true) }
                        if (status == null) {
                            // Integer values are stored as decimal text, and non-integer values
                            // such as octet strings fall back to "0"; hexVal keeps the string form
                            // of the raw choice.
                            sml.codes.add(
                                SML.Code(
                                    code = code,
                                    value = it.value.getObisValueOrNull()?.toString() ?: "0",
                                    unit = it.unit.toString(),
                                    scaler = it.scaler.intVal.toString(),
                                    status = it.status.choice?.toString() ?: "",
                                    hexVal = it.value.choice.toString(),
                                )
                            )
                        } else {
                            // Octet-string status values are decoded as text from their bytes,
                            // while other types use the SmlValue's own toString.
                            val v = if (it.value.choice is OctetString) {
                                (it.value.choice as OctetString).getAsString()
                            } else {
                                it.value.toString()
                            }
                            sml.status.add(
                                SML.Status(
                                    code = code,
                                    value = v,
                                    hexVal = it.value.choice.toString(),
                                )
                            )
                        }
                        println(code)
                    }
                }

                is SmlPublicCloseRes -> Unit
                else -> {
                    Bugfender.e(getTAG(this), "SmlUtils -> Else darf eigentlich nicht erreicht werden...")
                }
            }
        }

        return sml
    }
}
