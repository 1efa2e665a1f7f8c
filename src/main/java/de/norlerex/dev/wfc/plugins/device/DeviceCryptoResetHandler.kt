/*
 * Runs a crypto reset through the Q4 module while a loading dialog is shown. It prepares the
 * exchange files, writes a fixed request and calls the activity's `callQ4Modul`. In the callback
 * it checks the status file and copies the result into app storage, reporting the outcome once
 * through `onFinish`. `finish()` hides the dialog and deletes the exchange folder, so it must run
 * only after the result has been copied.
 */
package de.norlerex.dev.wfc.plugins.device

import androidx.activity.ComponentActivity
import de.norlerex.dev.wfc.enums.DocumentType
import de.norlerex.dev.wfc.gui.dialogs.LoadingDialog
import de.norlerex.dev.wfc.model.Order
import kotnexlib.ResultOf
import kotnexlib.ResultOf2

/**
 * The activity must be a `ComponentActivity` for the dialog and context, and a `DeviceModulCaller`
 * to start the module.
 */
class DeviceCryptoResetHandler<T>(private val activity: T) where T : ComponentActivity, T : DeviceModulCaller {
    private val loadingDialog = LoadingDialog(activity)
    private val deviceCommunication = DeviceCommunication()
    private val filesRegex = Regex("<+~+[(].*[)]~+>+")
    private val headerRegex = Regex("\\[.*]")
    private val meterHeaderRegex = Regex("\\[#_\\d+]")

    fun startCryptoReset(
        order: Order,
        onFinish: (ResultOf2<Unit, ReadoutError>) -> Unit,
    ) {
        loadingDialog.show("Vorbereitungen für Krypto-Reset über Q4Modul...")

        when (val result = deviceCommunication.createFilesAndCheckAccessibility()) {
            is ResultOf2.Failure -> {
                // On preparation failure the folder is removed before the caller is told, and the
                // module is never called.
                finish()
                onFinish(ResultOf2.Failure(ReadoutError.FileError(result.value)))
                return
            }
            else -> {}
        }

        deviceCommunication.writeRequestFile(createDeviceSignalStrengthRequest())

        loadingDialog.changeLoadingText("Krypto-Reset über Q4Modul läuft.\nBitte warten und die App nicht beenden.")

        activity.callQ4Modul {
            // A null callback argument is reported as the module not being installed.
            if (it == null) {
                onFinish(ResultOf2.Failure(ReadoutError.Q4ModulNotInstalled))
                finish()
                return@callQ4Modul
            }

            val state = deviceCommunication.readStatusFile()

            if (!state.success) {
                onFinish(ResultOf2.Failure(ReadoutError.StateError(state)))
            } else {
                // `order.no` is also passed as the identifier, so the stored file name starts with
                // the order number twice.
                when (val result = deviceCommunication.copyResultFileToAppStorage(activity, DocumentType.DEVICE_CRYPTO, order, order.no)) {
                    is ResultOf.Failure -> {
                        onFinish(ResultOf2.Failure(ReadoutError.CopyError(
                            result.message ?: result.throwable?.message ?: "Copy-Fehler"
                        )))
                    }
                    is ResultOf.Success -> {
                        onFinish(ResultOf2.Success(Unit))
                    }
                }
            }

            // Runs after every status and copy outcome, deleting the exchange files only once the
            // result has been copied.
            finish()
        }
    }

    /**
     * The request declares `Meters=1`, matching its single `[#_1]` meter section.
     */
    private fun createDeviceSignalStrengthRequest() =
        """[General]
Dirty=No
Meters=1

[#_1]
State=U     
MeterID=A,D,,,
LastChanges=A,U,,,""
MeterType=A,D,,"FNN-BZ-LMN",
Func1=F,U,"202[XSETPARAM_SET_BZ.CFG:01005E310007:true]",1001""".trimIndent()

    private fun finish() {
        loadingDialog.hide()
        deviceCommunication.deleteFolderAndFiles()
    }
}
