/*
 * Lists the ways a device readout can fail. Each variant exposes a message in msg: fixed German
 * text, a caller-supplied string, or the name or description of the wrapped error or state.
 */
package de.norlerex.dev.wfc.plugins.device

sealed class ReadoutError(val msg: String) {
    data object Q4ModulNotInstalled : ReadoutError("Q4Modul nicht gefunden! Bitte stellen Sie sicher, dass das Modul installiert ist.")

    class CopyError(msg: String) : ReadoutError(msg)

    /**
     * The package-qualified type is required here, because inside the sealed class the simple name
     * PreparationError would resolve to this nested class.
     */
    data class PreparationError(val preparationError: de.norlerex.dev.wfc.plugins.device.PreparationError) :
        ReadoutError(preparationError.name)

    data class FileError(val fileError: de.norlerex.dev.wfc.plugins.device.FileError) : ReadoutError(fileError.name)

    data class ParseError(val parseError: de.norlerex.dev.wfc.plugins.device.ParseError) : ReadoutError(parseError.name)

    data class StateError(val state: DeviceResultState) : ReadoutError(state.description)
}
