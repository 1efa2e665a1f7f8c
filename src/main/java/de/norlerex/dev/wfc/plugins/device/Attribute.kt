/*
 * Maps the single-character field attribute codes used in Q4 data into enum constants, each
 * carrying a German description of how the field is treated. `Utils.convert` turns a code string
 * into a list of these constants. Unknown characters are logged and dropped rather than failing
 * the conversion.
 */
package de.norlerex.dev.wfc.plugins.device

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.other.TAG

enum class Attribute(val description: String) {
    F("Fixiertes Feld. Der Inhalt wird sich nicht ändern."),
    A("automatisches Feld. Der Inhalt wird automatisch vom Q4-System gebildet"),
    E("Wert ist manuell erfassbar (Editierbar)"),
    R("Wert kann aus einem elektronischen Zähler gelesen werden"),
    C("Feldwert wird vor Bearbeitung des Auftrags gelöscht"),
    U("Feldstatus wird vor Bearbeitung des Auftrags auf UNDEFINIERT gesetzt"),
    QUESTIONMARK("Feldwert wird vor Bearbeitung des Auftrags auf den Wert \"?\" gesetzt"),
    V("Diesen Wert zusätzlich mit in die Plausibilitätskontrolle des Auftrags einbeziehen"),
    X("Diesen Wert aus der Plausibilitätskontrolle des Auftrags raushalten"),
    G("Feldwert wird vor Bearbeitung des Auftrags mit einem Default-Wert vorbelegt. Der Defaut-Wert steht in der [General]-Section der Q4data.TMP-Datei."),
    S("Feldwert kam aus einem \"Lager-Record\" dazu. D.h.: wenn ein neuer \"Montagezähler\" angegeben wird, dann werden zuvor erst einmal alle Felder mit diesem Attribut aus dem Auftrag gelöscht"),
    W("Unplausible Werte dürfen für dieses Feld NIEMALS akzeptiert werden. (Dies gilt für manuelle Eingaben)"),
    D("Feldwert wird vor Ausführung einer Verrechnungsdatenauslesung gelöscht"),
    I("Feldwert wurde bereits durch das aufrufende Programm in den Zustand \"Definiert\" gesetzt. Somit gilt ein Auftrag NICHT als \"in Bearbeitung\", wenn lediglich Felder mit diesem Attribut im Status \"definiert\" sind."),
    Y("Wenn dieses Feld im Status \"Definiert\" ist, dann gilt der Auftrag als \"bearbeitet\"."),
    T("Hinweis auf einen zusammengesetzten Wert. Im <Wert>-Bereich stehen kommagetrennt die Namen weiterer Felder, deren Inhalte zusammengesetzt den eigentlichen Wert ergeben.(Von dieser Option wird nur an einigen wenigen Stellen gezielt Gebrauch gemacht. Diese Eigenschaft gilt auch nur für bestimmte Felder!)");

    /**
     * The mapping is written out per character because the enum names cannot hold every code: '?'
     * has no valid identifier and is mapped to QUESTIONMARK.
     */
    object Utils {
        /**
         * Keeps the input order and any duplicates. For example, "AE?Z" gives [A, E,
         * QUESTIONMARK], and Z is logged.
         */
        fun convert(attributes: String): List<Attribute> {
            // Empty or whitespace-only input returns an empty list without logging. A non-blank
            // string with spaces, such as "A E", still logs the space as unknown and yields [A,
            // E].
            if (attributes.isBlank()) {
                return emptyList()
            }

            return attributes.mapNotNull { attribute ->
                when (attribute) {
                    'F' -> F
                    'A' -> A
                    'E' -> E
                    'R' -> R
                    'C' -> C
                    'U' -> U
                    '?' -> QUESTIONMARK
                    'V' -> V
                    'X' -> X
                    'G' -> G
                    'S' -> S
                    'W' -> W
                    'D' -> D
                    'I' -> I
                    'Y' -> Y
                    'T' -> T
                    else -> {
                        // Only a debug log is written, so callers cannot tell from the result that
                        // a code was skipped.
                        Bugfender.d(TAG, "Unknown Attribute -> $attribute")
                        null
                    }
                }
            }
        }
    }
}
