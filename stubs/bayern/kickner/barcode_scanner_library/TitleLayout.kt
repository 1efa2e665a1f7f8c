// Stand-in for bayern.kickner:barcode_scanner_library (TitleLayout), written from the app's calls: the
// texts at the top of the scanner dialog.
package bayern.kickner.barcode_scanner_library

class TitleLayout(
    val headline: String = "Code scannen",
    val message: String = "Code eingeben und bestätigen",
)
