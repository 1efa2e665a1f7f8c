/*
 * Shows the codes of the topmost Device on the process-configuration stack as a list of rows, and
 * offers an add button for allowed-catalog codes the device does not hold yet. Construction
 * inflates the layout and runs refreshData, which resolves the device and decides whether the
 * ObisPlus features are off. It may then copy the code selection from the order's Ausbau device to
 * its Einbau device. Last, showCodes rebuilds the rows and wires the add button, and codeItems
 * ties each Code to its row.
 */
package de.norlerex.dev.wfc.gui.components

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import de.norlerex.R
import de.norlerex.dev.wfc.enums.CatalogType
import de.norlerex.dev.wfc.gui.dialogs.CodeAddDialog
import de.norlerex.dev.wfc.gui.other.CodeListItem
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.kotlin.showToastOnMainThread
import de.norlerex.dev.wfc.model.Catalog
import de.norlerex.dev.wfc.model.Code
import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.component.IBaseComponent
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.services.CatalogService
import de.norlerex.dev.wfc.services.SettingsService
import de.norlerex.dev.wfc.settings.Validationator
import kotlin.text.substringAfter

class ObisCodeListComponent(
    private val activityV2: ProcessConfigurationActivityV2,
    private val stack: PcObjStack,
    private val databinding: DatabindingMap,
) : IBaseComponent {

    override val view: View
    private lateinit var device: Device
    private val llCodes: LinearLayout
    private val btnAddCode: ImageButton
    private val tvNoCodeHint: TextView
    /**
     * Filled in showCodes with put calls; entries for equal Code keys are overwritten, and nothing
     * here removes entries.
     */
    private val codeItems: MutableMap<Code, CodeListItem>
    /**
     * True when Validationator.enableObisPlusStuff refuses the features; it hides the add button
     * and is passed to every CodeListItem.
     */
    private var deactivateObisPlusFeatures: Boolean = false

    init {
        view = activityV2.inflate(R.layout.component_code_list)
        llCodes = view.findViewById(R.id.ll_code_list)
        btnAddCode = view.findViewById(R.id.btn_add_code)
        tvNoCodeHint = view.findViewById(R.id.tv_no_codes)
        codeItems = mutableMapOf()
        refreshData()
    }

    override fun refreshData() {
        // topmost Device on the stack, without removing it
        device = stack.stack.lastOrNull { it.javaClass.simpleName == "Device" } as? Device
            ?: throw ProcessConfigException("Class (Device) nicht auf Stack gefunden! Stack: $stack")
        deactivateObisPlusFeatures = !Validationator.enableObisPlusStuff(stack, device)
        if (deactivateObisPlusFeatures) {
            btnAddCode.visibility = View.GONE
        }
        // Runs before showCodes so the rows are built from the selection flags after the copy.
        handleCodeSelectionFromAusbau()
        showCodes()
    }

    /**
     * Returns true without writing anything back.
     */
    override fun retrieveData(): Boolean {
        return true
    }

    private fun handleCodeSelectionFromAusbau() {
        val devices = stack.order.devices
        // Takes the first device of each kind in the order, so the copy targets this Einbau device
        // even when it is not the device this component shows.
        val geraetEinbau = devices.firstOrNull { it.isOptionEinbau }
        val geraetAusBau = devices.firstOrNull { it.isOptionAusbau }
        if (device.isOptionEinbau && geraetEinbau != null && geraetAusBau != null) {
            if (SettingsService.settings.copyCodeSelectionFromEinbauToAusbau) {
                // Clears the whole Einbau selection first, so Einbau codes with no selected Ausbau
                // counterpart end up unselected.
                geraetEinbau.codes.forEach { it.selected = false }
                geraetAusBau.codes
                    .filter { code -> code.selected }
                    .forEach { code ->
                        geraetEinbau.codes
                            .firstOrNull { codeEinbau -> codeEinbau.code.substringAfter(":") == code.code.substringAfter(":") }
                            ?.selected = true
                    }
                // Shown whenever the setting is on, even when no code matched.
                showToastOnMainThread(
                    activityV2,
                    "Auswahl aus Ausbau übernommen.",
                    Toast.LENGTH_SHORT,
                )
            }
        }
    }

    fun showCodes() {
        // Rebuilds from scratch on each call, so repeated refreshes do not stack rows.
        llCodes.removeAllViews()
        if (device.codes.isNullOrEmpty().not()) {
            tvNoCodeHint.visibility = View.GONE
            device.codes.forEach { code ->
                codeItems[code] = CodeListItem(code, deactivateObisPlusFeatures)
                llCodes.addView(codeItems[code]!!.view)
            }
        } else {
            tvNoCodeHint.visibility = View.VISIBLE
        }

        val allowedCodesCatalog = CatalogService.getInstance().getCatalogByType(CatalogType.ALLOWED_CODE)

        // Without the allowed-code catalog nothing can be added, so the button is hidden and every
        // row gets changeVisibility(false).
        if (allowedCodesCatalog == null) {
            btnAddCode.visibility = View.GONE
            codeItems.forEach { (_, view) ->
                view.changeVisibility(false)
            }
        } else {
            val codesFromOrder = getCodesFromOrder(stack.order, allowedCodesCatalog)

            if (codesFromOrder.isEmpty()) {
                btnAddCode.visibility = View.GONE
            } else {
                // The dialog receives this component and the list computed in this call; calling
                // showCodes again recomputes the list and sets a new listener.
                btnAddCode.setOnClickListener {
                    if (codesFromOrder.isNotEmpty()) {
                        CodeAddDialog(activityV2, device, this, codesFromOrder).show()
                    } else {
                        Toast.makeText(activityV2, R.string.no_addable_codes, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Returns, as new Code objects, the catalog values for the order's branch and type ids that no
     * device code equals exactly. For example, catalog values A, B, C with device codes A and C
     * give [B]. Unlike the Ausbau copy, the part before ':' counts here.
     */
    private fun getCodesFromOrder(order: Order, allowedCodesCatalog: Catalog): List<Code> {
        val ret = mutableListOf<Code>()
        // Lets the inner loop be skipped when the device has no codes.
        val present = device.codes.isNotEmpty()
        for (ele in allowedCodesCatalog.getElements(order.branch.id, order.type.id)) {
            var add = true
            if (present) {
                for (code in device.codes) {
                    if (code.code == ele.value) {
                        add = false
                        break
                    }
                }
            }
            if (add) {
                ret.add(Code(ele.value))
            }
        }
        return ret
    }

    private fun setSelectedByResult(result: String?, selected: Boolean) {
        for ((key, value) in codeItems) {
            if (result == key.code) {
                value.setSelected(selected)
            }
        }
    }
}
