/*
 * Runs a crypto reset for the stack's order and manages the documents it leaves behind. The
 * databinding is built in the constructor, so refreshData and retrieveData do nothing. The start
 * button reports failure or success in the view. On success, visibility of the local files button
 * is recomputed, because that button appears only when DEVICE_CRYPTO documents exist for the
 * order. When the binding is marked required, validate passes only if at least one such document
 * is stored.
 */
package de.norlerex.dev.wfc.processconfig.component

import android.view.View
import android.widget.Toast
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.enums.DocumentType
import de.norlerex.dev.wfc.gui.components.OptoComponent
import de.norlerex.dev.wfc.gui.components.util.DeviceCrpytoResetView
import de.norlerex.dev.wfc.gui.components.util.DeviceCryptoResetDatabinding
import de.norlerex.dev.wfc.gui.dialogs.MeterReadingDialog
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.plugins.device.DeviceCryptoResetHandler
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.services.ImageDataService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotnexlib.ResultOf2

class DeviceCryptoResetComponent(
    private val activityV2: ProcessConfigurationActivityV2,
    private val stack: PcObjStack,
    databindingMap: DatabindingMap
) : KotlinComponentV2<DeviceCrpytoResetView, DeviceCryptoResetDatabinding>(
    DeviceCrpytoResetView(activityV2),
    DeviceCryptoResetDatabinding(databindingMap, stack)
) {

    private val deviceCryptoResetHandler = DeviceCryptoResetHandler(activityV2)

    init {
        viewHolder.btnStart.setOnClickListener {

            deviceCryptoResetHandler.startCryptoReset(stack.order) {

                when (it) {
                    is ResultOf2.Failure -> {
                        // The message is logged and also shown to the user.
                        Bugfender.e(TAG, "${it.value.msg}")
                        viewHolder.showError(it.value.msg)
                    }
                    is ResultOf2.Success -> handleSuccess()
                }

                // Makes the callback return Unit instead of the value of the when expression.
                Unit
            }
        }

        viewHolder.imgBtnLocalFiles.apply {

            // Only used for the initial visibility; the click handler queries again so it sees
            // documents added after setup.
            var docs = ImageDataService.getInstance()
                .getByType(stack.order, DocumentType.DEVICE_CRYPTO)

            visibility = if (docs.isEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }

            setOnClickListener {

                docs = ImageDataService.getInstance()
                    .getByType(stack.order, DocumentType.DEVICE_CRYPTO)

                val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
                // Labels keep the order of docs, so the chooser index picks the matching document.
                val readings = docs.map { "${it.type} - ${sdf.format(Date(it.modified))}" }

                // One document opens directly, several open a chooser, and none shows a toast.
                if (docs.size == 1) {
                    OptoComponent.showMeterData(docs[0], activityV2)
                } else if (docs.size > 1) {

                    MeterReadingDialog().createFileChooserAndShow(
                        activityV2,
                        R.string.choose_file,
                        readings,
                        null
                    ) { item ->
                        OptoComponent.showMeterData(docs[item], activityV2)
                    }
                } else {
                    Toast.makeText(
                        activityV2,
                        R.string.no_meter_data_files_found,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun handleSuccess() {
        // The same query as the click handler decides whether the files button now appears.
        viewHolder.showSuccess("Krypto-Reset erfolgreich")

        val docs = ImageDataService.getInstance()
            .getByType(stack.order, DocumentType.DEVICE_CRYPTO)

        viewHolder.imgBtnLocalFiles.apply {
            visibility = if (docs.isEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }

    override fun validate(): ValidationResult {
        // A binding that is not required always passes, even with no reset done.
        return if (!databinding.required)
            ValidationResult.Success
        else {

            val docs = ImageDataService.getInstance()
                .getByType(stack.order, DocumentType.DEVICE_CRYPTO)

            docs.isNotEmpty().toValidationResult()
        }
    }

    override fun retrieveData(): Boolean {
        return true
    }

    override fun refreshData() {
    }
}
