/*
 * Enum of save targets; Verbrauchsstelle is its only constant.
 */
package de.norlerex.dev.wfc.gui.components.util

enum class SaveAt(){
    Verbrauchsstelle
}
