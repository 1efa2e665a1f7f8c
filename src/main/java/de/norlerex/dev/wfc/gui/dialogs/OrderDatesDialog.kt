/*
 * Lets the user pick one date plus a start and end time for an order, or skip dates through a
 * checkbox, and reports the outcome through onFinish. Three buttons each toggle their own picker
 * and hide the other two. The picker listeners store the choices in selectedDate,
 * selectedTimeStart and selectedTimeEnd and echo them on the buttons. The request button turns the
 * stored values into a Result, or passes null when the checkbox is ticked. Cancel closes without
 * calling onFinish.
 */
package de.norlerex.dev.wfc.gui.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout

import com.bugfender.sdk.Bugfender

import de.norlerex.R
import de.norlerex.dev.wfc.kotlin.getAsDate
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.kotlin.switchVisibility
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.other.getTAG

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.Date
import java.util.Locale

class OrderDatesDialog(
    private val activity: Activity,
    private val order: Order,
    onFinish: (result: Result?) -> Unit
) {

    /**
     * Both values fall on the same selected day, and the time listeners keep the start no later
     * than the end.
     */
    data class Result(val startInstallDate: Date, val endInstallDate: Date)

    /**
     * These stay null until the matching picker's listener runs, and the request button refuses to
     * finish until all three are set.
     */
    private var selectedDate: LocalDate? = null
    private var selectedTimeEnd: LocalTime? = null
    private var selectedTimeStart: LocalTime? = null

    /**
     * Captured once when the dialog is built and used only to preset the date picker.
     */
    private val now = LocalDateTime.now()

    private val dialog: AlertDialog

    init {
        val cl = inflate(activity, R.layout.order_date_dialog_layout) as ConstraintLayout

        dialog = AlertDialog.Builder(activity)
            .setView(cl)
            .create()

        val btnDate: Button = cl.findViewById(R.id.btnDateStart)
        val btnTimeStart: Button = cl.findViewById(R.id.btnTimeStart)
        val dp: DatePicker = cl.findViewById(R.id.datePicker)
        val tpStart: TimePicker = cl.findViewById(R.id.timePickerStart)
        val btnTimeEnd: Button = cl.findViewById(R.id.btnTimeEnd)
        val tpEnd: TimePicker = cl.findViewById(R.id.timePickerEnd)
        val sdfDate = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
        val sdfTime = SimpleDateFormat("HH:mm", Locale.GERMANY)

        btnDate.setOnClickListener { switchVisibility(dp); tpStart.visibility = View.GONE;tpEnd.visibility = View.GONE }
        btnTimeStart.setOnClickListener { switchVisibility(tpStart);dp.visibility = View.GONE; tpEnd.visibility = View.GONE }
        btnTimeEnd.setOnClickListener { switchVisibility(tpEnd); tpStart.visibility = View.GONE; dp.visibility = View.GONE }

        dp.init(now.year, now.monthValue - 1, now.dayOfMonth) { _, year, monthOfYear, dayOfMonth ->
            // +1 wegen 0 für JANUAR
            val date = LocalDate.of(year, monthOfYear + 1, dayOfMonth)
            btnDate.text = sdfDate.format(date.getAsDate())
            selectedDate = date
        }
        // Sets the earliest selectable day to the current moment, so past days cannot be picked.
        dp.minDate = System.currentTimeMillis()

        tpStart.setIs24HourView(true)
        // A start time later than the current end time is ignored. The button text and
        // selectedTimeStart keep their previous values.
        tpStart.setOnTimeChangedListener { _, hour, minute ->
            val time = LocalTime.of(hour, minute)
            if (selectedTimeEnd != null && time.isAfter(selectedTimeEnd)) return@setOnTimeChangedListener
            btnTimeStart.text = sdfTime.format(time.getAsDate())
            selectedTimeStart = time
        }

        tpEnd.setIs24HourView(true)
        // This mirrors the start listener. An end earlier than the chosen start is dropped, so
        // start 09:30 with end 09:00 is rejected. Equal times pass because isBefore is strict.
        tpEnd.setOnTimeChangedListener { _, hour, minute ->
            val time = LocalTime.of(hour, minute)
            if (selectedTimeStart != null && time.isBefore(selectedTimeStart)) return@setOnTimeChangedListener

            btnTimeEnd.text = sdfTime.format(time.getAsDate())
            selectedTimeEnd = time
        }

        val requestPool: Button = cl.findViewById(R.id.btnRequestPool)
        requestPool.setOnClickListener {
            // The checkbox is read at click time, and when it is ticked it wins even if a date and
            // times were already picked.
            val withoutDate: AppCompatCheckBox = cl.findViewById(R.id.cbWithoutDate)
            if (withoutDate.isChecked) {
                onFinish(null)
                dialog.dismiss()
            } else {
                if (selectedDate != null && selectedTimeStart != null && selectedTimeEnd != null) {

                    // Each time is joined with the single chosen day. A picked day with 08:00 and
                    // 10:30 gives two Dates on that day, two and a half hours apart.
                    val startInstallDate =
                        LocalDateTime.of(selectedDate, selectedTimeStart).getAsDate()
                    val endInstallDate = LocalDateTime.of(selectedDate, selectedTimeEnd).getAsDate()

                    onFinish(Result(startInstallDate, endInstallDate))
                    dialog.dismiss()
                } else {
                    Toast.makeText(
                        activity,
                        "Bitte erst Datum und Uhrzeiten ausfüllen.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        cl.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }
    }

    fun show() {
        // When the activity is finishing, a warning is only logged and nothing is shown.
        if (activity.isFinishing) Bugfender.w(
            getTAG(this),
            "Kann OrderDetailsDialog nicht anzeigen, da Activity beendet ist/wird?!"
        )
        else dialog.show()
    }

    fun dismiss() {
        try {
            dialog.dismiss()
        } catch (e: Throwable) {
        }
    }
}
