/*
 * Shows a date-and-time field, keeps the chosen value in a Calendar, and writes it back into the
 * process data. The value starts from the order's modified install date and can then be replaced
 * by the value resolved from the "data" binding in refreshData. The button opens a date picker,
 * and its listener then opens a time picker; both listeners update the same dateValue and the
 * label. retrieveData stores the value either through the binding or on the order, and validate
 * reads isDateSet to enforce the "date_required" setting.
 */
package de.norlerex.dev.wfc.gui.components

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.view.View
import android.widget.TextView
import com.bugfender.sdk.Bugfender
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.norlerex.R
import de.norlerex.dev.wfc.kotlin.default_
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.kotlin.setTimeMillis
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.processconfig.DatabindingException
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.component.IBaseComponent
import de.norlerex.dev.wfc.processconfig.component.ValidationResult
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.services.AppService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * refreshData runs inside init and is annotated with ProcessConfigException, so constructing the
 * component can fail with it.
 */
class DateTimeComponent @Throws(ProcessConfigException::class) constructor(private val activityV2: ProcessConfigurationActivityV2, private val stack: PcObjStack, private val databinding: DatabindingMap) : IBaseComponent {

    private val DATABINDING_KEY_LABEL = "label"
    private val DATABINDING_KEY_DATA = "data"
    private val DATABINDING_KEY_DATE_REQUIRED = "date_required"


    private val rootView: View = activityV2.inflate(R.layout.component_date_time)
    private val tvLabel: TextView = rootView.findViewById(R.id.tv_label)
    private val tvDate: TextView = rootView.findViewById(R.id.tv_date)
    private val fabDate: FloatingActionButton = rootView.findViewById(R.id.fab_date)
    /**
     * Both the field text and the restored value use this day.month.year hour:minute pattern with
     * German locale rules.
     */
    private val simpleDateFormat: SimpleDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
    /**
     * Stays null until a date is known from the order, the binding or a picker; each listener
     * creates it on first use.
     */
    private var dateValue: Calendar? = null
    /**
     * Read only by validate; it becomes true when the order already has a date, when the binding
     * yields any non-null value, or when a date is picked.
     */
    private var isDateSet = false

    init {
        // Start from the order's stored date; refreshData at the end of init may still replace it
        // with the bound value.
        dateValue = stack.order.modifiedInstallDate
        if (dateValue == null) {
            tvDate.text = null
        } else {
            tvDate.text = simpleDateFormat.format(dateValue!!.time)
            isDateSet = true
        }

        val timeSetListener = TimePickerDialog.OnTimeSetListener { view, hour, minute ->
            if (dateValue == null) dateValue = Calendar.getInstance()
            dateValue?.apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                tvDate.text = simpleDateFormat.format(time)
            }
        }

        val setListener = DatePickerDialog.OnDateSetListener { picker, year, month, day ->
            if (dateValue == null) dateValue = Calendar.getInstance()
            dateValue?.apply {
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, month)
                set(Calendar.DAY_OF_MONTH, day)
                tvDate.text = simpleDateFormat.format(time)
                // Chained after the date choice, prefilled with the current hour and minute of
                // dateValue and shown in 24-hour mode.
                TimePickerDialog(
                    activityV2,
                    R.style.DatePickerDialogTheme,
                    timeSetListener,
                    get(Calendar.HOUR_OF_DAY),
                    get(Calendar.MINUTE),
                    true
                ).show()
                // The date counts as set once the day is chosen; if the time dialog is dismissed,
                // the earlier time of day remains.
                isDateSet = true
            }
        }

        fabDate.setOnClickListener {
            // A fresh Calendar only prefills the picker with today; dateValue is not set until a
            // date is actually picked.
            val initialDate = dateValue ?: Calendar.getInstance()
            // Clears the error that a failed validate placed on the field.
            tvDate.error = null
            initialDate.apply {
                DatePickerDialog(
                    activityV2,
                    R.style.DatePickerDialogTheme,
                    setListener,
                    get(Calendar.YEAR),
                    get(Calendar.MONTH),
                    get(Calendar.DAY_OF_MONTH)
                ).show()
            }
        }
        refreshData()
    }


    override fun hideThisComponent(): Boolean {
        return super.hideThisComponent()
    }

    override val view: View get() {
        return rootView
    }

    @Throws(ProcessConfigException::class)
    override fun refreshData() {
        tvLabel.text = databinding.get(DATABINDING_KEY_LABEL).default_(activityV2.getString(R.string.date_input))
        val data = databinding.get(DATABINDING_KEY_DATA)
        // Resolve the databinding path against the objects on the stack; other values are used as they are
        var result: Any? = null
        if (data != null) {
            // A value with a dot and no space is treated as a path; anything else, for example
            // "abc", is kept as a literal string and then fails the Calendar check below, showing
            // the error text.
            if (!data.contains(" ") && data.contains(".")) {
                if (!data.startsWith(".")) {
                    if (data.first().isUpperCase() && !data.contains(".")) {
                        result = stack.stack.lastOrNull { it.javaClass.simpleName.equals(data, true) }
                        if (result == null) {
                            val message = "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig? Databinding = $data. Stack = $stack"
                            Bugfender.e(stack.TAG, message)
                            throw DatabindingException("Databinding falsch. #1")
                        }
                    } else {
                        // For "Order.installDate" the class name is "Order"; the topmost stack
                        // object with that simple name, ignoring case, is the source, and
                        // ".installDate" is resolved against it.
                        val className = data.substringBefore(".")
                        val source = stack.stack.asReversed().firstOrNull { it.javaClass.simpleName.equals(className, true) }
                        if (source == null) {
                            val message = "#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig? Databinding = $data. Stack = $stack"
                            Bugfender.e(stack.TAG, message)
                            throw DatabindingException("Databinding falsch. $className nicht gefunden.  #2")
                        }
                        result = stack.getFromObject(data.replaceFirst(className, ""), source)
                    }
                } else {
                    // A path that begins with a dot names no class, so it is resolved by the stack
                    // without an explicit source object.
                    result = stack.getFromObject(data)
                }
            } else {
                result = data
            }
        }

        if (result != null) {
            // Only a Calendar result becomes the new value; any other type shows an error text and
            // hides the button so it cannot be edited.
            if (result is Calendar) {
                tvDate.text = simpleDateFormat.format(result.time)
                dateValue = result
            } else {
                tvDate.setText(R.string.date_error_component)
                fabDate.visibility = View.GONE
            }
            // Any non-null binding result counts as set for validate, including one that was not a
            // Calendar.
            isDateSet = true
        } else if (dateValue != null) {
            tvDate.text = simpleDateFormat.format(dateValue!!.time)
        } else {
            tvDate.setText(R.string.date_input_component)
        }


    }

    override fun retrieveData(): Boolean {
        if (databinding.has(DATABINDING_KEY_DATA)) {
            // With a binding, a new Calendar built from the value's millis is written through it,
            // or null when no date exists; without one, dateValue itself goes onto the order.
            stack.setWithDatabindingMap(databinding, DATABINDING_KEY_DATA, dateValue?.timeInMillis?.let { Calendar.getInstance().setTimeMillis(it) })
        } else {
            stack.order.modifiedInstallDate = this.dateValue
        }
        return true
    }

    override fun validate(): ValidationResult {
        tvDate.error = null

        // The required flag may be a literal or a binding resolved against the stack.
        val isRequired = databinding.getAsBooleanOrDatabinding(DATABINDING_KEY_DATE_REQUIRED, stack)

        if (isRequired) {
            // A date that is not required always passes; a required one passes only once isDateSet
            // is true.
            return if (isDateSet) {
                ValidationResult.Success
            } else {
                tvDate.error = AppService.getInstance().context.getString(R.string.date_input_error)
                ValidationResult.Failed()
            }
        }
        return ValidationResult.Success
    }





}
