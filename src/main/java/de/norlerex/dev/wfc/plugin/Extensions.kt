/*
 * Extension helpers read text from a byte stream by polling available() inside a coroutine with an
 * overall timeout, and add small date, list and hex utilities. Both readers append 1024-byte
 * chunks to a StringBuilder. They sleep 50 ms whenever nothing is buffered and reset an idle
 * counter when data arrives. Each logs the collected text before returning it.
 */
package de.norlerex.dev.wfc.plugin

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.plugin.common.Line
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.InputStream
import java.util.Calendar
import java.util.Date

fun InputStream.readUntil(end: String = "\r\n", timeoutMillis: Long = 300000, maxEmptyRounds: Int = 20): String {
    // A breakAfter of 0 makes the loop stop on the first chunk that completes the end marker.
    return readUntilAndBreakLater(end, breakAfter = 0, timeoutMillis = timeoutMillis, maxEmptyRounds = maxEmptyRounds)
}

/**
 * Once end is seen, breakIn counts idle polls before stopping; with breakAfter 2 the loop exits on
 * the third empty poll, after two 50 ms waits, so trailing bytes can still arrive.
 */
fun InputStream.readUntilAndBreakLater(end: String = "\r\n", breakAfter: Int = 2, timeoutMillis: Long = 300000, maxEmptyRounds: Int = 30): String {
    var breakIn: Int? = null
    var emptyRounds = 0
    return runBlocking {
        // If the timeout expires, withTimeout throws and the partial text is discarded.
        withTimeout(timeoutMillis) {
            val buffer = ByteArray(1024)
            val stringBuilder = StringBuilder()

            while (true) {
                if (available() == 0) {
                    // Stops after more than maxEmptyRounds consecutive waits; the default 30
                    // allows 31 waits, about 1.55 s of silence.
                    if (breakIn == 0 || emptyRounds > maxEmptyRounds) {
                        break
                    }
                    if (breakIn != null) {
                        breakIn = breakIn!! - 1
                    }
                    delay(50)
                    emptyRounds += 1
                } else {
                    emptyRounds = 0
                    val bytesRead = read(buffer)

                    if (bytesRead != -1) {
                        stringBuilder.append(String(buffer, 0, bytesRead))
                    } else {
                        break
                    }

                    // The check scans the whole buffer, so once the marker is in it, every later
                    // chunk re-arms breakIn.
                    if (stringBuilder.contains(end)) {
                        if (breakAfter == 0) {
                            break
                        }
                        breakIn = breakAfter
                    }
                }
            }

            val result = stringBuilder.toString()
            Bugfender.d(getTAG(result), "<--- Received: $result")
            return@withTimeout result
        }
    }
}

/**
 * onRead gets all text read so far after each chunk; returning true stops reading.
 */
fun InputStream.readUntil(timeoutMillis: Long = 300000, maxEmptyRounds: Int = 20, onRead: (String) -> Boolean): String {
    var emptyRounds = 0
    return runBlocking {
        withTimeout(timeoutMillis) {
            val buffer = ByteArray(1024)
            val stringBuilder = StringBuilder()

            while (!(available() == 0 && emptyRounds > maxEmptyRounds)) {
                if (available() == 0) {
                    delay(50)
                    emptyRounds += 1
                } else {
                    emptyRounds = 0
                    val bytesRead = read(buffer)

                    if (bytesRead != -1) {
                        stringBuilder.append(String(buffer, 0, bytesRead))
                    } else {
                        break
                    }

                    if (onRead(stringBuilder.toString())) {
                        break
                    }
                }
            }

            val result = stringBuilder.toString()
            Bugfender.d(getTAG(result), "<--- Received: $result")
            return@withTimeout result
        }
    }
}

/**
 * Mutates the receiver in place and also returns it; a negative amount moves backwards.
 */
fun Date.addDays(amount: Int): Date {
    val cal: Calendar = Calendar.getInstance()
    cal.time = this
    cal.add(Calendar.DAY_OF_YEAR, amount)
    this.time = cal.timeInMillis
    return this
}



/**
 * Returns the first Line whose type equals element, and throws when there is none.
 */
fun <T> List<Line<T>>.searchFor(element: T): Line<T> {
    return firstOrNull { it.type == element } ?: throw IllegalArgumentException("Gesuchte Line nicht gefunden?! --> $element")
}

/**
 * Each byte becomes two lowercase hex digits, for example bytes 0x0A and -1 give "0a ff".
 */
fun ByteArray.toHexString(): String {
    return joinToString(" ") { "%02x".format(it) }
}
