/*
 * Builds request text: a header line, then one line per code whose selected flag is true or null.
 */
package de.norlerex.dev.wfc.model

fun Device.obisCodesForDeviceRequest(): String {
    val obisCodes = StringBuilder("0.0.0=RE,U,\"\",,\"\"\n")

    codes
        .filter { it.selected ?: true }
        .forEach {
            obisCodes.append(it.code.substringAfter(":")).append("=RE,U,,,\n")
        }

    if (codes.isEmpty()) {
    }

    return obisCodes.toString().trim()
}
