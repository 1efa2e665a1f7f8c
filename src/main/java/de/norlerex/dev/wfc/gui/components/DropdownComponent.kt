/*
 * Shows a labelled Spinner whose label, enabled state, entries and current value come from a
 * databinding map resolved against the PcObjStack, and writes the chosen entry back to the stack.
 * Entries come from one of three sources: a catalog reference (text starting with "Catalog."), a
 * List, or a pipe-separated String. refreshData runs once from init and fills either elements or
 * strings, each with a placeholder at position 0, and preselects the bound value. The selection
 * listener keeps selectedElementId in step, retrieveData reads the entry at that index and stores
 * it, and validate rejects the placeholder when validation is switched on.
 */
package de.norlerex.dev.wfc.gui.components

import android.annotation.SuppressLint
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import com.bugfender.sdk.Bugfender

import de.norlerex.R
import de.norlerex.dev.wfc.enums.CatalogType
import de.norlerex.dev.wfc.kotlin.showToastOnMainThread
import de.norlerex.dev.wfc.model.Branch
import de.norlerex.dev.wfc.model.Catalog
import de.norlerex.dev.wfc.model.Element
import de.norlerex.dev.wfc.model.InstallReason
import de.norlerex.dev.wfc.model.InstallSystemInformation
import de.norlerex.dev.wfc.model.InstallType
import de.norlerex.dev.wfc.model.Option
import de.norlerex.dev.wfc.model.OrderType
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.processconfig.component.IBaseComponent
import de.norlerex.dev.wfc.processconfig.component.ValidationResult
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

class DropdownComponent(
    private val activityV2: ProcessConfigurationActivityV2,
    private val stack : PcObjStack,
    private val databinding: DatabindingMap,
) : IBaseComponent {

    private val rootView: View = View.inflate(activityV2, R.layout.component_dropdown, null)

    private val spinner = this.rootView.findViewById<Spinner>(R.id.spinner)
    private val tvLabel: TextView = this.rootView.findViewById(R.id.tv_label)
    /**
     * Index into whichever list backs the current adapter; set by the listener and by
     * preselection, and read by retrieveData.
     */
    private var selectedElementId : Int = 0

    private val DATABINDING_KEY_LABEL: String = "label"
    private val DATABINDING_KEY_ELEMENTS: String = "elements" //Fallback
    private val DATABINDING_KEY_DATA: String = "data"
    private val DATABINDING_KEY_FILTER: String = "filter"
    private val DATABINDING_KEY_ENABLED: String = "enabled"
    private val DATABINDING_KEY_VOICE_KEYWORD: String = "voice_keyword"
    /**
     * Tried in this order and the first one found in the filter text wins, so "1,2;3" splits on
     * "," only.
     */
    private val FILTER_SEPARATORS: Array<String> = arrayOf(",", ";", "|")
    private val DATABINDING_KEY_VALIDATION: String = "validation"

    /**
     * Used by catalog and List mode; retrieveData reads from it whenever it is non-empty and falls
     * back to strings otherwise.
     */
    private var elements : MutableList<Any> = mutableListOf()
    private var strings : MutableList<String> = mutableListOf()
    /**
     * Catalog ids to keep; readFilter only appends to it, and an empty list means every catalog
     * element is kept.
     */
    private val filter : MutableList<Int> = mutableListOf()
    /**
     * Placeholder always put at position 0; initCatalogs replaces it with a catalog model object,
     * and retrieveData and validate compare the selection against it.
     */
    private var noSelection : Any = "Bitte Auswählen"

    init {
        spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                p0: AdapterView<*>?,
                p1: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 is the placeholder in all three modes, so a real entry is always at
                // index 1 or higher.
                selectedElementId = position
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

        }
        // Fills the spinner as soon as the component is built, so the view already shows entries
        // before it is attached.
        refreshData()
    }

    override val view: View get() {
        return this.rootView
    }

    @SuppressLint("SetTextI18n")
    override fun refreshData() {
        // The label is left as it is when the binding has no "label" key.
        this.databinding.get(DATABINDING_KEY_LABEL)?.let { this.tvLabel.text = it }
        val data: Any? = stack.getWithDatabindingMap<Any>(this.databinding, DATABINDING_KEY_DATA)
        spinner.isEnabled = this.databinding.getAsBoolean(DATABINDING_KEY_ENABLED, true)

        // A literal "Catalog." reference (case-sensitive) is taken as written; anything else is
        // first resolved through the stack and falls back to the raw binding value.
        val elements: Any? = when (this.databinding.get(DATABINDING_KEY_ELEMENTS)?.toString()?.startsWith("Catalog.") ?: false) {
            true -> {
                this.databinding.get(DATABINDING_KEY_ELEMENTS)
            }

            false -> {
                stack.getWithDatabindingMap<Any>(this.databinding, DATABINDING_KEY_ELEMENTS) ?: this.databinding.get(DATABINDING_KEY_ELEMENTS)
            }
        }

        // Checked case-insensitively, so a value resolved from the stack such as "catalog.x" also
        // takes the catalog path.
        if (elements.toString().lowercase().startsWith("catalog.")) {
            // initCatalogs rebuilds this.elements, so the adapter below sees the new catalog
            // entries.
            initCatalogs(databinding.getAsCatalogRequired(elements.toString()))
            val catalogViewAdapter = ArrayAdapter<Any>(
                this.rootView.context,
                R.layout.component_dropdown_item_center,
                this.elements)

            spinner.adapter = catalogViewAdapter

            if (data != null) {
                //Preselect
                for (item in this.elements) {
                    // Match relies on the model objects' equality; indexOf returns the first equal
                    // entry, so duplicates select the earliest one.
                    if (item == data) {
                        selectedElementId = this.elements.indexOf(item)
                        spinner.setSelection(selectedElementId)
                    }
                }
            }
        } else if (elements is List<*>) {
            //List<T> als Array Liste
            this.elements = mutableListOf()
            // The placeholder here is whatever noSelection currently holds, which a previous
            // catalog refresh may have replaced.
            this.elements.add(noSelection)
            this.elements.addAll(elements as Collection<Any>)

            val registryAdapter = ArrayAdapter<Any>(
                this.rootView.context,
                R.layout.component_dropdown_item_center,
                this.elements)

            spinner.adapter = registryAdapter

            if (data != null) {
                //Preselect
                for (item in this.elements) {
                    if (item == data) {
                        selectedElementId = this.elements.indexOf(item)
                        spinner.setSelection(selectedElementId)
                    }
                }
            }
        } else if (elements is String) {
            //String Sonderfall f1|f2|f3|f4
            this.strings = mutableListOf()
            this.strings.add(noSelection as String)
            // For example "1:A|2:B" gives the entries ["Bitte Auswählen", "1:A", "2:B"].
            this.strings.addAll(elements.split("|"))

            val stringsAdapter = ArrayAdapter<String>(
                this.rootView.context,
                R.layout.component_dropdown_item_center,
                this.strings)

            spinner.adapter = stringsAdapter

            if (data != null) {
                //Preselect
                for (item in this.strings) {
                    // An entry matches either as a whole or by its key before ":", so bound data 2
                    // selects "2:B".
                    if (item == data || item.substringBefore(":") == data.toString()) {
                        selectedElementId = this.strings.indexOf(item)
                        spinner.setSelection(selectedElementId)
                    }
                }
            }
        }
    }

    /**
     * Parses the "filter" binding into integer catalog ids and appends them to filter.
     */
    private fun readFilter() {
        if (this.databinding.get(DATABINDING_KEY_FILTER)?.toString()?.isNotEmpty() == true) {
            var strSeparator: String? = null
            for (separator in this.FILTER_SEPARATORS) {
                if (this.databinding.get(DATABINDING_KEY_FILTER)?.toString()?.contains(separator) == true) {
                    strSeparator = separator
                    break
                }
            }

            //Filter wurde nicht richtig übergeben bzw. keine gültigen Separatoren
            val filters: List<String> = if (strSeparator != null)
                    // For example "3; 5" uses ";" and gives "3" and " 5", which are trimmed to 3
                    // and 5 below.
                    this.databinding.get(DATABINDING_KEY_FILTER)?.toString()?.split(strSeparator!!.trim())
                    ?: listOf()
                else
                    listOf(this.databinding.get(DATABINDING_KEY_FILTER)?.toString() ?: "")

            filters.forEach {
                try {
                    // Entries that are not numbers are logged and skipped, so the remaining ids
                    // still apply.
                    filter.add(it.trim().toInt())
                } catch (e: Exception) {
                    Bugfender.e(TAG, "DropdownComponent#readFilter, ex=$e")
                }
            }
        }
    }

    /**
     * Rebuilds elements from the catalog: a placeholder with id -1 of the catalog's model type,
     * then each kept element wrapped in that same type.
     */
    private fun initCatalogs(it : Catalog) {
        this.elements = mutableListOf()

        readFilter()

        // Either id may be null when the order has no branch or type; both are passed to
        // availableFor or getElements.
        val catBranchId = stack.order.branch?.id
        val catOrderTypeId = stack.order.type?.id

        when (it.type) {
            CatalogType.BRANCH -> {
                noSelection = Branch(Element(-1, "Bitte Auswählen"))
                this.elements.add(noSelection)
                it.elements.forEach { cE ->
                    if (filter.size == 0 || filter.filter { it == cE.catId }.isNotEmpty()) {
                        this.elements.add(Branch(cE))
                    }
                }
            }
            CatalogType.ORDER_TYPE -> {
                noSelection = OrderType(Element(-1, "Bitte Auswählen"))
                this.elements.add(noSelection)
                it.elements.forEach { cE ->
                    if (filter.size == 0 || filter.filter { it == cE.catId }.isNotEmpty()) {
                        this.elements.add(OrderType(cE))
                    }
                }
            }
            //Install Reason
            CatalogType.INSTALL_REASON -> {
                noSelection = InstallReason(Element(-1, "Bitte Auswählen"))
                this.elements.add(noSelection)
                it.elements.forEach { cE ->
                    if (cE.availableFor(catBranchId, catOrderTypeId)) {
                        if (filter.size == 0 || filter.filter { it == cE.catId }.isNotEmpty()) {
                            this.elements.add(InstallReason(cE))
                        }
                    }
                }
            }
            CatalogType.INSTALL_SYSTEM_INFORMATION -> {
                noSelection = InstallSystemInformation(Element(-1, "Bitte Auswählen"))

                this.elements.add(noSelection)
                it.getElements(catBranchId, catOrderTypeId).forEach { cE ->
                    if (filter.size == 0 || filter.filter { it == cE.catId }.isNotEmpty()) {
                        this.elements.add(InstallSystemInformation(cE))
                    }
                }
            }

            CatalogType.OPTION -> {
                noSelection = Option(Element(-1, "Bitte Auswählen"))

                this.elements.add(noSelection)
                it.getElements(catBranchId, catOrderTypeId).forEach { cE ->
                    if (filter.size == 0 || filter.filter { it == cE.catId }.isNotEmpty()) {
                        this.elements.add(Option(cE))
                    }
                }
            }

            CatalogType.INSTALL_TYPE -> {
                noSelection = InstallType(Element(-1, "Bitte Auswählen"))
                this.elements.add(noSelection)
                it.elements.forEach { cE ->
                    if (cE.availableFor(catBranchId, catOrderTypeId)) {
                        if (filter.size == 0 || filter.filter { it == cE.catId }.isNotEmpty()) {
                            this.elements.add(InstallType(cE))
                        }
                    }
                }
            }
            else -> {
                // For an unsupported type elements stays empty, so the adapter shows nothing and
                // noSelection keeps its previous value.
                Bugfender.e(TAG, "DropDownComponent unsupported Catalog selected: ${it.type}")
                this.activityV2.showToastOnMainThread("Ungültige Katalog-Konfiguration enthalten.")
            }
        }
    }

    /**
     * Writes the current selection into the bound data slot; returns false only if something
     * throws.
     */
    override fun retrieveData(): Boolean {
        try {
            // With no "data" binding there is nowhere to write, so nothing is stored and the call
            // succeeds.
            if (this.databinding.get(DATABINDING_KEY_DATA) == null) {
                //Read Only Modus
                return true
            }

            val dataType = this.stack.getDataTypeOnly(this.databinding, DATABINDING_KEY_DATA)
            val data : Any? = try {
                // An index outside the backing list yields null, which is then stored like the
                // placeholder.
                if (this.elements.isNotEmpty()) this.elements[selectedElementId] else this.strings[selectedElementId]
            } catch (e : Exception) { null }

            // Both the placeholder and a missing entry clear the bound value by storing null.
            when (data == null || data == noSelection) {
                true -> {
                    this.stack.setWithDatabindingMap(this.databinding, DATABINDING_KEY_DATA, null)
                }
                false -> {
                    // Checked in order: a String target or a target of the entry's own class gets
                    // the entry object itself. For an Integer target, a "key:label" entry is cut
                    // to the text before ":" (e.g. "2:B" to "2"); any other entry is stored
                    // unchanged. For any other target type nothing is written, yet the call still
                    // returns true.
                    when (dataType) {
                        String::class.java -> {
                            this.stack.setWithDatabindingMap(this.databinding, this.DATABINDING_KEY_DATA, data)
                        }
                        data!!.javaClass -> {
                            this.stack.setWithDatabindingMap(this.databinding, this.DATABINDING_KEY_DATA, data)
                        }
                        Int::class.javaObjectType -> {
                            val dataToSave = if (data.toString().contains(":")) data.toString().substringBefore(":") else data
                            this.stack.setWithDatabindingMap(this.databinding, this.DATABINDING_KEY_DATA, dataToSave)
                        }
                        else -> {}
                    }
                }
            }

            return true
        } catch (t : Throwable) {
            return false
        }
    }

    /**
     * Validation is only enforced when the "validation" binding is "true" or "1" (ignoring case);
     * otherwise the result is always Success.
     */
    override fun validate(): ValidationResult {
        this.tvLabel.error = null

        val validationOk = this.databinding.get(DATABINDING_KEY_VALIDATION)?.toString()
        val result: ValidationResult = if (validationOk?.equals("true", true) == true || validationOk?.equals("1", true) == true)
            ValidationResult.Success else ValidationResult.Failed()

        return if (result.isSuccessful) {
            // Compares display text, so the placeholder is caught whichever model type noSelection
            // currently is.
            if (spinner.selectedItem?.toString().equals(noSelection.toString(), true)) {
                tvLabel.error = "Eingabe erforderlich!"
                ValidationResult.Failed()
            } else if (this.spinner.selectedItemPosition != Spinner.INVALID_POSITION) {
                ValidationResult.Success
            } else {
                // An empty error text still marks the label as faulty when the spinner has no
                // valid position.
                this.tvLabel.error = ""
                ValidationResult.Failed()
            }
        } else ValidationResult.Success
    }

}
