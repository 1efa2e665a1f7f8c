/*
 * Records signal-strength measurements per provider and turns them into a level-measurement result
 * on the order. Init builds the databinding, wires the new-measurement button and shows only the
 * views of the relevant providers from SignalStrengthValidator; exceptions end in a dialog and a
 * Bugfender log. Measurements from SignalStrengthDialog collect in localSignalStrengthResults.
 * validate requires at least one, and retrieveData rates them by quality to set success and device
 * options.
 */
package de.norlerex.dev.wfc.processconfig.component

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.gui.components.util.SignalStrengthDatabinding
import de.norlerex.dev.wfc.gui.components.util.SignalStrengthViewHolder
import de.norlerex.dev.wfc.gui.dialogs.SignalStrengthDialog
import de.norlerex.dev.wfc.kotlin.negative
import de.norlerex.dev.wfc.model.Quality
import de.norlerex.dev.wfc.model.enums.SignalStrengthProvider
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.settings.SignalStrengthValidator

//region LevelMeasurement
class SignalStrengthComponent(
    private val activityV2: ProcessConfigurationActivityV2,
    private val stack: PcObjStack,
    private val databindingMap: DatabindingMap
) : KotlinComponent<SignalStrengthViewHolder, SignalStrengthDatabinding>(SignalStrengthViewHolder(activityV2)) {
    override lateinit var databinding: SignalStrengthDatabinding
    /**
     * The click listener reads this field when the button is pressed, not when it is wired, so
     * assigning it after initSignalStrengthMeasurement works.
     */
    private lateinit var relevantProviders: List<SignalStrengthProvider>

    init {
        try {
            this.databinding = SignalStrengthDatabinding(stack, databindingMap, viewHolder)
            initSignalStrengthMeasurement()
            this.relevantProviders = SignalStrengthValidator.relevantProviders
            // Unknown entries don't count: a list that is empty or holds only Unknown leads to the
            // error dialog instead of any provider view.
            val hasProvider = this.relevantProviders.any { it != SignalStrengthProvider.Unknown }
            if (hasProvider) {
                relevantProviders.forEach {
                    when (it) {
                        SignalStrengthProvider.Telekom -> viewHolder.viewTelekom.visibility = View.VISIBLE
                        SignalStrengthProvider.Vodafone -> viewHolder.viewVodafone.visibility = View.VISIBLE
                        SignalStrengthProvider.Telefonica -> viewHolder.viewTelefonica.visibility = View.VISIBLE
                        SignalStrengthProvider.Unknown -> Bugfender.e(
                            TAG, "Ja moinsen, was nu?" + ""
                        )
                    }
                }
            } else {
                AlertDialog.Builder(activityV2)
                    .setTitle(R.string.error)
                    .setMessage("Es wurden noch keine relevanten Provider hinterlegt. Auswertung nicht möglich!")
                    .show()
            }
        } catch (ex: Exception) {
            AlertDialog.Builder(activityV2)
                .setTitle(R.string.error)
                .setMessage(ex.message)
                .show()
            Bugfender.e(TAG, ex.message)
        }
    }

    override fun refreshData() {
        // nothing to do
    }

    override fun validate(): ValidationResult {
        // An uninitialized binding counts as having no measurements, so a failed init always fails
        // validation with a dialog.
        return if (!::databinding.isInitialized || databinding.localSignalStrengthResults.isEmpty()) {
            AlertDialog.Builder(activityV2)
                .setTitle(R.string.error)
                .setMessage("Keine Messungen vorhanden. Es wird min. eine Messung benötigt.")
                .setPositiveButton("Ok") { _, _ ->
                }
                .show()

            ValidationResult.Failed()
        } else {
            ValidationResult.Success
        }
    }

    override fun retrieveData(): Boolean {
        if (!::databinding.isInitialized) return true
        val result = stack.order
        // A provider passes with at least one green or two yellow readings across all
        // measurements: 0 green and 2 yellow passes, 0 green and 1 yellow does not. One passing
        // provider is enough.
        val foundProvider = SignalStrengthValidator.relevantProviders.any {
            val (greens, yellows) = getResultForProvider(it)
            greens >= 1 || yellows >= 2
        }

        if (foundProvider) {
            // Check for gateway
            result.devices.forEach { device ->
                if (device.option.equals("keine aktion", true)) {
                    if (device.category?.contains("gateway", true) == true) {
                        device.option = "Einbau"
                    }
                }
            }
        } else {
            result.devices.forEach {
                it.option = "Keine Aktion"
            }
        }

        result.isLevelMeasurementSuccess = foundProvider

        // Clearing first makes the order hold exactly the current results rather than adding them
        // to earlier ones.
        result.levelMeasurements.clear()

        // Values are negated in place, and the order receives these same objects.
        databinding.localSignalStrengthResults.forEach {
            it.values.forEach { nxv ->
                nxv.value = nxv.value.negative()
            }
        }

        result.levelMeasurements.addAll(databinding.localSignalStrengthResults)

        return true
    }


    //region Private
    /**
     * Returns a classification for the given provider
     * */
    private fun getResultForProvider(requiredProvider: SignalStrengthProvider): Pair<Int, Int> {
        // Counts readings matching the provider's code across all measurements and ignores other
        // qualities; for example, one green and one red reading give (1, 0).
        var green = 0; var yellow = 0

        databinding.localSignalStrengthResults.forEach { levelMeasurement ->
            val measurements = levelMeasurement.values
            val availableProviders = measurements.filter { nxv ->
                nxv.code == requiredProvider.code
            }

            availableProviders.forEach {
                if (it.quality == Quality.GreenOrGood.id) {
                    green++
                } else if (it.quality == Quality.YellowOrMiddle.id) {
                    yellow++
                }
            }
        }

        return green to yellow
    }

    private fun initSignalStrengthMeasurement() {
        val component = this

        viewHolder.btnNew.setOnClickListener {
            // The callback stores each new measurement in the binding and adds a row on screen,
            // keeping the two in step.
            val ssd = SignalStrengthDialog(component.relevantProviders) {
                component.databinding.localSignalStrengthResults.add(it)
                viewHolder.addLineToCaptured(it)
            }

            ssd.show(component.activityV2.supportFragmentManager, "ssd")
        }
    }

    //endregion
}
//endregion
