/*
 * Moves the app's local settings to and from a remote store keyed by a UUID, and shares that UUID
 * as a QR code. uploadSettings flattens the settings object from SettingsService into typed
 * Setting records: one per SettingType entry, plus the dynamic order view lines and the OBIS
 * conversion table. It then either creates a new remote set or updates the existing one, depending
 * on whether a UUID is already stored. Scanning or passing a UUID runs downloadSettings, which
 * decodes the returned JSON and hands it to restoreSettings; that writes each record back and
 * stores the UUID. Remote calls run on Dispatchers.IO in the activity's lifecycleScope, dialogs
 * are switched to Main, and each loading dialog is hidden in a finally block.
 */
package de.norlerex.dev.wfc.settings

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import bayern.kickner.barcode_scanner_library.BarcodeScannerDialogV2
import bayern.kickner.kotlin_extensions_android.drawableToBitmap
import bayern.kickner.kotlin_extensions_android.showToastOnMainThread
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.enums.BackupTimes
import de.norlerex.dev.wfc.enums.CatalogType
import de.norlerex.dev.wfc.gui.activities.SettingsActivity
import de.norlerex.dev.wfc.gui.dialogs.LoadingDialog
import de.norlerex.dev.wfc.gui.other.Times
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.managers.DynamicOrderViewStorage
import de.norlerex.dev.wfc.model.Branch
import de.norlerex.dev.wfc.model.BranchObisRecoding
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.services.CatalogService
import de.norlerex.dev.wfc.services.LoginService
import de.norlerex.dev.wfc.services.SettingsService
import de.norlerex.dev.wfc.services.showDialog
import de.norlerex.dev.wfc.services.showErrorDialogJ
import de.norlerex.dev.wfc.settings.model.AppSettings
import de.norlerex.dev.wfc.settings.model.BooleanSetting
import de.norlerex.dev.wfc.settings.model.DynamicOrderViewLine
import de.norlerex.dev.wfc.settings.model.DynamicOrderViewSetting
import de.norlerex.dev.wfc.settings.model.IntSetting
import de.norlerex.dev.wfc.settings.model.ObisConversionBranch
import de.norlerex.dev.wfc.settings.model.ObisConversionTable
import de.norlerex.dev.wfc.settings.model.Setting
import de.norlerex.dev.wfc.settings.model.SettingType
import de.norlerex.dev.wfc.settings.model.SettingType.*
import de.norlerex.dev.wfc.settings.model.StringSetting
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotnexlib.QRCodeErrorCorrection
import kotnexlib.ResultOf2
import kotnexlib.setErrorCorrectionAndSize
import qrcode.QRCode
import qrcode.QRCodeBuilder

/**
 * Holds no fields of its own. All state it reads or writes lives in SettingsService,
 * DynamicOrderViewStorage and the remote store behind SettingsRepo.
 */
object SettingsSyncManager {

    /**
     * The loading dialog is shown before the coroutine starts and hidden in finally, so it closes
     * on success, on a repo failure and on an exception alike.
     */
    fun uploadSettings(activity: SettingsActivity) {
        val pd = LoadingDialog(activity).show("Einstellungen werden gespeichert...")

        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val currentSettings = SettingsService.getSettings()

                // The when is used as the map's value, so the compiler requires it to cover every
                // SettingType entry. A newly added entry therefore cannot be forgotten here.
                // restoreSettings uses else branches instead and gets no such check.
                val settingsList = SettingType.entries.map {
                    when (it) {
                        ObisSelectionApply -> currentSettings.copyCodeSelectionFromEinbauToAusbau.toSetting(it)
                        NoticeForNullCodes -> currentSettings.isCbZeroSafety.toSetting(it)
                        LastKnownMeterReadingValue -> currentSettings.isCbLastMeterValue.toSetting(it)
                        PhotoRequiredIfPresentOptoOrRadio -> currentSettings.isCbIgnoreImageValidationWithOpto.toSetting(it)
                        DoubleDeviceNumberCheck -> currentSettings.isCheckForDoubleUsedDevices.toSetting(it)
                        WarningForLongerSyncPause -> currentSettings.isShowSyncHint.toSetting(it)
                        AutomaticallyApplyMissingObis -> currentSettings.isAutomaticAddCodeForFunk.toSetting(it)
                        MultiFunk -> currentSettings.cbUseMultiFunk.toSetting(it)
                        RadioReadingWithUsername -> currentSettings.useUsernameForFunkSearch.toSetting(it)
                        WarningIfNoReadingInPlugin -> currentSettings.isShowPluginWarning.toSetting(it)
                        DeviceNumberCheckPlugin -> currentSettings.ignoreDifferentDeviceNo.toSetting(it)

                        // Stores the position of the matching Times entry rather than its id;
                        // indexOfFirst yields -1 when no entry has that id. restoreSettings reads
                        // it back with Times.entries[value], so the order of Times entries is part
                        // of the shared format. For example, if downloadInterval equals the id of
                        // the third entry, the value sent is 2.
                        SyncInterval -> {
                            val index = Times.entries.indexOfFirst { it.id == currentSettings.downloadInterval }
                            index.toSetting(it)
                        }

                        // Same scheme as SyncInterval: the position of backupTimes within
                        // BackupTimes.entries, matched by equality, or -1 if it is not among them.
                        DeleteBackupsAfter -> {
                            val index =
                                BackupTimes.entries.indexOf(currentSettings.backupTimes)
                            index.toSetting(it)
                        }

                        ImageSyncWifiOnly -> currentSettings.isSyncImagesWithoutWiFi.toSetting(it)
                        ShortHintToTechnician -> currentSettings.isLimitRemarkToTechnician.toSetting(it)
                        AlternativeLayout -> currentSettings.useAlternativeLayout.toSetting(it)
                        OrderSummary -> currentSettings.isShowOrderSummary.toSetting(it)
                    }
                }.toMutableList()

                // The two composite records are appended after the per-type mapping, which is why
                // the list is made mutable.
                settingsList.add(convertDynamicOrderViewToSetting())
                settingsList.add(convertObisRecodingToSetting())


                // A stored UUID means a remote set already exists and is updated in place. With no
                // UUID, a new set is created and its UUID is returned.
                currentSettings.settingsUUID?.let {
                    updateExistingSettings(it, activity, settingsList)
                } ?: createNewSettings(activity, settingsList)

            } catch (ex: Exception) {
                withContext(Dispatchers.Main) {
                    showErrorDialogJ(
                        activity,
                        message = "Ein Fehler ist beim speichern der Einstellungen aufgetreten.\n->${ex.message}",
                        title = "Fehler"
                    )
                }
            } finally {
                pd.hide()
            }
        }
    }

    /**
     * On success the returned UUID is written into the local settings and saved, so the next
     * uploadSettings takes the update path. The activity is closed afterwards. On failure, the
     * Failure's value is shown as the error text and the screen stays open.
     */
    private suspend fun createNewSettings(
        activity: SettingsActivity,
        settingsList: List<Setting>
    ) {
        val uuid = SettingsRepo.createNewSettings(
            context = activity,
            settings = AppSettings(settingsList),
        )
        when (uuid) {
            is ResultOf2.Failure -> {
                withContext(Dispatchers.Main) {
                    showErrorDialogJ(
                        activity,
                        message = uuid.value,
                        title = "Fehler"
                    )
                }
            }

            is ResultOf2.Success -> {
                SettingsService.getSettings().settingsUUID = uuid.value
                SettingsService.save()
                activity.showToastOnMainThread("Einstellungen erfolgreich erstellt und gespeichert.")
                activity.finish()
            }
        }
    }

    /**
     * Unlike createNewSettings, success changes no local state and leaves the activity open; only
     * a toast confirms the update.
     */
    private suspend fun updateExistingSettings(
        settingsUUID: String,
        activity: SettingsActivity,
        settingsList: List<Setting>
    ) {
        val result = SettingsRepo.updateSettings(
            uuid = settingsUUID,
            context = activity,
            settings = AppSettings(settingsList),
        )
        when (result) {
            is ResultOf2.Failure -> {
                withContext(Dispatchers.Main) {
                    showErrorDialogJ(
                        activity,
                        message = result.value,
                        title = "Fehler"
                    )
                }
            }

            is ResultOf2.Success -> {
                activity.showToastOnMainThread("Einstellungen erfolgreich aktualisiert")
            }
        }
    }

    /**
     * Copies each stored line's id and its two flags, showInHeader into overview and showInFooter
     * into details. restoreSettings maps them back the same way, matching lines by id.
     */
    fun convertDynamicOrderViewToSetting(): DynamicOrderViewSetting {
        val dynamicViewSettings = DynamicOrderViewStorage.storedSettings

        return DynamicOrderViewSetting(dynamicViewSettings.map {
            DynamicOrderViewLine(
                id = it.id,
                overview = it.showInHeader,
                details = it.showInFooter
            )
        })
    }

    /**
     * Keeps only the branch id and the OBIS table of each entry. On restore, the full Branch is
     * looked up again by that id in the branch catalog.
     */
    fun convertObisRecodingToSetting(): ObisConversionTable {
        val settingsDB = SettingsService.getSettings()

        return settingsDB.branchObisRecodingList.map {
            ObisConversionBranch(it.branch.id, it.obisTable)
        }.let { ObisConversionTable(it) }
    }

    /**
     * Wrap a plain value together with its SettingType, so the when in uploadSettings can yield a
     * Setting for each entry.
     */
    private fun Boolean.toSetting(settingId: SettingType): BooleanSetting = BooleanSetting(settingId, this)
    private fun Int.toSetting(settingId: SettingType): IntSetting = IntSetting(settingId, this)
    private fun String.toSetting(settingId: SettingType) = StringSetting(settingId, this)


    /**
     * Whatever content the scanned QR code holds is passed straight to downloadSettings as the
     * UUID.
     */
    fun scanAndDownloadSettings(activity: SettingsActivity) {
        BarcodeScannerDialogV2(
            activity = activity,
            // 256 = QR code format
            codeOptions = listOf(256)
        ) { barcode ->
            downloadSettings(barcode, activity)
        }
    }

    /**
     * Mirrors uploadSettings: the loading dialog is shown first and hidden in finally, and
     * failures appear as error dialogs on Main.
     */
    fun downloadSettings(uuid: String, activity: SettingsActivity) {
        val pd = LoadingDialog(activity).show("Einstellungen werden angewendet...")

        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val result = SettingsRepo.loadSettings(uuid, activity)

                when (result) {
                    is ResultOf2.Failure -> {
                        withContext(Dispatchers.Main) {
                            showErrorDialogJ(
                                activity,
                                title = "Fehler",
                                message = result.value
                            )
                        }
                    }

                    is ResultOf2.Success -> {
                        // The settings field is a JSON string decoded into AppSettings through
                        // type inference. A decode error throws and is reported by the catch
                        // below, before anything is written locally. An exception thrown inside
                        // restoreSettings is reported the same way.
                        restoreSettings(
                            appSettings = Json.decodeFromString(result.value.settings),
                            uuid = result.value.uuid
                        )
                        activity.showToastOnMainThread("Einstellungen erfolgreich heruntergeladen")
                        // restoreSettings has already saved; saveAndFinish would write the
                        // screen's old values over the restored settings.
                        activity.finish()
                    }
                }
            } catch (ex: Exception) {
                withContext(Dispatchers.Main) {
                    showErrorDialogJ(
                        activity,
                        message = "Ein Fehler ist beim laden der Einstellungen aufgetreten.\n->${ex.message}",
                        title = "Fehler"
                    )
                }
            } finally {
                pd.hide()
            }
        }
    }

    /**
     * Applies each record to the local settings object. Settings with no record keep their current
     * values, and a record whose id does not fit its value type is only logged. Only the dynamic
     * order view is persisted inside the loop; everything else is saved once, after the loop,
     * together with the UUID.
     */
    fun restoreSettings(appSettings: AppSettings, uuid: String) {
        val settingsDb = SettingsService.getSettings()

        for (setting in appSettings.settings) {
            when (setting) {
                is BooleanSetting -> {
                    // Because of the else branch, a new boolean SettingType compiles without a
                    // line here; it is then only logged as invalid and never applied.
                    when (setting.settingId) {
                        OrderSummary -> { settingsDb.isShowOrderSummary = setting.value }
                        ObisSelectionApply -> settingsDb.copyCodeSelectionFromEinbauToAusbau = setting.value
                        NoticeForNullCodes -> settingsDb.isCbZeroSafety = setting.value
                        LastKnownMeterReadingValue -> settingsDb.isCbLastMeterValue = setting.value
                        PhotoRequiredIfPresentOptoOrRadio -> settingsDb.isCbIgnoreImageValidationWithOpto = setting.value
                        DoubleDeviceNumberCheck -> settingsDb.isCheckForDoubleUsedDevices = setting.value
                        WarningForLongerSyncPause -> settingsDb.isShowSyncHint = setting.value
                        AutomaticallyApplyMissingObis -> settingsDb.isAutomaticAddCodeForFunk = setting.value
                        MultiFunk -> settingsDb.cbUseMultiFunk = setting.value
                        RadioReadingWithUsername -> settingsDb.useUsernameForFunkSearch = setting.value
                        WarningIfNoReadingInPlugin -> settingsDb.isShowPluginWarning = setting.value
                        DeviceNumberCheckPlugin -> settingsDb.ignoreDifferentDeviceNo = setting.value
                        ImageSyncWifiOnly -> settingsDb.isSyncImagesWithoutWiFi = setting.value
                        ShortHintToTechnician -> settingsDb.isLimitRemarkToTechnician = setting.value
                        AlternativeLayout -> settingsDb.useAlternativeLayout = setting.value
                        else -> {
                            Bugfender.w(TAG, "Ungültige Boolean-Einstellung! --> ID=${setting.settingId.id}")
                        }
                    }
                }

                is IntSetting -> {
                    when (setting.settingId) {
                        SyncInterval -> {
                            // The value is an index into Times.entries, as produced by
                            // uploadSettings. For example, 2 picks the third entry, whose id
                            // becomes downloadInterval. An index out of range throws, which
                            // downloadSettings catches and shows.
                            val value = Times.entries[setting.value]
                            settingsDb.downloadInterval = value.id
                        }

                        DeleteBackupsAfter -> {
                            // Also an index, here into BackupTimes.entries. The enum entry itself
                            // is stored, not an id.
                            val times = BackupTimes.entries[setting.value]
                            settingsDb.backupTimes = times
                        }

                        else -> {
                            Bugfender.w(TAG, "Ungültige Int-Einstellung! --> ID=${setting.settingId.id}")
                        }
                    }
                }

                is StringSetting -> {
                    // Nothing in uploadSettings produces a StringSetting, so any such record is
                    // only logged.
                    Bugfender.w(TAG, "String-Einstellungen gibt es noch nicht?! --> ID=${setting.settingId.id}")
                }

                is DynamicOrderViewSetting -> {
                    // Only local lines whose id appears in the record are changed; ids unknown
                    // locally are skipped. Local lines missing from the record keep their flags.
                    // The whole list is then stored back.
                    val storedSettings = DynamicOrderViewStorage.storedSettings

                    for (line in setting.values) {
                        val model = storedSettings.firstOrNull { it.id == line.id }
                        model?.apply {
                            showInHeader = line.overview
                            showInFooter = line.details
                        }
                    }

                    DynamicOrderViewStorage.storeSettingsList(storedSettings)
                }

                is ObisConversionTable -> {
                    // An empty table leaves the existing recoding list untouched rather than
                    // clearing it.
                    if (setting.elements.isNotEmpty()) {
                        val branches = CatalogService.getInstance()
                            .getCatalogByType(CatalogType.BRANCH).elements
                            .map { Branch(it) }
                            .toList()

                        // Entries whose branch id is not in the current branch catalog are logged
                        // and dropped, so the restored list can be shorter than the record.
                        // toMutableMap gives each entry its own map.
                        settingsDb.branchObisRecodingList = setting.elements.mapNotNull { branchObis ->
                            val branch = branches.firstOrNull { it.id == branchObis.branchId } ?: run {
                                Bugfender.w(TAG, "Unbekannte Sparte in OBIS-Umschlüsselung! --> ID=${branchObis.branchId}")
                                return@mapNotNull null
                            }
                            BranchObisRecoding(branch, branchObis.obisTable.toMutableMap())
                        }.toMutableList()
                    }
                }
            }
        }

        // Storing the downloaded UUID links this device to that remote set, so a later
        // uploadSettings updates it instead of creating a new one.
        SettingsService.getSettings().settingsUUID = uuid
        SettingsService.save()
    }

    /**
     * Without a stored UUID there is nothing to share, so a hint is shown instead. Otherwise a
     * dialog shows the UUID both as a QR code and as text, which another device can scan with
     * scanAndDownloadSettings.
     */
    fun showDialogWithSettingsShareInfo(activity: SettingsActivity) {
        val settingsUUID = SettingsService.getSettings().settingsUUID

        if (settingsUUID == null) {
            showErrorDialogJ(activity, message = activity.getString(R.string.settings_sync_hint), title = "Einstellung")
            return
        }

        val rootLayout = activity.inflate(R.layout.image_and_text_layout)
        val imageView = rootLayout.findViewById<ImageView>(R.id.iv)
        imageView.setImageBitmap(createQrCodeBitmap(activity, settingsUUID))
        val uuidTextView = rootLayout.findViewById<TextView>(R.id.tv)
        uuidTextView.text = settingsUUID
        AlertDialog.Builder(activity).setView(rootLayout).show()
    }

    /**
     * The app logo drawable is turned into a bitmap and compressed to PNG bytes. If the drawable
     * cannot be loaded, the logo byte array is empty. The QR code is drawn with an
     * accent-to-primary gradient on white, rendered to PNG bytes, and decoded back into a Bitmap
     * for the ImageView.
     */
    private fun createQrCodeBitmap(activity: Activity, qrCodeData: String): Bitmap {
        val bos = ByteArrayOutputStream()
        val drawable = ResourcesCompat.getDrawable(activity.resources, R.drawable.wfc_logo_200, null)
        val logoAsBitmap = drawable?.drawableToBitmap()
        logoAsBitmap?.compress(Bitmap.CompressFormat.PNG, 10, bos)
        val logo = bos.toByteArray()

        val qrCodeBuilder: QRCodeBuilder = QRCode.ofSquares()
            .withGradientColor(ContextCompat.getColor(activity, R.color.colorAccent), ContextCompat.getColor(activity, R.color.colorPrimary))
            .withLogo(
                logo,
                200,
                200
            )
            .withBackgroundColor(Color.WHITE)
        // Selects the library's lowest error-correction level.
        qrCodeBuilder.setErrorCorrectionAndSize(QRCodeErrorCorrection.LowestCorrectionAndSize)
        val qrCode: QRCode = qrCodeBuilder.build(qrCodeData)

        val bytePNG = qrCode.renderToBytes()

        bos.close()

        return BitmapFactory.decodeByteArray(bytePNG, 0, bytePNG.size)
    }

    /**
     * The remote call runs only after the user confirms. Cancelling just dismisses the dialog.
     */
    fun deleteOrLeaveSettings(activity: SettingsActivity, uuid: String) {
        showDialog(
            activity,
            null,
            title = "Einstellungen löschen",
            message = "Möchten Sie die Einstellungen wirklich löschen bzw. sich austragen?",
            confirmText = "Löschen",
            cancelText = "Abbrechen",
            onConfirm = { _, _ ->
                val pd = LoadingDialog(activity).show("Einstellungen werden gelöscht...")

                activity.lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        // The logged-in username is sent along with the UUID to
                        // SettingsRepo.deleteOrLeaveSettings.
                        val username = LoginService.getInstance().getLoginSafe(activity).username
                        val deleteResult = SettingsRepo.deleteOrLeaveSettings(uuid, username)

                        when (deleteResult) {
                            is ResultOf2.Failure -> {
                                withContext(Dispatchers.Main) {
                                    showErrorDialogJ(
                                        activity,
                                        title = "Fehler",
                                        message = deleteResult.value
                                    )
                                }
                            }

                            is ResultOf2.Success -> {
                                withContext(Dispatchers.Main) {
                                    // Clearing the UUID means the next uploadSettings goes through
                                    // createNewSettings. The server's success text becomes the
                                    // dialog title, and confirming it closes the activity.
                                    SettingsService.getSettings().settingsUUID = null
                                    SettingsService.save()

                                    showErrorDialogJ(
                                        activity,
                                        title = deleteResult.value,
                                        message = "Sie können nun eine neue Einstellung hochladen.",
                                        onPositiveAction = { _, _ -> activity.finish() }
                                    )
                                }
                            }
                        }
                    } finally {
                        // The loading dialog is hidden whether the call succeeded, failed or
                        // threw.
                        pd.hide()
                    }
                }
            },
            onCancel = { dialog, _ -> dialog.dismiss() }
        )
    }

}
