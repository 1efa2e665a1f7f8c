/*
 * Load-profile protocols a meter definition can select; Unbekannt covers codes with no match.
 */
package de.norlerex.dev.wfc.plugin.infrared

enum class Protocol {
	Unbekannt, IEC1107, VDEW
}
