/*
 * Preset intervals whose id holds milliseconds; for example, Fifth is 1000*60*60*2 = 7,200,000,
 * and Off uses -1 instead of a duration.
 */
package de.norlerex.dev.wfc.gui.other

/**
 * Voreingestellte Zeitintervalle (id in Millisekunden, Off = -1)
 *
 */
enum class Times(val text: String, val id: Int) {
    First("15 Minuten", (1000 * 60 * 15).toInt()),
    Second("30 Minuten", (1000 * 60 * 30).toInt()),
    Third("1 Stunde", (1000 * 60 * 60).toInt()),
    Fourth("1,5 Stunden", (1000 * 60 * 90).toInt()),
    Fifth("2 Stunden", (1000 * 60 * 60 * 2).toInt()),
    Sixth("4 Stunden", (1000 * 60 * 60 * 4).toInt()),
    Off("Aus", -1)
}
