/*
 * Names three adapter kinds as plain constants without data.
 */
package de.norlerex.dev.wfc.plugin.infrared

enum class ComAdapter {
    ED,
    K01_Blue,
    K01_Blue_3000,

}
