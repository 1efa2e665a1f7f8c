/*
 * Builds and runs a full-screen dialog in which the user narrows the order list held by the
 * orderAdapter of OrderService. On construction it reads FilterSuggestions and the adapter's
 * current filters, then wires spinners, autocomplete fields, date and time pickers, a radius seek
 * bar and a color view. init() then resets every control and replays any active filters into it.
 * applyFilters() turns the control state back into a new list of Filter objects and hands it to
 * setFilters, while the remove buttons call removeFilters instead. The dialog registers with
 * LocationService while alive so the radius section can follow location updates, and unregisters
 * in onDismiss.
 */
package de.norlerex.dev.wfc.gui.dialogs

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.location.Location
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.SwitchCompat

import com.bugfender.sdk.Bugfender

import de.norlerex.R
import de.norlerex.dev.wfc.filters.BranchFilter
import de.norlerex.dev.wfc.filters.CityFilter
import de.norlerex.dev.wfc.filters.ColorFilter
import de.norlerex.dev.wfc.filters.DistrictFilter
import de.norlerex.dev.wfc.filters.Filter
import de.norlerex.dev.wfc.filters.FilterSuggestions
import de.norlerex.dev.wfc.filters.InstallDatesFilter
import de.norlerex.dev.wfc.filters.OrderTypeFilter
import de.norlerex.dev.wfc.filters.RadiusFilter
import de.norlerex.dev.wfc.filters.StreetFilter
import de.norlerex.dev.wfc.filters.StreetNumberFilter
import de.norlerex.dev.wfc.filters.TimeFilter
import de.norlerex.dev.wfc.filters.ZipCodeFilter
import de.norlerex.dev.wfc.gui.activities.LeftDrawerActivity
import de.norlerex.dev.wfc.gui.listeners.onclick.DialogCloseOnClickListener
import de.norlerex.dev.wfc.gui.other.ColorFilterView
import de.norlerex.dev.wfc.interfaces.callbacks.LocationChangedCallback
import de.norlerex.dev.wfc.kotlin.format
import de.norlerex.dev.wfc.model.Branch
import de.norlerex.dev.wfc.model.OrderType
import de.norlerex.dev.wfc.model.enums.DateFilter
import de.norlerex.dev.wfc.other.Utils
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.services.LocationService
import de.norlerex.dev.wfc.services.OrderService

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalTime
import java.util.Calendar

import kotnexlib.dayOfMonth
import kotnexlib.getAsDate
import kotnexlib.month
import kotnexlib.toCalendar
import kotnexlib.toHHMM
import kotnexlib.toLocalDate
import kotnexlib.toLocalTime
import kotnexlib.year

/**
 * Dialog für Filter
 */
class FilterDialog(private val leftDrawerActivity: LeftDrawerActivity) :
    CompoundButton.OnCheckedChangeListener,
    LocationChangedCallback,
    DialogInterface.OnDismissListener {

    /**
     * Inflated once with no parent; every view property below is looked up in it, so it has to
     * stay the first property initialised, since properties initialise in textual order.
     */
    val rootView: View = View.inflate(leftDrawerActivity, R.layout.dialog_filter, null)
    private val seekBar = rootView.findViewById<AppCompatSeekBar>(R.id.radiusSeekBar)
    private val btnDateStart: AppCompatButton = rootView.findViewById(R.id.btnDateStart)
    private val btnDateEnd: AppCompatButton = rootView.findViewById(R.id.btnDateEnd)
    private val btnTimeStart: AppCompatButton = rootView.findViewById(R.id.btnTimeStart)
    private val btnTimeEnd: AppCompatButton = rootView.findViewById(R.id.btnTimeEnd)

    private val spinnerBranch: Spinner = rootView.findViewById(R.id.spinner_branch)
    private val spinnerType: Spinner = rootView.findViewById(R.id.spinner_type)
    private val spDistrict: Spinner = rootView.findViewById(R.id.spDistrict)
    /**
     * Falls back to an empty suggestion set when there is no adapter, so the dialog can still be
     * built.
     */
    private val filterSuggestions: FilterSuggestions = OrderService.getInstance().orderAdapter
        ?.getFilterSuggestions(leftDrawerActivity)
        ?: FilterSuggestions(ArrayList(), leftDrawerActivity)
    /**
     * The spinner adapters are kept as fields because init() looks up positions in them with
     * getPosition when it restores selections.
     */
    private val adapterBranches = ArrayAdapter(leftDrawerActivity, android.R.layout.simple_list_item_1, filterSuggestions.getBranches())
    private val adapterTypes = ArrayAdapter(leftDrawerActivity, android.R.layout.simple_list_item_1, filterSuggestions.getTypes())
    private val adapterDistricts = ArrayAdapter(leftDrawerActivity, android.R.layout.simple_list_item_1, filterSuggestions.getDistricts())

    private val spInstallDate = rootView.findViewById<Spinner>(R.id.spInstallDate)

    private var actvCities: AutoCompleteTextView =
        rootView.findViewById(R.id.editText_filter_city)
    private val actvStreets: AutoCompleteTextView =
        rootView.findViewById(R.id.editText_filter_street)
    private val actvStreetNumbers0: AutoCompleteTextView =
        rootView.findViewById(R.id.editText_filter_street_number_0)
    private val actvStreetNumbers1: AutoCompleteTextView =
        rootView.findViewById(R.id.editText_filter_street_number_1)
    private val actvZipCode0: AutoCompleteTextView =
        rootView.findViewById(R.id.editText_filter_zip_code_0)
    private val actvZipCode1: AutoCompleteTextView =
        rootView.findViewById(R.id.editText_filter_zip_code_1)
    /**
     * Holds the even, odd or any choice for street numbers; applyFilters maps the checked id to 0,
     * 1 or 2, and init() maps it back.
     */
    private val radioGroup: RadioGroup =
        rootView.findViewById(R.id.radioGroup_image_uploas_wifi)

    /**
     * Taken once when the dialog is built; init() replays these filters into the controls and uses
     * their presence to choose which buttons to show.
     */
    private val filters: List<Filter> = OrderService.getInstance().orderAdapter?.filters ?: emptyList()

    /**
     * Lists every constant of the DateFilter enum; choosing DateFilter.All adds no
     * InstallDatesFilter.
     */
    private val adapterInstallDate = ArrayAdapter(leftDrawerActivity, android.R.layout.simple_list_item_1, DateFilter.values())

    /**
     * Update and Remove are shown only while filters are active, and Apply only when none are; see
     * init().
     */
    private val btnUpdate: Button = rootView.findViewById(R.id.button_update_filters)
    private val btnRemove = rootView.findViewById<Button>(R.id.button_remove_filter)
    private val btnApply = rootView.findViewById<Button>(R.id.button_apply_filter)

    /******************************************************************************************************************
     *
     * Radius Selection
     *
     ******************************************************************************************************************/
    private val progressBarRadius: View = rootView.findViewById(R.id.progressBar_radius_filter)
    private val tvRadius = rootView.findViewById<TextView>(R.id.textView_radius_filter_position)
    private val tvClose = rootView.findViewById<TextView>(R.id.tv_filter_close)
    private val imgRefreshRadius = rootView.findViewById<View>(R.id.img_radius_filter_refresh)
    private val switchRadius = rootView.findViewById<SwitchCompat>(R.id.switch_radius_filter)

    /******************************************************************************************************************
     *
     * Color Filter
     *
     ******************************************************************************************************************/
    private val colorFilterView = rootView.findViewById<ColorFilterView>(R.id.color_filter_view)

    /**
     * Starts with the suggested date range and time window and, through also, writes the same
     * values onto the four buttons as it captures them. The times go through getAsDate and
     * toCalendar so all four fields share one type. The pickers and init() replace these fields
     * later.
     */
    private val dateTimeData = DateTimeData(
        filterSuggestions.start.also { btnDateStart.text = it.format() },
        filterSuggestions.end.also { btnDateEnd.text = it.format() },
        filterSuggestions.timeStart.also { btnTimeStart.text = it.toHHMM() + " Uhr" }.getAsDate().toCalendar(),
        filterSuggestions.timeEnd.also { btnTimeEnd.text = it.toHHMM() + " Uhr" }.getAsDate().toCalendar()
    )

    /**
     * Assigned in the init block below, which runs after all the properties above, so the views it
     * wires already exist.
     */
    private val dialog: Dialog

    /**
     * Sizes the window to fill the screen after showing it; the layout call is skipped when the
     * null check yields no window.
     */
    fun show() {
        dialog.show()
        Utils.checkForNullAndWarn(dialog.window, "DeviceListDialog#show", "Dialog konnte nicht korrekt geladen werden.")
            ?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    init {
        // Paired with removeCallback in onDismiss, so location updates reach this dialog only
        // between construction and dismissal.
        LocationService.getInstance().registerCallback(this)

        dialog = Dialog(leftDrawerActivity)

        // Every close path ends in dismiss, which triggers onDismiss and thus removes the location
        // callback.
        dialog.setOnDismissListener(this)

        dialog.setContentView(rootView)

        // Runs before init() sets the progress, so the listener is already in place to write the
        // range label.
        initRadiusSeekBar()

        rootView.findViewById<View>(R.id.button_filter_close)
            .setOnClickListener(DialogCloseOnClickListener(dialog))

        switchRadius.setOnCheckedChangeListener(this)
        // Forces a new location request and redraws the radius section as active, which shows the
        // waiting state while the request runs.
        imgRefreshRadius.setOnClickListener {
            LocationService.getInstance().requestLocation(leftDrawerActivity)
            toggleRadiusFilter(true)
        }

        val adapterCities = ArrayAdapter(
            leftDrawerActivity,
            android.R.layout.simple_list_item_1,
            filterSuggestions.cities
        )
        val adapterStreets = ArrayAdapter(
            leftDrawerActivity,
            android.R.layout.simple_list_item_1,
            filterSuggestions.streets
        )
        val adapterStreetNumbers = ArrayAdapter(
            leftDrawerActivity,
            android.R.layout.simple_list_item_1,
            filterSuggestions.streetNumbers
        )
        val adapterZipCodes = ArrayAdapter(
            leftDrawerActivity,
            android.R.layout.simple_list_item_1,
            filterSuggestions.zipCodes
        )

        // Remove and the close text both clear every filter on the adapter instead of applying a
        // new list.
        btnRemove.setOnClickListener {
            dialog.dismiss()
            OrderService.getInstance().orderAdapter?.removeFilters()
        }

        tvClose.setOnClickListener {
            dialog.dismiss()
            OrderService.getInstance().orderAdapter?.removeFilters()
        }

        // Update and Apply do the same work; init() shows only one of them at a time.
        btnUpdate.setOnClickListener {
            dialog.dismiss()
            applyFilters()
        }

        btnApply.setOnClickListener {
            dialog.dismiss()
            applyFilters()
        }

        colorFilterView.init(filterSuggestions.colors)

        spinnerBranch.adapter = adapterBranches
        spinnerType.adapter = adapterTypes
        spInstallDate.adapter = adapterInstallDate
        spDistrict.adapter = adapterDistricts

        // Both ends of the street number range share one adapter, and so do both zip code fields,
        // so each pair offers the same suggestions.
        actvCities.setAdapter(adapterCities)
        actvStreets.setAdapter(adapterStreets)
        actvStreetNumbers0.setAdapter(adapterStreetNumbers)
        actvStreetNumbers1.setAdapter(adapterStreetNumbers)
        actvZipCode0.setAdapter(adapterZipCodes)
        actvZipCode1.setAdapter(adapterZipCodes)

        initDateTimePicker()

        // Runs last so that every spinner already has its adapter when init() selects positions in
        // it.
        init()
    }

    private fun initRadiusSeekBar() {
        val view: TextView = rootView.findViewById(R.id.tvSeekRange)
        // With 18 steps, max becomes 17, so progress 0 to 16 picks a radius and 17 picks the
        // unlimited entry.
        seekBar.max = getValues(seekBar).size - 1
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // At the last step the label reads Alle anzeigen; any other step shows metres,
                // e.g. progress 6 reads Umkreis: 800m.
                view.text = if (progress == getValues(this@FilterDialog.seekBar).size - 1)
                    "Alle anzeigen"
                else
                    "Umkreis: ${getValues(this@FilterDialog.seekBar)[progress]}m"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * Builds a new list from the current control state and passes it to setFilters. A control left
     * at its neutral choice adds nothing. The time window is the exception: it is always added.
     */
    private fun applyFilters() {
        val filters = mutableListOf<Filter>()


        // An empty field is passed as -1, so a single filled field gives an open range, e.g. only
        // the second field set to 500 gives ZipCodeFilter(-1, 500).
        if (actvZipCode0.length() > 0 || actvZipCode1.length() > 0)
            filters.add(
                ZipCodeFilter(
                    if (actvZipCode0.length() > 0) actvZipCode0.text.toString().toInt() else -1,
                    if (actvZipCode1.length() > 0) actvZipCode1.text.toString().toInt() else -1
                )
            )

        // A parity choice alone is enough to add the filter, with both bounds -1. Parity is
        // encoded as 0 for even, 1 for odd and 2 for any.
        if (actvStreetNumbers0.length() > 0 || actvStreetNumbers1.length() > 0 || radioGroup.checkedRadioButtonId != R.id.radio_option_any) {
            filters.add(
                StreetNumberFilter(
                    if (actvStreetNumbers0.length() > 0)
                        actvStreetNumbers0.text.toString().toInt()
                    else
                        -1,
                    if (actvStreetNumbers1.length() > 0)
                        actvStreetNumbers1.text.toString().toInt()
                    else
                        -1,
                    when {
                        radioGroup.checkedRadioButtonId == R.id.radio_option_even -> 0
                        radioGroup.checkedRadioButtonId == R.id.radio_option_odd -> 1
                        else -> 2
                    }
                )
            )
        }
        // Branch and order type items whose id is -1 add no filter; any other selection is passed
        // as the selected object itself.
        if ((spinnerBranch.selectedItem as Branch).id != -1)
            filters.add(BranchFilter(spinnerBranch.selectedItem as Branch))
        if ((spinnerType.selectedItem as OrderType).id != -1)
            filters.add(OrderTypeFilter(spinnerType.selectedItem as OrderType))
        // The install-date spinner holds the enum from model.enums, while the range filter below
        // is the separate filters.DateFilter class, which is why that one is written with its full
        // name.
        if (spInstallDate.selectedItem as DateFilter != DateFilter.All)
            filters.add(
                InstallDatesFilter(
                    spInstallDate.selectedItem as DateFilter
                )
            )
        if (spDistrict.selectedItem as String != filterSuggestions.allDistricts)
            filters.add(DistrictFilter(spDistrict.selectedItem as String))
        // A date range filter is added only when the picked range is narrower than the suggested
        // one at either end; moving just the end date earlier is enough.
        if (dateTimeData.dateStart.timeInMillis > filterSuggestions.start.timeInMillis
            || dateTimeData.dateEnd.timeInMillis < filterSuggestions.end.timeInMillis
        )
            filters.add(
                de.norlerex.dev.wfc.filters.DateFilter(
                    dateTimeData.dateStart.toLocalDate(),
                    dateTimeData.dateEnd.toLocalDate()
                )
            )
        // Added without a condition, so every applied filter set carries the time window from
        // dateTimeData.
        filters.add(
            TimeFilter(
                dateTimeData.timeStart.toLocalTime(),
                dateTimeData.timeEnd.toLocalTime()
            )
        )
        if (actvCities.length() > 0)
            filters.add(CityFilter(actvCities.text.toString()))
        if (actvStreets.length() > 0)
            filters.add(StreetFilter(actvStreets.text.toString()))

        // Two checks must pass: the switch must be on and the seek bar must not sit on its -1
        // step.
        if (switchRadius.isChecked && getValueFromCurrentProgress(seekBar) != -1) {
            filters.add(RadiusFilter(getValueFromCurrentProgress(seekBar)))
        }
        // getFilter may return null, and then no color filter is added.
        colorFilterView.getFilter()?.let { filters.add(it) }
        OrderService.getInstance().orderAdapter?.setFilters(filters)
    }

    /**
     * First puts every control back to its neutral choice. Then, if filters were active when the
     * dialog was built, it overwrites the matching controls from each filter and switches to the
     * Update, Remove and close button set.
     */
    private fun init() {
        // Selects the last step, whose value is -1.
        seekBar.progress = getValues(seekBar).size - 1

        radioGroup.check(R.id.radio_option_any)
        // Selections go through getPosition, which finds the item in the adapter's list by
        // equality.
        spinnerBranch.setSelection(adapterBranches.getPosition(filterSuggestions.allBranchesItem))
        spinnerType.setSelection(adapterTypes.getPosition(filterSuggestions.allOrderTypesItem))
        spDistrict.setSelection(adapterDistricts.getPosition(filterSuggestions.allDistricts))
        switchRadius.isChecked = false
        // Called directly because setting isChecked to false fires no change event when the switch
        // is already off, and the radius section must still start dimmed and disabled.
        toggleRadiusFilter(false)
        if (filters.isNotEmpty()) {
            tvClose.visibility = View.VISIBLE
            btnUpdate.visibility = View.VISIBLE
            btnRemove.visibility = View.VISIBLE
            btnApply.visibility = View.GONE
            for (filter in filters)
                when (filter) {
                    is de.norlerex.dev.wfc.filters.DateFilter -> {
                        // The range is restored on the buttons and in dateTimeData, so applying
                        // again without touching the pickers keeps the same range.
                        btnDateStart.text = filter.start.getAsDate().format()
                        btnDateEnd.text = filter.end.getAsDate().format()
                        dateTimeData.dateStart = filter.start.getAsDate().toCalendar()
                        dateTimeData.dateEnd = filter.end.getAsDate().toCalendar()
                    }
                    is TimeFilter -> {
                        btnTimeStart.text = filter.start.toHHMM() + " Uhr"
                        btnTimeEnd.text = filter.end.toHHMM() + " Uhr"
                        dateTimeData.timeStart = filter.start.getAsDate().toCalendar()
                        dateTimeData.timeEnd = filter.end.getAsDate().toCalendar()
                    }
                    is RadiusFilter -> {
                        // Maps the stored radius back to its step by value, e.g. a radius of 1500
                        // gives step 9.
                        seekBar.progress = getValues(seekBar).indexOf(filter.radius)
                        switchRadius.isChecked = true
                        // Activating the section may start a location request when no position is
                        // known yet.
                        toggleRadiusFilter(true)
                    }
                    is CityFilter -> {
                        actvCities.setText(filter.city)
                    }
                    is StreetFilter -> {
                        actvStreets.setText(filter.street)
                    }
                    is BranchFilter -> {
                        spinnerBranch.setSelection(adapterBranches.getPosition(filter.branch))
                    }
                    is OrderTypeFilter -> {
                        spinnerType.setSelection(adapterTypes.getPosition(filter.orderType))
                    }
                    is ZipCodeFilter -> {
                        // A value of -1 marks an open end, so that field stays empty.
                        if (filter.zipCodeStart != -1) {
                            actvZipCode0.setText(filter.zipCodeStart.toString())
                        }
                        if (filter.zipCodeEnd != -1) {
                            actvZipCode1.setText(filter.zipCodeEnd.toString())
                        }
                    }
                    is StreetNumberFilter -> {
                        if (filter.streetNumberStart != -1) {
                            actvStreetNumbers0.setText(filter.streetNumberStart.toString())
                        }
                        if (filter.streetNumberEnd != -1) {
                            actvStreetNumbers1.setText(filter.streetNumberEnd.toString())
                        }
                        // Reverses the 0, 1, 2 parity encoding used in applyFilters.
                        when (filter.streetNumberType) {
                            0 -> radioGroup.check(R.id.radio_option_even)
                            1 -> radioGroup.check(R.id.radio_option_odd)
                            else -> radioGroup.check(R.id.radio_option_any)
                        }
                    }
                    is ColorFilter -> {
                        colorFilterView.update(filter.colors)
                    }
                    is InstallDatesFilter -> {
                        spInstallDate.setSelection(adapterInstallDate.getPosition(filter.dateFilter))
                    }
                    is DistrictFilter -> {
                        spDistrict.setSelection(adapterDistricts.getPosition(filter.district))
                    }
                    else -> Bugfender.e(TAG, "Eha, des soiad ned im else sei!")
                }
        } else {
            // Without active filters only Apply is offered.
            tvClose.visibility = View.GONE
            btnUpdate.visibility = View.GONE
            btnRemove.visibility = View.GONE
            btnApply.visibility = View.VISIBLE
        }
    }

    /**
     * Each button opens a picker preset from filterSuggestions. On confirm, the picker stores the
     * choice in dateTimeData and shows it on the clicked button.
     */
    private fun initDateTimePicker() {
        // The picker reports a zero-based month, hence month + 1, e.g. a month value of 2 becomes
        // March for LocalDate.of.
        btnDateStart.setOnClickListener { view ->
            DatePickerDialog(
                leftDrawerActivity,
                { _, year, month, dayOfMonth ->
                    dateTimeData.dateStart = LocalDate.of(year, month + 1, dayOfMonth).getAsDate().toCalendar()
                    (view as AppCompatButton).text = dateTimeData.dateStart.format()
                },
                filterSuggestions.start.year(),
                filterSuggestions.start.month(),
                filterSuggestions.start.dayOfMonth()
            ).show()
        }

        btnDateEnd.setOnClickListener { view ->
            DatePickerDialog(
                leftDrawerActivity,
                { _, year, month, dayOfMonth ->
                    dateTimeData.dateEnd = LocalDate.of(year, month + 1, dayOfMonth).getAsDate().toCalendar()
                    (view as AppCompatButton).text = dateTimeData.dateEnd.format()
                },
                filterSuggestions.end.year(),
                filterSuggestions.end.month(),
                filterSuggestions.end.dayOfMonth()
            ).show()
        }

        // Time pickers run in 24-hour mode and are preset from the hour and minute of the
        // suggested start or end date. Only hour and minute are kept, converted through getAsDate
        // like the initial values.
        btnTimeStart.setOnClickListener { view ->
            TimePickerDialog(
                leftDrawerActivity,
                { _, hour, min ->
                    dateTimeData.timeStart = LocalTime.of(hour, min).getAsDate().toCalendar()
                    (view as AppCompatButton).text = dateTimeData.timeStart.format(pattern = "HH:mm") + " Uhr"
                },
                filterSuggestions.start.get(Calendar.HOUR_OF_DAY),
                filterSuggestions.start.get(Calendar.MINUTE),
                true
            ).show()
        }

        btnTimeEnd.setOnClickListener { view ->
            TimePickerDialog(
                leftDrawerActivity,
                { _, hour, min ->
                    dateTimeData.timeEnd = LocalTime.of(hour, min).getAsDate().toCalendar()
                    (view as AppCompatButton).text = dateTimeData.timeEnd.format(pattern = "HH:mm") + " Uhr"
                },
                filterSuggestions.end.get(Calendar.HOUR_OF_DAY),
                filterSuggestions.end.get(Calendar.MINUTE),
                true
            ).show()
        }
    }

    /**
     * Has three active states. A known position with no request running enables the seek bar and
     * shows the time of that position. No position and no running request starts a request: if
     * requestLocation returns true it shows the waiting state, otherwise the permission label. A
     * request already running only shows the waiting state. The inactive branch always dims and
     * disables the bar.
     */
    private fun toggleRadiusFilter(active: Boolean) {
        if (active) {
            if (LocationService.getInstance().lastLocation != null && !LocationService.getInstance().isRequesting) {
                progressBarRadius.visibility = View.GONE
                tvRadius.visibility = View.VISIBLE
                // Location.time is in epoch milliseconds and is formatted as day.month.year
                // hour:minute.
                tvRadius.text = leftDrawerActivity.getString(R.string.last_position) + " " + SimpleDateFormat(
                    "dd.MM.yyyy HH:mm"
                ).format(LocationService.getInstance().lastLocation.time)
                imgRefreshRadius.visibility = View.VISIBLE
                seekBar.animate().alpha(1.0f)
                seekBar.isEnabled = true

            } else if (!LocationService.getInstance().isRequesting) {
                // When requestLocation returns false, the refresh icon stays visible, and clicking
                // it requests the location again.
                if (LocationService.getInstance().requestLocation(leftDrawerActivity)) {
                    progressBarRadius.visibility = View.VISIBLE
                    tvRadius.visibility = View.VISIBLE
                    tvRadius.text = leftDrawerActivity.getString(R.string.waiting_for_position)
                    imgRefreshRadius.visibility = View.GONE
                    seekBar.animate().alpha(0.2f)
                    seekBar.isEnabled = false

                } else {
                    progressBarRadius.visibility = View.GONE
                    tvRadius.visibility = View.VISIBLE
                    tvRadius.text = leftDrawerActivity.getString(R.string.missing_gps_permission_label)
                    imgRefreshRadius.visibility = View.VISIBLE
                    seekBar.animate().alpha(0.2f)
                    seekBar.isEnabled = false
                }
            } else {
                progressBarRadius.visibility = View.VISIBLE
                tvRadius.visibility = View.VISIBLE
                tvRadius.text = leftDrawerActivity.getString(R.string.waiting_for_position)
                imgRefreshRadius.visibility = View.GONE
                seekBar.animate().alpha(0.2f)
                seekBar.isEnabled = false
            }

        } else { //inactive
            seekBar.animate().alpha(0.2f)
            progressBarRadius.visibility = View.GONE
            imgRefreshRadius.visibility = View.GONE
            tvRadius.visibility = View.GONE
            seekBar.isEnabled = false
        }
    }

    override fun onCheckedChanged(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        // Switch changes go straight to the radius section; applyFilters reads the switch again
        // when building the radius filter.
        toggleRadiusFilter(isChecked)
    }

    /**
     * Re-runs the radius logic with the current switch state, so a section that is waiting for a
     * position is redrawn from the new location state.
     */
    override fun onLocationChanged(location: Location) {
        toggleRadiusFilter(switchRadius.isChecked)
    }

    /**
     * Ends the registration made in the init block; every close path, including the close buttons,
     * reaches here through dismiss.
     */
    override fun onDismiss(dialog: DialogInterface) {
        LocationService.getInstance().removeCallback(this)
    }

    /**
     * Mutable holder for the picked date range and time window; the pickers and init() replace its
     * Calendar fields, and applyFilters reads them.
     */
    data class DateTimeData(
        var dateStart: Calendar,
        var dateEnd: Calendar,
        var timeStart: Calendar,
        var timeEnd: Calendar
    )

    // Radius steps in metres; the last entry (-1) stands for "no radius limit"
    private fun getValues(seekBar: AppCompatSeekBar): IntArray {
        val vals = intArrayOf(100, 200, 300, 400, 500, 600, 800, 900, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000,-1)
        return vals
    }

    /**
     * Looks up the radius at the current step, e.g. progress 9 gives 1500 and progress 17 gives
     * -1.
     */
    private fun getValueFromCurrentProgress(seekBar: AppCompatSeekBar): Int = getValues(seekBar)[seekBar.progress]

}
