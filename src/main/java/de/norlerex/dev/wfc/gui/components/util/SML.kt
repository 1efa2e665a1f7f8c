/*
 * Holds one meter reading: a meter number and its raw form, a timestamp in milliseconds that
 * defaults to creation time, and lists of code and status entries. Code entries look up an
 * optional BranchObisRecoding table by the text before '*', so callers can check for and apply a
 * replacement OBIS code. Status.Obis names fixed status codes.
 */
package de.norlerex.dev.wfc.gui.components.util

import de.norlerex.dev.wfc.model.BranchObisRecoding
import java.util.Date

data class SML(
    var meterNo: String = "",
    var meterNoRaw: String = "",
    var date: Long = Date().time,
    val codes: MutableList<Code> = mutableListOf(),
    val status: MutableList<Status> = mutableListOf()
) {
    data class Code(
        var code: String,
        var value: String,
        var unit: String,
        var scaler: String,
        var status: String,
        var hexVal: String
    ) {
        /**
         * Returns false when branchObisRecoding is null; a code without '*' is looked up whole.
         */
        fun hasMapping(branchObisRecoding: BranchObisRecoding?): Boolean {
            return branchObisRecoding?.obisTable?.containsKey(code.substringBefore("*")) ?: false
        }
        /**
         * Expects a '*' in code and returns the text before the first one, e.g. "1-0:1.8.0*255"
         * gives "1-0:1.8.0".
         */
        fun getPureObis(): String {
            return code.substring(0, code.indexOf("*"))
        }
        fun getFormatedObisCode(branchObisRecoding: BranchObisRecoding?): String {
            // Lookup uses the pure OBIS code, as hasMapping does.
            var obis = getPureObis()
            if (branchObisRecoding != null) {
                // Without a table entry the pure code is returned unchanged.
                branchObisRecoding.obisTable.get(obis)?.let {
                    obis = it
                }
            }
            return obis
        }
    }

    data class Status(
        var code: String,
        var value: String,
        var hexVal: String
    ) {
        enum class Obis(val code: String) {
            MANUFACTOR_ID("129-129:199.130.3"),
            IDENT_NO_1_SERIAL_NO("1-0:0.0.1"),
            IDENT_NO_2_1_SERIAL_NO("0-0:C.1.0"),
            IDENT_NO_1_2_METER_ADDRESS("1-0:0.0.2"),
            IDENT_NO_2_2_CUSTOMER_NO("0-0:C.1.1"),
            ERROR("0-0:F.F.0"),
            SOFTWARE_ID("1-0:0.2.0"),
            HARDWARE_TYPE("0-0:C.240.13"),
            DATE_TIME_PARAM("0-0:C.2.1"),
            DATE_TIME_METER("0-0:C.7.0"),
            POWER_FAILURE_COUNT("0-0:C.7.0"),
            SERVER_ID("1-0:0.0.9"),
            CLIENT_ID("129-129:199.130.5"),
            DZG_MANUFACTOR("1-0:96.50.1"),
            DZG_SERVER_ID("1-0:96.1.0"),
        }
    }
}
