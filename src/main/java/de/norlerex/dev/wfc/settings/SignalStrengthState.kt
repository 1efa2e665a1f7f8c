/*
 * Band from getSignalStrengthState; Error means no band matched.
 */
package de.norlerex.dev.wfc.settings

enum class SignalStrengthState { Green, Yellow, Red, Error }
