/*
 * Failure kinds for creating and accessing files, carrying no extra data.
 */
package de.norlerex.dev.wfc.plugins.device

enum class FileError {
    FolderCreationFailed,
    FileNotAccessable,
    FileCreationError,
    SecurityAccessError,
    Error
}
