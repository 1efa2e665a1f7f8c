/*
 * Extension functions that append pre-built row layouts to a LinearLayoutCompat and hand back the
 * part the caller needs later. Each function inflates its own layout with no parent, fills it in,
 * attaches it with addView and returns a handle. The handle is the inner container for expandable
 * sections, the root for static rows, the EditText for input rows and a mutable
 * DateTimePickerResult for date rows. Rows appear in the order the functions are called, so
 * callers build a screen top to bottom by chaining these calls on one container.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.norlerex.R
import de.norlerex.dev.wfc.interfaces.callbacks.IVoiceRecognitionCallback
import de.norlerex.dev.wfc.kotlin.runOnUiThread
import de.norlerex.dev.wfc.kotlin.setTimeMillis
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.services.VoiceRecognition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Adds a labelled header whose click shows or hides an inner container. The caller fills that
 * returned container, not the receiver.
 */
fun LinearLayoutCompat.addExpendableLinearLayout(label:String):LinearLayoutCompat{
     val arrowDown = AppCompatResources.getDrawable(context, R.drawable.ic_outline_arrow_drop_down_24_clean)
    val arrowUp = AppCompatResources.getDrawable(context, R.drawable.ic_baseline_arrow_drop_up_24_clean)
    val line = View.inflate(context, R.layout.expendable_linear_layout, null)
    val dropDown = line.findViewById<ConstraintLayout>(R.id.dropDown)
    val tvLabel = line.findViewById<TextView>(R.id.tvLabel)
    val acivDropDown = line.findViewById<AppCompatImageView>(R.id.acivDropDown)
    val llDropDown = line.findViewById<LinearLayoutCompat>(R.id.llDropDown)

    tvLabel.text = label
    // The header's click flips llDropDown between GONE and VISIBLE. The arrow icon follows the
    // state: up while the content is shown, down while it is hidden. The layout decides which
    // state the row starts in.
    dropDown.setOnClickListener {
        if (llDropDown.visibility == View.GONE){
            llDropDown.visibility = View.VISIBLE
            acivDropDown.setImageDrawable(arrowUp)
        }
        else{
            llDropDown.visibility = View.GONE
            acivDropDown.setImageDrawable(arrowDown)
        }
    }
    addView(line)

    // Returns the inner llDropDown rather than the header row, so child rows added by the caller
    // sit inside the part that collapses.
    return llDropDown
}

fun LinearLayoutCompat.addSingleLine(key:String,data:String):ConstraintLayout{
    val line = View.inflate(context, R.layout.single_line, null)
    val tvKey = line.findViewById<TextView>(R.id.tvKey)
    val tvData = line.findViewById<TextView>(R.id.tvData)
    tvKey.text = key
    tvData.text = data
    addView(line)
    // The cast requires single_line's root to be a ConstraintLayout; any other root throws
    // ClassCastException here.
    return line as ConstraintLayout
}

fun LinearLayoutCompat.addDoubleLine(key:String,data:String):ConstraintLayout{
    val line = View.inflate(context, R.layout.double_line, null)
    val tvKey = line.findViewById<TextView>(R.id.tvKey)
    val tvData = line.findViewById<TextView>(R.id.tvData)
    tvKey.text = key
    tvData.text = data
    addView(line)
    return line as ConstraintLayout
}

fun LinearLayoutCompat.addHeadline(headline:String, headlineTextSize:Float = 16f,topSpacerHeight:Int = 1):ConstraintLayout{
    val line = View.inflate(context, R.layout.small_headline, null)
    // The spacer is only resized when the value is above 1. At the default of 1 the layout's own
    // spacer height is kept. For example, 8 dp at density 2.0 becomes 16 px, and any fraction is
    // dropped by toInt.
    if (topSpacerHeight > 1){
        val spacer = line.findViewById<View>(R.id.spacer)
        val params = spacer.layoutParams
        // topSpacerHeight is given in dp
        params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, topSpacerHeight.toFloat(), context.resources.displayMetrics).toInt()
        spacer.layoutParams = params
    }
    val tvHeadline = line.findViewById<TextView>(R.id.tvHeadline)
    // The one-argument setTextSize takes scaled pixels (sp), so the default 16f means 16 sp.
    tvHeadline.setTextSize(headlineTextSize)
    tvHeadline.text = headline
    addView(line)
    return line as ConstraintLayout
}

fun LinearLayoutCompat.addDividingLine():ConstraintLayout{
    val line = View.inflate(context, R.layout.dividing_line, null)
    addView(line)
    return line as ConstraintLayout
}


/**
 * Adds a labelled text field and returns the EditText, so the caller reads the current text later.
 * A null data value leaves the field empty.
 */
fun LinearLayoutCompat.addEditTextLine(label:String,data:String?, editable: Boolean = true, voiceInput: Boolean = true):EditText {
    val v = View.inflate(context, R.layout.edittext_line, null)
    val tvKey = v.findViewById<TextView>(R.id.tvKey)
    val etData = v.findViewById<EditText>(R.id.tvData)
    val imgVoice = v.findViewById<ImageView>(R.id.img_voice)
    tvKey.text = label
    etData.setText(data)
    // Voice input is wired only when the row is both voice-enabled and editable. Otherwise the
    // microphone icon is removed from the layout with GONE.
    if (voiceInput && editable) {
        // The context must be a ProcessConfigurationActivityV2, or this cast throws. Each row gets
        // its own VoiceRecognition instance.
        val voiceRecognition = VoiceRecognition(context as ProcessConfigurationActivityV2, object : IVoiceRecognitionCallback {
            override fun onVoiceResults(result: String) {
                etData.setText(result)
            }

            override fun onEndOfSpeech() {
                imgVoice.setImageResource(R.drawable.ic_keyboard_voice_white_24dp)
            }

            override fun onError(error: String) {
                runOnUiThread {
                    Toast.makeText(context, error, Toast.LENGTH_LONG).show()
                }
            }
        })
        // Clicking swaps to the accent icon and starts recording. onEndOfSpeech restores the white
        // icon, and a result replaces the whole field text.
        imgVoice.setOnClickListener {
            (it as ImageView).setImageResource(R.drawable.ic_keyboard_voice_accent_24dp)
            voiceRecognition.startRecording()
        }
    }
    else{
        imgVoice.visibility = View.GONE
    }

    // Disabling the field while the row stays visible makes a non-editable row display-only.
    etData.isEnabled = editable
    addView(v)
    return etData
}

/**
 * Flow: the button opens a date dialog, and unless dateOnly is set, choosing a date opens a
 * 24-hour time dialog. Both listeners write into the same returned result, so the caller keeps
 * that object and reads its calendar after the user is done.
 */
fun LinearLayoutCompat.addDateTimePicker(label:String,data:Calendar?, dateOnly:Boolean = false):DateTimePickerResult {
    val v = View.inflate(this.context, R.layout.date_time_picker_line, null)
    val fabDate = v.findViewById<FloatingActionButton>(R.id.fab_date)
    val tvDate = v.findViewById<TextView>(R.id.tv_date)
    val tvLabel = v.findViewById<TextView>(R.id.tv_label)
    val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
    val dateFormatDateOnly = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
    // The result starts null when data is null. Otherwise it is a Calendar.getInstance() set to
    // data's millis.
    val result = DateTimePickerResult(data?.let{ Calendar.getInstance().setTimeMillis(data.timeInMillis) })
    tvLabel.text = label
    // Falls back to the "Datum erfassen" prompt when no initial value is given.
    tvDate.text = data?.let{if (dateOnly) dateFormatDateOnly.format(data.time) else dateFormat.format(data.time)}?:"Datum erfassen"
    // requireNotNull holds because the time dialog is only opened from the date listener, after
    // the calendar has been created.
    val timeSetListener = TimePickerDialog.OnTimeSetListener { timePicker, hours, minutes ->
        val cal = requireNotNull(result.calendar)
        cal.set(Calendar.HOUR_OF_DAY,hours)
        cal.set(Calendar.MINUTE,minutes)
        tvDate.text = dateFormat.format(cal.time)
    }
    // DatePicker and Calendar both count months from 0, so March arrives as 2 and is stored
    // unchanged. The text is updated before the time dialog opens, so cancelling that dialog keeps
    // the new date with the earlier time.
    val dateSetListener = DatePickerDialog.OnDateSetListener { datePicker, year, month, day ->
        if (result.calendar == null){
            result.calendar = Calendar.getInstance()
        }
        val cal = requireNotNull(result.calendar)
        cal.set(Calendar.YEAR,year)
        cal.set(Calendar.MONTH,month)
        cal.set(Calendar.DAY_OF_MONTH,day)
        if (!dateOnly) {
            tvDate.text = dateFormat.format(cal.time)
            TimePickerDialog(
                context,
                R.style.DatePickerDialogTheme,
                timeSetListener,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                true
            ).show()
        }else{
            tvDate.text = dateFormatDateOnly.format(cal.time)
        }
    }
    fabDate.setOnClickListener {
        // With no value yet, the date dialog starts at the current date.
        val cal = result.calendar?: Calendar.getInstance()
        DatePickerDialog(
            context,
            R.style.DatePickerDialogTheme,
            dateSetListener,
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)).show()

    }
    addView(v)
    return result
}
