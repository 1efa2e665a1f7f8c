package de.norlerex.dev.wfc.kotlin

import android.content.Context
import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.model.Code
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.services.Color
import de.norlerex.dev.wfc.services.OrderDataService

object Workaround {

    fun runRequiredWorkaroundsBevoreUpload(order: Order) {
        val startTime = System.currentTimeMillis()
        // Timed on its own so the log shows only the cost of the duplicate check, not the color
        // step.
        removeMulitpleObisCodes(order)
        val timeSavingObisCodes = (System.currentTimeMillis() - startTime)

        //Normalize the entered color value
        order.hexColor?.let {
            // Blank colors are left untouched instead of being passed to Color.
            if(it.isNotBlank()){
                order.hexColor = Color(it).prepare().value
            }
        }

        Bugfender.d(getTAG(this), "Workaround - Time to check And Remove multiple obis codes: $timeSavingObisCodes ms")
    }


    fun runRequiredWorkaroundsAfterOrderFinished(order: Order, context: Context) {
        //Start
        val localStartTime = System.currentTimeMillis()



        //Append the cached pc value to the technician's remark
        order.pcCacheOne?.let {
            if(it.isNotBlank()){
                // A blank remark is replaced rather than prefixed, so it never starts with an
                // empty line.
                order.remarkFromTechnician = if(order.remarkFromTechnician.isBlank()){
                    it
                } else {
                    order.remarkFromTechnician + "\n" + it
                }
                // Persisted only when something was appended.
                OrderDataService.updateOrder(order)
            }
        }


        //Meldung
        val localEndTime = System.currentTimeMillis()
        val timesavingWorkaround = localEndTime - localStartTime
        Bugfender.d(getTAG(this), "Workaround - workaroundAfterOrderFinished: $timesavingWorkaround ms")
    }


    /**
     * Per device, keeps one Code per distinct code value, keeping first-seen order.
     */
    private fun removeMulitpleObisCodes(order: Order) {
        order.devices.forEach { device ->


            //This list will hold the codes that are kept for the device
            val backupObisCodes = mutableListOf<Code>()

            //Step 1
            //Um nur obis codes einmal zu überprüfen
            //Ist der code schon drin dann überspringen
            val uniqueObisCodes = mutableListOf<Code>()


            // Keeps the first Code seen for each code value, so later passes test against that
            // one.
            device.codes.forEach { obis ->
                if(!uniqueObisCodes.any { it.code == obis.code }){
                    uniqueObisCodes.add(obis)
                }
            }


            //Now the workaround
            uniqueObisCodes.forEach { uniqueObisCode ->


                //Filter for codes of this device that match our current obis code
                val multipleEntries = device.codes.filter { it.code == uniqueObisCode.code }


                // A code seen once is kept as it is; only duplicates go through the checks below.
                if(multipleEntries.count() > 1) { // Wir prüfen nur, wenn der Code mehr als 1 Mal vorkommt.

                    val message = "Workaround - Mehrfacher OBIS-Code (${uniqueObisCode.code}, id = ${uniqueObisCode.id}) gefunden (x${multipleEntries.size}) - Gerät (no = ${device.no}, id = ${device.id})"

                    Bugfender.w(getTAG(this), message)


                    // Equality here is the Code's own equals, stricter than matching on code
                    // alone.
                    val codeFromListToBackup = device.codes.filter { it == uniqueObisCode }

                    // Sizes match only when every duplicate equals the first, so keeping one loses
                    // nothing.
                    if(codeFromListToBackup.size == multipleEntries.size){ // Auch nochmal prüfen, wenn mehrere gleiche Codes vorhanden sind - sollte gleich sein


                        backupObisCodes.add(codeFromListToBackup[0])
                        Bugfender.w(getTAG(this), "Workaround - Entferne OBIS-Codes -> ${codeFromListToBackup
                            .subList(1, codeFromListToBackup.size)
                            .joinToString { "code=${it.code}, id=${it.id}, value=${it.value}, name=${it.name}, selected${it.selected};" }}")


                    } else {
                        Bugfender.i(getTAG(this), "Workaround - OBIS-Codes sind nicht identisch. Weitere Prüfung Nr. 3")


                        // Second try: duplicates that agree on code and value count as the same.
                        val codeFromListToBackup = device.codes.filter { it.code == uniqueObisCode.code && it.value == uniqueObisCode.value }

                        if(codeFromListToBackup.size == multipleEntries.size){


                            backupObisCodes.add(codeFromListToBackup[0])
                            Bugfender.w(getTAG(this), "Workaround - Entferne OBIS-Codes -> ${codeFromListToBackup
                                .subList(1, codeFromListToBackup.size)
                                .joinToString { "code=${it.code}, id=${it.id}, value=${it.value}, name=${it.name}, selected${it.selected};" }}")


                        } else {
                            Bugfender.i(getTAG(this), "Workaround - OBIS-Codes sind nicht identisch. Weitere Prüfung Nr. 4")

                            //Wir fallen auf dieses Szenario, wenn die werte der codes divergieren.

                            val codeFromListToBackup = device.codes.filter {
                                // Entries with a null or 0.0 value count as having no value.
                                it.code == uniqueObisCode.code && it.value != null && it.value != 0.0
                            }

                            //Hat genau ein code einen wert, wird dieser behalten
                            //und die codes ohne wert werden entfernt
                            if(codeFromListToBackup.size == 1){
                                backupObisCodes.add(codeFromListToBackup[0])

                                val codeFromListToRemove = device.codes.filter {
                                    it.code == uniqueObisCode.code && (it.value == null || it.value == 0.0)
                                }

                                Bugfender.w(getTAG(this), "Workaround - Entferne OBIS-Codes -> ${codeFromListToRemove.joinToString { "code=${it.code}, id=${it.id}, value=${it.value}, name=${it.name}, selected${it.selected};" }}")


                            } else {
                                // No single survivor can be chosen, so the first duplicate is kept
                                // and the rest dropped; the backup log below keeps the full list.
                                backupObisCodes.add(multipleEntries[0])

                                Bugfender.e(getTAG(this), "Workaround - Zu entfernende OBIS-Codes können nicht eindeutig ausgemacht werden. Das darf nicht sein. Speichere nur den Ersten und lösche den Rest. -> Siehe Backup für alte Codes!!")
                            }
                        }
                    }

                } else { //Kommt nur 1 Mal vor, also sollten wir diesen Code gleich übernehmen
                    backupObisCodes.add(uniqueObisCode)
                }
            }


            //Log all codes before replacing them
            if(backupObisCodes.isNotEmpty() && device.codes.size != backupObisCodes.size) {
                Bugfender.w(getTAG(this), "Workaround Backup Zwischenlösung - ${
                    device.codes.joinToString {
                        "code=${it.code}, id=${it.id}, value=${it.value}, name=${it.name}, selected${it.selected}; "
                    }
                }")

                //Übernehme final
                device.codes.clear()
                device.codes.addAll(backupObisCodes)
            }
        }
    }
}
