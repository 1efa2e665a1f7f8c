/*
 * Holds the data of a functional location and adds part of it to an order view.
 * createViewForOrderView draws nothing itself: it marks the order line's name as a headline and
 * stores a lambda in viewValueActions. Given a view, that lambda inflates key/value rows into the
 * layout two levels above it. The rows come in a fixed order: clerk number, then area if one is
 * set, then the location's own number.
 */
package de.norlerex.dev.wfc.model.maintenance

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import de.norlerex.R
import de.norlerex.dev.wfc.gui.viewholders.OrderViewHelper

class FunctionalLocation {
    var id = 0
    var no = ""
    var description = ""
    var objectClassNo = ""
    var longitude: Double? = null
    var latitude: Double? = null
    var measuringUnitNo: String? = null
    var area: String? = null
    var comment: String? = null
    var externalNo: String? = null
    var systemNo: String? = null
    var systemStatus = 0.0
    var measurePoint: MeasurePoint? = null
    var fieldNo: String? = null
    var gisKey: String? = null
    var gisUrl: String? = null
    var clerkNo = ""
    var responsibleDepartmentNo = ""
    var objectParameters: List<ObjectParameter> = ArrayList()

    fun createViewForOrderView(orderLine: OrderViewHelper.OrderLine) {
        orderLine.nameIsHeadline = true
        // The lambda casts its argument's grandparent to LinearLayoutCompat, so that view must sit
        // two levels inside such a layout, or the cast throws ClassCastException. Each row uses
        // the layout id from OrderViewHelper.layoutIdThroughSettings and fills its tvKey and
        // tvValue views.
        orderLine.viewValueActions = {
            val layout = it.parent.parent as LinearLayoutCompat
            val clerkView = View.inflate(layout.context, OrderViewHelper.layoutIdThroughSettings, null)
            clerkView.findViewById<TextView>(R.id.tvKey).text = "Sachbearbeiter Nr:"
            clerkView.findViewById<TextView>(R.id.tvValue).text = clerkNo
            layout.addView(clerkView)

            area?.let { area ->
                val areaView = View.inflate(layout.context, OrderViewHelper.layoutIdThroughSettings, null)
                // A row is added only when area is non-null, so a null area leaves two rows
                // instead of three.
                areaView.findViewById<TextView>(R.id.tvKey).text = "Gemarkung:"
                areaView.findViewById<TextView>(R.id.tvValue).text = area
                layout.addView(areaView)
            }

            val no: String = no
            val funcLoc = View.inflate(layout.context, OrderViewHelper.layoutIdThroughSettings, null)
            funcLoc.findViewById<TextView>(R.id.tvKey).text = "Ressource Nr:"
            funcLoc.findViewById<TextView>(R.id.tvValue).text = no
            layout.addView(funcLoc)
        }
    }
}
