/*
 * Collects one signal level measurement for the given providers, either typed in by hand or read
 * from a scanned QR code that parseSignalStrengthResult turns into a LevelMeasurement. Only the
 * rows for the relevant providers are shown and required. A successful scan is kept in
 * scannedSignalStrengthResult and fills and locks the fields. Save then passes that scanned object
 * to onFinish unchanged. Otherwise Save checks the visible fields and builds a new measurement
 * from them, taking its time from the Date in btnTime's tag. The dialog dismisses itself after
 * onFinish returns.
 */
package de.norlerex.dev.wfc.gui.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.DialogFragment

import bayern.kickner.barcode_scanner_library.BarcodeScannerDialogV2
import bayern.kickner.kotlin_extensions_android.getTextAsString
import bayern.kickner.kotlin_extensions_android.vibrate

import com.bugfender.sdk.Bugfender

import de.norlerex.R
import de.norlerex.dev.wfc.kotlin.format
import de.norlerex.dev.wfc.kotlin.negative
import de.norlerex.dev.wfc.kotlin.positive
import de.norlerex.dev.wfc.model.LevelMeasurement
import de.norlerex.dev.wfc.model.LevelMeasurementValue
import de.norlerex.dev.wfc.model.Origin
import de.norlerex.dev.wfc.model.parseSignalStrengthResult
import de.norlerex.dev.wfc.model.enums.SignalStrengthProvider
import de.norlerex.dev.wfc.other.TAG

import java.util.Date

import kotnexlib.toCalendar

/**
 * relevantProviders decides which input rows are visible and which must be filled before saving;
 * onFinish is called once per successful Save, just before the dialog closes.
 */
class SignalStrengthDialog(
    private val relevantProviders: List<SignalStrengthProvider>,
    private val onFinish: (LevelMeasurement) -> Unit
) : DialogFragment() {

    // For the system's recreation of the fragment only; such a dialog removes itself in onCreate.
    constructor() : this(emptyList(), {})

    /**
     * Set only by a successful scan and never reset, so after one good scan every Save submits
     * this object and ignores the fields.
     */
    private var scannedSignalStrengthResult: LevelMeasurement? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated (rotation, process restore): its callback went with the old screen.
        if (savedInstanceState != null) {
            // Turning off showsDialog before dismissing means no dialog is built for this
            // instance, which would only carry the empty defaults.
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = View.inflate(requireActivity(), R.layout.signal_strength_dialog, null)

        val etTelekom = view.findViewById<EditText>(R.id.etTelekom)
        val etVodafone = view.findViewById<EditText>(R.id.etVodafone)
        val etTelefonica = view.findViewById<EditText>(R.id.etTelefonica)

        val tvDescription = view.findViewById<TextView>(R.id.tvDescription)
        val etDescription = view.findViewById<EditText>(R.id.etDescription)

        val btnTime = view.findViewById<Button>(R.id.btnTime)

        val btnScan = view.findViewById<Button>(R.id.btnScan)
        val btnCancel = view.findViewById<Button>(R.id.btnCancel)
        val btnSave = view.findViewById<Button>(R.id.btnSave)

        // Each listed provider makes its row visible; a provider listed twice just sets it again,
        // and Unknown shows nothing and only logs an error.
        for (it in relevantProviders) {
            when (it) {
                SignalStrengthProvider.Telekom ->
                    view.findViewById<LinearLayoutCompat>(R.id.llTelekom).visibility = View.VISIBLE

                SignalStrengthProvider.Vodafone ->
                    view.findViewById<LinearLayoutCompat>(R.id.llVodafone).visibility = View.VISIBLE
                SignalStrengthProvider.Telefonica ->
                    view.findViewById<LinearLayoutCompat>(R.id.llTelefonica).visibility = View.VISIBLE

                SignalStrengthProvider.Unknown -> Bugfender.e(TAG, "Ja moinsen, was nu?")
            }
        }



        btnScan.setOnClickListener{
            // 256 = QR code barcode format
            BarcodeScannerDialogV2(requireActivity() as ComponentActivity, listOf(256)) {

                // A null result means the scanned text could not be interpreted: the raw text is
                // logged, a toast is shown, and the dialog stays in manual mode.
                val parsedResult = parseSignalStrengthResult(it)

                if(parsedResult == null) {
                    val message = "Fehler beim Interpretieren der Signal-Daten: $it"
                    Bugfender.d(TAG, message)
                    Toast.makeText(requireContext(), "Fehler beim Verarbeiten der Daten.", Toast.LENGTH_LONG).show()
                } else {
                    scannedSignalStrengthResult = parsedResult

                    // The stored value goes through positive() for display, the reverse direction
                    // of the negative() applied to typed values on Save; a provider missing from
                    // the scan gives setText(null) and empties the field.
                    etTelekom.setText(parsedResult.getProviderValue(SignalStrengthProvider.Telekom)?.value?.positive()?.toString())

                    etVodafone.setText(parsedResult.getProviderValue(SignalStrengthProvider.Vodafone)?.value?.positive()?.toString())
                    etTelefonica.setText(parsedResult.getProviderValue(SignalStrengthProvider.Telefonica)?.value?.positive()?.toString())

                    etDescription.setText(parsedResult.name)
                    val parsedPointText = parsedResult.point.format("dd.MM.yyyy HH:mm")
                    btnTime.text = parsedPointText
                    // The tag receives the scanned point, but Save in scan mode submits the
                    // scanned object itself and does not read the tag.
                    btnTime.tag = parsedResult.point


                    // The fields are locked and the description hidden because Save sends the
                    // scanned object as it is, so edits made here would have no effect.
                    etTelekom.isEnabled = false
                    etVodafone.isEnabled = false
                    etTelefonica.isEnabled = false


                    etDescription.visibility = View.GONE
                    tvDescription.visibility = View.GONE
                }

                // Runs after every scan result, whether parsing worked or not; context is null
                // once the fragment is detached, so the vibration is then skipped.
                context?.vibrate()
            }
        }



        //set Date
        val now = Date()
        // The default measurement time is when the dialog is built; this Date in the tag is what
        // manual Save converts to a Calendar.
        btnTime.text = now.format("dd.MM.yyyy HH:mm")
        btnTime.tag = now

        btnCancel.setOnClickListener {
            dismiss()
        }

        btnSave.setOnClickListener {
            val scannedResult = scannedSignalStrengthResult

            // Checks run in the order Telekom, Vodafone, Telefonica, description. The first
            // required field that is blank gets an error and stops the save. The error of each
            // field that passed is cleared, so a fixed field loses its old message.
            if(scannedResult == null) {
                // Manual input mode

                if(relevantProviders.contains(SignalStrengthProvider.Telekom)) {
                    if (etTelekom.text.isBlank()) {
                        etTelekom.error = "Eingabe Erforderlich"
                        return@setOnClickListener
                    }
                }
                etTelekom.error = null

                if(relevantProviders.contains(SignalStrengthProvider.Vodafone)) {
                    if (etVodafone.text.isBlank()) {
                        etVodafone.error = "Eingabe Erforderlich"
                        return@setOnClickListener
                    }
                }
                etVodafone.error = null

                if(relevantProviders.contains(SignalStrengthProvider.Telefonica)) {
                    if (etTelefonica.text.isBlank()) {
                        etTelefonica.error = "Eingabe Erforderlich"
                        return@setOnClickListener
                    }
                }
                etTelefonica.error = null

                if (etDescription.text.isBlank()) {
                    etDescription.error = "Eingabe Erforderlich"
                    return@setOnClickListener
                }
                etDescription.error = null

                val values = ArrayList<LevelMeasurementValue>()

                // Text that is not an integer is dropped here rather than rejected: for example,
                // "8a" passes the blank check but adds no value. A hidden provider's empty field
                // adds nothing either.
                etTelekom.getTextAsString().toIntOrNull()?.let {
                    values.add(LevelMeasurementValue(SignalStrengthProvider.Telekom.code, it.negative()))
                }

                etVodafone.getTextAsString().toIntOrNull()?.let {
                    values.add(LevelMeasurementValue(SignalStrengthProvider.Vodafone.code, it.negative()))
                }

                etTelefonica.getTextAsString().toIntOrNull()?.let {
                    values.add(LevelMeasurementValue(SignalStrengthProvider.Telefonica.code, it.negative()))
                }

                // The cast holds because in this branch no scan has succeeded, so the tag still
                // holds the Date set at creation.
                val result = LevelMeasurement(
                    etDescription.getTextAsString(),
                    (btnTime.tag as Date).toCalendar(),
                    Origin.App.id,
                    values
                )

                onFinish(result)
            } else {
                // Simply submit the scanned result
                onFinish(scannedResult)
            }



            // Reached from both branches, always after onFinish has returned.
            dismiss()
        }

        val builder = AlertDialog.Builder(requireActivity())
            .setView(view)

        // With cancelling off, back and outside taps do not close it; only Cancel (no callback) or
        // a successful Save closes it.
        isCancelable = false

        return builder.create()
    }
}
