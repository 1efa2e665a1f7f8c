/*
 * Builds a fixed device-location form in three headed sections. Each field is an inflated row,
 * either a text input or a spinner, and the init block appends every row to llElements in display
 * order. Text and spinner rows share the Element interface, so callers can hide or lock a field
 * without knowing its kind. viewMap exposes the fields by number. Spinner rows stay empty until
 * setDropDownData fills them, and setError writes to a single error line shared by the whole form.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import de.norlerex.R

class DeviceLocationView(
        context: Context
): IComponentView {


    /**
     * Shared controls for a field row, reached through viewMap; headlines do not implement it.
     */
    interface Element {
        fun changeVisibility(visible: Boolean)
        fun setEditable(isEditable: Boolean)
    }


    /**
     * Section title row; its text is set once and it has no visibility or editing controls.
     */
    class Headline(context: Context, title: String) {
        val root = View.inflate(context, R.layout.device_location_headline, null)
        val headline = root.findViewById<TextView>(R.id.tvHeadline)

        init {
            headline.text = title
        }

    }


    /**
     * Labelled single-line text row; editable only enables or disables the input, so a read-only
     * row still shows any text put into etInput.
     */
    class DeviceLocationTextElement(context: Context, title: String, editable: Boolean): Element {

        val root = View.inflate(context, R.layout.device_location_text_element, null)
        val title = root.findViewById<TextView>(R.id.tvTitle)
        val etInput = root.findViewById<EditText>(R.id.etInput)

        init {
            this.title.text = title
            etInput.isEnabled = editable
        }

        /**
         * GONE takes the row out of the layout, so the rows below move up.
         */
        override fun changeVisibility(visible: Boolean) {
            root.visibility = if(visible) View.VISIBLE else View.GONE
        }

        /**
         * Only the input is toggled; the title is left as is.
         */
        override fun setEditable(isEditable: Boolean) {
            etInput.isEnabled = isEditable
        }

    }


    /**
     * Labelled spinner row; it has no choices until setDropDownData is called, and it starts
     * enabled.
     */
    class DeviceLocationDropDownElement(private val context: Context, title: String): Element {

        val root = View.inflate(context, R.layout.device_location_drop_down_element, null)
        val title = root.findViewById<TextView>(R.id.tvTitle)
        val spinner = root.findViewById<Spinner>(R.id.spinner)

        /**
         * Placeholder inserted at position 0 of every list; selectedItemOrNull maps it to null, so
         * a real choice with this exact text would also read as no selection.
         */
        val NO_SELECTION = "Bitte Auswählen"
        private var adapter: ArrayAdapter<String>? = null

        init {
            this.title.text = title
        }

        /**
         * Replaces the whole choice list on each call and works on a copy of data. Example: data
         * ["A", "B"] with preSelected "B" gives entries [placeholder, "A", "B"] and selects index
         * 2; with preSelected null the spinner stays on index 0.
         */
        fun setDropDownData(data: List<String>, preSelected: String? = null) {
            val entries = data.toMutableList()
            entries.add(0, NO_SELECTION)

            adapter = ArrayAdapter(context, R.layout.component_dropdown_item_center, entries)
            spinner.adapter = adapter
            // A preselection missing from data leaves the spinner on the placeholder, which
            // selectedItemOrNull reports as null.
            if(preSelected != null) {
                val index = entries.indexOf(preSelected)
                if(index != -1) {
                    spinner.setSelection(index)
                }
            }
        }

        /**
         * Null while the placeholder is chosen, and also before any adapter is set, because
         * selectedItem is then null and the safe cast passes that through.
         */
        val selectedItemOrNull: String? get() {
            val item = spinner.selectedItem as? String
            return if(item != NO_SELECTION) item else null
        }

        override fun changeVisibility(visible: Boolean) {
            root.visibility = if(visible) View.VISIBLE else View.GONE
        }

        override fun setEditable(isEditable: Boolean) {
            spinner.isEnabled = isEditable
        }

    }

    /**
     * Inflated without a parent, so the host must attach it.
     */
    override val rootView = View.inflate(context, R.layout.device_location_root_component, null)

    /**
     * Receives every headline and field root, in the order init adds them.
     */
    val llElements = rootView.findViewById<LinearLayoutCompat>(R.id.llElements)
    /**
     * Written only through setError.
     */
    private val tvError = rootView.findViewById<TextView>(R.id.tvError)

    // @off
    val headline1 = Headline(context, "Aktuelle Einbausituation")
    /**
     * Rows built with false are read-only; only the three built with true take input until
     * setEditable changes them.
     */
    val meteringPointPosition = DeviceLocationTextElement(context, "Lagebeschreibung", false)
    val meterReadingInfo = DeviceLocationTextElement(context, "Information zur Ablesung", false)
    val forecastBasis = DeviceLocationTextElement(context, "EDI-Code", false)
    val loadProfile = DeviceLocationTextElement(context, "Lastprofil", false)
    val connectionPower = DeviceLocationTextElement(context, "Anschlussleistung", false)
    val serviceSecurity = DeviceLocationDropDownElement(context, "Versorungssicherheit")

    val headline2 = Headline(context, "Infos zur Verbrauchsstelle")
    val pointOfConsumptionName = DeviceLocationTextElement(context, "Bezeichnung Verbrauchsstelle", false)
    val pointOfConsumptionDescription = DeviceLocationTextElement(context, "Zusatzinfo Verbrauchsstelle", true)
    val pointOfConsumptionApartmentNo = DeviceLocationTextElement(context, "Wohungsnummer", false)
    val baNo = DeviceLocationTextElement(context, "BA-Nummer", false)

    val headline3 = Headline(context, "Infos Hauptgeräteplatz")
    val no = DeviceLocationTextElement(context, "Geräteplatznummer", false)
    val bezeichnung = DeviceLocationTextElement(context, "Bezeichnung", false)
    val building = DeviceLocationDropDownElement(context, "Gebäude")
    val floor = DeviceLocationDropDownElement(context, "Etage")
    val orientation = DeviceLocationDropDownElement(context, "Orientierung")
    val position = DeviceLocationTextElement(context, "Standort", true)
    val keyNo = DeviceLocationTextElement(context, "Schlüsselnummer", false)
    val keyInfo = DeviceLocationTextElement(context, "Schlüsselingformation", false)
    val description = DeviceLocationTextElement(context, "Zusatzinformationen", true)
    val meterFuseProtectionMaxValue = DeviceLocationDropDownElement(context, "Zählervorsicherung MAX")
    val meterFuseProtectionValue = DeviceLocationDropDownElement(context, "Zählervorsicherung IST")
    val type = DeviceLocationDropDownElement(context, "Geräteplatzart")

    /**
     * Numbers 1 to 22 follow the display order with headlines skipped, so key 6 is the
     * service-security drop-down and 11 starts the third section; a number outside that range
     * gives null from get.
     */
    val viewMap = mapOf(
            1 to meteringPointPosition ,
            2 to meterReadingInfo ,
            3 to forecastBasis ,
            4 to loadProfile ,
            5 to connectionPower ,
            6 to serviceSecurity ,
            7 to pointOfConsumptionName ,
            8 to pointOfConsumptionDescription ,
            9 to pointOfConsumptionApartmentNo ,
            10 to baNo ,
            11 to no ,
            12 to bezeichnung ,
            13 to building ,
            14 to floor ,
            15 to orientation ,
            16 to position ,
            17 to keyNo ,
            18 to keyInfo ,
            19 to description ,
            20 to meterFuseProtectionMaxValue ,
            21 to meterFuseProtectionValue ,
            22 to type
    )

    /**
     * The order of these calls is the on-screen order; viewMap's numbers do not follow it
     * automatically, so the two must be kept in step.
     */
    init {
        // Aktuelle Einbausituation Headline
        llElements.addView( headline1.root)
        llElements.addView( meteringPointPosition.root)
        llElements.addView( meterReadingInfo.root)
        llElements.addView( forecastBasis.root)
        llElements.addView( loadProfile.root)
        llElements.addView( connectionPower.root)
        llElements.addView( serviceSecurity.root)

        // Info Verbrauchsstelle Headline
        llElements.addView( headline2.root)
        llElements.addView( pointOfConsumptionName.root)
        llElements.addView( pointOfConsumptionDescription.root)
        llElements.addView( pointOfConsumptionApartmentNo.root)
        llElements.addView( baNo.root)

        // Infos Hauptgeräteplatz Headline
        llElements.addView( headline3.root)
        llElements.addView(no.root)
        llElements.addView(bezeichnung.root)
        llElements.addView(building.root)
        llElements.addView(floor.root)
        llElements.addView(orientation.root)
        llElements.addView(position.root)
        llElements.addView(keyNo.root)
        llElements.addView(keyInfo.root)
        llElements.addView(description.root)
        llElements.addView(meterFuseProtectionMaxValue.root)
        llElements.addView(meterFuseProtectionValue.root)
        llElements.addView(type.root)

    }
    // @on

    fun setError(msg: String?) {
        // Null clears the line.
        tvError.text = msg ?: ""
    }

}
