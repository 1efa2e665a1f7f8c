/*
 * Control characters for framing serial messages; BREAK is built from SOH, a B0 payload, ETX and
 * one fixed character.
 */
package de.norlerex.dev.wfc.plugin.common

const val STX = 2.toChar()
const val ETX = 3.toChar()
val BREAK = ""+SOH+"B0"+ETX+(113.toChar())
const val EOT = 4.toChar()
const val NAK = 21.toChar()
const val ESC = 27.toChar()
const val SOH = 1.toChar()
const val ACK = 6.toChar()
const val CRLF = "\r\n"

/**
 * checkBCC compares against PE1 when no character follows ETX.
 */
const val PE1 = 254.toChar()
const val PE2 = 255.toChar()

const val NUL = 0.toChar()
