/*
 * A catalog of the function codes a request can ask for, each with a German meaning and a
 * description text, grouped into infrared, gsm and cryptoReset lists. toDefaultLine renders one
 * code as a numbered request line. Values.createDefaultFunctionLineFromCode looks a code up across
 * all groups and renders it.
 */
package de.norlerex.dev.wfc.plugins.device

data class FunctionCode(
    val code: Int,
    val meaning: String,
    val description: String
) {
    /**
     * For example, code 402 with funcNumber 1 gives "Func1=A,U,,402,".
     */
    fun toDefaultLine(funcNumber: Int) = "Func$funcNumber=A,U,,$code,"

    object Values {
        val infrared = listOf(
            FunctionCode(code = 1, meaning = "Auslesung Verrechnungsdaten", description = "Rohdaten Verrechnungsdatensatz"),
            FunctionCode(code = 4, meaning = "Auslesung Lastprofil", description = "Rohdaten Lastprofil"),
            FunctionCode(
                code = 100,
                meaning = "Geräteuhr lesen",
                description = """/xxxzyyyyyyy...yyy
[<Lesekommando>](<Antwort des Zählers>)
[GetRTC](YYYYMMDDHHNNSS,yyyymmddhhnnss)
YYYYMMDDHHNNSS = Zähler-Zeit
yyyymmddhhnnss
 = PocketPC-Zeit
Achtung: der Inhalt kann zählertyp-spezifisch
abweichend ausfallen!
Lediglich die [GetRTC]-Zeile steht immer in den
Kommunikationsdaten!""".trimIndent()
            ),
            FunctionCode(
                code = 101,
                meaning = "Geräteuhr stellen",
                description = """[P1:](P1-Passwort)
[<Lesekommando>](<Antwort des Zählers>)
[<Setzkommando>](<Geschriebener Wert>)
/xxxzyyyyyyy...yyy
[<Lesekommando>](<Antwort des Zählers>)
[SetRTC](+dddddddd,YYYYMMDDHHNNSS,
yyyymmddhhnnss)
+dddddddd
 = Zeitverstellung in Sekunden
+ = vorgestellt- = zurückgestellt
YYYYMMDDHHNNSS = Zähler-Zeit vor Verstellung
yyyymmddhhnnss
 = Zähler-Zeit nach Verstellung
Achtung: der Inhalt kann zählertyp-spezifisch
abweichend ausfallen!
Lediglich die [SetRTC]-""".trimIndent()
            ),
            FunctionCode(code = 125, meaning = "Rückstellung durchführen", description = "Infos zur Kommunikation")
        )

        val gsm = listOf(
            FunctionCode(code = 402, meaning = "Pegelmessung", description = "-")
        )

        val cryptoReset = listOf(
            FunctionCode(code = 202, meaning = "Konfigurationsdaten in den Zähler schreiben", description = "Zählertyp-spezifische Formate der Konfigurationsdaten und Infos zum Erfolg der durchgeführten Konfiguration.")
        )

        /**
         * Combines the groups in the order infrared, gsm, cryptoReset, and lookups take the first
         * match in that order.
         */
        val all = infrared + gsm + cryptoReset

        /**
         * Throws IllegalArgumentException for any code absent from all, so callers get no line for
         * an unknown code.
         */
        fun createDefaultFunctionLineFromCode(funcNumber: Int, code: Int): String {
            val result = all.find { it.code == code } ?: throw IllegalArgumentException("FunctionCode '$code' existiert nicht!")
            return result.toDefaultLine(funcNumber)
        }
    }
}
