/*
 * Builds the settings screen in code. initLayoutAndSetInitialData fills a root container with
 * titled groups of switches, dropdowns and buttons, made by extension helpers on
 * LinearLayoutCompat and seeded from the object SettingsService.getSettings() returns. The
 * returned widgets are kept in lateinit fields so that retrieveDataFromViewsAndSave can copy their
 * states back into the settings and call SettingsService.save(). Controls tied to a CatSettingID
 * pass through isUsable, which looks the category up in editableSettings. The calendar group
 * collects reminder minutes in activeReminder, and saveAndFinish reconciles that set with
 * CalendarService before saving the rest, restarting the download timer and closing the activity.
 */
package de.norlerex.dev.wfc.gui.activities

import android.app.ProgressDialog
import android.os.Bundle
import android.provider.SearchRecentSuggestions
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat

import bayern.kickner.kotlin_extensions_android.showToastOnMainThread

import com.bugfender.sdk.Bugfender
import com.google.android.material.switchmaterial.SwitchMaterial

import de.norlerex.R
import de.norlerex.dev.wfc.enums.BackupTimes
import de.norlerex.dev.wfc.gui.dialogs.DynamicViewSettingsDialog
import de.norlerex.dev.wfc.gui.dialogs.ObisRecodingDialog
import de.norlerex.dev.wfc.gui.dialogs.PasswordEnterDialog
import de.norlerex.dev.wfc.gui.other.Times
import de.norlerex.dev.wfc.interfaces.callbacks.RequestCallback
import de.norlerex.dev.wfc.kotlin.makeVisible
import de.norlerex.dev.wfc.kotlin.setBold
import de.norlerex.dev.wfc.model.CalendarHelper
import de.norlerex.dev.wfc.other.BiometricUtil
import de.norlerex.dev.wfc.other.DataBackup
import de.norlerex.dev.wfc.other.RequestPinDialog
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.services.CalendarService
import de.norlerex.dev.wfc.services.CatalogService
import de.norlerex.dev.wfc.services.FreeOrderTaskService
import de.norlerex.dev.wfc.services.Licencer
import de.norlerex.dev.wfc.services.Licences
import de.norlerex.dev.wfc.services.OrderService
import de.norlerex.dev.wfc.services.SettingsService
import de.norlerex.dev.wfc.services.printer.PrinterLayoutManager
import de.norlerex.dev.wfc.services.printer.PrinterService
import de.norlerex.dev.wfc.services.showDialog
import de.norlerex.dev.wfc.services.showErrorDialogJ
import de.norlerex.dev.wfc.settings.SettingsSyncManager
import de.norlerex.dev.wfc.settings.model.CatSettingID

import kotnexlib.isNotNullOrBlank
import kotnexlib.switchText

/**
 * Every lateinit widget field below is assigned while initLayoutAndSetInitialData runs.
 * saveAndFinish and retrieveDataFromViewsAndSave read them, so they must not run before the layout
 * is built.
 */
class SettingsActivity : AppCompatActivity() {
    private lateinit var checkBoxDownloadNotification: SwitchMaterial
    private lateinit var checkBoxUploadNotification: SwitchMaterial
    /**
     * Unlike the other switches, this one is assigned inside calendarView rather than returned by
     * labelWithSwitch, and saveAndFinish reads it to pick the calendar branch.
     */
    internal lateinit var checkBoxCalendarSyncActivated: SwitchMaterial
    private lateinit var cbFunk: SwitchMaterial
    private lateinit var cbZeroSafety: SwitchMaterial
    private lateinit var cbLastMeterValue: SwitchMaterial
    private lateinit var cbIgnoreImageValidationWithOpto: SwitchMaterial
    private lateinit var cbUseMultiFunk: SwitchMaterial
    private lateinit var swFunkWithUsername: SwitchMaterial
    private lateinit var swOrderSummary: SwitchMaterial
    private lateinit var swShowSyncHint: SwitchMaterial
    private lateinit var swShowPluginWarning: SwitchMaterial
    private lateinit var swCheckDeviceNo: SwitchMaterial
    private lateinit var swCheckDeviceNoList: SwitchMaterial
    private lateinit var swCodeSelection: SwitchMaterial
    private lateinit var swNewCamera: SwitchMaterial
    private lateinit var swLimitRemarkToTechnician: SwitchMaterial
    private lateinit var swAlternativeLayout: SwitchMaterial
    private lateinit var swUseDarkMode: SwitchMaterial
    private lateinit var switchImageUpload: SwitchMaterial
    /**
     * Holds the integer tags of the reminder checkboxes that are currently checked. The checkbox
     * listener in calendarView keeps it in step, and saveAndFinish compares it with
     * CalendarService.reminderTimes.
     */
    private val activeReminder = HashSet<Int>()
    /**
     * The spinners hold display strings only. On save, each selected string is mapped back to an
     * id or enum by text comparison.
     */
    private lateinit var dropDownDownloadInterval: AppCompatSpinner
    private lateinit var spBackup: AppCompatSpinner
    private lateinit var spPrinterLayout: AppCompatSpinner
    private lateinit var spPrinterType: AppCompatSpinner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Layout initialisieren
        setContentView(R.layout.activity_settings)

        setTitle(R.string.settings)

        // Must come after setContentView, because it looks up llRoot in the inflated layout and
        // assigns all the lateinit fields.
        initLayoutAndSetInitialData()

        // OK Button
        findViewById<View>(R.id.button_setting_done).setOnClickListener {
            // Only this button persists the screen's values. Nothing else in this class calls
            // saveAndFinish.
            saveAndFinish()
        }
    }

    private fun initLayoutAndSetInitialData() {
        val llRoot: LinearLayoutCompat = findViewById(R.id.llRoot)
        // s is read for every initial value below, and some click handlers capture it, such as the
        // OBIS recoding dialog and the experimental features toggle.
        val s = SettingsService.getSettings()

        // createGroup returns the inner container of the new group, so each control added through
        // llOrderInfo lands under its headline.
        val llOrderInfo: LinearLayoutCompat = llRoot.createGroup("Konfiguration Auftragsinfos")
        // DynamicView konfigurieren
        llOrderInfo.button("Dynamische Auftragsansicht bearbeiten", CatSettingID.DynamicOrderView) {
            DynamicViewSettingsDialog(this).show()
        }
        // Order Summary
        swOrderSummary = llOrderInfo.labelWithSwitch(
            label = "Auftragszusammenfassung",
            initialState = s.isShowOrderSummary,
            catSettingID = CatSettingID.OrderSummaryOnFinish,
            infoText = getString(R.string.hint_order_summary),
        )
        // Technikerhinweis limitieren
        swLimitRemarkToTechnician = llOrderInfo.labelWithSwitch(
            label = "Hinweis an Monteur kürzen",
            initialState = s.isLimitRemarkToTechnician,
            infoText = getString(R.string.hint_limit_remark_to_technician),
        )
        // Alternatives Layout
        swAlternativeLayout = llOrderInfo.labelWithSwitch(
            label = "Alternatives Layout",
            initialState = s.useAlternativeLayout,
            infoText = "Wenn aktiviert, wird die dynamische Ansicht vertikal anstatt horizontal dargestellt. Änderungen werden erst nach einem Neustart der App sichtbar.\nWorkaround: Bitte schließen Sie die App hierfür über den Taskmanager!"
        )
        // This group has no CatSettingID on its switches, so both stay editable regardless of
        // editableSettings.
        val llProccess: LinearLayoutCompat = llRoot.createGroup("Auftragsbearbeitung")
        // OBISauswahl übernehmen
        swCodeSelection = llProccess.labelWithSwitch(
            label = "OBIS-Auwahl übernehmen",
            initialState = s.copyCodeSelectionFromEinbauToAusbau,
            infoText = getString(R.string.info_text_code_selection),
        )
        // Neue Kamera verwenden
        swNewCamera = llProccess.labelWithSwitch(
            label = "Neue Kamera verwenden",
            initialState = s.useNewCamera,
            infoText = "Wenn aktiviert, wird die neue Kamera-Implementierung verwendet.\nWichtig: Diese Kamera ist aktuell noch anfälliger für Verwacklungen. Bitte halten Sie das Gerät dabei möglichst still.\n\nDie neue Kamera verhindert außerdem, dass die App vom System während der Fotoaufnahme zwangsbeendet wird.",
        )
        // Plausibility checks. Each switch here is tied to a category and is greyed out when
        // isUsable returns false for it.
        val llPlausi: LinearLayoutCompat = llRoot.createGroup("Erweiterte Plausiprüfung")
        // Zählerstand 0 Hinweis
        cbZeroSafety = llPlausi.labelWithSwitch(
            label = getString(R.string.hint_if_zero_device_codes_exists),
            initialState = s.isCbZeroSafety,
            catSettingID = CatSettingID.ZeroSafety,
            infoText = getString(R.string.hint_if_zero_in_code_value)
        )
        // zuletzt bekannter Zählerstand
        cbLastMeterValue = llPlausi.labelWithSwitch(
            label = getString(R.string.show_last_known_meter_value),
            initialState = s.isCbLastMeterValue,
            catSettingID = CatSettingID.ShowLastMeterValue,
        )
        // Bildrauswertung bei Opto/Funk deaktivieren
        cbIgnoreImageValidationWithOpto = llPlausi.labelWithSwitch(
            label = getString(R.string.deactivate_image_validation_with_opto),
            initialState = s.isCbIgnoreImageValidationWithOpto,
            catSettingID = CatSettingID.IgnoreImageValidationWithOpto,
        )
        // Doppelte Zuordnungen von Gerätenummern
        swCheckDeviceNoList = llPlausi.labelWithSwitch(
            label = "Überprüfung doppelte Gerätenummern",
            initialState = s.isCheckForDoubleUsedDevices,
            catSettingID = CatSettingID.CheckDeviceNoList,
            infoText = getString(R.string.hint_check_double_usage)
        )
        // The printer dropdowns carry no CatSettingID, so they are always enabled.
        val llPrintView: LinearLayoutCompat = llRoot.createGroup("Druckbeleg")
        // Drucker Layout
        spPrinterLayout = llPrintView.labelWithDropdown(
            label = getString(R.string.printer_layout),
            dropDownList = PrinterLayoutManager.Layout.getFilteredLayoutNames(),
            initialEntry = s.getPrinterLayout().nameLayout,
        )
        // Drucker Typ
        spPrinterType = llPrintView.labelWithDropdown(
            label = getString(R.string.printer),
            dropDownList = PrinterService.Types.getNames(),
            initialEntry = s.getPrinterType().getName(),
            infoText = getString(R.string.printer_information)
        )
        // Mitteilungen
        val llMessages: LinearLayoutCompat = llRoot.createGroup("Mitteilungen")
        // Notification switches are written back to downloadNotification and uploadNotification in
        // retrieveDataFromViewsAndSave.
        checkBoxDownloadNotification = llMessages.labelWithSwitch(
            label = getString(R.string.download_notification),
            initialState = s.downloadNotification,
            catSettingID = CatSettingID.DownloadNotification
        )
        // Mirrors the download switch, using the upload flag and its own category.
        checkBoxUploadNotification = llMessages.labelWithSwitch(
            label = getString(R.string.upload_notification),
            initialState = s.uploadNotification,
            catSettingID = CatSettingID.UploadNotification
        )
        // Stored as isShowSyncHint on save.
        swShowSyncHint = llMessages.labelWithSwitch(
            label = getString(R.string.show_sync_hint),
            initialState = s.isShowSyncHint,
            catSettingID = CatSettingID.SyncHint
        )
        // Funkauslesung & Opto
        val llFunk: LinearLayoutCompat = llRoot.createGroup("Opto-/Funkauslesung")
        // The two licence status lines are shown only when the loaded licence has checkEnabled
        // set. isHeadline false renders them as small, non-bold text.
        if (Licencer.loadLicence(this).checkEnabled) {
            llFunk.label("Lizenz ${if (Licencer.hasLicence(this, Licences.OPTO)) "aktiviert" else "nicht vorhanden"}", false)
            llFunk.label("Lizenz ${if (Licencer.hasLicence(this, Licences.AUFGABE)) "aktiviert" else "nicht vorhanden"}", false)
        }
        // Switch for automatically adding codes, saved as isAutomaticAddCodeForFunk.
        cbFunk = llFunk.labelWithSwitch(
            label = getString(R.string.settings_funk),
            initialState = s.isAutomaticAddCodeForFunk,
            catSettingID = CatSettingID.AutomaticAddCode,
            infoText = getString(R.string.hint_settings_funk)
        )
        // OBIS-Umschlüsselung
        llFunk.button(
            text = "OBIS-Umschlüsselung",
            catSettingID = CatSettingID.ObisRecoding,
        ) {
            // The dialog receives the current branchObisRecodingList from s. Nothing in this class
            // saves that list afterwards.
            ObisRecodingDialog(
                activity = this,
                branchObisRecodingList = s.branchObisRecodingList
            ).show()
        }
        // Saved into the settings property cbUseMultiFunk, which shares its name with this field.
        // retrieveDataFromViewsAndSave therefore qualifies the field with this@SettingsActivity.
        cbUseMultiFunk = llFunk.labelWithSwitch(
            label = getString(R.string.multi_funk_checkbox),
            initialState = s.cbUseMultiFunk,
            catSettingID = CatSettingID.FunkReadingWithOverview,
            infoText = getString(R.string.hint_multi_funk)
        )
        // Saved as useUsernameForFunkSearch.
        swFunkWithUsername = llFunk.labelWithSwitch(
            label = "Funkauslesung mit Benutzername",
            initialState = s.useUsernameForFunkSearch,
            catSettingID = CatSettingID.FunkWithUsername,
            infoText = getString(R.string.hint_username_funk)
        )
        // Saved as isShowPluginWarning.
        swShowPluginWarning = llFunk.labelWithSwitch(
            label = "Warnung, falls keine Auslesung im Plugin erfolgt ist",
            initialState = s.isShowPluginWarning,
            catSettingID = CatSettingID.WarningIfNoPluginUsed,
        )
        // The label says "deactivate", and the checked state is stored as is in
        // ignoreDifferentDeviceNo, so checked means the device number check is skipped. There is
        // no CatSettingID, so it is always editable.
        swCheckDeviceNo = llFunk.labelWithSwitch(
            label = "Prüfung Gerätenummer deaktivieren",
            initialState = s.ignoreDifferentDeviceNo,
            infoText = getString(R.string.hint_different_device_no)
        )
        // Synchronisation
        val llSync: LinearLayoutCompat = llRoot.createGroup("Synchronisation")
        // Starts a catalog download behind a blocking progress dialog. See requestCatalogs.
        llSync.button(
            text = getString(R.string.request_catalogs)
        ) {
            requestCatalogs()
        }
        // The stored interval id is mapped to its Times text for the initial selection. If no
        // entry has that id, initialEntry is null and position 0 stays selected.
        dropDownDownloadInterval = llSync.labelWithDropdown(
            label = getString(R.string.sync_interval_header),
            dropDownList = Times.entries.map { it.text },
            initialEntry = Times.entries.firstOrNull { it.id == s.downloadInterval }?.text,
            catSettingID = CatSettingID.SyncIntervall
        )
        // The switch shows the inverse of isSyncImagesWithoutWiFi: checked means upload only over
        // WiFi. retrieveDataFromViewsAndSave negates it again, so false in settings shows as
        // checked.
        switchImageUpload = llSync.labelWithSwitch(
            label = "Bilderupload nur bei WiFi",
            initialState = !s.isSyncImagesWithoutWiFi,
            catSettingID = CatSettingID.ImageUploadOnlyWiFi,
            infoText = getString(R.string.info_image_sync)
        )
        // Kalender
        val llCalendar: LinearLayoutCompat = llRoot.createGroup("Kalender")
        // Must run before saveAndFinish can be reached, because it assigns
        // checkBoxCalendarSyncActivated and wires the reminder checkboxes to activeReminder.
        llCalendar.calendarView()
        // Suchhistorie
        val llSearch: LinearLayoutCompat = llRoot.createGroup("Suche")
        llSearch.button(
            text = getString(R.string.clear_search_history)
        ) {
            // Mode 1 is DATABASE_MODE_QUERIES, which stores only the query text. The authority and
            // mode passed here have to match the suggestions provider for clearHistory to hit its
            // data.
            val suggestions = SearchRecentSuggestions(
                this,
                "de.norlerex.SearchSuggestionProvider",
                1
            )
            // Deletes all stored recent queries for that provider. The toast then confirms it.
            suggestions.clearHistory()
            Toast.makeText(this, R.string.search_history_cleared, Toast.LENGTH_LONG).show()
        }
        // Geräteübergreifende Synchronisation settings
        val llSyncSettings = llRoot.createGroup("Einstellungen Synchronisieren")
        // No CatSettingID is passed, so uploading is always allowed.
        llSyncSettings.button(
            "Einstellungen hochladen"
        ) {
            // Writes the current view states into settings and saves them first, so the upload
            // sends what is on screen rather than the last saved state.
            retrieveDataFromViewsAndSave()
            SettingsSyncManager.uploadSettings(this@SettingsActivity)
        }
        // Exactly one of the two download variants is offered. Without a settingsUUID the user
        // scans one; with one, the stored UUID is reused.
        if (s.settingsUUID == null) {
            llSyncSettings.button(
                "Einstellungen scannen & herunterladen",
                hint = "Dies überschreibt alle aktuellen Einstellungen!"
            ) {
                SettingsSyncManager.scanAndDownloadSettings(this@SettingsActivity)
            }
        }
        // Download and delete both operate on the linked UUID and are only built when one exists.
        s.settingsUUID?.let { uuid ->
            llSyncSettings.button(
                "Einstellungen herunterladen",
                hint = "Dies überschreibt alle aktuellen Einstellungen!"
            ) {
                // Per the button hint, downloading overwrites all current settings.
                SettingsSyncManager.downloadSettings(uuid, this@SettingsActivity)
            }
            llSyncSettings.button(
                "Einstellungen löschen"
            ) {
                // Deletes or unlinks the shared settings identified by uuid. Per the instruction
                // text, the settings are only deleted for their creator; otherwise only the link
                // is removed.
                SettingsSyncManager.deleteOrLeaveSettings(this@SettingsActivity, uuid)
            }
        }
        llSyncSettings.button(
            "Einstellungen teilen"
        ) {
            // Opens the dialog with information for sharing the settings.
            SettingsSyncManager.showDialogWithSettingsShareInfo(this@SettingsActivity)
        }
        llSyncSettings.button(
            "Anleitung"
        ) {
            // Uses the error dialog helper only to show a long instruction text, passing the group
            // container as context and this activity as host.
            showErrorDialogJ(
                context = llSyncSettings,
                activity = this,
                title = "Anleitung",
                messageText = "Einstellungen sichern und teilen ist ganz einfach.\nMit dem Button \"Einstellungen hochladen\" können Sie Ihre aktuellen Einstellungen online sichern. \nNur Sie als Ersteller können diese Einstellungen später aktualisieren. \nIhre Einstellungen werden beim ersten Login automatisch geladen.\nWenn Sie Ihre eigenen Einstellungen löschen möchten, nutzen Sie den Button \"Einstellungen löschen\".\nSollten Sie nicht der ersteller sein, werden die Einstellungen nicht gelöscht. Ihre Verknüpfung wird allerdings gelöscht.\n\nGut zu wissen:\n- Einstellungen werden nicht automatisch aktualisiert.\n- Nach dem Hochladen, Löschen oder Erstellen neuer Einstellungen schließt sich das Menü. Das ist so gewollt und notwendig.\n\nAktuell können folgende Einstellungen gesichert werden: \n-Dynamische Auftragsansicht\n-OBIS-Umschlüsselung\n-Auftragszusammenfassung\n-OBIS-Auswahl übernehmen\n-Hinweis, wenn Zählwerk einen '0'-Wert enthält\n-Zeige zuletzt bekannten Zählerstand\n-Fotopflicht deaktivieren bei vorhandener Funk-/Opto-Auslesung\n-Überprüfung doppelte Gerätenummer\n-Warnhinweis bei längerer Syncpause\n-Fehlende OBIS-Codes automatisch hinzufügen\n-Funkauslesung mit Übersicht\n-Funkauslesung mit Benutzername\n-Warnung, falls keine Auslesung im Plugin erfolgt ist\n-Prüfung Gerätenummer deaktivieren\n-Sync-Intervall\n-Backups löschen nach\n-Bilderupload nur bei WiFi\n-Alternatives Layout\n-Hinweis an Monteur kürzen"
            )
        }
        // Allgemeines
        val llGeneral = llRoot.createGroup("Allgemein")
        // Entries are the enum values' toString(), and the stored backupTimes is matched the same
        // way. On save, an unknown string falls back to DAYS_30.
        spBackup = llGeneral.labelWithDropdown(
            label = getString(R.string.delete_backup_after),
            dropDownList = BackupTimes.entries.map { it.toString() },
            initialEntry = s.backupTimes.toString(),
            catSettingID = CatSettingID.DeleteBackupAfter
        )
        // The fingerprint switch persists its own changes immediately through
        // SettingsService.save() and is not read by retrieveDataFromViewsAndSave.
        llGeneral.fingerprintView()
        // Saved as useDarkMode and always editable.
        swUseDarkMode = llGeneral.labelWithSwitch(
            label = "Dunkler Hintergrund in Auftragsbearbeitung",
            initialState = s.useDarkMode,
            infoText = getString(R.string.hint_dark_mode)
        )
        // The entry count in the button text is computed once while building the screen and does
        // not update after an upload.
        llGeneral.button(getString(R.string.upload_free_orders_settings, FreeOrderTaskService.allEntrys().size.toString())) {
            uploadFreeOrderTasks()
        }
        // The label is fixed when built. After toggling, it still shows the old action until the
        // screen is rebuilt.
        llGeneral.button(
            text = "Experimentelle Features ${s.experimentalFeatures.switchText("deaktivieren", "aktivieren")}",
        ) {
            // Both branches only change experimentalFeatures on s in memory; nothing here saves
            // it, as the toasts say it applies on saving.
            if (s.experimentalFeatures) {
                // Turning the features off needs no password, only this notice.
                showToastOnMainThread("Experimentelle Funktionen werden mit dem Speichern deaktiviert!")
                s.experimentalFeatures = false
            } else {
                // Turning the features on requires the password dialog. onPasswordOk is the only
                // path that sets the flag to true.
                PasswordEnterDialog(
                    activity = this,
                    title = "Experimentelle Funktionen",
                    message = getString(R.string.hint_experimental),
                    password = "<EXPERIMENTAL_FEATURES_PASSWORD>",
                    onPasswordOk = {
                        showToastOnMainThread("Experimentelle Funktionen werden mit dem Speichern aktiviert!")
                        s.experimentalFeatures = true
                    }
                ).show()
            }
        }
        // Shown as a small, non-bold line. It is empty when the storage query throws.
        llGeneral.label(
            getStorageInformation(),
            false
        )
    }

    /**
     * Re-reads the entry list at click time, so the empty check reflects the current state, not
     * the count in the button label.
     */
    private fun uploadFreeOrderTasks() {
        if (FreeOrderTaskService.allEntrys().isEmpty()) {
            Toast.makeText(this, "Keine freien Aufträge vorhanden.", Toast.LENGTH_SHORT).show()
        } else {
            // The upload is only started here; the toast says it continues in the background, and
            // no result is reported back to this screen.
            FreeOrderTaskService.tryToUploadAllFreeOrderTasks(this)
            Toast.makeText(this, "Freie Aufträge werden nun im Hintergrund synchronisiert.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Shows a non-cancelable indeterminate progress dialog while the catalog request runs. Both
     * callback paths dismiss it, so it can only close through one of them.
     */
    private fun requestCatalogs() {
        val loadingDialog = ProgressDialog(this)
        loadingDialog.setMessage(getString(R.string.downloading_catalogs2))
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        loadingDialog.isIndeterminate = true
        loadingDialog.setCancelable(false)
        // With both formats set to null, the horizontal bar shows no percentage or count text,
        // only the indeterminate animation.
        loadingDialog.setProgressPercentFormat(null)
        loadingDialog.setProgressNumberFormat(null)
        loadingDialog.show()

        // Captured because inside the anonymous RequestCallback below, this refers to the callback
        // object, not the activity.
        val activity = this
        CatalogService.getInstance().requestCatalogs(object : RequestCallback {
            override fun onRequestSuccesful() {
                loadingDialog.dismiss()
            }

            // On failure, the dialog is closed first, then a long toast shows the catalog download
            // error.
            override fun onRequestFailed() {
                loadingDialog.dismiss()
                Toast.makeText(
                    activity,
                    activity.getString(R.string.download_error_catalogs),
                    Toast.LENGTH_LONG
                ).show()
            }
        })
    }

    /**
     * Any exception from the DataBackup queries yields an empty string, so the label simply shows
     * nothing.
     */
    private fun getStorageInformation(): String {
        return try {
            "Verfügbarer Speicherplatz: ${DataBackup.getAvailableSpaceMB(this)}MB (${DataBackup.getAvailableSpacePercentage(this)}%)"
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Order matters. The calendar state is reconciled first, then the view values are written and
     * saved, then the download timer restarts so a new interval takes effect, and finally the
     * activity closes.
     */
    fun saveAndFinish() {
        val cs = CalendarService.getInstance()
        // Calendar sync is enabled on screen, so activeReminder is the reminder set to apply.
        if (checkBoxCalendarSyncActivated.isChecked) {
            // Wenn im Dialog jetzt was aktiviert ist
            val tempCal = cs.activeCalendar
            // If events already exist and the active calendar equals the stored one, only the
            // reminders are adjusted. Otherwise all events are created from scratch in the else
            // branch.
            if (cs.calendarEventMap.isNotEmpty() && tempCal == cs.getCalendarFromPrefs(this)) {
                // Und die Einstellungen sich nicht unterscheiden bleibts gleich.
                if (activeReminder !== cs.reminderTimes) {
                    // Sofern sie sich unterscheiden...
                    Bugfender.i(getTAG(this), "SettingsDialog#save: Neue Erinnerungen hinzugefügt!")
                    // Shown before the reminder diff is applied below.
                    Toast.makeText(this, "Kalendereinträge werden synchronisiert!", Toast.LENGTH_SHORT).show()

                    // erhält man eine List mit allen alten Remindertimes die nicht mehr in activeReminder sind.
                    for (i in cs.reminderTimes difference activeReminder) {
                        // Removes stale reminder times. For example, with stored {5, 15} and
                        // active {15, 30}, stored difference active is {5}, so the 5-minute
                        // reminders are deleted.
                        cs.removeReminderTime(i)
                        cs.removeAllReminder(this, i)  // und lösche diese
                    }
                    // Dann bekommt man alle Remindertimes die noch nicht im CalendarService sind
                    for (i in activeReminder difference cs.reminderTimes) {
                        // Continuing the example, active difference stored is {30}, so 30 is added
                        // and reminders 30 minutes before are set on all events.
                        cs.addReminderTime(i)  // alle diese bei udn aktiviere dann den rest
                        cs.setAllReminder(this, i.toLong())
                    }
                    // Persists the updated reminder times with the calendar.
                    cs.saveCalendarToPrefs(this@SettingsActivity)
                }

            } else {
                cs.activeCalendar = tempCal
                // Registers each selected reminder with the service, then setAllEvents creates the
                // events using the same set.
                for (reminder in activeReminder) {
                    cs.addReminderTime(reminder)
                }
                cs.setAllEvents(this, activeReminder)
                cs.saveCalendarToPrefs(this@SettingsActivity)
            }
        } else {
            // Sync is switched off on screen. Events are only removed when the service still
            // reports itself active.
            if (cs.isActive) {
                Bugfender.i(getTAG(this), "SettingsDialog#save: Kalender wird deaktiviert!")
                cs.removeAllEvents(this, true, false)
            }
        }
        // Runs after the calendar handling, so calendar changes do not depend on these settings
        // being saved.
        retrieveDataFromViewsAndSave()
        // Retsart des Timers um Änderungen am Downloadintervall zu übernehmen
        OrderService.getInstance().downloadTimer.restart()
        // Closes the screen. Nothing is returned to the caller.
        finish()
    }

    /**
     * Copies every widget state held in the fields into the settings object and persists it. It is
     * used both on leaving the screen and before uploading settings.
     */
    private fun retrieveDataFromViewsAndSave() {
        SettingsService.getSettings().apply {
            downloadNotification = checkBoxDownloadNotification.isChecked
            uploadNotification = checkBoxUploadNotification.isChecked
            // Inverted again because the switch means "only over WiFi".
            isSyncImagesWithoutWiFi = !switchImageUpload.isChecked
            // Maps the selected text back to its Times id. For example, if no entry's text equals
            // the selected item, Times.First.id is stored.
            downloadInterval = Times.entries.firstOrNull { it.text == dropDownDownloadInterval.selectedItem }?.id ?: Times.First.id
            // Matches the selected string against each enum value's toString(), defaulting to
            // DAYS_30.
            backupTimes = BackupTimes.entries.firstOrNull { it.toString() == spBackup.selectedItem } ?: BackupTimes.DAYS_30
            // Both printer values are resolved by name, with the service falling back to its
            // default when the name is unknown.
            setPrinterLayout(PrinterLayoutManager.Layout.getLayoutFromNameOrDefault(spPrinterLayout.selectedItem.toString()))
            setPrinterType(PrinterService.Types.getTypeFromNameOrDefault(spPrinterType.selectedItem.toString()))
            isAutomaticAddCodeForFunk = cbFunk.isChecked
            // Qualified with this@SettingsActivity because inside apply the plain name would
            // resolve to the settings property of the same name.
            isCbZeroSafety = this@SettingsActivity.cbZeroSafety.isChecked
            isCbLastMeterValue = this@SettingsActivity.cbLastMeterValue.isChecked
            isCbIgnoreImageValidationWithOpto = this@SettingsActivity.cbIgnoreImageValidationWithOpto.isChecked
            cbUseMultiFunk = this@SettingsActivity.cbUseMultiFunk.isChecked
            useUsernameForFunkSearch = swFunkWithUsername.isChecked
            isShowOrderSummary = swOrderSummary.isChecked
            isShowSyncHint = swShowSyncHint.isChecked
            isShowPluginWarning = swShowPluginWarning.isChecked
            isCheckForDoubleUsedDevices = swCheckDeviceNoList.isChecked
            copyCodeSelectionFromEinbauToAusbau = swCodeSelection.isChecked
            useNewCamera = swNewCamera.isChecked
            isLimitRemarkToTechnician = swLimitRemarkToTechnician.isChecked
            useAlternativeLayout = swAlternativeLayout.isChecked
            useDarkMode = swUseDarkMode.isChecked
            ignoreDifferentDeviceNo = swCheckDeviceNo.isChecked
            // Called inside apply after all assignments, so every value above is written in one
            // save.
            SettingsService.save()
        }
    }

    //- Content -------------------------------------------------------------
    fun LinearLayoutCompat.label(
        label: String,
        isHeadline: Boolean = true,
    ) {
        // Adds a text line to the receiving container: bold 20sp for headlines, otherwise 14sp.
        val view = View.inflate(context, R.layout.settings_label, null)

        val tvLabel = view.findViewById<TextView>(R.id.tvLabel)
        tvLabel.text = label
        if (isHeadline) {
            tvLabel.setBold()
        }
        tvLabel.textSize = if (isHeadline) 20f else 14f
        if (!isHeadline) {
            val old = tvLabel.layoutParams
            // Pads the receiving container, not the text view, by 4 px on each side. The label's
            // layout params are saved and restored around the call.
            setPadding(4, 4, 4, 4)
            tvLabel.layoutParams = old
        }

        // The inflated view has no parent until it is added here.
        addView(view)
    }

    fun LinearLayoutCompat.labelWithDropdown(
        label: String,
        dropDownList: List<String>,
        initialEntry: String?,
        catSettingID: CatSettingID? = null,
        infoText: String? = null,
    ): AppCompatSpinner {
        // Builds a labelled dropdown, optionally with an info icon, adds it and returns the
        // spinner so the caller can read selectedItem later.
        val view = View.inflate(context, R.layout.settings_label_dropdown, null)

        val tvLabel = view.findViewById<TextView>(R.id.tvLabel)
        tvLabel.text = label
        val spinner = view.findViewById<AppCompatSpinner>(R.id.spinner)
        // The adapter uses the list as given, so the position of an entry equals its index in
        // dropDownList.
        val adapter: ArrayAdapter<String?> =
            ArrayAdapter<String?>(context, android.R.layout.simple_spinner_dropdown_item, dropDownList)
        // A blocked category greys out the spinner but still shows its initial selection.
        if (!isUsable(catSettingID)) {
            spinner.isEnabled = false
            spinner.isClickable = false
            spinner.isActivated = false
        }

        // The help icon is hidden by default and only shown and wired when an info text is given.
        if (infoText != null) {
            val helpImage = view.findViewById<View>(R.id.helpImage)
            helpImage.makeVisible()

            helpImage.setOnClickListener {
                showDialog(
                    this@labelWithDropdown,
                    this@SettingsActivity,
                    ContextCompat.getDrawable(this@SettingsActivity, R.drawable.ic_info_black_24dp),
                    "Information",
                    infoText
                )
            }
        }


        // The view is added before the adapter and selection are set. The spinner reference stays
        // valid either way.
        addView(view)
        spinner.adapter = adapter
        // getPosition returns -1 for a text not in the list. In that case the selection is skipped
        // and position 0 stays selected.
        initialEntry?.let {
            adapter.getPosition(it).takeIf { it != -1 }?.let { spinner.setSelection(it) }
        }

        return spinner
    }

    fun LinearLayoutCompat.labelWithSwitch(
        label: String,
        initialState: Boolean,
        catSettingID: CatSettingID? = null,
        infoText: String? = null,
        doubleCheck: Boolean = false
    ): SwitchMaterial {
        // Builds a labelled switch, optionally with an info icon and a second confirming switch,
        // then returns the switch whose state the caller should read.
        val view = View.inflate(context, R.layout.settings_label_switch, null)

        val tvLabel = view.findViewById<TextView>(R.id.tvLabel)
        tvLabel.text = label

        val switch = view.findViewById<SwitchMaterial>(R.id.switchMaterial)
        val secondSwitch = view.findViewById<SwitchMaterial>(R.id.switchMaterial2)

        // The second switch always starts unchecked, whatever the initial state of the main
        // switch.
        switch.isChecked = initialState
        secondSwitch.isChecked = false

        // When the category is not editable, the switch keeps its stored state but cannot be
        // changed.
        if (!isUsable(catSettingID)) {
            switch.isEnabled = false
            switch.isClickable = false
            switch.isActivated = false
        }

        // With doubleCheck, checking the main switch reveals the second one. None of the calls in
        // initLayoutAndSetInitialData set doubleCheck.
        if (doubleCheck) {
            switch.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    secondSwitch.makeVisible()
                }
            }
        }


        if (infoText != null) {
            val helpImage = view.findViewById<View>(R.id.helpImage)
            helpImage.makeVisible()

            helpImage.setOnClickListener {
                showDialog(
                    this@labelWithSwitch,
                    this@SettingsActivity,
                    ContextCompat.getDrawable(this@SettingsActivity, R.drawable.ic_info_black_24dp),
                    "Information",
                    infoText
                )
            }
        }

        addView(view)
        // With doubleCheck the caller gets the second switch, so the setting only counts as on
        // once it is also confirmed.
        return if (doubleCheck) secondSwitch else switch
    }

    fun LinearLayoutCompat.button(
        text: String,
        catSettingID: CatSettingID? = null,
        hint: String? = null,
        onClick: () -> Unit,
    ) {
        // Builds a button with an optional hint line. Clicks go to onClick only when the category
        // is usable.
        val view = View.inflate(context, R.layout.settings_button, null)

        val button = view.findViewById<AppCompatButton>(R.id.button)
        // A null or blank hint leaves the hint view hidden.
        if (hint.isNotNullOrBlank()) {
            val tvHint = view.findViewById<TextView>(R.id.tv_hint)
            tvHint.text = hint
            tvHint.makeVisible()
        }
        button.text = text

        // A blocked button stays clickable but only shows a not-released toast instead of running
        // onClick.
        if (!isUsable(catSettingID)) {
            button.setOnClickListener {
                runOnUiThread {
                    Toast.makeText(button.context, "Diese Einstellung ist für Sie nicht freigegeben.", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            button.setOnClickListener {
                onClick()
            }
        }

        addView(view)
    }

    /**
     * Builds the calendar section. The sync switch controls visibility and listener wiring of the
     * reminder checkboxes, and the checked boxes feed activeReminder for saveAndFinish.
     */
    private fun LinearLayoutCompat.calendarView() {
        val view = View.inflate(context, R.layout.settings_calendar_view, null)

        val btnChangeAccount = view.findViewById<Button>(R.id.btn_calendar_change_account)
        // Assigns the field that saveAndFinish reads to decide between enabling and disabling
        // calendar sync.
        checkBoxCalendarSyncActivated = view.findViewById(R.id.cb_calendar_sync_activated)
        val btnResetCalendar = view.findViewById<Button>(R.id.button_reset_calendar)
        val tvSyncAccount = view.findViewById<TextView>(R.id.textView_calendar_sync_account)

        val cs = CalendarService.getInstance()

        // CalendarServiceSelector einstellem
        btnChangeAccount.setOnClickListener {
            // Opening the calendar picker leads back into the callback registered below.
            cs.showUsersCalendars(this@SettingsActivity)
        }

        // Listener um Remindertime Checkboxes auszuwerten
        val onCheckedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            val tag = buttonView.tag.toString().toInt()
            // Debug logging of each reminder change and of the service's current list.
            Bugfender.d(getTAG(this@calendarView), "SettingsDialog#SettingsDialog: tag= $tag checked= $isChecked")
            Bugfender.d(getTAG(this@calendarView), "SettingsDialog#SettingsDialog: list=" + cs.reminderTimes)
            // The checkbox tag is parsed as an Int, so each reminder checkbox needs a numeric tag
            // or the parse throws.
            if (isChecked) {
                activeReminder.add(tag)
            } else {
                activeReminder.remove(tag)
            }
        }


        val cbZeroMin = view.findViewById<CheckBox>(R.id.cb_reminder_0_min)
        val cbFiveMin = view.findViewById<CheckBox>(R.id.cb_reminder_5_min)
        val cbFifteenMin = view.findViewById<CheckBox>(R.id.cb_reminder_15_min)
        val cbThrityMin = view.findViewById<CheckBox>(R.id.cb_reminder_30_min)
        val cbSixtyMin = view.findViewById<CheckBox>(R.id.cb_reminder_60_min)
        val llReminderCheckboxes = view.findViewById<LinearLayout>(R.id.linear_layout_reminder)

        // A calendar stored in prefs that is not currently being removed counts as set up, so its
        // state is restored on screen.
        if (cs.getCalendarFromPrefs(this@SettingsActivity) != null && !cs.isRemoving) {
            // Bereits eingerichteten Kalender samt Erinnerungen anzeigen
            checkBoxCalendarSyncActivated.isChecked = true
            llReminderCheckboxes.visibility = View.VISIBLE
            btnChangeAccount.visibility = View.VISIBLE
            btnResetCalendar.visibility = View.VISIBLE
            tvSyncAccount.text = resources.getString(R.string.calendar_synced_with, cs.activeCalendar.displayName)

            // Listeners are attached before the loop below checks boxes, so each programmatic
            // check also adds its tag to activeReminder.
            cbZeroMin.setOnCheckedChangeListener(onCheckedChangeListener)
            cbFiveMin.setOnCheckedChangeListener(onCheckedChangeListener)
            cbFifteenMin.setOnCheckedChangeListener(onCheckedChangeListener)
            cbThrityMin.setOnCheckedChangeListener(onCheckedChangeListener)
            cbSixtyMin.setOnCheckedChangeListener(onCheckedChangeListener)

            // Only the values 0, 5, 15, 30 and 60 have a checkbox; any other stored time is not
            // shown and is not added to activeReminder.
            for (reminder in cs.reminderTimes) {
                when (reminder) {
                    0 -> cbZeroMin.isChecked = true
                    5 -> cbFiveMin.isChecked = true
                    15 -> cbFifteenMin.isChecked = true
                    30 -> cbThrityMin.isChecked = true
                    60 -> cbSixtyMin.isChecked = true

                }
            }
        }

        // Registers the callback on the shared CalendarService so calendar selection results
        // update this screen.
        cs.setCalendarServiceCallback(object : CalendarService.CalendarServiceCallback {
            // A newly picked calendar shows its name and the reminder controls. Reminder boxes are
            // left as they are.
            override fun calendarSelected(calendarHelper: CalendarHelper) {
                tvSyncAccount.text = resources.getString(R.string.calendar_synced_with, calendarHelper.displayName)
                llReminderCheckboxes.visibility = View.VISIBLE
                btnChangeAccount.visibility = View.VISIBLE
            }

            // On cancel, the previously stored calendar is restored if there is one. Otherwise the
            // sync switch is turned off.
            override fun selectionCanceled() {
                // Wenn vorher bereits ein Kalender eingestellt war
                val activCalendar = cs.getCalendarFromPrefs(this@SettingsActivity)
                if (activCalendar != null) {
                    tvSyncAccount.text = resources.getString(R.string.calendar_synced_with, activCalendar.displayName)
                    llReminderCheckboxes.visibility = View.VISIBLE
                    btnChangeAccount.visibility = View.VISIBLE
                    for (reminder in cs.reminderTimes) {
                        when (reminder) {
                            0 -> cbZeroMin.isChecked = true
                            5 -> cbFiveMin.isChecked = true
                            15 -> cbFifteenMin.isChecked = true
                            30 -> cbThrityMin.isChecked = true
                            60 -> cbSixtyMin.isChecked = true
                        }
                    }
                } else {
                    // Unchecking fires the listener below, which hides the controls and clears
                    // every reminder box.
                    checkBoxCalendarSyncActivated.isChecked = false
                }

            }
        })

        // On checking, listeners are attached and the calendar permission flow starts. On
        // unchecking, everything is hidden and cleared.
        checkBoxCalendarSyncActivated.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                cbZeroMin.setOnCheckedChangeListener(onCheckedChangeListener)
                cbFiveMin.setOnCheckedChangeListener(onCheckedChangeListener)
                cbFifteenMin.setOnCheckedChangeListener(onCheckedChangeListener)
                cbThrityMin.setOnCheckedChangeListener(onCheckedChangeListener)
                cbSixtyMin.setOnCheckedChangeListener(onCheckedChangeListener)
                // Permission handling and later calendar selection continue in CalendarService.
                // Results return through the callback above.
                cs.checkCalendarPermissions(this@SettingsActivity)
            } else {
                tvSyncAccount.setText(R.string.calender_sync_not_activated)
                btnChangeAccount.visibility = View.GONE
                llReminderCheckboxes.visibility = View.GONE
                btnResetCalendar.visibility = View.GONE
                // The boxes are unchecked while their listeners are still attached, so each
                // removal also drops its tag from activeReminder before the listeners are
                // detached.
                cbZeroMin.isChecked = false
                cbFiveMin.isChecked = false
                cbFifteenMin.isChecked = false
                cbThrityMin.isChecked = false
                cbSixtyMin.isChecked = false
                cbZeroMin.setOnCheckedChangeListener(null)
                cbFiveMin.setOnCheckedChangeListener(null)
                cbFifteenMin.setOnCheckedChangeListener(null)
                cbThrityMin.setOnCheckedChangeListener(null)
                cbSixtyMin.setOnCheckedChangeListener(null)
            }
        }

        // The reset runs only after the user confirms in the dialog. Cancelling does nothing.
        btnResetCalendar.setOnClickListener {
            val context = this@SettingsActivity
            showDialog(
                this@calendarView,
                context,
                title = "Kalender zurücksetzen?",
                messageText = "Es werden alle Kalenderdaten zurückgesetzt. Dies kann einige Minuten dauern.\nWollen Sie die Zurücksetzung bestätigen?",
                positiveButtonText = "Zurücksetzen",
                negativeButtonText = "Abbrechen",
                positiveListener = { _, _ ->
                    Toast.makeText(context, "Kalender wird zurückgesetzt!", Toast.LENGTH_SHORT).show()
                    cs.resetEvents(context)
                },
                negativeListener = { _, _ -> },
            )
        }

        addView(view)
    }

    /**
     * Builds the fingerprint switch. Its behaviour depends on the value from
     * BiometricUtil.isBiometricsAvailable: 1 enables PIN encryption, 0 and -1 lock the switch with
     * an explanation, and any other value is reported.
     */
    private fun LinearLayoutCompat.fingerprintView() {
        val view = View.inflate(context, R.layout.settings_fingerprint_view, null)

        val switch = view.findViewById<SwitchMaterial>(R.id.swFingerprint)
        val tvInfo = view.findViewById<TextView>(R.id.tvFingerprint)
        switch.isChecked = SettingsService.getSettings().fingerprint

        //Initialisiere OnClickListener für die Checkbox
        when (BiometricUtil.isBiometricsAvailable(this@SettingsActivity)) {
            // Biometrie verfügbar
            1 -> {
                // Turning the switch on asks for a PIN and stores the fingerprint flag only after
                // the PIN was encrypted. Turning it off deletes the biometric data.
                switch.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                    // Wenn die Checkbox aktiviert wurde, dann...
                    if (isChecked) {
                        // A null PIN means the dialog was dismissed without input, so the switch
                        // is reset on the UI thread.
                        RequestPinDialog(this@SettingsActivity, callback = { pin ->
                            if (pin == null) {
                                runOnUiThread { switch.isChecked = false }
                            } else {
                                // ... verschlüssele die PIN
                                BiometricUtil.encryptData(this@SettingsActivity, dataToEncrypt = pin) { success, errorMessage ->
                                    if (success) {
                                        // und speicher es...
                                        SettingsService.getSettings().fingerprint = true
                                        // Saves immediately, independent of the done button.
                                        SettingsService.save()
                                    } else {
                                        // oder es ist halt so
                                        switch.isChecked = false
                                        // Shows the error message from encryptData, or a generic
                                        // text when it is null.
                                        this@SettingsActivity.showToastOnMainThread(errorMessage ?: "Ein Fehler ist aufgetreten")
                                    }
                                }
                            }
                        }).show()
                    } else {
                        // ... entferne den Schlüssel & altdaten
                        BiometricUtil.deleteBiometrics(this@SettingsActivity)
                        // Clears the flag and saves right away after deleting the stored biometric
                        // data.
                        SettingsService.getSettings().fingerprint = false
                        SettingsService.save()
                    }
                }
            }
            // Keine Biometrie registriert
            0 -> {
                // No biometrics enrolled, so the switch is unchecked, not clickable, and the info
                // text explains why.
                switch.isActivated = false
                switch.isClickable = false
                switch.isChecked = false
                tvInfo.text = getString(R.string.fingerprint_not_registered)
            }
            // Biometrie nicht verfügbar
            -1 -> {
                // The device offers no biometrics, so the switch is locked the same way with a
                // different text.
                switch.isActivated = false
                switch.isClickable = false
                switch.isChecked = false
                tvInfo.text = getString(R.string.fingeprint_not_available)
            }
            else -> {
                // An unexpected return value is only reported. The switch keeps its initial state
                // without a listener.
                Bugfender.sendIssue(getTAG(this@fingerprintView), "SettingsDialog#initFingerprint - default case")
            }
        }

        addView(view)
    }

    /**
     * Inflates a group, attaches it to the receiver, then returns its inner container with the id
     * root after adding a headline label to it, so later controls appear under that headline.
     */
    private fun LinearLayoutCompat.createGroup(label: String): LinearLayoutCompat {
        val view = View.inflate(context, R.layout.settings_group, null)
        addView(view)
        return view.findViewById<LinearLayoutCompat>(R.id.root).apply {
            label(label)
        }
    }
    //-----------------------------------------------------------------------

    private infix fun <T> Set<T>.difference(otherSet: Set<T>): Set<T> =
        filter { !otherSet.contains(it) && it != null }.toSet()

    /**
     * Returns whether a category may be edited. Null means no restriction. Otherwise the first
     * editableSettings entry with the same catId decides, and a missing entry also counts as
     * editable. For example, a category whose entry maps to false yields false.
     */
    private fun isUsable(catSettingID: CatSettingID?): Boolean {
        if (catSettingID == null) return true
        val s = SettingsService.getSettings()
        return s.editableSettings.entries.firstOrNull { it.key.catId == catSettingID.catId }?.value ?: true
    }
}
