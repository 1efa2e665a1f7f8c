/*
 * Builds the ordered list of lines that a mobile printer outputs for one order, using one of
 * twenty-one fixed layouts. The constructor picks the layout's builder. The builder appends to the
 * private printerLines list through shared helpers for headers, device blocks, dividing lines and
 * the closing time block. getPrinterLines then hands out that finished list. Text is either added
 * raw as a PrinterLine or passed through addPrintLine, which splits, wraps and replaces special
 * characters. The two CPCL layouts instead add each complete label program as one line. The nested
 * Layout enum maps the numeric IDs and names used in settings to layouts and filters them against
 * the allowed IDs.
 */
package de.norlerex.dev.wfc.services.printer

import android.os.Build
import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.enums.AddressType
import de.norlerex.dev.wfc.kotlin.default_
import de.norlerex.dev.wfc.kotlin.format
import de.norlerex.dev.wfc.kotlin.isNotNullOrBlank
import de.norlerex.dev.wfc.kotlin.p
import de.norlerex.dev.wfc.kotlin.pa
import de.norlerex.dev.wfc.kotlin.pb
import de.norlerex.dev.wfc.kotlin.preparedTypeForPrint
import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.services.LoginService
import de.norlerex.dev.wfc.services.OrderDataService
import de.norlerex.dev.wfc.services.SettingsService
import kotnexlib.getAsDate
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * All output is produced during construction, so the instance is finished once the constructor
 * returns. The order is a plain constructor parameter, not a property, so it is not kept after the
 * init block has run.
 */
@Suppress("MemberVisibilityCanBePrivate")
class PrinterLayoutManager(val layout: Layout, order: Order) {
    /**
     * Print order is exactly the order of the add calls made by the chosen builder. The list is
     * filled only during construction and is never cleared.
     */
    private val printerLines: MutableList<PrinterLine> = mutableListOf()

    /**
     * Each enum constant maps to exactly one builder. Apart from DEFAULT, the initLayoutN method
     * called always has the same N as the constant's num, so the two numberings must be kept in
     * step when a layout is added.
     */
    init {
        when (layout) {
            Layout.DEFAULT -> defaultLayout(order)
            Layout.Mainnetz -> initLayout1(order)
            Layout.Energienetze -> initLayout2(order)
            Layout.EneRegio -> initLayout3(order)
            Layout.SwNeustadtOrla -> initLayout4(order)
            Layout.Simple -> initLayout5(order)
            Layout.Swa -> initLayout6(order)
            Layout.MeterPoint -> initLayout7(order)
            Layout.SwAhaus -> initLayout8(order)
            Layout.SwMuehlheim1 -> initLayout9(order)
            Layout.SwMuehlheim2 -> initLayout10(order)
            Layout.SwMuehlheim3 -> initLayout11(order)
            Layout.SwMuehlheim4 -> initLayout12(order)
            Layout.KMittAusbau -> initLayout13(order)
            Layout.KMittWechsel -> initLayout14(order)
            Layout.ZEV -> initLayout15(order)
            Layout.SWN -> initLayout16(order)
            Layout.Hof -> initLayout17(order)
            Layout.ENetzDefault -> initLayout18(order)
            Layout.ENetzMangel -> initLayout19(order)
            Layout.Kronshagen -> initLayout20(order)
        }
    }

    /**
     * Teilt den Text an Zeilenumbrüchen auf und fügt jede Zeile, nach maxLineLength Zeichen umgebrochen,
     * der Liste hinzu. Mit "preventWordSplitting" wird möglichst an Leerzeichen umgebrochen,
     * mit "removeSpecialCharacters" werden Sonderzeichen vorher ersetzt.
     */
    private fun addPrintLine(
        list: MutableList<PrinterLine>,
        line: String,
        maxLineLength: Int = 32,
        preventWordSplitting: Boolean = false,
        removeSpecialCharacters: Boolean = true
    ) {
        // Splitting on "\n" means an embedded newline always starts a new printer line, and each
        // segment is wrapped on its own. Special characters are replaced before wrapping, so the
        // length limit applies to the replaced text. An empty string still yields one segment and
        // therefore one empty PrinterLine, which the defect layout uses for spacer rows.
        line.split("\n").forEach {
            addPrintLineInternal(
                list,
                if (removeSpecialCharacters) PrinterService.replaceSpecialCharacters(it) else it,
                maxLineLength,
                preventWordSplitting
            )
        }
    }

    /**
     * Works recursively: it emits at most maxLineLength characters, then calls itself with the
     * rest, so a segment of n characters needs about n / maxLineLength calls. In hard-cut mode a
     * 70-character segment at width 32 becomes lines of 32, 32 and 6 characters. A segment that is
     * exactly maxLineLength long is added unchanged.
     */
    private fun addPrintLineInternal(
        list: MutableList<PrinterLine>,
        line: String,
        maxLineLength: Int = 32,
        preventWordSplitting: Boolean = false
    ) {
        // In word mode the break point is the last space within the first maxLineLength
        // characters. Example at width 10: "abc defghij klm" breaks after "abc", and the remainder
        // "defghij klm" breaks after "defghij", leaving "klm".
        if (preventWordSplitting) {
            if (line.length > maxLineLength) {
                var breakIdx: Pair<Int, Boolean> = line.let {
                    val last = it.substring(0, maxLineLength).lastIndexOf(" ")
                    // With no space inside the window, the word mode falls back to a hard cut at
                    // maxLineLength, and the flag false records that no character is consumed by
                    // the break.
                    if (last == -1)
                        Pair(maxLineLength, false)
                    else
                        Pair(last, true)
                }
                val line1 = line.substring(0, breakIdx.first)
                // A space at index 0 gives an empty first part. Skipping blank parts avoids empty
                // printer rows in that case, and the recursion still shrinks the text by the
                // skipped space.
                if (!line1.isBlank()) {
                    list.add(PrinterLine(line1))
                }
                // Adding 1 drops the space used as the break, so the continuation line does not
                // start with it. After a hard cut nothing is dropped.
                val line2 = line.substring(breakIdx.first + ((if (breakIdx.second) 1 else 0)))
                addPrintLineInternal(list, line2, maxLineLength, true)
            } else list.add(PrinterLine(line))
        } else {
            if (line.length > maxLineLength) {
                list.add(PrinterLine(line.substring(0, maxLineLength)))
                addPrintLineInternal(list, line.substring(maxLineLength), maxLineLength, false)
            } else list.add(PrinterLine(line))
        }
    }

    /**
     * Uses 31 columns instead of 32, with word-boundary wrapping and special-character replacement
     * always on. Only the defect-notice builder calls it.
     */
    private fun addPrintLineEnetz(list: MutableList<PrinterLine>, line: String) {
        addPrintLine(list, line, 31, true, true)
    }

    /**
     * The lambda only runs when isNotNullOrBlank holds for the argument; otherwise the result is
     * an empty string, so the optional part drops out of the surrounding template.
     */
    private fun getPrepaired(nullableArgs: String?, prepaire: ((arg: String) -> String)) =
        if (nullableArgs.isNotNullOrBlank()) prepaire(nullableArgs!!) else ""

    /**
     * Prints the device block with the option as headline and large values. Devices whose
     * isOptionNoAction is true are left out, and there is no header before the block.
     */
    private fun defaultLayout(order: Order) {
        addAllDevices(order, showOptionAsHeadline = true, allowLargeText = true, filter = { !it.isOptionNoAction })
        addDividingLine()
        addEnd()
    }

    /**
     * The order type, when present, heads the fixed client and contractor text. These lines are
     * added raw, so they are neither wrapped nor stripped of special characters.
     */
    private fun initLayout1(order: Order) {
        order.type?.value?.let { printerLines.add(PrinterLine(it)) }
        printerLines.add(PrinterLine("im Auftrag der"))
        printerLines.add(PrinterLine("Musternetz AG"))
        printerLines.add(PrinterLine("Tel: 01234-5678901"))
        printerLines.add(PrinterLine("durchgeführt von"))
        printerLines.add(PrinterLine("Beispieldienst AG"))
        addDividingLine()
        addAllDevices(order)
        addDividingLine()
        addEnd()
    }

    /**
     * Same structure as initLayout1, with different fixed header text.
     */
    private fun initLayout2(order: Order) {
        order.type?.value?.let { printerLines.add(PrinterLine(it)) }
        printerLines.add(PrinterLine("im Auftrag der"))
        printerLines.add(PrinterLine("Netzbetrieb Musterstadt AG"))
        printerLines.add(PrinterLine("Tel: 01234-56-78-90"))
        printerLines.add(PrinterLine("durchgeführt von"))
        printerLines.add(PrinterLine("Beispieldienst AG"))
        addDividingLine()
        addAllDevices(order)
        addDividingLine()
        addEnd()
    }

    private fun initLayout3(order: Order) {
        // Address CONSUMER and CONTRACT are printed when present
        val contractAddr = order.getAddressByType(AddressType.CONTRACT)
        // Either address may be absent. Every line taken from them is guarded, so a missing
        // address simply shortens the header.
        val consumerAddr = order.getAddressByType(AddressType.CONSUMER)

        order.type?.value?.let {
            printerLines.add(PrinterLine("***$it***"))
        }
        printerLines.add(PrinterLine("Regionalversorger AG"))
        // Company, last name and first name are each printed on their own line, in that order, and
        // only when non-blank.
        contractAddr?.company?.let { if (it.isNotBlank()) printerLines.add(PrinterLine(it)) }
        contractAddr?.lastName?.let { if (it.isNotBlank()) printerLines.add(PrinterLine(it)) }
        contractAddr?.firstName?.let { if (it.isNotBlank()) printerLines.add(PrinterLine(it)) }

        // trim removes the separating spaces when a trailing or leading part is empty. For street
        // "Weg", number "5" and an empty option, the line becomes "Weg 5". The zip and place line
        // is skipped when both are empty, because a single space counts as blank.
        if (consumerAddr != null) {
            "${consumerAddr.location.street.name} ${consumerAddr.location.street.no} ${consumerAddr.location.street.option}".trim()
                .let { if (it.isNotBlank()) printerLines.add(PrinterLine(it)) }
            "${consumerAddr.location.zipCode} ${consumerAddr.location.name}"
                .let { if (it.isNotBlank()) printerLines.add(PrinterLine(it)) }
        }
        // The customer number, when non-blank, is printed behind the "KdNr.:" prefix.
        contractAddr?.customerNo?.let { if (it.isNotBlank()) printerLines.add(PrinterLine("KdNr.: $it")) }

        if ("${order.type?.value} ${order.branch}".isNotBlank()) {
            printerLines.add(PrinterLine("${order.type?.value} ${order.branch?.value}"))
        }

        addDividingLine()
        addAllDevices(order)
        addDividingLine()
        addEnd()
    }

    /**
     * The header is two fixed lines with no order data, followed by the standard device block and
     * the end block.
     */
    private fun initLayout4(order: Order) {
        printerLines.add(PrinterLine("Versorgungswerk"))
        printerLines.add(PrinterLine("Beispielstadt AG"))
        addDividingLine()
        addAllDevices(order)
        addDividingLine()
        addEnd()
    }

    /**
     * No header and no dividing lines come from this builder itself. addDevicesSimple draws its
     * own separators before the end block.
     */
    private fun initLayout5(order: Order) {
        addDevicesSimple(order)
        addEnd()
    }

    /**
     * The meter point line sits between the header divider and the device block, and only appears
     * when the meter point is neither null nor blank.
     */
    private fun initLayout6(order: Order) {
        printerLines.add(PrinterLine("Versorgungsbetrieb -"))
        printerLines.add(PrinterLine("Musterdorf AG"))
        printerLines.add(PrinterLine("Tel: 01234 56 78 0"))
        printerLines.add(PrinterLine("Internet: www.versorger.example"))
        printerLines.add(PrinterLine("Techn. Störungshotline:"))
        printerLines.add(PrinterLine("0800 1234567"))
        addDividingLine()
        if (!order.meterPoint.isNullOrBlank()) printerLines.add(PrinterLine("ZP: ${order.meterPoint}"))
        addAllDevices(order)
        addDividingLine()
        addEnd()
    }

    /**
     * Produces exactly one line: the meter point, or the fixed fallback text when it is null or
     * blank. No devices, dividers or end block are printed.
     */
    private fun initLayout7(order: Order) {
        printerLines.add(
            PrinterLine(
                if (!order.meterPoint.isNullOrBlank()) order.meterPoint ?: "-"
                else "Kein Zählpunkt vorhanden"
            )
        )
    }

    /**
     * The device block and the time block come first, and the contact footer follows after a
     * second divider. The footer lines are added raw, without wrapping.
     */
    private fun initLayout8(order: Order) {
        addDevicesForAhaus(order)
        addDividingLine()
        addEnd()
        addDividingLine()
        printerLines.add(PrinterLine("Bei Unstimmigkeiten oder Fragen"))
        printerLines.add(PrinterLine("wenden Sie sich bitte innerhalb"))
        printerLines.add(PrinterLine(line = "von 14 Tagen an"))
        printerLines.add(PrinterLine("Tel: 01234 5678-0"))
        printerLines.add(PrinterLine("Ortsversorger AG"))
    }

    /**
     * Header, then devices without type, then the end block.
     */
    private fun initLayout9(order: Order) {
        printerLines.add(PrinterLine("Zählerwechsel der"))
        printerLines.add(PrinterLine("Versorger Musterhausen AG"))
        printerLines.add(PrinterLine("Tel: 01234 / 5678-90"))
        addDividingLine()
        addDevicesWithoutType(order)
        addDividingLine()
        addEnd()
    }

    /**
     * Produces the same lines as initLayout9.
     */
    private fun initLayout10(order: Order) {
        printerLines.add(PrinterLine("Zählerwechsel der"))
        printerLines.add(PrinterLine("Versorger Musterhausen AG"))
        printerLines.add(PrinterLine("Tel: 01234 / 5678-90"))
        addDividingLine()
        addDevicesWithoutType(order)
        addDividingLine()
        addEnd()
    }


    /**
     * Like initLayout9, plus two lines naming the contractor.
     */
    private fun initLayout11(order: Order) {
        printerLines.add(PrinterLine("Zählerwechsel der"))
        printerLines.add(PrinterLine("Versorger Musterhausen AG"))
        printerLines.add(PrinterLine("Tel: 01234 / 5678-90"))
        printerLines.add(PrinterLine("durchgeführt von"))
        printerLines.add(PrinterLine("Beispiel Montage AG"))
        addDividingLine()
        addDevicesWithoutType(order)
        addDividingLine()
        addEnd()
    }

    /**
     * Unlike initLayout9 to initLayout11, the header goes through addPrintLine, so it is wrapped
     * at 32 characters and has its special characters replaced.
     */
    private fun initLayout12(order: Order) {
        addPrintLine(printerLines, "Zählerwechsel der")
        addPrintLine(printerLines, "Versorger Musterhausen AG")
        addPrintLine(printerLines, "Tel: 01234 / 5678-90")
        addPrintLine(printerLines, "durchgeführt von")
        addPrintLine(printerLines, "Beispieldienst AG")
        addDividingLine()
        addDevicesWithoutType(order)
        addDividingLine()
        addEnd()
    }

    private fun initLayout13(order: Order) {
        // CPCL-Etikett je ausgebautem Zähler
        order.devices.filter { it.isOptionAusbau }.forEach {
            printerLines.add(
                PrinterLine(
                    """
                ! 0 200 200 300 1
                LABEL
                CONTRAST 0
                TONE 0
                SPEED 3
                PAGE-WIDTH 400
                LINE 0 217 382 217 1
                LINE 0 145 382 145 1
                LINE 0 181 382 181 1
                LINE 0 61 382 61 1
                LINE 0 61 0 217 1
                LINE 382 61 382 217 1
                LINE 0 111 382 111 1
                T 7 0 8 0 A U S B A U Z A E H L E R
                T 7 0 7 61 ausgebaut am ${format(Date())}
                T 7 0 1 228 ZP:
                T 7 0 8 88 bei: ${order.getAddressByType(AddressType.CONTRACT)?.customerNo ?: "-"}
                T 0 3 4 154 ${it.codes.getOrNull(0)?.value?.let { "$it kWh" } ?: ""}
                T 0 3 4 190 ${it.codes.getOrNull(1)?.value ?: ""}
                T 7 0 4 117 ${it.no}
                B 128 0 1 30 38 226 ${order.meterPoint}
                B 128 1 0 30 10 27 ${it.no}
                T 7 0 1 270 ${order.getAddressByType(AddressType.DEVICE)?.let { "${it.location.street} ${it.location.no}" } ?: "-"}
                FORM
                PRINT
                """.trimIndent()
                )
            )
        }
    }

    /**
     * Always produces exactly one label, no matter how many devices the order has. The removed
     * side uses the first isOptionAusbau device and the installed side the first isOptionEinbau
     * device. When one of them is missing, its fields print empty. Both date fields show the same
     * current date.
     */
    private fun initLayout14(order: Order) {
        // CPCL-Etikett mit aus- und eingebautem Zähler
        printerLines.add(
            PrinterLine(
                """
                ! 0 200 200 300 1
                LABEL
                CONTRAST 0
                TONE 0
                SPEED 3
                PAGE-WIDTH 400
                LINE 0 217 382 217 1
                LINE 0 145 382 145 1
                LINE 0 181 382 181 1
                LINE 0 61 382 61 1
                LINE 0 61 0 217 1
                LINE 382 61 382 217 1
                LINE 194 91 194 217 1
                LINE 0 111 382 111 1
                LINE 250 61 250 91 1
                LINE 142 61 142 91 1
                LINE 142 91 250 91 1
                T 7 0 8 0 Versorger Musterfeld - Tel 01234 567 0
                T 7 0 159 64 Zaehler
                T 7 0 1 228 ZP:
                T 7 0 7 61 ausgebaut
                T 7 0 8 88 ${format(Date())}
                T 7 0 258 61 eingebaut
                T 7 0 259 88 ${format(Date())}
                T 0 3 4 154 ${order.devices.firstOrNull { it.isOptionAusbau }?.codes?.getOrNull(0)?.value?.let { "$it kWh" } ?: ""}
                T 0 3 4 190 ${order.devices.firstOrNull { it.isOptionAusbau }?.codes?.getOrNull(1)?.value ?: ""}
                T 7 0 4 117 ${order.devices.firstOrNull { it.isOptionAusbau }?.no ?: ""}
                T 0 3 199 154 ${order.devices.firstOrNull { it.isOptionEinbau }?.codes?.getOrNull(0)?.value?.let { "$it kWh" } ?: ""}
                T 0 3 199 190 ${order.devices.firstOrNull { it.isOptionEinbau }?.codes?.getOrNull(1)?.value ?: ""}
                T 7 0 199 117 ${order.devices.firstOrNull { it.isOptionEinbau }?.no ?: ""}
                B 128 0 1 30 38 226 ${order.meterPoint}
                B 128 1 0 30 10 27 ${order.devices.firstOrNull { it.isOptionEinbau }?.no ?: ""}
                T 7 0 1 270 ${order.getAddressByType(AddressType.DEVICE)?.let { "${it.location.street} ${it.location.no}" } ?: "-"}
                FORM
                PRINT
                """.trimIndent()
            )
        )
    }

    /**
     * Every line goes through addPrintLine, so all text is wrapped at 32 columns and has special
     * characters replaced.
     */
    private fun initLayout15(order: Order) {
        addPrintLine(
            printerLines,
            "Energiebetrieb Musterau AG"
        )
        if (order.meterPoint != null) {
            // "ZPB: " is 5 characters, so a meter point of up to 27 characters fits exactly into
            // one 32-column line. A longer one, for example 33 characters, is split after its
            // first 5 characters, and the remaining 28 characters get a line of their own.
            if (order.meterPoint!!.length > 27) {
                val part1 = order.meterPoint!!.substring(0, 5)
                val part2 = order.meterPoint!!.substring(5)
                addPrintLine(printerLines, "ZPB: $part1")
                addPrintLine(printerLines, part2)

            } else addPrintLine(printerLines, "ZPB: ${order.meterPoint}")
        } else addPrintLine(printerLines, "ZPB: -")

        // Removed meters are listed before installed ones, and devices with neither option are not
        // printed here.
        addAusbauMeters(order)
        addEinbauMeters(order)

        addPrintLine(
            printerLines,
            "Ausgeführt am: ${LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))}"
        )
        // Reads the technician name from the current login at construction time.
        addPrintLine(
            printerLines,
            "Monteur: ${LoginService.getInstance().login.username}"
        )

        // The safety instructions are appended only for the gas branch.
        if (order.branch.isGas()) {
            addPrintLine(printerLines, "Bei Gasgeruch:")
            addPrintLine(printerLines, "Fenster und Tueren oeffnen,")
            addPrintLine(printerLines, "Gas-Absperrhahn schließen,")
            addPrintLine(printerLines, "kein offenes Feuer,")
            addPrintLine(printerLines, "Bewohner verstaendigen und")
            addPrintLine(printerLines, "EBM anrufen (01234) 5678 901")
        }
    }

    /**
     * The header is followed by the device block that shows each device's type and option.
     */
    private fun initLayout16(order: Order) {
        printerLines.add(PrinterLine("Zahlerwechsel der"))
        printerLines.add(PrinterLine("Versorger Beispielheim AG"))
        printerLines.add(PrinterLine("Tel: 01234 / 567-0"))
        addDividingLine()
        addDevicesWithOption(order)
        addDividingLine()
        addEnd()
    }

    /**
     * The header goes through addPrintLine. addEnd(true) omits the technician line from the end
     * block.
     */
    private fun initLayout17(order: Order) {
        addPrintLine(printerLines, "Zählerwechsel der")
        addPrintLine(printerLines, "Versorger Musterberg")
        addPrintLine(printerLines, "Strom+Gas AG")
        addPrintLine(printerLines, "Tel: 01234 / 567-890")
        addDividingLine()
        addDevicesWithOption(order)
        addDividingLine()
        addEnd(true)
    }

    private fun initLayout18(order: Order) {
        addPrintLine(printerLines, "Netzgesellschaft Musterland KG")
        // The unit follows the branch: electric gives "kWh", gas or water gives "m3", and anything
        // else gives no unit. Values use the default text options instead of large text.
        addAllDevices(
            order = order,
            showOptionAsHeadline = true,
            allowLargeText = false,
            valueEnding = when {
                order.branch.isElectric() -> "kWh"
                order.branch.isGas() || order.branch.isWater() -> "m3"
                else -> ""
            },
        )
        addDividingLine()
        addEnd()
    }

    /**
     * Builds a defect notice. Every line goes through addPrintLineEnetz, so all text wraps at word
     * boundaries within 31 columns. Each address falls back to the "-" placeholder via default_
     * when absent.
     */
    private fun initLayout19(order: Order) {
        addPrintLineEnetz(printerLines, "Netzgesellschaft Musterland KG")
        addPrintLineEnetz(printerLines, "Mängelliste " + order.branch.value.p())
        addPrintLineEnetz(
            printerLines,
            "Objekt: " + order.getAddressByType(AddressType.CONSUMER)?.let {
                it.lastName.pa() + it.firstName.p() + ", " +
                        it.company.pa() + it.location.street.toString()
                    .pa() + it.location.no.pa() +
                        it.location.zipCode.pa() + it.location.name.pa()
            }.default_("-")
        )
        addPrintLineEnetz(
            printerLines,
            "Eigentümer: " + order.getAddressByType(AddressType.CONTRACT)?.let {
                it.lastName.pa() + it.firstName.pa() +
                        it.company.pa() + it.location.street.toString()
                    .pa() + it.location.no.pa() +
                        it.location.zipCode.pa() + it.location.name.pa()
            }.default_("-")
        )
        addPrintLineEnetz(
            printerLines,
            "Installateur: " + order.getAddressByType(AddressType.PLUMBER)?.let {
                it.company.pa() + it.lastName.pa() +
                        it.location.street.toString().pa() +
                        it.location.no.pa() + it.location.zipCode.pa() +
                        it.location.name.p()
            }.default_("-")
        )
        addPrintLineEnetz(printerLines, "Beschreibung des Mangels:")
        // The defect description is taken from the order's pcCacheOne field.
        addPrintLineEnetz(printerLines, order.pcCacheOne.p())
        addPrintLineEnetz(printerLines, "Frist der Mängelbeseitigung:")
        // The deadline is today plus 28 days. From SDK 26 on it goes through format; below that it
        // is printed as LocalDate.toString, which is yyyy-MM-dd.
        addPrintLineEnetz(
            printerLines,
            if (Build.VERSION.SDK_INT >= 26) format(LocalDate.now().plusDays(28).getAsDate())
            else LocalDate.now().plusDays(28).toString()
        )
        // An empty string yields exactly one blank printer line, which serves as a spacer.
        addPrintLineEnetz(printerLines, "")
        // The disclaimer is one long string that addPrintLineEnetz breaks into 31-column rows at
        // spaces.
        addPrintLineEnetz(
            printerLines, "Die aufgeführten Beanstandungen erheben keinen Anspruch auf " +
                    "Vollständigkeit. Sie wurden nicht aufgrund einer VDE Prüfung, sondern im Rahmen einer " +
                    "Prüfung gemäß Paragraf 15 NAV festgestellt. Mit dieser Mitteilung übernimmt die Netzgesellschaft " +
                    "keinerlei Verpflichtung. Für die ordnungsgemäße Ausführung der Installationsanlage und " +
                    "die Prüfung nach VDE 0100 ist der Installateur, für die ordnungsgemäße Unterhaltung der " +
                    "Anschlussnehmer verantwortlich. Lassen Sie bitte die beanstandeten Punkte umgehend " +
                    "durch Ihren Elektroinstallateur beheben."
        )
        addPrintLineEnetz(printerLines, "")
        addPrintLineEnetz(printerLines, "Beauftragter der Netzgesellschaft:")

        // The signing representative is the currently logged-in user.
        LoginService.getInstance().login.let {
            addPrintLineEnetz(
                printerLines,
                it.lastName.pa() + it.firstName.p()
            )
        }

        addPrintLineEnetz(printerLines, "Auftraggeber:")
        addPrintLineEnetz(
            printerLines,
            order.getAddressByType(AddressType.CONTRACT)
                ?.let { it.lastName.pa().plus(it.firstName.p()) }
                .default_("-")
        )
        // Unlike the deadline, this timestamp also includes the time of day.
        addPrintLineEnetz(printerLines, "Datum: " + format(Date(), "dd.MM.yyyy HH:mm"))
    }

    /**
     * Same structure as initLayout8, but the first two footer lines are wrapped at 31 columns,
     * while the phone line is added raw.
     */
    private fun initLayout20(order: Order) {
        addDevicesForAhaus(order)
        addDividingLine()
        addEnd()
        addDividingLine()
        addPrintLine(printerLines, "Bei Fragen wenden Sie sich bitte an", 31)
        addPrintLine(printerLines, "Betriebe Beispieltal AG", 31)
        printerLines.add(PrinterLine("Tel: 01234 56789-0"))
    }

    @Suppress("unused")
    private fun dynamicCpclExample(order: Order) {
        // The builder's output goes through addPrintLine, so it is split at newlines and any
        // segment longer than 32 characters is cut. The CPCL layouts 13 and 14, by contrast, add
        // their label as a single line.
        val cpcl = CPCL().apply {
            addText("Bananarama")
            addDoubleColumnTable(
                "Zaehler",
                listOf("Zeile 1"),
                listOf("Zeile 3"),
                listOf("2345.6"),
                listOf("22334.5", "7890.2", "6678")
            )
            addTwoColumnTableWithoutLines(listOf("HT: 1.8.0", "NT: 1.8.1"), listOf("Liefern: 1.8.2", "Bezug: 1.8.3"))
            addBarcodeWithTextBefore("ZP:", "1122131213312")
        }
        addPrintLine(printerLines, cpcl.getCpclLayout())
    }

    /**
     * For each removed device it prints the number, then an OBIS line and a reading line per code.
     * Every code is listed regardless of its selected flag, and a null reading prints 0.
     */
    private fun addAusbauMeters(order: Order) {
        val devices = order.devices.filter { it.isOptionAusbau }
        devices.forEach {
            addPrintLine(printerLines, "Ausbau ZNr.: ${it.no ?: "-"}")
            it.codes.forEach { code ->
                addPrintLine(printerLines, "Obis: ${code.code.default_("-")}")
                addPrintLine(printerLines, "Stand: ${code.value?.toInt() ?: 0}")
            }
        }
    }

    /**
     * Mirror of addAusbauMeters for devices with isOptionEinbau, using the "Einbau" prefix.
     */
    private fun addEinbauMeters(order: Order) {
        val devices = order.devices.filter { it.isOptionEinbau }
        devices.forEach {
            addPrintLine(printerLines, "Einbau ZNr.: ${it.no ?: "-"}")
            it.codes.forEach { code ->
                addPrintLine(printerLines, "Obis: ${code.code.default_("-")}")
                addPrintLine(printerLines, "Stand: ${code.value?.toInt() ?: 0}")
            }
        }
    }

    /**
     * Shared device block for most layouts. The "Protokoll" heading is always printed, even if the
     * filter leaves no devices. With type "X" the label reads "Nummer des Zählers (X):"; without a
     * type the parentheses disappear.
     */
    private fun addAllDevices(
        order: Order,
        showOptionAsHeadline: Boolean = false,
        allowLargeText: Boolean = true,
        valueEnding: String = "",
        filter: ((device: Device) -> Boolean) = { true }
    ) {
        printerLines.add(PrinterLine("Protokoll"))
        order.devices.filter(filter).forEach { device ->
            val type = device.type

            if (showOptionAsHeadline)
                addPrintLine(printerLines, device.option.p())

            addPrintLine(
                printerLines,
                "Nummer des Zählers${getPrepaired(type) { " ($it)" }}:"
            )
            printerLines.add(
                PrinterLine(
                    device.no.p(),
                    formatOptions = if (allowLargeText) Options.getLargeTextOptions() else Options.getDefaultOptions()
                )
            )

            // A null selected flag counts as selected, so only codes explicitly set to false are
            // skipped.
            device.codes.filter { it.selected ?: true }.forEach { code ->
                printerLines.add(
                    PrinterLine("Zaehlerstand ${getPrepaired(type) { " ($it)" }}fuer")
                )
                printerLines.add(
                    PrinterLine("Zählwerk: ${code.code}")
                )
                printerLines.add(
                    PrinterLine(
                        "${code.value}${valueEnding.pb()}",
                        formatOptions = if (allowLargeText) Options.getLargeTextOptions() else Options.getDefaultOptions()
                    )
                )
            }
        }
    }

    /**
     * Only devices with isCategoryZaehler that are being installed or removed are printed. Both
     * callers keep showOptionAsHeadline false.
     */
    private fun addDevicesForAhaus(order: Order, showOptionAsHeadline: Boolean = false) {
        printerLines.add(PrinterLine("Protokoll"))
        order.devices
            .filter { it.isCategoryZaehler && (it.isOptionEinbau || it.isOptionAusbau) }
            .forEach { device ->

                if (showOptionAsHeadline)
                    addPrintLine(printerLines, device.option)

                // The option text is inserted directly in front of "zaehlers" to build the label.
                addPrintLine(
                    printerLines,
                    "Nr. des ${device.option.p()}zaehlers:"
                )
                printerLines.add(
                    PrinterLine(
                        device.no ?: "", formatOptions = Options
                            .getLargeTextOptions()
                    )
                )

                device.codes.filter { it.selected ?: true }.forEach { code ->
                    printerLines.add(PrinterLine("Zaehlerstand fuer Zaehlwerk"))
                    // Code names go through addPrintLine, so long names wrap, while the values are
                    // added raw in large text.
                    addPrintLine(printerLines, code.code)
                    printerLines.add(PrinterLine("${code.value}", formatOptions = Options.getLargeTextOptions()))
                }
            }
    }

    /**
     * Prints every device with no filter and no type information, and a missing number falls back
     * via default_.
     */
    private fun addDevicesWithoutType(order: Order) {
        printerLines.add(PrinterLine("Protokoll"))
        order.devices.forEach { device ->
            printerLines.add(PrinterLine("Nummer des Zählers:"))
            printerLines.add(PrinterLine(device.no.default_("-"), formatOptions = Options.getLargeTextOptions()))
            device.codes.filter { it.selected ?: true }.forEach { code ->
                printerLines.add(PrinterLine("Zaehlerstand fuer"))
                printerLines.add(PrinterLine("Zählwerk: ${code.code}"))
                printerLines.add(PrinterLine("${code.value}", formatOptions = Options.getLargeTextOptions()))
            }
        }
    }

    private fun addDevicesSimple(order: Order) {
        // Any exception while building the block is logged and followed by an error line. Lines
        // added before the failure stay in the list, so the printout becomes partial plus the
        // error marker.
        try {
            printerLines.add(PrinterLine("Protokoll"))
            addDividingLine('*')
            order.devices.forEach { device ->
                val type = device.type
                // The option is compared case-insensitively. "AUSBAU" yields the labels
                // "Ausbaunummer" and "Ausbaustand", while any other option yields "Zählernummer"
                // and "Zählerstand".
                val prfx = device.option.let {
                    when {
                        it.equals("ausbau", true) -> "Ausbau"
                        it.equals("einbau", true) -> "Einbau"
                        else -> "Zähler"
                    }
                }
                printerLines.add(PrinterLine("${prfx}nummer${if (type == null) "" else " ($type)"}:"))
                printerLines.add(PrinterLine(device.no.p(), formatOptions = Options.getLargeTextOptions()))
                device.codes.filter { it.selected ?: true }.forEach { code ->
                    printerLines.add(PrinterLine(""))
                    printerLines.add(PrinterLine("${prfx}stand ${if (type == null) "" else "($type)"}"))
                    printerLines.add(PrinterLine("Zählwerk: ${code.code}"))
                    // A null reading prints as "-". Each device block closes with a '-' divider,
                    // in contrast to the '*' divider under the heading.
                    printerLines.add(PrinterLine("${code.value ?: "-"}", formatOptions = Options.getLargeTextOptions()))
                }
                addDividingLine('-')
            }
        } catch (e: Exception) {
            Bugfender.e(TAG, "PrinterServiceManager#addDevicesSimple, ex=$e")
            printerLines.add(PrinterLine("!!Fehlerhafter Auftrag!! ${e.message}"))
        }
    }

    /**
     * The label combines preparedTypeForPrint with the device's option in parentheses, and a null
     * device number prints as an empty large-text line.
     */
    private fun addDevicesWithOption(order: Order) {
        printerLines.add(PrinterLine("Protokoll"))
        order.devices.forEach { device ->
            printerLines.add(PrinterLine("Nummer des ${device.preparedTypeForPrint} (${device.option}):"))
            printerLines.add(PrinterLine(device.no ?: "", formatOptions = Options.getLargeTextOptions()))
            device.codes.filter { it.selected ?: true }.forEach { code ->
                printerLines.add(PrinterLine("Zaehlerstand fuer"))
                printerLines.add(PrinterLine("Zählwerk: ${code.code}"))
                printerLines.add(PrinterLine("${code.value}", formatOptions = Options.getLargeTextOptions()))
            }
        }
    }

    /**
     * Prints each device number, or "-" if it is null, then each non-null code value as a Double
     * string, so a value of 12 appears as "12.0".
     */
    private fun addDevicesRaw(order: Order) {
        order.devices.forEach { device ->
            addPrintLine(printerLines, device.no ?: "-")
            device.codes.forEach { code ->
                code.value?.let { addPrintLine(printerLines, it.toDouble().toString()) }
            }
        }
    }

    /**
     * The divider text itself comes from PrinterService for the given character.
     */
    private fun addDividingLine(symbol: Char = '*') {
        printerLines.add(PrinterLine(PrinterService.getDividingLineFromChar(symbol)))
    }

    /**
     * Prints the heading and the current date and time, then the technician name unless withoutMnt
     * is true.
     */
    private fun addEnd(withoutMnt: Boolean = false) {
        printerLines.add(PrinterLine("Zeitpunkt des Wechsels:"))
        printerLines.add(PrinterLine(getCurrentPrettyDate()))
        if (!withoutMnt)
            addPrintLine(
                printerLines,
                "Monteur: ${LoginService.getInstance()?.login?.username.default_("-")}"
            )
    }

    /**
     * Prints street and house number from the device address, or a single "-" when that address is
     * missing.
     */
    private fun addStreet(order: Order) {
        order.getAddressByType(AddressType.DEVICE)?.let { addressFromType ->
            addPrintLine(
                printerLines,
                "${addressFromType.location.street} ${addressFromType.location.no}"
            )
        } ?: addPrintLine(printerLines, "-")
    }

    /**
     * Both formatters use the same Date instance, so the date and time parts describe one moment.
     * The result looks like "dd.MM.yyyy um HH:mm Uhr" with the German locale.
     */
    private fun getCurrentPrettyDate(): String {
        val formatterWithDate = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
        val formatterLocalTime = SimpleDateFormat("HH:mm", Locale.GERMANY)
        val today = Date()
        return "${formatterWithDate.format(today)} um ${formatterLocalTime.format(today)} Uhr"
    }

    /**
     * Returns the internal mutable list itself typed as List, so callers see the same object the
     * builders filled.
     */
    fun getPrinterLines(): List<PrinterLine> {
        return printerLines
    }

    /**
     * num is the ID stored in the settings and used for lookup; nameLayout is the text used for
     * lookup by name and for name lists.
     */
    enum class Layout(val num: Int, val nameLayout: String) {
        DEFAULT(0, "Default"),
        Mainnetz(1, "MNN"),
        Energienetze(2, "ENO"),
        EneRegio(3, "ENE"),
        SwNeustadtOrla(4, "SWNO"),
        Simple(5, "SIMPLE"),
        Swa(6, "SWA"),
        MeterPoint(7, "Zählpunkt"),
        SwAhaus(8, "AHA"),
        SwMuehlheim1(9, "SWM Strom"),
        SwMuehlheim2(10, "SWM GWW"),
        SwMuehlheim3(11, "SWM Dienstleister"),
        SwMuehlheim4(12, "SWM Dienstleister 2"),
        KMittAusbau(13, "KMITT Ausbau CPCL"),
        KMittWechsel(14, "KMITT Wechsel CPCL"),
        ZEV(15, "ZEV Gerätewechsel"),
        SWN(16, "SWN Wechsel"),
        Hof(17, "SW Hof Wechsel"),
        ENetzDefault(18, "enetz"),
        ENetzMangel(19, "enetz Mangel"),
        Kronshagen(20, "VB Kronshagen");

        companion object {
            /**
             * Returns the first constant whose num matches; an unknown number such as 99 falls
             * back to DEFAULT.
             */
            fun getLayoutFromNumber(number: Int): Layout {
                for (l in values()) if (l.num == number) return l
                return DEFAULT
            }

            @JvmStatic
            fun getLayoutFromNameOrDefault(name: String): Layout {
                for (l in values()) if (l.nameLayout == name) return l
                return DEFAULT
            }

            fun getFilteredLayouts(): List<Layout> {
                // Keeps the enum's declaration order for the allowed IDs and then inserts DEFAULT
                // at index 0. As a result, DEFAULT is always first, and it appears a second time
                // if 0 is itself among the allowed IDs.
                val allowedPrinterLayoutIDs = SettingsService.settings.allowedPrinterLayoutIDs
                return values().filter {
                    allowedPrinterLayoutIDs.contains(it.num)
                }.toMutableList().apply { add(0, DEFAULT) }
            }

            /**
             * Names come in the same order as getFilteredLayouts, so an index into one list
             * matches the same layout in the other.
             */
            fun getFilteredLayoutNames(): List<String> {
                return getFilteredLayouts().map {
                    it.nameLayout
                }
            }
        }
    }

    companion object {
        /**
         * This is a getter, so it queries OrderDataService again on every access instead of
         * caching the order.
         */
        @JvmStatic
        val firstOrderForTesting: Order
            get() = OrderDataService.getAllOrders().first()
    }

}
