/*
 * Licence kinds that Licencer.hasLicence maps to one predicate each.
 */
package de.norlerex.dev.wfc.services

enum class Licences {
    OPTO,
    AUFGABE
}
