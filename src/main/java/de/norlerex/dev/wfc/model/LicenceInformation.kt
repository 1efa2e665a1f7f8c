/*
 * Pairs a check flag with an optional list of licences.
 */
package de.norlerex.dev.wfc.model

data class LicenceInformation(
    val checkEnabled: Boolean,
    val licences: List<Licence>?
)
