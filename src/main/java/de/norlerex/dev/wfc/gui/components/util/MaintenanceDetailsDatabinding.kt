/*
 * Fills a maintenance-order details view with labelled rows taken from the order on the process
 * stack. The class does all its work in its init block. It first has the view holder create its
 * containers, then adds general order rows, then one section each for resource, functional
 * location, maintenance items, comments and remarks. A section whose source is null has its
 * headline hidden. Otherwise its headline becomes a toggle that shows or hides the section
 * container and swaps the arrow icon. Blank text fields are skipped through isNotNullOrBlank, and
 * rows are added through the LinearLayoutCompat helpers in the order they should appear.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.view.View
import de.norlerex.dev.wfc.kotlin.format
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack

/**
 * Runs the block only for a string that is non-null and not blank. For example, null, "" and "  "
 * are skipped, while "A1" is passed on, so empty fields produce no row.
 */
fun String?.isNotNullOrBlank(doThis: (String) -> Unit){
    this?.let {
        if (this.isNotBlank()){
            doThis(this)
        }
    }
}

/**
 * Binding happens once, in the constructor. Building a second instance on the same view holder
 * would add every row again.
 */
class MaintenanceDetailsDatabinding(data: DatabindingMap, stack: PcObjStack, view: MaintenanceDetailsViewHolder) {

    val order: Order = stack.order

    init {
        // This must come first, because every container and headline used below comes from the
        // view holder after createViews runs.
        view.createViews()

        // The rating code is shown as a row with an empty key, before the main data.
        order.ratingCode?.let { view.clData.addSingleLine("", it) }

        // region MAIN DATA
        with(view.clData) {
            // Only the first dynamic checklist is counted. For example, 3 elements give "3
            // Elemente vorhanden", while no checklist or an empty one gives "Nicht vorhanden".
            // Because let runs even on a null list, the null case is caught here by isNullOrEmpty.
            addSingleLine("Checkliste", order.dynamicChecklists.firstOrNull()?.elements.let {
                if (it.isNullOrEmpty()) "Nicht vorhanden"
                else "${it.size} Elemente vorhanden"
            })
            order.objectClass?.let { addSingleLine("Objektklasse", it) }
            order.originType?.let { addSingleLine("Herkunft", it) }
            order.externKey?.let { addDoubleLine("Auftragsnummer", it) }
            // This row is always added, using the order's date and time strings.
            addDoubleLine("Geplanter Auftragstermin", "${order.dateString}, ${order.timeString} Uhr")
        }
        // endregion

        // region RESOURCE
        order.resource.let {
            // With no resource, only the headline is hidden. Otherwise the rows below are filled
            // in at once, whatever the container's current visibility.
            if (it == null) {
                view.headlineResource.visibility = View.GONE
            } else {
                // The if-expression both sets the new visibility and swaps the icon. A visible
                // container becomes GONE with the down arrow, and anything else becomes VISIBLE
                // with the up arrow. The other sections use the same pattern.
                view.headlineResource.setOnClickListener {
                    view.clResource.apply {
                        visibility =
                            if (view.clResource.visibility == View.VISIBLE) {
                                view.ivResource.setImageDrawable(view.arrowDown)
                                View.GONE
                            } else {
                                view.ivResource.setImageDrawable(view.arrowUp)
                                View.VISIBLE
                            }
                    }
                }

                // Field order here is display order. Text fields are skipped when blank, while
                // numeric fields are first turned into strings with toString().
                it.let { res ->
                    with(view.clResource) {
                        res.type.isNotNullOrBlank { addSingleLine("Typ", it) }
                        res.no.isNotNullOrBlank { addSingleLine("Nummer", it) }
                        res.description.isNotNullOrBlank { addDoubleLine("Beschreibung", it) }
                        res.amount.toString().isNotNullOrBlank { addSingleLine("Menge", it) }
                        res.unit.isNotNullOrBlank { addSingleLine("Einheit", it) }
                        res.lastName.isNotNullOrBlank { addSingleLine("Nachname", it) }
                        res.firstName.isNotNullOrBlank { addSingleLine("Vorname", it) }
                        res.jobTitle.isNotNullOrBlank { addSingleLine("Berufsbezeichnung", it) }
                        res.numberAvailableSkills.toString().isNotNullOrBlank { addDoubleLine("Verfügbare Qualifikationen", it) }
                        res.numberRequiredSkills.toString().isNotNullOrBlank { addDoubleLine("Erforderliche Qualifikationen", it) }
                        res.comment.isNotNullOrBlank { addDoubleLine("Kommentar", it) }
                    }
                }
            }
        }
        // endregion

        // region FUNCTIONAL LOCATION
        order.functionalLocation.let {
            if (it == null) {
                view.headlineFunctionalLocation.visibility = View.GONE
            } else {
                view.headlineFunctionalLocation.setOnClickListener {
                    view.clFunctionalLocation.apply {
                        visibility =
                            if (view.clFunctionalLocation.visibility == View.VISIBLE) {
                                view.ivFunctionalLocation.setImageDrawable(view.arrowDown)
                                View.GONE
                            } else {
                                view.ivFunctionalLocation.setImageDrawable(view.arrowUp)
                                View.VISIBLE
                            }
                    }
                }

                // Functional-location rows, including the optional sub-blocks below, all go into
                // clFunctionalLocation, so one headline toggle hides them all.
                with(view.clFunctionalLocation) {
                    it.let { fl ->
                        fl.no.isNotNullOrBlank { addSingleLine("Nummer", it) }
                        fl.description.isNotNullOrBlank { addDoubleLine("Beschreibung", it) }
                        fl.objectClassNo.isNotNullOrBlank { addDoubleLine("Objektklassen-Nr.", it) }
                        fl.systemNo.isNotNullOrBlank { addSingleLine("Anlagennummer", it) }
                        fl.clerkNo.isNotNullOrBlank { addDoubleLine("Sachbearbeiter-Nr.", it) }
                        fl.responsibleDepartmentNo.isNotNullOrBlank { addDoubleLine("Nummer der zuständigen Abteilung", it) }
                        fl.comment.isNotNullOrBlank { addDoubleLine("Kommentar", it) }
                        fl.externalNo.isNotNullOrBlank { addSingleLine("Externe Nr.", it) }
                        fl.area.isNotNullOrBlank { addSingleLine("Gemarkung", it) }
                        fl.fieldNo.isNotNullOrBlank { addSingleLine("Flurnummer", it) }
                        fl.gisKey.isNotNullOrBlank { addSingleLine("GIS-Schlüssel", it) }
                        fl.systemStatus.toString().isNotNullOrBlank { addDoubleLine("Anlagenzustand", it) }
                        fl.longitude.toString().isNotNullOrBlank { addSingleLine("Längengrad", it) }
                        fl.latitude.toString().isNotNullOrBlank { addSingleLine("Breitengrad", it) }
                        fl.measuringUnitNo.isNotNullOrBlank { addDoubleLine("Messeinheit-Nr.", it) }
                        fl.gisUrl.isNotNullOrBlank { addSingleLine("GIS-URL", it) }
                        // The measuring point gets its own headline and divider, and only when it
                        // is present.
                        fl.measurePoint?.let { mp ->
                            addHeadline("Messpunkt")
                            addDividingLine()
                            mp.no.isNotNullOrBlank { addSingleLine("Nummer", it) }
                            mp.description.isNotNullOrBlank { addDoubleLine("Beschreibung", it) }
                            mp.type.isNotNullOrBlank { addSingleLine("Typ", it) }
                            mp.position.isNotNullOrBlank { addSingleLine("Position", it) }
                            mp.externalNo.isNotNullOrBlank { addSingleLine("Externe Nr.", it) }
                            mp.superiorCode.isNotNullOrBlank { addDoubleLine("Übergeordneter Messpunkt", it) }
                            // A null date stays null through the safe call and is skipped, so no
                            // "Messdatum" row appears.
                            mp.date?.format().isNotNullOrBlank { addSingleLine("Messdatum", it) }
                            mp.value.isNotNullOrBlank { addSingleLine("Messwert", it) }
                            mp.unit.isNotNullOrBlank { addSingleLine("Einheit", it) }
                            mp.textValue.isNotNullOrBlank { addSingleLine("Textwert", it) }
                            mp.meterReadingNote.isNotNullOrBlank { addDoubleLine("Ablesehinweis", it) }
                        }
                        // The "Sachmerkmale" headline appears only when there is at least one
                        // parameter. Each parameter ends with a divider, so every group is closed
                        // off, including the last.
                        fl.objectParameters.let { op ->
                            if (op.isNotEmpty()) {
                                addHeadline("Sachmerkmale")
                                addDividingLine()
                                op.forEach { p ->
                                    p.description.isNotNullOrBlank { addSingleLine("Beschreibung", it) }
                                    p.type.isNotNullOrBlank { addSingleLine("Typ", it) }
                                    p.value.isNotNullOrBlank { addSingleLine("Wert", it) }
                                    p.unit.isNotNullOrBlank { addSingleLine("Einheit", it) }
                                    addDividingLine()
                                }
                            }
                        }
                    }
                }
            }
        }
        // endregion

        // region MAINTENANCE ITEMS
        order.maintenanceItems.let {
            // For list sections, null hides the headline. An empty list keeps the headline visible
            // but adds no click listener and no rows, so tapping it does nothing.
            if (it == null) {
                view.headlineItems.visibility = View.GONE
            } else if (it.isNotEmpty()) {
                view.headlineItems.setOnClickListener {
                    view.clItems.apply {
                        visibility =
                            if (view.clItems.visibility == View.VISIBLE) {
                                view.ivItems.setImageDrawable(view.arrowDown)
                                View.GONE
                            } else {
                                view.ivItems.setImageDrawable(view.arrowUp)
                                View.VISIBLE
                            }
                    }
                }

                with(view.clItems) {
                    // Every maintenance item ends with a dividing line, which separates it from
                    // the next one.
                    it.forEach { i ->
                        i.type.isNotNullOrBlank { addSingleLine("Typ", it) }
                        i.no.isNotNullOrBlank { addSingleLine("Nummer", it) }
                        i.description.isNotNullOrBlank { addDoubleLine("Beschreibung", it) }
                        i.amount.toString().isNotNullOrBlank { addSingleLine("Menge", it) }
                        i.unit.isNotNullOrBlank { addSingleLine("Einheit", it) }
                        addDividingLine()
                    }
                }
            }
        }
        // endregion

        // region COMMENTS
        order.comments.let {
            // Same handling as the items: null hides the headline, and an empty list leaves the
            // headline inert.
            if (it == null) {
                view.headlineComments.visibility = View.GONE
            } else if (it.isNotEmpty()) {
                view.headlineComments.setOnClickListener {
                    view.clComments.apply {
                        visibility =
                            if (view.clComments.visibility == View.VISIBLE) {
                                view.ivComments.setImageDrawable(view.arrowDown)
                                View.GONE
                            } else {
                                view.ivComments.setImageDrawable(view.arrowUp)
                                View.VISIBLE
                            }
                    }
                }
                with(view.clComments) {
                    // Each comment shows its formatted date, type, budget name and text where
                    // present, followed by a divider.
                    it.forEach { c ->
                        c.date?.format().isNotNullOrBlank { addSingleLine("Datum", it) }
                        c.type.isNotNullOrBlank { addSingleLine("Typ", it) }
                        c.budgetName.isNotNullOrBlank { addSingleLine("Budgetname", it) }
                        c.comment.isNotNullOrBlank { addDoubleLine("Kommentar", it) }
                        addDividingLine()
                    }
                }
            }
        }
        // endregion

        // region REMARKS
        order.remarks.let {
            // Remarks fill clHints and use the hints headline and icon. Null hides that headline,
            // and an empty list leaves it inert.
            if (it == null) {
                view.headlineHints.visibility = View.GONE
            } else if (it.isNotEmpty()) {
                view.headlineHints.setOnClickListener {
                    view.clHints.apply {
                        visibility =
                            if (view.clHints.visibility == View.VISIBLE) {
                                view.ivHints.setImageDrawable(view.arrowDown)
                                View.GONE
                            } else {
                                view.ivHints.setImageDrawable(view.arrowUp)
                                View.VISIBLE
                            }
                    }
                }
                with(view.clHints) {
                    // Each remark can add up to three two-line rows, and a divider follows even
                    // when all three are blank.
                    it.forEach { r ->
                        r.text.isNotNullOrBlank { addDoubleLine("Hinweistext", it) }
                        r.resourceSkillCodeInstruction.isNotNullOrBlank { addDoubleLine("Arbeitsanweisung", it) }
                        r.resourceSkillCodeNote.isNotNullOrBlank { addDoubleLine("Arbeitshinweis", it) }
                        addDividingLine()
                    }
                }
            }
        }
        // endregion
    }
}
