/*
 * Three order filter choices by appointment presence, whose toString returns the German display
 * label.
 */
package de.norlerex.dev.wfc.model.enums

enum class DateFilter(val clearName: String) {
    All("Alle Termine"),
    WithDate("Nur Aufträge mit Termin"),
    WithoutDate("Nur Aufträge ohne Termin");

    override fun toString(): String {
        return clearName
    }
}
