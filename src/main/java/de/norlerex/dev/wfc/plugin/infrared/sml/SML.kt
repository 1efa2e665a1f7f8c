/*
 * Holds one parsed meter reading: the meter number as text and in raw form, a timestamp that
 * defaults to creation time in epoch milliseconds, and lists of value codes and status entries.
 * Obis maps status names to their identifier strings.
 */
package de.norlerex.dev.wfc.plugin.infrared.sml

import java.util.Date

data class SML(
  var meterNo: String = "",
  var meterNoRaw: String = "",
  var date: Long = Date().time,
  val codes: MutableList<Code> = mutableListOf(),
  val status: MutableList<Status> = mutableListOf()) {

  /**
   * All fields are text, including value and scaler, so any numeric use must parse them. hexVal
   * keeps the hex form next to them.
   */
  data class Code(
    var code: String,
    var value: String,
    var unit: String,
    var scaler: String,
    var status: String,
    var hexVal: String
  )

  data class Status(
    var code: String,
    var value: String,
    var hexVal: String
  ) {
    /**
     * Each constant carries its identifier string in code for matching against parsed entries.
     */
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
      DZG_SERVER_ID("1-0:96.1.0")
    }
  }

}
