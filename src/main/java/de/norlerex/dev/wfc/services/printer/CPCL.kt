/*
 * Builds a CPCL label program as text for a label printer. Callers append rows through the add
 * methods, most of which compute an absolute y from the rows already stored and wrap it in a
 * Command whose cpclLine renders one or more CPCL instructions. getNextLineY sums the heights of
 * the stored commands, so the order of add calls fixes the vertical layout, and line or setting
 * commands take up no height. The table commands lay out their cells and ruling lines once, at
 * construction, and report their height back for the next row. getCpclLayout joins the header, all
 * rows and the footer with CRLF.
 */
package de.norlerex.dev.wfc.services.printer

import android.util.Log
import de.norlerex.dev.wfc.gui.components.util.isNotNullOrBlank
import de.norlerex.dev.wfc.kotlin.isNotNullOrBlank
import kotlin.math.max

/**
 * lineHeight is both the height of a Text row and the base row height handed to the tables.
 */
class CPCL(
    val header: Header = Header(),
    val footer: String = "FORM\r\nPRINT",
    val lineHeight: Int = 25,
) {
    /**
     * Append-only; list order is both print order and the order in which row heights are summed.
     */
    private val lines = mutableListOf<Command>()

    /**
     * Adds one lineHeight after the sum, so an empty list gives 25 with defaults. After a Text and
     * a Barcode it gives 0+25+25+25 = 75.
     */
    private fun getNextLineY(): Int {
        return lines.fold(0) { acc, command ->
            val rowHeight = when (command) {
                is CommandSettingOnly -> 0
                is Barcode -> command.height
                is BarcodeWithText -> command.height
                is Text -> lineHeight
                is TwoColumnTable -> command.calculateHeight()
                is SingleColumnTable -> command.calculateHeight()
                is TwoColumnsTableWithoutLines -> command.calculateHeight()
            }
            acc + rowHeight
        } + lineHeight
    }

    val intForCenteredX: Int
        get() = header.pageWidth / 2

    fun addCommand(command: Command) {
        // Fires when adding the tenth or later command, counting lines and setting commands too;
        // the command is still added.
        if (lines.size >= 9) {
            Log.w("CPCL", "More than 10 Rows could be a problem to print and cutted by the printer.")
        }
        lines.add(command)
    }

    fun addSingleColumnTable(headline: List<String>, columns: List<String>, padding: Int = 4) {
        val y = getNextLineY()
        addCommand(SingleColumnTable(headline, columns, lineHeight, y, header.pageWidth, padding))
    }

    fun addDoubleColumnTable(
        masterHeadline: String,
        headlineLeft: List<String>,
        headlineRight: List<String>,
        columnsLeft: List<String>,
        columnsRight: List<String>,
        padding: Int = 4,
    ) {
        // getNextLineY runs while the arguments are built, before the append, so the new table's
        // height is not part of its own top y.
        lines.add(
            TwoColumnTable(
                masterHeadline, headlineLeft, headlineRight, columnsLeft, columnsRight, lineHeight, getNextLineY(), header.pageWidth, padding
            )
        )
    }

    fun addBarcode(barcodeData: String) {
        // The barcode's drawn height is lineHeight, and getNextLineY reads that same height back
        // as its row height.
        addCommand(Barcode(height = lineHeight, x = 0, y = getNextLineY(), data = barcodeData))
    }

    fun addTwoColumnTableWithoutLines(columnsLeft: List<String>, columnsRight: List<String>, padding: Int = 4) {
        addCommand(TwoColumnsTableWithoutLines(columnsLeft, columnsRight, lineHeight, getNextLineY(), header.pageWidth, padding))
    }

    fun addBarcodeWithTextBefore(text: String, barcodeData: String) {
        val barcodeY = getNextLineY()
        // The row keeps BarcodeWithText's default height of 25 rather than lineHeight, for both
        // drawing and the next row's y.
        addCommand(BarcodeWithText(y = barcodeY, barcodeData = barcodeData, textData = text))
    }

    fun addText(textData: String) {
        addCommand(Text(y = getNextLineY(), data = textData))
    }

    fun addLine(x0: Int, y0: Int, x1: Int, y1: Int, thickness: Int = 1) {
        // Coordinates are absolute. A Line adds no height, so the next row's y is unchanged.
        addCommand(Line(x0, y0, x1, y1, thickness))
    }

    fun addVerticalLine(x: Int, lines: Int, startOnTop: Boolean = false) {
        val startY = if (startOnTop) 0 else getNextLineY()
        val endY = startY + (lines * lineHeight)
        addCommand(Line(x, startY, x, endY))
    }

    fun addVerticalLine(position: Position = Position.CENTER, lines: Int, startOnTop: Boolean = false) {
        var x = 0
        val startY = if (startOnTop) 0 else getNextLineY()
        val endY = startY + (lines * lineHeight)

        // With the default pageWidth 380, CENTER gives x 190 and END gives 380. START keeps 0.
        when (position) {
            Position.START -> {}
            Position.CENTER -> x = header.pageWidth / 2
            Position.END -> x = header.pageWidth
        }

        addCommand(Line(x, startY, x, endY))
    }

    fun getCpclLayout(): String {
        val body = lines.joinToString("\r\n") { it.cpclLine }
        // header.cpclLine already ends with CRLF. If no rows were added, the output has an empty
        // line before the footer.
        return "${header.cpclLine}${body}\r\n$footer"
    }

    data class Header(
        val offset: Int = 0,
        val horizontalResolution: Int = 200,
        val verticalResolution: Int = 200,
        val height: Int = 300,
        val quantity: Int = 1,
        val contrast: Contrast = Contrast.Default,
        val speed: Int = 3,
        val pageWidth: Int = 380
    ) : CommandSettingOnly {
        /**
         * Renders the "!" line in field order (offset, both resolutions, height, quantity), then
         * the LABEL, CONTRAST, SPEED and PAGE-WIDTH lines, each ending with CRLF.
         */
        override val cpclLine: String
            get() = "! $offset $horizontalResolution $verticalResolution $height $quantity\r\nLABEL\r\nCONTRAST ${contrast.cpcl}\r\nSPEED ${speed}\r\nPAGE-WIDTH $pageWidth\r\n"
    }

    data class Text(
        val font: Int = 7, val size: Int = 0, val x: Int = 0, val y: Int, val paddingStart: Int = 0, val data: String
    ) : Command {
        /**
         * paddingStart is added to x. Example: x 190 with padding 4 renders "T 7 0 194 y data".
         */
        override val cpclLine: String
            get() = "${CpclCommand.TEXT.cpcl} $font $size ${x + paddingStart} $y $data"
    }

    /**
     * A vertical line has x0 equal to x1.
     */
    data class Line(
        val x0: Int, val y0: Int, val x1: Int, val y1: Int, val thickness: Int = 1
    ) : CommandSettingOnly {
        override val cpclLine: String
            get() = "${CpclCommand.LINE.cpcl} $x0 $y0 $x1 $y1 $thickness"
    }

    data class SingleColumnTable(
        val headline: List<String>,
        val columns: List<String>,
        val rootLineHeight: Int,
        val topY: Int,
        val pageWidth: Int,
        val padding: Int = 4
    ) : Command {

        /**
         * Not constructor properties, so data-class equals and copy ignore them. A copy rebuilds
         * them in init from its parameters.
         */
        private val commands = mutableListOf<Command>()

        private var currentLineY: Int = 0

        /**
         * Each headline or body row advances currentLineY by padding/2 before its text and by
         * rootLineHeight after it.
         */
        init {
            currentLineY = topY

            commands.add(Line(0, topY, pageWidth, topY))

            headline.forEach {
                currentLineY += padding / 2
                commands.add(Text(y = currentLineY, paddingStart = padding, data = it))
                currentLineY += rootLineHeight
            }

            // A line of thickness 2 marks the end of the headline block.
            commands.add(Line(0, currentLineY, pageWidth, currentLineY, 2))

            columns.forEach {
                currentLineY += padding / 2
                commands.add(Text(y = currentLineY, paddingStart = padding, data = it))
                currentLineY += rootLineHeight
                // Each body row gets a rule below it, so the last rule is the table's bottom
                // border.
                commands.add(Line(0, currentLineY, pageWidth, currentLineY))
            }

            // The side borders are added last so they span to the final y.
            commands.add(Line(0, topY, 0, currentLineY))
            commands.add(Line(pageWidth, topY, pageWidth, currentLineY))
        }

        override val cpclLine: String
            get() = commands.joinToString(separator = "\r\n") { it.cpclLine }

        fun calculateHeight(): Int {
            // Example: one headline and two rows, rootLineHeight 25, padding 4: 3 × 27 = 81 plus 4
            // gives 85.
            return currentLineY + padding - topY
        }

    }

    data class TwoColumnTable(
        val masterHeadline: String? = null,
        val headlineLeft: List<String>,
        val headlineRight: List<String>,
        val columnsLeft: List<String>,
        val columnsRight: List<String>,
        val rootLineHeight: Int,
        val topY: Int,
        val pageWidth: Int,
        val padding: Int = 4
    ) : Command {

        private val commands = mutableListOf<Command>()
        private val maxHeadlineLines = max(headlineLeft.size, headlineRight.size)
        /**
         * The row count follows the longer list.
         */
        private val maxColumnLines = max(columnsLeft.size, columnsRight.size)
        private val lineHeightMax = rootLineHeight + padding

        private var currentLineY: Int = 0

        init {
            currentLineY = topY
            val centerX = pageWidth / 2

            // Top
            commands.add(Line(0, topY, pageWidth, topY))
            // The block receives the headline text. The Center and Left commands make the printer
            // center this row and then go back to left alignment for the rows below.
            masterHeadline.isNotNullOrBlank {
                commands.add(Center)
                currentLineY += padding / 2
                commands.add(Text(y = currentLineY, paddingStart = padding, data = it))
                currentLineY += rootLineHeight
                commands.add(Line(0, currentLineY, pageWidth, currentLineY, 1))
                commands.add(Left)
            }

            // Column headlines (no separator line between them)
            for (i in 0 until maxHeadlineLines) {
                currentLineY += padding / 2

                // A missing cell emits no Text, but the row still advances.
                headlineLeft.getOrNull(i)?.let {
                    commands.add(Text(y = currentLineY, paddingStart = padding, data = it))
                }

                headlineRight.getOrNull(i)?.let {
                    // Right cells start at centerX plus padding, e.g. 194 with defaults.
                    commands.add(Text(x = centerX, y = currentLineY, paddingStart = padding, data = it))
                }

                currentLineY += rootLineHeight
            }

            // Bottom after Headlines
            commands.add(Line(0, currentLineY, pageWidth, currentLineY, 2))

            // Columns
            for (i in 0 until maxColumnLines) {
                currentLineY += padding / 2

                columnsLeft.getOrNull(i)?.let {
                    commands.add(Text(y = currentLineY, paddingStart = padding, data = it))
                }

                columnsRight.getOrNull(i)?.let {
                    commands.add(Text(x = centerX, y = currentLineY, paddingStart = padding, data = it))
                }

                currentLineY += rootLineHeight
                commands.add(Line(0, currentLineY, pageWidth, currentLineY))
            }

            // left and right border
            commands.add(Line(0, topY, 0, currentLineY))
            // The middle divider added next starts at topY + lineHeightMax when a master headline
            // is present. With topY 100, rootLineHeight 25 and padding 4, it starts at 129, below
            // the headline rule at 127, so the headline row spans both columns.
            commands.add(Line(pageWidth, topY, pageWidth, currentLineY))

            // middle line
            commands.add(
                Line(
                    centerX,
                    if (masterHeadline.isNotNullOrBlank()) topY + lineHeightMax else topY,
                    centerX,
                    currentLineY
                )
            )
        }

        override val cpclLine: String
            get() = commands.joinToString(separator = "\r\n") { it.cpclLine }

        fun calculateHeight(): Int {
            return currentLineY + padding - topY
        }

    }

    /**
     * Same cell layout as TwoColumnTable's body rows, but with no rules or borders.
     */
    data class TwoColumnsTableWithoutLines(
        val columnsLeft: List<String>,
        val columnsRight: List<String>,
        val rootLineHeight: Int,
        val topY: Int,
        val pageWidth: Int,
        val padding: Int = 4
    ) : Command {
        private val commands = mutableListOf<Command>()
        private val maxColumnLines = max(columnsLeft.size, columnsRight.size)
        private var currentLineY: Int = 0

        init {
            currentLineY = topY
            // Columns
            val centerX = pageWidth / 2
            for (i in 0 until maxColumnLines) {
                currentLineY += padding / 2
                columnsLeft.getOrNull(i)?.let {
                    commands.add(Text(y = currentLineY, paddingStart = padding, data = it))
                }
                columnsRight.getOrNull(i)?.let {
                    commands.add(Text(x = centerX, y = currentLineY, paddingStart = padding, data = it))
                }
                currentLineY += rootLineHeight
            }
        }

        override val cpclLine: String
            get() = commands.joinToString(separator = "\r\n") { it.cpclLine }
        fun calculateHeight(): Int {
            return currentLineY + padding - topY
        }
    }


    data class BarcodeWithText(
        val type: BarcodeType = BarcodeType.Code128,
        val width: Int = 1,
        val ratio: Int = 0,
        val height: Int = 25,
        val y: Int,
        val barcodeData: String,
        val textData: String
    ) : Command {
        override val cpclLine: String
            get() {
                // The text sits at x 0 and the barcode sits on the same y at x = text length × 12.
                // For example, "Pallet" puts the barcode at x 72.
                return "${Text(y = y, data = textData).cpclLine}\r\n${CpclCommand.BARCODE.cpcl} ${type.cpcl} $width $ratio $height ${textData.length * 12} $y $barcodeData"
            }
    }

    data class Barcode(
        val type: BarcodeType = BarcodeType.Code128,
        val width: Int = 1,
        val ratio: Int = 0,
        val height: Int = 25,
        val x: Int,
        val y: Int,
        val data: String,
    ) : Command {
        override val cpclLine: String
            get() = "${CpclCommand.BARCODE.cpcl} ${type.cpcl} $width $ratio $height $x $y $data"
    }


    enum class BarcodeType(val cpcl: String) {
        Code128("128"), Code93("93"), EAN13("EAN13"), EAN8("EAN8")
    }

    enum class Contrast(val cpcl: String) {
        /**
         * Each cpcl value is the number written after CONTRAST in the header.
         */
        Default("0"), Medium("1"), Dark("2"), VerDark("3")
    }

    enum class CpclCommand(val cpcl: String) {
        LINE("LINE"), TEXT("T"), BARCODE("B"), VERTICAL_BARCODE("VB")
    }

    /**
     * Sealed, so the when in getNextLineY must cover every direct implementation. A new direct
     * Command type needs a height branch there.
     */
    sealed interface Command {
        val cpclLine: String
    }

    /**
     * Commands of this kind count as zero height in getNextLineY.
     */
    interface CommandSettingOnly : Command

    data object Center : CommandSettingOnly {
        override val cpclLine: String
            get() = "CENTER"
    }

    data object Left : CommandSettingOnly {
        override val cpclLine: String
            get() = "LEFT"
    }

    enum class Position {
        START, CENTER, END
    }
}
