/*
 * Describes the outcome of a device module run as a status text, a German message and two
 * independent flags, success and error. The nested Values object holds every known outcome as a
 * fixed constant. Two constants cover a status file that is missing or unreadable, and one list
 * covers run progress, completion and numbered abort codes. The file holds only data and contains
 * no lookup, so an entry is found by comparing its status text against the list.
 */
package de.norlerex.dev.wfc.plugins.device

/**
 * Because this is a data class, equals and hashCode cover all four fields, so two states with the
 * same status but different flags or description are unequal, and copy can derive a variant. The
 * defaults mean a state built from status and description alone is an error: success false, error
 * true. The shown constants use three flag combinations: success without error (DONE and
 * fileDoesNotExist), neither flag (START, EXECUTE and the two ABORTED entries without a number),
 * and error without success (every ERRORCODE entry and fileNotAccessable). No constant sets both
 * flags.
 */
data class DeviceResultState(
    val status: String,
    val description: String,
    val success: Boolean = false,
    val error: Boolean = true
) {
    /**
     * Singleton holding the fixed catalogue as read-only vals, created once when Values is first
     * accessed. The two file constants sit outside states, so iterating states never yields them.
     * Both file constants use an empty status, which no entry of states shares, so searching
     * states for an empty string finds nothing. The German descriptions are the only explanation
     * each code carries here.
     */
    object Values {
        /**
         * Status is empty because this result stands for the missing status file, not for any
         * status text. It passes success = true and error = false, so both flags agree that this
         * state counts as a success.
         */
        val fileDoesNotExist = DeviceResultState("", "Status-Datei existiert nicht. Fürs erste wird davon ausgegangen, das alles passt...", true, false)
        /**
         * Only success = false is passed, so error keeps its default of true. Unlike
         * fileDoesNotExist, a status file that exists but cannot be read is therefore flagged as
         * an error rather than a success. The description is built from two literals joined with +
         * into one string. Its second sentence tells the user to delete the Q4DataFiles folder
         * under Documents and try again if the problem persists.
         */
        val fileNotAccessable = DeviceResultState("", "Status-Datei existiert, kann aber wegen fehlender Berechtigung nicht gelesen werden. " +
                "Sollte das Problem bestehen bleiben, bitte den Q4DataFiles-Ordner unter \"Documents\" löschen und erneut versuchen.", false)

        /**
         * A status is a whole string with no separate code field, so code 1002 (battery too low)
         * exists only inside "ABORTED: [ERRORCODE_1002]", and any comparison has to match prefix,
         * brackets and spacing exactly. Entries are not in numeric order: 1316 sits between 1215
         * and 1216, and 1297 to 1299 come before 1270. A lookup therefore has to compare status
         * strings and cannot rely on position or binary search. Some descriptions repeat under
         * different codes, such as 1220 and 1222 or 1203 and 1209, so a description alone does not
         * identify a state.
         */
        val states: List<DeviceResultState> = listOf(
                DeviceResultState("START", "Start Q4Modul", error = false),
                DeviceResultState("EXECUTE", "Q4Modul wird ausgeführt", error = false),
                DeviceResultState("DONE", "Q4Modul erfolgreich beendet", true, false),
                DeviceResultState("ABORTED: OPEN COMPORT FAILS", "Fehler beim Öffnen der Bluetooth-Verbindung", error = false),
                DeviceResultState("ABORTED: INVALID LICENSE FILE", "Fehlende Lizenz-Datei in der Q4Modul-Installation.", error = false),
                DeviceResultState("ABORTED: [ERRORCODE_1000]", "Daten-Verzeichnis nicht vorhanden."),
                DeviceResultState("ABORTED: [ERRORCODE_1001]", "Geringer Speicherplatz auf der SD-Karte (15MB)."),
                DeviceResultState("ABORTED: [ERRORCODE_1002]", "Akkuladung zu gering ."),
                DeviceResultState("ABORTED: [ERRORCODE_1003]", "Fehler beim Kopieren der Daten."),

                DeviceResultState("ABORTED: [ERRORCODE_1010]", "Kein Bluetooth Gerät eingerichtet."),
                DeviceResultState("ABORTED: [ERRORCODE_1011]", "Kein Bluetooth Gerät gefunden."),
                DeviceResultState("ABORTED: [ERRORCODE_1012]", "Fehler beim Aufbau der Bluetooth Verbindung."),
                DeviceResultState("ABORTED: [ERRORCODE_1013]", "Fehler beim Schließen der Bluetooth Verbindung."),
                DeviceResultState("ABORTED: [ERRORCODE_1014]", "Fehler beim Senden über die Bluetooth Verbindung."),
                DeviceResultState("ABORTED: [ERRORCODE_1016]", "Verbindungsverlust während Braodcast."),
                DeviceResultState("ABORTED: [ERRORCODE_1017]", "Unbekannter Verbindungstyp."),
                DeviceResultState("ABORTED: [ERRORCODE_1018]", "Adapter für Funktion nicht ausgelegt."),
                DeviceResultState("ABORTED: [ERRORCODE_1019]", "Entschlüsselung eines Keys im Kopf wird nur von Bluetooth köpfen unterstützt."),
                DeviceResultState("ABORTED: [ERRORCODE_1020]", "Falsches Key Format."),

                DeviceResultState("ABORTED: [ERRORCODE_1030]", "INI-Datei nicht vorhanden."),
                DeviceResultState("ABORTED: [ERRORCODE_1031]", "Kein Zugriff auf INI-Datei."),

                DeviceResultState("ABORTED: [ERRORCODE_1040]", "Keine Datei vorhanden."),
                DeviceResultState("ABORTED: [ERRORCODE_1041]", "Datei konnte nicht geladen werden."),
                DeviceResultState("ABORTED: [ERRORCODE_1042]", "Datei konnte nicht gespeichert werden."),

                DeviceResultState("ABORTED: [ERRORCODE_1060]", "RAW-Datei kann nicht geöffnet werden."),
                DeviceResultState("ABORTED: [ERRORCODE_1061]", "RAW-Datei Text nicht gefunden."),

                DeviceResultState("ABORTED: [ERRORCODE_1070]", "Kein gültiger Zählertreiber ausgewählt."),

                DeviceResultState("ABORTED: [ERRORCODE_1100]", "TMP-Datei nicht vorhanden."),
                DeviceResultState("ABORTED: [ERRORCODE_1101]", "TMP-Datei kann nicht geladen werden."),
                DeviceResultState("ABORTED: [ERRORCODE_1102]", "TMP-Datei kann nicht gespeichert werden."),

                DeviceResultState("ABORTED: [ERRORCODE_1125]", "PAR-Datei nicht vorhanden."),
                DeviceResultState("ABORTED: [ERRORCODE_1126]", "PAR-Datei kann nicht geladen werden."),
                DeviceResultState("ABORTED: [ERRORCODE_1127]", "PAR-Datei kann nicht erstellt werden."),
                DeviceResultState("ABORTED: [ERRORCODE_1128]", "PAR-Datei kann nicht befüllt werden."),
                DeviceResultState("ABORTED: [ERRORCODE_1129]", "Fehler beim Schreiben in die PAR-Datei."),

                DeviceResultState("ABORTED: [ERRORCODE_1151]", "Fehler beim Öffnen der RAW-Datei."),

                DeviceResultState("ABORTED: [ERRORCODE_1161]", "Falscher URL-Typ des Servers"),
                DeviceResultState("ABORTED: [ERRORCODE_1162]", "Kein Zertifikatsdatei verfügbar."),
                DeviceResultState("ABORTED: [ERRORCODE_1163]", "Fehler beim Verbinungsaufbau"),
                DeviceResultState("ABORTED: [ERRORCODE_1164]", "Dateien zum Hochladen nicht verfügbar"),
                DeviceResultState("ABORTED: [ERRORCODE_1165]", "Fehler beim Laden der Upload-Datei"),
                DeviceResultState("ABORTED: [ERRORCODE_1166]", "Fehler beim Laden des Zertifikates"),
                DeviceResultState("ABORTED: [ERRORCODE_1167]", "Zeitüberschreitung der Verbindung."),

                DeviceResultState("ABORTED: [ERRORCODE_1200]", "Fehler beim Errechnen der Uhrzeitdifferenz."),
                DeviceResultState("ABORTED: [ERRORCODE_1201]", "Kein ACK beim Setzen der Zählerzeit."),
                DeviceResultState("ABORTED: [ERRORCODE_1202]", "Kein ACK beim Setzen des Zählerdatums."),
                DeviceResultState("ABORTED: [ERRORCODE_1203]", "Keine Antwort beim Abfragen der Uhrzeit."),
                DeviceResultState("ABORTED: [ERRORCODE_1204]", "Checksummenfehler beim Abfragen der Uhrzeit."),
                DeviceResultState("ABORTED: [ERRORCODE_1205]", "Keine Antwort beim Abfragen des Datums."),
                DeviceResultState("ABORTED: [ERRORCODE_1206]", "Checksummenfehler beim Abfragen des Datums."),
                DeviceResultState("ABORTED: [ERRORCODE_1207]", "Checksummenfehler beim Login."),
                DeviceResultState("ABORTED: [ERRORCODE_1208]", "Fehler beim Errechnen der Uhrzeitdifferenz."),
                DeviceResultState("ABORTED: [ERRORCODE_1209]", "Keine Antwort beim Abfragen der Uhrzeit."),
                DeviceResultState("ABORTED: [ERRORCODE_1210]", "Checksummenfehler beim Abfragen der Uhrzeit."),
                DeviceResultState("ABORTED: [ERRORCODE_1211]", "Keine Antwort beim Abfragen des Datums."),
                DeviceResultState("ABORTED: [ERRORCODE_1212]", "Checksummenfehler beim Abfragen des Datums."),
                DeviceResultState("ABORTED: [ERRORCODE_1213]", "Checksummenfehler beim Lesen des Lastprofils."),
                DeviceResultState("ABORTED: [ERRORCODE_1214]", "Checksummenfehler beim Lesen des Logbuchs."),
                DeviceResultState("ABORTED: [ERRORCODE_1215]", "Fehler beim Login."),
                DeviceResultState("ABORTED: [ERRORCODE_1316]", "Fehler beim Login Part2."),
                DeviceResultState("ABORTED: [ERRORCODE_1216]", "Keine Antwort beim Verrechnungsdatenlesen."),
                DeviceResultState("ABORTED: [ERRORCODE_1217]", "Keine Antwort vom Zähler."),
                DeviceResultState("ABORTED: [ERRORCODE_1218]", "Fehler beim Lesen der Archivwerte."),
                DeviceResultState("ABORTED: [ERRORCODE_1219]", "Parameter-Datei nicht gefunden."),
                DeviceResultState("ABORTED: [ERRORCODE_1220]", "Benötigtes ACK nicht empfangen."),
                DeviceResultState("ABORTED: [ERRORCODE_1221]", "Fehler beim Lesen eines COSEM-Objektes."),
                DeviceResultState("ABORTED: [ERRORCODE_1222]", "Benötigtes ACK nicht empfangen."),
                DeviceResultState("ABORTED: [ERRORCODE_1223]", "Falsches Password gesendet."),
                DeviceResultState("ABORTED: [ERRORCODE_1224]", "Fehler beim Lesen vom Archiv."),
                DeviceResultState("ABORTED: [ERRORCODE_1225]", "Unbekannter Ident-String."),
                DeviceResultState("ABORTED: [ERRORCODE_1226]", "Checksummenfehler in Zählerantwort."),
                DeviceResultState("ABORTED: [ERRORCODE_1227]", "Fehler beim Ermitteln der Parameter."),
                DeviceResultState("ABORTED: [ERRORCODE_1228]", "Falsches Format der Parameterdatei."),
                DeviceResultState("ABORTED: [ERRORCODE_1229]", "Falsches Adressenformat."),
                DeviceResultState("ABORTED: [ERRORCODE_1230]", "Parameterdatei nicht vorhanden."),
                DeviceResultState("ABORTED: [ERRORCODE_1231]", "ConfigID in Parameterdatei nicht gefunden"),
                DeviceResultState("ABORTED: [ERRORCODE_1232]", "Parameterlayout-Datei nicht vorhanden"),
                DeviceResultState("ABORTED: [ERRORCODE_1233]", "Parameterdefinition nicht vorhanden"),
                DeviceResultState("ABORTED: [ERRORCODE_1237]", "BZ-Zähler Verschlüsselt"),
                DeviceResultState("ABORTED: [ERRORCODE_1240]", "falscher Script Paramter"),
                DeviceResultState("ABORTED: [ERRORCODE_1241]", "Script Datei nicht vorhanden"),
                DeviceResultState("ABORTED: [ERRORCODE_1242]", "Script Datei ist leer"),
                DeviceResultState("ABORTED: [ERRORCODE_1243]", "Auslesedatei ist leer"),
                DeviceResultState("ABORTED: [ERRORCODE_1244]", "Android Version zu alt"),
                DeviceResultState("ABORTED: [ERRORCODE_1245]", "Checksummenfehler Auslesung."),
                DeviceResultState("ABORTED: [ERRORCODE_1250]", "Kein Zugriff auf COSEM Objekt möglich."),
                DeviceResultState("ABORTED: [ERRORCODE_1251]", "COSEM Objekt konnte nicht gelesen werden."),
                DeviceResultState("ABORTED: [ERRORCODE_1252]", "COSEM Objekt konnte nicht gelesen werden."),
                DeviceResultState("ABORTED: [ERRORCODE_1253]", "COSEM Datenextraktion fehlgeschlagen."),
                DeviceResultState("ABORTED: [ERRORCODE_1297]", "Zähler sendet noch Daten"),
                DeviceResultState("ABORTED: [ERRORCODE_1298]", "Falscher Zählertyp gesetzt"),
                DeviceResultState("ABORTED: [ERRORCODE_1299]", "Funktion nicht Unterstützt"),
                DeviceResultState("ABORTED: [ERRORCODE_1270]", "Anfrage wurde vom Zähler abgelehnt"),
                DeviceResultState("ABORTED: [ERRORCODE_1272]", "GCM/GMAC Encryption ist fehlgeschlagen"),
                DeviceResultState("ABORTED: [ERRORCODE_1273]", "GCM/GMAC Decryption ist fehlgeschlagen"),
                DeviceResultState("ABORTED: [ERRORCODE_1274]", "IDIS HLS Challenge konnte nicht verarbeitet werden"),
                DeviceResultState("ABORTED: [ERRORCODE_1275]", "Es wurden keine passeneden Kanäle angegeben"),
                DeviceResultState("ABORTED: [ERRORCODE_1276]", "Es kann nur ein Lastprofil gelesen werden"),
                DeviceResultState("ABORTED: [ERRORCODE_1277]", "Falscher Security Type empfanegn"),
                DeviceResultState("ABORTED: [ERRORCODE_1278]", "Der Authentifizierungs Typ wird nicht unterstützt"),
                DeviceResultState("ABORTED: [ERRORCODE_1279]", "Response Flag entspricht keinem Spezifizierten Antworttyp"),
                DeviceResultState("ABORTED: [ERRORCODE_1280]", "Frame enthählt keine Daten"),
                DeviceResultState("ABORTED: [ERRORCODE_1281]", "Unbekanntes Logbuch"),
                DeviceResultState("ABORTED: [ERRORCODE_1282]", "Pflicht Register konnte nicht gelesen werden."),
                DeviceResultState("ABORTED: [ERRORCODE_1283]", "Unbekannter IDIS Fehler"),
                DeviceResultState("ABORTED: [ERRORCODE_1284]", "IDIS Timeout Zähler antwortet nicht"),
                DeviceResultState("ABORTED: [ERRORCODE_1285]", "Firmware konnte von Zähler nicht verifiziert werden"),
                DeviceResultState("ABORTED: [ERRORCODE_1286]", "IDIS Fehler in den Antwort Daten"),





                DeviceResultState("ABORTED: [ERRORCODE_1500]", "Q4modul - Zählertyp in der TMP-Datei nicht gesetzt."),
                DeviceResultState("ABORTED: [ERRORCODE_1501]", "Q4modul - Fehler beim Ausführen der Funktion."),
                DeviceResultState("ABORTED: [ERRORCODE_1502]", "Q4modul - Schwerer Fehler beim Ausführen der Funktion."),
                DeviceResultState("ABORTED: [ERRORCODE_1503]", "Q4modul - Funktion wird nicht unterstützt."),

                DeviceResultState("ABORTED: [ERRORCODE_1551]", "Keine Lizenz vorhanden."),
                DeviceResultState("ABORTED: [ERRORCODE_1552]", "Keine Lizenz im Adapter vorhanden."),
                DeviceResultState("ABORTED: [ERRORCODE_1553]", "Keine Lizenz im Adapter vorhanden.")
        )
    }
}
