/*
 * Builds the signal strength component from its layout and exposes the captured-lines container, a
 * new button and three provider buttons for callers to wire up. Each addLineToCaptured call
 * inflates one result line and shows the measurement's timestamp and a colored quality icon for
 * each relevant provider. It then appends the line, so lines pile up in call order. Colors and
 * icons come from matching the provider value's quality against the Quality ids.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.LinearLayoutCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.norlerex.R
import de.norlerex.dev.wfc.kotlin.format
import de.norlerex.dev.wfc.model.LevelMeasurement
import de.norlerex.dev.wfc.model.LevelMeasurementValue
import de.norlerex.dev.wfc.model.Quality
import de.norlerex.dev.wfc.model.enums.SignalStrengthProvider
import de.norlerex.dev.wfc.settings.SignalStrengthValidator

class SignalStrengthViewHolder(private val context: Context) : IComponentView{
    override val rootView: View =  View.inflate(context, R.layout.signal_strength_component, null)
    /**
     * Captured once at construction and used for every line added later.
     */
    private val relevantProviders = SignalStrengthValidator.relevantProviders
    val llCaptured: LinearLayoutCompat = rootView.findViewById(R.id.llCaptured)
    val btnNew: AppCompatButton = rootView.findViewById(R.id.btnNew)
    /**
     * The result line layout reuses these ids, but addLineToCaptured looks up each line's own
     * views separately.
     */
    val viewTelekom: Button = rootView.findViewById(R.id.fabTelekom)
    val viewVodafone: Button = rootView.findViewById(R.id.fabVodafone)
    val viewTelefonica: Button = rootView.findViewById(R.id.fabTelefonica)

    /**
     * Inflates a fresh line with no parent on each call, then appends it at the end of llCaptured.
     */
    fun addLineToCaptured(levelMeasurement: LevelMeasurement) {
        val line = View.inflate(context, R.layout.signal_strength_result_line, null)
        val dateView: TextView = line.findViewById(R.id.tvDate)
        val fabTelekom: FloatingActionButton = line.findViewById(R.id.fabTelekom)
        val fabVodafone: FloatingActionButton = line.findViewById(R.id.fabVodafone)
        val fabTelefonica: FloatingActionButton = line.findViewById(R.id.fabTelefonica)

        // Providers the validator does not list are set to GONE, so they take no space in the
        // line.
        if(relevantProviders.contains(SignalStrengthProvider.Telekom))
            setImageToViewFromQuality(fabTelekom, levelMeasurement.getProviderValue(SignalStrengthProvider.Telekom))
        else
            fabTelekom.visibility = View.GONE

        if(relevantProviders.contains(SignalStrengthProvider.Vodafone))
            setImageToViewFromQuality(fabVodafone, levelMeasurement.getProviderValue(SignalStrengthProvider.Vodafone))
        else
            fabVodafone.visibility = View.GONE

        if(relevantProviders.contains(SignalStrengthProvider.Telefonica))
            setImageToViewFromQuality(fabTelefonica, levelMeasurement.getProviderValue(SignalStrengthProvider.Telefonica))
        else
            fabTelefonica.visibility = View.GONE

        // Day.month.year and 24-hour time of the measurement's point.
        dateView.text = levelMeasurement.point.format("dd.MM.yyyy HH:mm")

        llCaptured.addView(line)
    }
    /**
     * Maps a quality id to a tint and an icon: good is green with a high-signal icon, middle is
     * yellow, and bad is red with a low-signal icon.
     */
    private fun setImageToViewFromQuality(fab: FloatingActionButton, provider: LevelMeasurementValue?) {
        // A null provider value gives a null quality, which equals no id and falls through to the
        // error branch.
        val quality = provider?.quality
        when {
            quality == Quality.GreenOrGood.id -> {
                fab.backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.picker_green))
                fab.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_baseline_signal_cellular_high_24))
            }
            quality == Quality.YellowOrMiddle.id -> {
                fab.backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.picker_yellow))
                fab.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_baseline_signal_cellular_middle_24))
            }
            quality == Quality.RedOrBad.id -> {
                fab.backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.picker_red))
                fab.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_baseline_signal_cellular_low_24))
            }
            else -> {
                // no or unknown quality value
                fab.backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.picker_red))
                fab.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_baseline_error_outline_24))
            }
        }
    }
}
