/*
 * Runs an order through its process configuration, showing one view step at a time in a single
 * container. onCreate looks up the order from the "orderId" extra and loads its process
 * configuration. It then builds a RootStepManager from the positive or negative steps, as chosen
 * by the "positive" extra, and asks it for the first step. The forward and back buttons ask the
 * manager for the next or previous step. handleForwardResult and handleBackwardResult turn each
 * StepResult into an animated view swap, a dialog, a retry or, when no step is left, finishOrder.
 * For camera, file picker, plugin and Q4 calls, a public method registers a one-shot observer on a
 * LiveData and then launches a registered launcher, whose callback posts into that LiveData.
 * rootStepManger, finishingOrder and informationForCalledIntent are state shared across these
 * paths.
 */
package de.norlerex.dev.wfc.processconfig.ui

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.animation.Animation
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.MutableLiveData

import bayern.kickner.kotlin_extensions_android.startActivity

import com.bugfender.sdk.Bugfender

import de.norlerex.R
import de.norlerex.dev.wfc.enums.DocumentType
import de.norlerex.dev.wfc.gui.activities.OrdersActivity
import de.norlerex.dev.wfc.gui.activities.SimpleMenuActivity
import de.norlerex.dev.wfc.gui.components.OptoComponent
import de.norlerex.dev.wfc.gui.components.util.OptoType
import de.norlerex.dev.wfc.gui.components.util.OptoUtils
import de.norlerex.dev.wfc.gui.dialogs.LoadingDialog
import de.norlerex.dev.wfc.gui.dialogs.OrderSummaryDialog
import de.norlerex.dev.wfc.gui.other.FilePicker
import de.norlerex.dev.wfc.intents.MeterReadingIntent
import de.norlerex.dev.wfc.kotlin.TranslationAnimationType
import de.norlerex.dev.wfc.kotlin.OrderFinished
import de.norlerex.dev.wfc.kotlin.Workaround
import de.norlerex.dev.wfc.kotlin.createTranslateAnimation
import de.norlerex.dev.wfc.kotlin.vibrate
import de.norlerex.dev.wfc.kotlin.hideKeyboard
import de.norlerex.dev.wfc.kotlin.hide
import de.norlerex.dev.wfc.kotlin.visible
import de.norlerex.dev.wfc.kotlin.checkIfPackageIsInstalled
import de.norlerex.dev.wfc.kotlin.observeNonNullOnce
import de.norlerex.dev.wfc.kotlin.getScaledImage
import de.norlerex.dev.wfc.kotlin.checkAndCopyFile
import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.model.persistance.ImageData
import de.norlerex.dev.wfc.other.DataBackup
import de.norlerex.dev.wfc.other.ResultOf
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.plugins.device.DeviceModulCaller
import de.norlerex.dev.wfc.processconfig.OrderRemovedException
import de.norlerex.dev.wfc.processconfig.component.ValidationResult
import de.norlerex.dev.wfc.processconfig.manager.ActiveOrderManager
import de.norlerex.dev.wfc.processconfig.manager.DBHelper
import de.norlerex.dev.wfc.processconfig.manager.ProzKonManager
import de.norlerex.dev.wfc.processconfig.manager.RootStepManager
import de.norlerex.dev.wfc.processconfig.manager.StepResult
import de.norlerex.dev.wfc.processconfig.model.isSubStep
import de.norlerex.dev.wfc.processconfig.model.ViewStep
import de.norlerex.dev.wfc.services.ImageDataService
import de.norlerex.dev.wfc.services.LoginService
import de.norlerex.dev.wfc.services.OrderDataService
import de.norlerex.dev.wfc.services.SettingsService
import de.norlerex.dev.wfc.services.SyncService
import de.norlerex.dev.wfc.services.collectSystemData
import de.norlerex.dev.wfc.services.showDialog
import de.norlerex.dev.wfc.services.showDialogWithTimer
import de.norlerex.dev.wfc.services.showErrorDialogJ
import de.norlerex.dev.wfc.services.printer.PrinterService

import java.io.File
import java.io.IOException
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotnexlib.toGerman

/**
 * Eine Activity, die einen Auftrag anhand der Prozesskonfiguration (PC) Step für Step abarbeitet.
 *
 * Je nach Positiv- oder Negativ-Fall wird der passende Root-Step der PC geladen und im [RootStepManager] verwaltet.
 * ViewSteps liefern eine View, die von dieser Activity angezeigt wird.
 *
 * Über den Vorwärts- bzw. Rückwärts-Button wird jeweils der nächste bzw. vorherige ViewStep berechnet und dargestellt.
 * Gibt es keinen weiteren Step mehr, wird der Auftrag abgeschlossen.
 */
class ProcessConfigurationActivityV2: SimpleMenuActivity(), DeviceModulCaller {
    /**
     * Shown at the start of onCreate and hidden at its end and again in onDestroy, so it must be
     * assigned before any early return.
     */
    private lateinit var loading: LoadingDialog
    private lateinit var llContainer: LinearLayout
    private lateinit var nextButton: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var previousButton: Button
    private lateinit var tvHeadline: TextView
    /**
     * Assigned only when both the order and its process configuration are found; onCreate can
     * return before that, which is why cancel, onPause and the critical-error path check
     * isInitialized first.
     */
    lateinit var rootStepManger: RootStepManager
    /**
     * Read from the "positive" extra, which defaults to true; it picks the positive or negative
     * step list and the wording and buttons of the cancel dialog.
     */
    private var positiveCase: Boolean? = null

    //Wird gesetzt, wenn die Activity nach dem Beenden durch das System neu erstellt wurde
    private var activityWasPaused = false

    /**
     * Links the camera callback to the observer set up in takePictureAndGetResult; true means
     * every matching temp photo was scaled and stored.
     */
    private val takePictureLiveData = MutableLiveData<Boolean>()

    //Camera
    private val takePictureLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) {
        // The order is read from the manager when the result arrives, not taken from the caller of
        // takePictureAndGetResult.
        val currentOrder = rootStepManger.stack.order
        val externalFilesDir = requireNotNull(getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        val files = externalFilesDir.listFiles()
        if(files != null) {
            // Matches the names built in takePictureAndGetResult,
            // "<orderNo>_<type>_<identifier>_<timestamp>_TMP.jpg", limited to files that start
            // with this order's number.
            val tmpFiles = files.filter { file -> file.nameWithoutExtension.endsWith("TMP") }
            val tmpFilesForOrder = tmpFiles.filter { file -> file.name.startsWith(currentOrder.no) }
            if(!it) {
                //Abgebrochene Aufnahme: leere Temp-Files entfernen, nichts verarbeiten
                tmpFilesForOrder.filter { file -> file.length() == 0L }.forEach { file -> file.delete() }
                takePictureLiveData.value = false
                return@registerForActivityResult
            }
            tmpFilesForOrder.forEach { file ->
                val nameWithoutTempExtension = file.nameWithoutExtension.replace("_TMP", "")
                val scaledImage = file.getScaledImage(
                    context = this,
                    pathToFolder = externalFilesDir,
                    filename = nameWithoutTempExtension
                )
                // If no scaled file exists, the temp file is deleted so it is not retried on the
                // next capture, and failure is reported.
                if(!scaledImage.exists()) {
                    Bugfender.e(TAG, "Foto konnte nicht skaliert werden. Bild kann nicht gespeichert werden. -> $nameWithoutTempExtension")
                    file.delete()
                    takePictureLiveData.value = false
                    return@registerForActivityResult
                }
                // Takes the first entry, in declaration order, whose name occurs anywhere in the
                // file name.
                val docType = DocumentType.entries.firstOrNull { nameWithoutTempExtension.contains(it.name) }

                if(docType == null) {
                    val msg = "DocumentType in Temp-Foto nicht gefunden. Bild kann nicht gespeichert werden. -> $nameWithoutTempExtension"
                    Bugfender.e(TAG, msg)
                    return@registerForActivityResult
                }
                // Example: for "A12_<type>_7_<stamp>", the text after the type is "_7_<stamp>",
                // which splits into "", "7" and "<stamp>", so the identifier is "7". An identifier
                // that itself contains an underscore is cut at its first underscore.
                val identifier = nameWithoutTempExtension.substringAfter(docType.name).split("_").getOrNull(1)
                if(identifier == null) {
                    val msg = "Identifier in Temp-Foto nicht gefunden. Bild kann nicht gespeichert werden. -> $nameWithoutTempExtension"
                    Bugfender.e(TAG, msg)
                    return@registerForActivityResult
                }

                //Speicher Info in DB
                val imageData = ImageData(currentOrder.id, identifier, scaledImage.absolutePath, docType)

                // The temp file is deleted only after the row is inserted, so a failure before
                // this point leaves it for a later pass.
                ImageDataService.getInstance().insert(imageData)
                file.delete() //Lösche Temp-File
                Bugfender.i(TAG, "Aufgenommenes Bild erfolgreich verarbeitet: ${currentOrder.no}, identifier=$identifier, docType=${docType.name}")
            }
            // This is set only when listFiles() returned a directory listing. A cancelled capture
            // returns earlier with false, so the observer in takePictureAndGetResult reports failure.
            takePictureLiveData.value = it
        }
    }

    //Datei aus Memory
    private val selectPictureLiveData = MutableLiveData<ImageData>()
    /**
     * The FilePicker context needed to handle the picker result; onSaveInstanceState saves it so
     * it survives recreation of the activity.
     */
    private var informationForCalledIntent: Serializable? = null
    /**
     * Kept so that the cancel or failure path can still tell the caller after the observer is
     * removed.
     */
    private var onSelectFileResult: ((ImageData?) -> Unit)? = null

    /**
     * handleFileSelectionCallback copies the file and stores it. On null, the pending observer is
     * removed so it cannot fire on a later pick. The stored callback is then cleared before it is
     * called, so it runs once with null.
     */
    private val selectPictureLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) {
        val imageData = handleFileSelectionCallback(it)
        if(imageData == null) {
            selectPictureLiveData.removeObservers(this)
            val callback = onSelectFileResult
            onSelectFileResult = null
            callback?.invoke(null)
            return@registerForActivityResult
        }
        selectPictureLiveData.value = imageData
    }

    private val wfmPluginLiveData = MutableLiveData<ActivityResult>()
    /**
     * OptoUtils handles the result for the current order before the raw result is posted for the
     * observer from callWfmPlugin. The result counts as successful only with RESULT_OK and a data
     * intent; missing data is replaced by an empty Intent.
     */
    val callWfmPlugin = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val wfmPluginResult = OptoComponent.OptoResult(
            successful = it.resultCode == RESULT_OK && it.data != null,
            intent = it.data ?: Intent()
        )
        OptoUtils.handleOptoIntentResult(this, wfmPluginResult, rootStepManger.stack.order)
        wfmPluginLiveData.value = it
    }

    private val q4ModulLiveData = MutableLiveData<ActivityResult>()
    val callq4Modul = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // After the process was killed and restored, the log notes that the returned data cannot
        // be used; the result is posted either way.
        val info = "Verarbeite Q4Modul-Aufruf. ${if(activityWasPaused) "Daten können nicht verarbeitet werden, da die App abgeschossen wurde." else ""}"
        Bugfender.i(TAG, info)
        q4ModulLiveData.value = it
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_process_configuration_v2)
        loading = LoadingDialog(this).show()
        llContainer = findViewById(R.id.llContainer)
        nextButton = findViewById(R.id.next_button)
        progressBar = findViewById(R.id.progresssss)
        previousButton = findViewById(R.id.previous_button)
        tvHeadline = findViewById(R.id.tv_description)
        initBasicDarkMode()

        // Only a restored bundle carries "paused", because onSaveInstanceState always writes true,
        // so a fresh start yields false.
        activityWasPaused = savedInstanceState?.getBoolean("paused", false) ?: false
        informationForCalledIntent = savedInstanceState?.getSerializable("informationForCalledIntent")
        positiveCase = intent.getBooleanExtra("positive", true)
        // A missing extra gives -1, which goes into the lookup below like any other id.
        val orderId = intent.getIntExtra("orderId", -1)
        LoginService.getInstance().getLoginSafe(this)

        // After a restore from process death, a timed notice is shown. Its callback calls
        // cancel(false), which keeps the data and, since activityWasPaused is set, reopens
        // OrdersActivity with the order number.
        if(activityWasPaused) {
            Bugfender.e(TAG, "App wurde wieder vom System abgeschossen zefix.")
            showDialogWithTimer(
                this,
                title = "Hinweis",
                message = """Die App wurde, während sie im Hintergrund war, vom Betriebssystem beendet.
                    |Alle bisherigen Änderungen wurden gespeichert. Bitte starten Sie den Auftrag erneut und navigieren Sie zur zuletzt verwendeten Ansicht und setzen dort Ihre Bearbeitung fort.
                    |
                    |Wie kann das passieren? Ist die App zu lange im Hintergrund, kann das Betriebssystem die WFM zwangsbeenden. Versuchen Sie daher die Aktivitäten außerhalb der App möglichst kurz zu halten und keine anderen Apps während der Auftragsbearbeitung zu verwenden.
                    |Wir arbeiten an einer besseren Lösung.""".trimMargin()
            ) {
                cancel(false)
            }
        }

        // No order means no manager is built; the error is only logged, not sent as a crash, and
        // onCreate stops here.
        val order = OrderDataService.getOrderByOrderId(orderId)
        if(order == null) {
            val msg = "Auftrag nicht gefunden. Wurde zwischenzeitlich entzogen. OrderID $orderId.\n\n${collectSystemData()}"
            showErrorDialogAndFinishBeforeAnythingCouldHappen(msg, false)
            return
        } else {
            // A missing configuration uses the default sendCrash of true, so it is reported as a
            // crash.
            val processConfig = DBHelper.getPcForOrder(order)
            if(processConfig != null) {
                // Set before the manager is built and cleared again in finishOrder and onDestroy.
                ActiveOrderManager.activeOrder = order
                rootStepManger = RootStepManager(
                    steps = if(positiveCase == true) processConfig.positive else processConfig.negative,
                    activity = this,
                    order = order
                )
            } else {
                showErrorDialogAndFinishBeforeAnythingCouldHappen("Für diesen Auftrag existiert keine lokale PC. Bitte synchronisieren Sie die Daten erneut. Sollte das Problem bestehen bleiben, kontaktieren Sie den Support mit einem Screenshot dieser Meldung.\n\n${collectSystemData(order)}")
                return
            }
        }

        initButtons()
        loadFirstStep() //Lade ersten Step. Diser triggert implizit alles weitere
        // The menu is set up after the first step is loaded, so a failing first step has already
        // shown its error dialog.
        initMenu()
        loading.hide()
    }

    private fun initBasicDarkMode() {
        // Only switches to dark colors; with the setting off, the layout's own colors stay.
        val isDarkModeOn = SettingsService.getSettings().useDarkMode
        if(isDarkModeOn) {
            findViewById<RelativeLayout>(R.id.form_container).setBackgroundColor(Color.BLACK)
            tvHeadline.setTextColor(Color.LTGRAY)
        }
    }

    private fun initButtons() {
        // Both listeners share this timestamp, so a click on either button within 250 ms of the
        // last accepted click is ignored. Example: an accepted click at t=1000 makes
        // 1000+250=1250, so a click at 1200 is dropped and one at 1300 goes through. Since it
        // starts at setup time, clicks in the first 250 ms are dropped too.
        var lastClick = System.currentTimeMillis()

        //VORWÄRTS
        nextButton.setOnClickListener {
            try {
                vibrate(overridePreviousPattern = 0)
                hideKeyboard(this)
                // Blocks navigation while the summary dialog is open or the order is being
                // finished.
                if(finishingOrder) return@setOnClickListener

                if(lastClick + 250 > System.currentTimeMillis()) {
                    return@setOnClickListener
                } else {
                    // The button stays disabled while the step is computed; the finally block
                    // turns it on again on every path, early returns included.
                    nextButton.isEnabled = false
                    lastClick = System.currentTimeMillis()
                }

                // Passes true here, whereas the first load and the retry after
                // NoNextChildStepFound pass false.
                val stepResult = rootStepManger.getNextFormStep(this, rootStepManger.stack, true)
                handleForwardResult(stepResult)
            } catch (e: Exception) {
                val msg = getString(R.string.pc_work_error_msg, collectSystemData(rootStepManger.order) + " (Vor)")
                showCriticalErrorDeleteDataAndFinish(msg, e)
            } finally {
                nextButton.isEnabled = true
            }
        }

        //RÜCKWÄRTS
        previousButton.setOnClickListener {
            try {
                vibrate(overridePreviousPattern = 1)
                hideKeyboard(this)

                // Same guard and debounce as the forward button, using the shared timestamp.
                if(finishingOrder) return@setOnClickListener
                if(lastClick + 250 > System.currentTimeMillis()) {
                    return@setOnClickListener
                } else {
                    previousButton.isEnabled = false
                    lastClick = System.currentTimeMillis()
                }
                val stepResult = rootStepManger.getPreviousFormStep(this, rootStepManger.stack)
                handleBackwardResult(stepResult)
            } catch (e: Exception) {
                // The "(Zurück)" suffix marks the backward direction in the report.
                val msg = getString(R.string.pc_work_error_msg, collectSystemData(rootStepManger.order) + " (Zurück)")
                showCriticalErrorDeleteDataAndFinish(msg, e)
            } finally {
                previousButton.isEnabled = true
            }
        }
    }

    /**
     * Maps a forward StepResult to an action. Success swaps the view, NoNextStepFound finishes the
     * order and NoNextChildStepFound asks again with false until another result comes. Validation
     * and data errors show dialogs, and BackwardsNotAllowed is only logged.
     */
    private fun handleForwardResult(stepResult: StepResult) {
        if(stepResult == StepResult.NoNextStepFound) {
            finishOrder()
        } else if(stepResult is StepResult.Success) {
            val screenAnimationIn = createTranslateAnimation(TranslationAnimationType.FadeInRTL)
            // The current view slides out first and the new step is loaded when that animation
            // ends; with an empty container, as on the first step, it loads at once.
            if(llContainer.childCount > 0) {
                if(llContainer.childCount > 1) Bugfender.w(stepResult.TAG, "Wie kann es mehr als ein Child geben??")
                val screenAnimationOut = createTranslateAnimation(TranslationAnimationType.FadeOutRTL) {
                    clearAndLoadNextViewStep(stepResult.value, screenAnimationIn)
                }
                llContainer.getChildAt(0).startAnimation(screenAnimationOut)
            } else clearAndLoadNextViewStep(stepResult.value, screenAnimationIn)
        } else if(stepResult is StepResult.ValidationError) {
            when(val validationResult = stepResult.validationResult) {
                is ValidationResult.Failed -> stepResult.showDialog(this, R.string.validation, validationResult.msg)
                ValidationResult.FailedSilent -> { /* passiert nichts */}
                ValidationResult.Success -> { /* passiert nichts */}
            }
        } else if(stepResult == StepResult.RetrieveDataError) {
            stepResult.showErrorDialogJ(this, message = R.string.retrieving_data_error_msg, headline = R.string.retrievingData)
        } else if(stepResult == StepResult.BackwardsNotAllowed) {
            Bugfender.e(stepResult.TAG, "Im Vorwärts-Schritt darf diese Meldung nicht erscheinen! $stepResult")
        } else if(stepResult == StepResult.NoNextChildStepFound) {
            val stepResult2 = rootStepManger.getNextFormStep(this, rootStepManger.stack, false) //Von denselben Step noch einen vorwärts, bitte
            handleForwardResult(stepResult2)
        } else if(stepResult == StepResult.DoNothing) {
            //Nichts zu tun
        }
    }

    /**
     * A step whose getView returns null is skipped by computing the next step right away, which
     * can recurse over several steps. Button text, headline and back button change only when a
     * view is actually shown.
     */
    private fun clearAndLoadNextViewStep(viewStep: ViewStep, animation: Animation) {
        llContainer.removeAllViews()
        val view = viewStep.getView(this)
        if(view != null) {
            view.startAnimation(animation)
            llContainer.addView(view)
        } else {
            handleForwardResult(rootStepManger.getNextFormStep(this, rootStepManger.stack, true))
            return
        }

        nextButton.text = viewStep.getTitleForNextButton()
        tvHeadline.text = viewStep.getHeadline()
        manageBackButton(viewStep)
    }

    /**
     * The backward mirror of clearAndLoadNextViewStep; a step without a view is skipped backwards.
     */
    private fun clearAndLoadPreviousViewStep(viewStep: ViewStep, animation: Animation) {
        llContainer.removeAllViews()
        val view = viewStep.getView(this)
        if(view != null) {
            view.startAnimation(animation)
            llContainer.addView(view)
        } else {
            handleBackwardResult(rootStepManger.getPreviousFormStep(this, rootStepManger.stack))
            return
        }

        nextButton.text = viewStep.getTitleForNextButton()
        tvHeadline.text = viewStep.getHeadline()
        manageBackButton(viewStep)
    }

    private fun handleBackwardResult(stepResult: StepResult) {
        // Nothing lies before the current step, so the back button is hidden and the view stays as
        // it is.
        if(stepResult == StepResult.NoNextStepFound)  {
            hide(previousButton)
        } else if(stepResult is StepResult.Success) {
            val screenAnimationIn = createTranslateAnimation(TranslationAnimationType.FadeInLTR)
            if(llContainer.childCount > 0) {
                if(llContainer.childCount > 1) Bugfender.w(stepResult.TAG, "Wie kann es mehr als ein Child geben??")
                val screenAnimationOut = createTranslateAnimation(TranslationAnimationType.FadeOutLTR) {
                    clearAndLoadPreviousViewStep(stepResult.value, screenAnimationIn)
                }
                llContainer.getChildAt(0).startAnimation(screenAnimationOut)
            } else clearAndLoadPreviousViewStep(stepResult.value, screenAnimationIn)
        } else if(stepResult is StepResult.ValidationError) {
            when(val validationResult = stepResult.validationResult) {
                is ValidationResult.Failed -> stepResult.showDialog(this, R.string.validation, validationResult.msg)
                ValidationResult.FailedSilent -> { /* passiert nichts */}
                ValidationResult.Success -> { /* passiert nichts */}
            }
        } else if(stepResult == StepResult.RetrieveDataError) {
            stepResult.showErrorDialogJ(this, message = R.string.retrieving_data_error_msg, headline = R.string.retrievingData)
        } else if(stepResult == StepResult.BackwardsNotAllowed) {
            // Unlike the forward path, the user is told that going back is not allowed here.
            showBackwardsErrorMsg()
        } else if(stepResult == StepResult.NoNextChildStepFound) {
            val stepResult2 = rootStepManger.getPreviousFormStep(this, rootStepManger.stack) //Von denselben Step noch einen Rückwärts, bitte
            handleBackwardResult(stepResult2)
        } else if(stepResult == StepResult.DoNothing) {
            //Nichts zu tun
        }
    }

    /**
     * The back button shows only when the current step is neither the first step ever displayed
     * nor the first view step on the stack.
     */
    private fun manageBackButton(currentViewStep: ViewStep) {
        val isFirstDisplayedStep = rootStepManger.firstDisplayedStep == currentViewStep
        val isFirstViewStepOnStack = rootStepManger.isFirstStep()
        if(!isFirstDisplayedStep && !isFirstViewStepOnStack) visible(previousButton)
        else hide(previousButton)
    }

    private fun loadFirstStep() {
        try {
            // Called with false, the same flag as the child-step retry.
            val initialResult = rootStepManger.getNextFormStep(this, rootStepManger.stack, false)
            // firstDisplayedStep is recorded only for a successful, non-sub step, and
            // manageBackButton uses it to hide the back button on that step.
            if(initialResult is StepResult.Success && !isSubStep(this, initialResult.value)) {
                rootStepManger.firstDisplayedStep = initialResult.value
            }
            handleForwardResult(initialResult)
        } catch (e: Exception) {
            val msg = getString(R.string.pc_work_error_msg, collectSystemData(rootStepManger.order) + " (Startup)")
            showCriticalErrorDeleteDataAndFinish(msg, e)
        }
    }

    private fun showBackwardsErrorMsg() {
        showErrorDialogJ(
            this,
            headline = getString(R.string.action_not_allowed),
            message = getString(R.string.backwards_not_allowed_msg)
        )
    }

    fun triggerNextStepButton(): Boolean {
        // callOnClick runs the listener synchronously, including its debounce and finishingOrder
        // guard, so a trigger within 250 ms of a click is dropped; it returns true when a listener
        // is attached.
        return nextButton.callOnClick()
    }

    fun triggerPreviousButton(): Boolean {
        return previousButton.callOnClick()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Always true, so the flag read in onCreate marks any recreation from a saved state.
        outState.putBoolean("paused", true)
        outState.putSerializable("informationForCalledIntent", informationForCalledIntent)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.process_config_activity_menu, menu)
        return true
    }

    /**
     * Returns true for every item, including those passed on to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.cancel -> showCancelDialog()
            else -> super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Asks twice. After the first confirmation, the positive case offers a neutral keep-data
     * choice that calls cancel(false), while the negative case's neutral button has no action and
     * just closes. In both cases the positive button calls cancel(true) and deletes the data.
     */
    private fun showCancelDialog() {
        showErrorDialogJ(
            this,
            headline = R.string.cancel,
            message = R.string.process_cancel_message_primary,
            showCancelButton = true,
            okButtonClicked = { dialog, i ->
                val messageRes = if(positiveCase == true) R.string.process_cancel_message_reset else R.string.process_cancel_message_reset_no_joice
                val neutralButtonRes = if(positiveCase == true) R.string.process_keep_data else R.string.cancel //Behalte Daten ODER Abbruch
                val neutralButtonEvent: ((DialogInterface, Int) -> Unit)? = if(positiveCase == true) { _, _ -> cancel(false) } else null

                showDialog(
                    this,
                    headline = R.string.cancel,
                    message = messageRes,
                    showCancelButton = true,
                    neutralButtonText = neutralButtonRes,
                    neutralButtonEvent = neutralButtonEvent,
                    positiveButtonText = R.string.process_reset_data,
                    positiveButtonEvent = {_, _ -> cancel(true)}
                )
            },
            cancelButtonClicked = { _, _ -> }
        )
    }

    /**
     * Works even when no manager exists, passing a null order on to ProzKonManager.
     */
    fun cancel(deleteData: Boolean) {
        Bugfender.i(TAG, "Auftrag wird abgebrochen. Daten werden gelöscht: ${deleteData.toGerman()}")
        val order = if(::rootStepManger.isInitialized) rootStepManger.order else null
        ProzKonManager.cancelProcess(order, deleteData, this)
        // After a process-death restore, the order list is opened first because no earlier screen
        // is there to return to.
        if(activityWasPaused) startActivity(this, OrdersActivity::class.java, false) { putExtra("orderNo", order?.no) }
        finish()
    }

    /**
     * Set by finishOrder and reset only when the summary dialog is cancelled.
     */
    private var finishingOrder = false

    /**
     * On the first call with the summary setting on, it only shows the summary and returns;
     * continuing calls it again with true. Cancelling clears the flag and goes back one step
     * through the previous button, which is subject to the debounce. The closing steps run in a
     * fixed order: device dates, backup, workarounds, finish hooks, sync, then clearing the active
     * order.
     */
    private fun finishOrder(summaryDisplayed: Boolean = false) {
        finishingOrder = true
        val order = rootStepManger.stack.order
        if(!summaryDisplayed && SettingsService.getSettings().isShowOrderSummary) {
            OrderSummaryDialog(
                order = order,
                continueBtn = { finishOrder(true) },
                cancelBtn = {
                    finishingOrder = false
                    previousButton.callOnClick() //Zurück zum vorherigen Step
                }
            ).show(this)
            return
        }
        order.setDateToDevices()
        DataBackup.backupOrder(order, this)
        Workaround.runRequiredWorkaroundsAfterOrderFinished(order, this)
        OrderFinished.doThisOnOrderFinish(this, order)
        SyncService.getInstance().syncOrder(order)

        Bugfender.i(TAG, "Auftrag ist abgeschlossen: ${order.no} (Positiv-Step: ${this.positiveCase?.toGerman()})")
        ActiveOrderManager.clearActiveOrder()
        finish()
    }

    /**
     * Used when onCreate cannot build a manager. sendCrash selects a crash report or a plain error
     * log, and the button finishes the activity and cancels without deleting data.
     */
    private fun showErrorDialogAndFinishBeforeAnythingCouldHappen(msg: String, sendCrash: Boolean = true) {
        if(sendCrash) Bugfender.sendCrash(TAG, "$msg") else Bugfender.e(TAG, "$msg")
        showDialog(
            this,
            null,
            "Fehler",
            msg,
            neutralButtonText = "Beenden",
            neutralButtonEvent = { _, _ ->
                finish()
                cancel(false)
            }
        )
    }

    private fun showCriticalErrorDeleteDataAndFinish(messageToShow: String, e: Exception) {
        var msgForConsole = messageToShow
        // A removed order is logged as information and gets a fixed user message; every other
        // exception is sent as a crash with its stack trace.
        if(e is OrderRemovedException) {
            Bugfender.i(TAG, "Auftrag entzogen -> ${e.message}")
            msgForConsole = "Der Auftrag wurde dem Gerät entzogen. Eine weitere Bearbeitung ist nicht mehr möglich."
        } else {
            Bugfender.sendCrash(TAG, msgForConsole + "\n" + e.stackTraceToString())
        }
        // Data is kept only when the exception message contains "OutOfBound", in any case, as in
        // "Index OutOfBounds"; a null message gives true and the data is deleted.
        val deleteData = e.message?.contains("OutOfBound", ignoreCase = true) != true
        // When the timed dialog ends, the process is cancelled with that flag and the activity
        // finishes.
        showDialogWithTimer(this, getString(R.string.pc_work_error_headline), "$msgForConsole\nException: ${e.message}") {
            ProzKonManager.cancelProcess(if(::rootStepManger.isInitialized) rootStepManger.order else null, deleteData, this)
            finish()
        }
    }

    /**
     * Der [onResult] wird nach Erfolg oder auch Fehler getriggert.
     */
    fun takePictureAndGetResult(order: Order, identifier: String, documentType: DocumentType, uniqueIdentifier: String = "", onResult: (success: Boolean, imageData: ImageData?) -> Unit) {
        Bugfender.i(TAG, "Starte Foto-Aufnahme...")
        val mediaStorageDir = requireNotNull(getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        val orderNo = order.no
        // The timestamp goes down to milliseconds, so repeated captures for the same order, type
        // and identifier get distinct names.
        val timeStamp = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.GERMANY).format(Date())
        val tempImageFileName = "${orderNo}_${documentType}_${identifier}_${timeStamp}"
        val photoFile: File = File(mediaStorageDir, "${tempImageFileName}_TMP.jpg")
        photoFile.createNewFile()

        val photoURI = FileProvider.getUriForFile(
            this,
            "de.idesia.wfm.fileprovider",
            photoFile
        )

        observeNonNullOnce(takePictureLiveData, this) {
            if(it) {
                val imageData = ImageData(order.id, identifier, File(mediaStorageDir, (photoFile.name.replace("_TMP", ""))).absolutePath, documentType)
                onResult(true, imageData)
            } else onResult(false, null)
        }

        takePictureLauncher.launch(photoURI)
    }

    /**
     * Der [onResult] wird nach Erfolg oder auch Fehler getriggert.
     */
    fun selectFileAndGetResult(order: Order, identifier: String, documentType: DocumentType, picturesOnly: Boolean, id: Int, onResult: (imageData: ImageData?) -> Unit) {
        Bugfender.i(TAG, "Starte Datei-Auswahl...")
        informationForCalledIntent = FilePicker(documentType, identifier, id) //Wird für die Verarbeitung des Ergebnisses gemerkt
        onSelectFileResult = onResult

        observeNonNullOnce(selectPictureLiveData, this) {
            try {
                onResult(it)
            } catch (e: Exception) {
                showDialog(this, R.string.error, "Fehler beim Kopieren der Datei. Fehler: ${e.message}")
                Bugfender.e(TAG, Log.getStackTraceString(e))
                onResult(null)
            }
        }

        selectPictureLauncher.launch(if(picturesOnly) "image/*" else "*/*")
    }

    @Throws(IOException::class)
    fun callWfmPlugin(meterReadingIntent: MeterReadingIntent, optoType: OptoType, device: Device, order: Order, onResult: (resultOf: ResultOf<OptoComponent.OptoResult>) -> Unit) {
        if(!checkIfPackageIsInstalled(this, "de.artisit.turasplugin")) {
            onResult(ResultOf.Failure("WFM-Plugin ist nicht installiert."))
            return
        }

        Bugfender.i(TAG, "Starte Plugin für ${optoType.name}")
        OptoUtils.createTempFile(this, optoType, device, order)
        observeNonNullOnce(wfmPluginLiveData, this) {
            if(it.data == null) {
                onResult(ResultOf.Failure("Ungültige Antwort. Keine Daten empfangen!"))
            } else {
                val result = OptoComponent.OptoResult(
                    successful = it.resultCode == RESULT_OK && it.data != null,
                    intent = it.data ?: Intent()
                )
                onResult(ResultOf.Success(result))
            }
        }

        callWfmPlugin.launch(meterReadingIntent)
    }

    /**
     * onResult gets null when no activity is found for the Q4 component, true for RESULT_OK and
     * false otherwise. The observer is registered before launch and removed again on that null
     * path.
     */
    override fun callQ4Modul(onResult: (success: Boolean?) -> Unit) {
        Bugfender.i(TAG, "Q4Modul gestartet...")
        observeNonNullOnce(q4ModulLiveData, this) {
            val success = it.resultCode == RESULT_OK
            onResult(success)
        }
        try {
            val q4Intent = Intent().apply {
                component = ComponentName("device.Q4modulDiscovergy", "device.Q4modul.StartModul")
                putExtra("Q4Mode", "PUBLIC_DOCUMENT")
            }
            callq4Modul.launch(q4Intent)
        } catch(e: ActivityNotFoundException) {
            //Auf diesem Gerät ist kein q4Modul verfügbar
            q4ModulLiveData.removeObservers(this)
            onResult(null)
        }
    }

    override fun onDestroy() {
        loading.hide()
        // Runs on every destroy, including recreation after a configuration change.
        ActiveOrderManager.clearActiveOrder()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        try {
            // Saves the order's progress on every pause; before the manager exists there is
            // nothing to save.
            if(::rootStepManger.isInitialized) DBHelper.updateOrder(rootStepManger.stack.order)
        } catch (e: OrderRemovedException) {
            Bugfender.i(TAG, "onPause: Auftrag wurde entzogen. Daten werden nicht gespeichert.")
            showCriticalErrorDeleteDataAndFinish("Auftrag wurde entzogen. Daten werden nicht gespeichert.", e)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back opens the cancel dialog instead of closing the activity.
        showCancelDialog()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // REQUEST_CONNECT_DEVICE goes to the printer service; other codes go through the normal path.
        if(requestCode == PrinterService.REQUEST_CONNECT_DEVICE) {
            val printerService = PrinterService.getPrinterService()
            PrinterService.handleActivityResult(printerService, requestCode, resultCode, data, true, true, this)
            // Returns without calling super for the printer request code.
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Verarbeitet die ausgewählte Datei anhand der gemerkten Ursprungsinformation, kopiert sie und speichert sie in der DB.
     */
    private fun handleFileSelectionCallback(imageUri: Uri?): ImageData? {
        // A cancelled picker delivers null, so no ImageData is returned.
        if(imageUri == null) return null
        // Only a stored FilePicker context is handled; any other value, including null, gives no
        // ImageData.
        when(val fileSelectionOccurrence = informationForCalledIntent) {
            is FilePicker -> {
                // Cleared before copying, so a later callback cannot reuse the same context.
                informationForCalledIntent = null
                val imageData: ImageData?
                try {
                    imageData = checkAndCopyFile(this, imageUri, rootStepManger.stack.order, fileSelectionOccurrence.documentType, fileSelectionOccurrence.identifier, fileSelectionOccurrence.id)
                } catch (e: Exception) {
                    showDialog(this, R.string.error, "Fehler beim Speichern der Datei.\n${e.message}")
                    return null
                }
                // Stored only when the copy produced ImageData; a null result goes back to the
                // picker callback, which treats it like a cancel.
                if(imageData != null) {
                    ImageDataService.getInstance().insert(imageData)
                    Bugfender.i(TAG, "Ausgewählte Datei erfolgreich verarbeitet: ${rootStepManger.stack.order.no}, identifier=${fileSelectionOccurrence.identifier}, docType=${fileSelectionOccurrence.documentType.name}")
                }
                return imageData
            }
            else -> return null
        }
    }
}
