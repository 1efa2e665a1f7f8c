/*
 * Extension helpers that turn jSML values and octet strings into numbers and strings: integer
 * choices widen to Long, and octet strings render as text, OBIS codes or meter numbers. SmlUtils
 * calls getObisValueOrNull, getAsString, getObisCode and toPrepairedHexString while parsing list
 * entries and open responses.
 */
@file:JvmName("SmlUtilsKt")

package de.norlerex.dev.wfc.plugin.infrared.sml

import org.openmuc.jsml.structures.Integer16
import org.openmuc.jsml.structures.Integer32
import org.openmuc.jsml.structures.Integer64
import org.openmuc.jsml.structures.Integer8
import org.openmuc.jsml.structures.OctetString
import org.openmuc.jsml.structures.SmlValue
import org.openmuc.jsml.structures.Unsigned16
import org.openmuc.jsml.structures.Unsigned32
import org.openmuc.jsml.structures.Unsigned64
import org.openmuc.jsml.structures.Unsigned8

/**
 * Signed and unsigned integers of every width yield a number; every other choice (octet string,
 * boolean) returns null.
 */
fun SmlValue.getObisValueOrNull(): Long? {
    val choice = this.choice
    val dValue = if (choice is Unsigned64) {
        choice.`val`
    } else if (choice is Unsigned32) {
        choice.longValue
    } else if (choice is Unsigned16) {
        choice.`val`.toLong()
    } else if (choice is Unsigned8) {
        choice.`val`.toLong()
    } else if (choice is Integer64) {
        choice.`val`
    } else if (choice is Integer32) {
        choice.`val`.toLong()
    } else if (choice is Integer16) {
        choice.`val`.toLong()
    } else if (choice is Integer8) {
        choice.`val`.toLong()
    } else {
        null
    }
    return dValue
}

/**
 * Kotlin's String(ByteArray) decodes the raw bytes as UTF-8.
 */
fun OctetString.getAsString(): String = String(this.toBytes())

fun SmlValue.getChoiceAsReadableString(): String {
    val choice = this.choice
    if (choice is OctetString) {
        // Representations computed for inspection only; results are not used
        val os = choice.toString()
        val ascii = String(choice.toBytes())
        val octetstring = choice.toDecimalString()
        val gmx = choice.toHexString()
        val obis = choice.getObisCode()
        String(choice.toBytes())
        println()
    }

    // Only 64- and 32-bit unsigned values get numeric text; octet strings decode as UTF-8, and
    // everything else uses toString.
    val value = if (choice is Unsigned64) {
        choice.`val`.toString()
    } else if (choice is Unsigned32) {
        choice.`val`.toString()
    } else if (choice is OctetString) {
        String(choice.toBytes())
    } else {
        choice.toString()
    }

    return value
}

fun OctetString.getObisCode(): String {
    // toDecimalString gives dot-separated decimal bytes, so six parts such as 1.0.1.8.0.255 become
    // 1-0:1.8.0*255, and any other count is returned unchanged.
    val split = this.toDecimalString().split(".")
    val code = if (split.size == 6) {
        "${split[0]}-${split[1]}:${split[2]}.${split[3]}.${split[4]}*${split[5]}"
    } else {
        this.toDecimalString()
    }
    return code
}

fun OctetString.toPrepairedHexString(): String {
    var meterNo = this.toHexString().replace(" ", "")
    // A 20-hex-digit (10-byte) ID is rebuilt from three parts: byte 1 as a decimal number (0x0A
    // gives "10"), bytes 2 to 4 as text characters, and the last 5 bytes as a decimal number
    // zero-padded to 10 digits. IDs of any other length stay as plain hex with the spaces removed.
    if (meterNo.length == 20) {
        val hstNumber = meterNo.subSequence(2, 4).toString().toInt(16)
        val hexData = meterNo.subSequence(4, 10).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val lstNumber = meterNo.subSequence(10, meterNo.length).toString().toLong(16).toString().padStart(10, '0')
        meterNo = hstNumber.toString() + String(hexData) + lstNumber
    }
    return meterNo
}
