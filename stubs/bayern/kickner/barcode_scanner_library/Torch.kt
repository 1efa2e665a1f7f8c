// Stand-in for bayern.kickner:barcode_scanner_library (Torch), written from the app's calls: how the
// scanner dialog offers the flashlight.
package bayern.kickner.barcode_scanner_library

enum class Torch {
    /** No torch button. */
    Off,

    /** A button the user switches the torch with. */
    Manual,
}
