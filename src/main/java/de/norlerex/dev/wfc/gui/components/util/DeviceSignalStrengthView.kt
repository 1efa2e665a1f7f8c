/*
 * Shows cellular signal readouts two ways: as rows in a table of per-provider figures and as a
 * captured line with one coloured button per provider. addResultAsLine is the entry point. It adds
 * the table header on the first call, appends one row per result, converts the results into a
 * LevelMeasurement and appends a captured line for it. toLevelMeasurement keeps only LTE results.
 * addLineToCaptured then looks up each provider's value and picks the button tint and icon from
 * that value's quality.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.LinearLayoutCompat

import bayern.kickner.kotlin_extensions_android.setBold

import com.google.android.material.floatingactionbutton.FloatingActionButton

import de.norlerex.R
import de.norlerex.dev.wfc.kotlin.format
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.kotlin.makeGone
import de.norlerex.dev.wfc.model.LevelMeasurement
import de.norlerex.dev.wfc.model.LevelMeasurementValue
import de.norlerex.dev.wfc.model.Quality
import de.norlerex.dev.wfc.model.enums.SignalStrengthProvider
import de.norlerex.dev.wfc.plugins.device.SignalStrengthResult

import java.util.Calendar

class DeviceSignalStrengthView(
    private val context: Context
) : IComponentView {

    /**
     * Inflated once per instance; every findViewById field below reads from it, so these fields
     * must stay declared after this one because property initializers run in declaration order.
     */
    override val rootView: View = context.inflate(R.layout.device_signal_strength_component)

    /**
     * Holds every SignalStrengthProvider. A provider left out of this list gets its button hidden
     * in each captured line instead of coloured.
     */
    private val relevantProviders: List<SignalStrengthProvider> = SignalStrengthProvider.values().toList()

    val llCaptured: LinearLayoutCompat = rootView.findViewById(R.id.llCaptured)
    val btnNew: AppCompatButton = rootView.findViewById(R.id.btnNew)

    /**
     * These buttons belong to the component layout itself; each captured line inflates its own
     * buttons with the same ids.
     */
    val viewTelekom: Button = rootView.findViewById(R.id.fabTelekom)
    val viewVodafone: Button = rootView.findViewById<Button>(R.id.fabVodafone)
    val viewTelefonica: Button = rootView.findViewById<Button>(R.id.fabTelefonica)

    val tvError: TextView = rootView.findViewById(R.id.tvError)

    val imgBtnLocalFiles: ImageButton = rootView.findViewById<ImageButton>(R.id.localFiles)

    private val tableLayout: TableLayout = rootView.findViewById(R.id.tableLayout)


    /**
     * All three provider buttons are shown on creation, whatever relevantProviders contains.
     */
    init {
        viewTelekom.visibility = View.VISIBLE
        viewVodafone.visibility = View.VISIBLE
        viewTelefonica.visibility = View.VISIBLE
    }

    /**
     * Builds eight cells in the same order as the header columns in createHeaderRow, so a column
     * changed in one place must be changed in the other.
     */
    private fun createTableRow(stResults: SignalStrengthResult): TableRow {
        val tableRow = TableRow(context)

        tableRow.addView(createTextViewWithText(stResults.countryCode.toString()))
        tableRow.addView(createTextViewWithText(stResults.provider.name))

        tableRow.addView(createTextViewWithText(stResults.signalType))
        tableRow.addView(createTextViewWithText(stResults.funkMastCount.toString()))

        tableRow.addView(createTextViewWithText(stResults.minSignalStrength.toString()))
        tableRow.addView(createTextViewWithText(stResults.maxSignalStrength.toString()))
        tableRow.addView(createTextViewWithText(stResults.averageSignalStrength.toString()))
        tableRow.addView(createTextViewWithText(stResults.receivedTelegramCount.toString()))
        return tableRow
    }

    /**
     * Only called while the table has no children, which keeps the header as the first row.
     */
    private fun createHeaderRow() {
        val tableLayout = this.tableLayout

        tableLayout.addView(
            TableRow(context).apply {
                addView(createTextViewWithText("Land", true))
                addView(createTextViewWithText("Provider", true))
                addView(createTextViewWithText("Netz", true))
                addView(createTextViewWithText("Masten", true))
                addView(createTextViewWithText("Min", true))
                addView(createTextViewWithText("Max", true))
                addView(createTextViewWithText("Ø", true))
                addView(createTextViewWithText("Teleg", true))
            }
        )
    }

    /**
     * setPadding takes pixels, so the 8 is not scaled for screen density; bold is used only by the
     * header cells.
     */
    private fun createTextViewWithText(text: String, bold: Boolean = false): TextView {
        return TextView(context).apply {
            this.text = text
            background = AppCompatResources.getDrawable(this.context, R.drawable.border)
            setPadding(8, 8, 8, 8)
            gravity = Gravity.CENTER_HORIZONTAL
            if (bold) setBold()
        }
    }

    fun addResultAsLine(result: List<SignalStrengthResult>): LevelMeasurement {
        // The table gets its header with the first readout; each readout adds its rows and one captured line,
        // whose measurement it returns.
        if (tableLayout.childCount == 0) createHeaderRow()
        // Rows are appended in list order. An empty list still adds the header (if missing) and a
        // captured line with no values.
        result.forEach { tableLayout.addView(createTableRow(it)) }
        // The same measurement object is both displayed and returned.
        return toLevelMeasurement(result).also { addLineToCaptured(it) }
    }

    /**
     * Each call inflates a fresh result line and searches for its buttons inside that new view,
     * not in rootView.
     */
    fun addLineToCaptured(
        levelMeasurement: LevelMeasurement
    ) {
        val view = context.inflate(R.layout.signal_strength_result_line)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val fabTelekom = view.findViewById<FloatingActionButton>(R.id.fabTelekom)
        val fabVodafone = view.findViewById<FloatingActionButton>(R.id.fabVodafone)
        val fabTelefonica = view.findViewById<FloatingActionButton>(R.id.fabTelefonica)

        if (SignalStrengthProvider.Telekom in relevantProviders) {
            setImageToViewFromQuality(fabTelekom!!, levelMeasurement.getProviderValue(SignalStrengthProvider.Telekom))
        } else {
            fabTelekom!!.makeGone()
        }

        if (SignalStrengthProvider.Vodafone in relevantProviders) {
            setImageToViewFromQuality(fabVodafone!!, levelMeasurement.getProviderValue(SignalStrengthProvider.Vodafone))
        } else {
            fabVodafone!!.makeGone()
        }

        if (SignalStrengthProvider.Telefonica in relevantProviders) {
            setImageToViewFromQuality(fabTelefonica!!, levelMeasurement.getProviderValue(SignalStrengthProvider.Telefonica))
        } else {
            fabTelefonica!!.makeGone()
        }

        // point is set to the conversion time in toLevelMeasurement, so the line shows when the
        // readout was converted, to the minute.
        tvDate.text = format(levelMeasurement.point, "dd.MM.yyyy HH:mm")

        // Lines are appended, so the newest readout sits at the bottom of llCaptured.
        llCaptured.addView(view)
    }

    /**
     * Each LTE result becomes one value. Its name joins the country code and provider code as
     * text; for example, country code 7 and provider code 3 give "73". The value is the average
     * strength; min, max and counts are dropped. name and origin stay null.
     */
    fun toLevelMeasurement(result: List<SignalStrengthResult>): LevelMeasurement {
        val reducedByOnlyLTE = result.filter { it.signalTypeIsLTE() }
        val levelMeasurementValues = reducedByOnlyLTE.map {
            LevelMeasurementValue(
                "${it.countryCode}${it.provider.code}",
                it.averageSignalStrength
            )
        }.toMutableList()
        return LevelMeasurement(
            name = null,
            point = Calendar.getInstance(),
            origin = null,
            values = levelMeasurementValues
        )
    }

    /**
     * A null value, for example when no entry was found for the provider, gives a null quality and
     * falls into the else branch. That branch uses the same red tint as RedOrBad but an error icon
     * instead of the low-signal icon.
     */
    private fun setImageToViewFromQuality(fab: FloatingActionButton, it: LevelMeasurementValue?) {
        when(it?.quality) {
            Quality.GreenOrGood.id -> {
                fab.backgroundTintList =
                    ColorStateList.valueOf(context.getColor(R.color.picker_green))
                fab.setImageDrawable(
                    AppCompatResources.getDrawable(context, R.drawable.ic_baseline_signal_cellular_high_24)
                )
            }
            Quality.YellowOrMiddle.id -> {
                fab.backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.picker_yellow))
                fab.setImageDrawable(
                    AppCompatResources.getDrawable(
                        context,
                        R.drawable.ic_baseline_signal_cellular_middle_24
                    )
                )
            }
            Quality.RedOrBad.id -> {
                fab.backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.picker_red))
                fab.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_baseline_signal_cellular_low_24))
            }
            else -> {
                fab.backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.picker_red))
                fab.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_baseline_error_outline_24))
            }
        }
    }

}
