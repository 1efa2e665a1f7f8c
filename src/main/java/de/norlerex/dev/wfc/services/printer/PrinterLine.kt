package de.norlerex.dev.wfc.services.printer

/**
 * Holds one printable line; the text is trimmed both on construction and through setLineTrimmed.
 */
class PrinterLine
/***
 * Create a new PrinterLine
 * @param line the actual string to show on print - newline will automatically added
 * @param formatOptions the style of the line
 */(
        line: String,
        val formatOptions: Options = Options.getDefaultOptions()
) {
    /**
     * The line, trimmed on construction.
     */
    var line: String = line.trim()

    // Recomputed from the current line on every read, so it follows later changes made by
    // setLineTrimmed.
    val lineWithoutSpecialCharacters: String
        get() = PrinterService.replaceSpecialCharacters(line)

    // Adds exactly one newline after the trimmed text, so trailing whitespace in the input is
    // never printed.
    val prepairedLine
        get() = line + "\n"

    /**
     * Trims and sets the new content.
     *
     * @param line
     */
    fun setLineTrimmed(line: String) {
        this.line = line.trim()
    }


    override fun toString(): String {
        return "PrinterLine{" +
                "line='" + line + '\''.toString() +
                '}'.toString()
    }
}
