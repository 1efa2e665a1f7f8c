/*
 * Defines the order states, each with a one-letter code equal to its name and a German
 * description. Utils.convert turns a status string into states in character order, and logs any
 * character it does not recognise.
 */
package de.norlerex.dev.wfc.plugins.device

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.other.getTAG

enum class State(val description: String) {
    U("unbearbeitet"),
    H("bearbeitet"),
    M("in Bearbeitung, d.h.: in Teilen bearbeitet"),
    N("neu (von Q4) angefügter Auftrag. Auftrag wurde an einen zuvor vom aufrufenden Programm erstellten Auftrag angefügt."),
    E("neu (von Q4) angefügter Auftrag. Es existierte kein vom aufrufenden Programm erstellter Auftrag. Der neue Auftrag wurde also an eine anfangs leere Auftragsliste angefügt."),
    C("\"Karte hinterlegt\" wurde gewählt. D.h.: die Bearbeitung dieses Auftrags wurde verschoben"),
    R("Nur-Lese-Auftrag. Dieser Auftrag kann nicht bearbeitet werden, sondern er kann nur gelesen / angesehen werden."),
    T("Auftrag wurde erfolgreich per DFÜ an das Q4-Server-System übertragen");

    object Utils {

        // Maps each status character to its State; unknown characters are logged and skipped.
        fun convert(status: String): List<State> {
            // A whitespace-only string gives an empty list. Otherwise duplicates are kept and
            // spaces are logged as unknown, so "H XH" becomes [H, H] and logs the space and X.
            return if (status.isBlank()) emptyList()
            else status.mapIndexed { _, char ->
                when (char) {
                    'C' -> C
                    'E' -> E
                    'H' -> H
                    'R' -> R
                    'M' -> M
                    'N' -> N
                    'T' -> T
                    'U' -> U
                    else -> {
                        // In this lambda, this refers to the Utils object, so the log tag comes
                        // from Utils.
                        Bugfender.d(getTAG(this), "Unknown Status -> $char")
                        // Returning null here lets filterNotNull drop the character, so one bad
                        // code does not fail the whole conversion.
                        null
                    }
                }
            }.filterNotNull()
        }
    }
}
