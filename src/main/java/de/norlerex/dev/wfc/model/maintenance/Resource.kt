/*
 * Holds the data of a resource assigned to an order and adds a readable part of it to an order
 * view. Like FunctionalLocation, createViewForOrderView marks the line's name as a headline and
 * stores a lambda in viewValueActions. That lambda appends three key/value rows, name, type and
 * number, to the LinearLayoutCompat two levels above the view it is given.
 */
package de.norlerex.dev.wfc.model.maintenance

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import de.norlerex.R
import de.norlerex.dev.wfc.gui.viewholders.OrderViewHelper

class Resource {
    var id = 0
    var no = ""
    var name = ""
    var description = ""
    var type = ""
    var comment: String? = null
    var amount = 0.0
    var unit = ""
    var numberRequiredSkills: Int? = null
    var numberAvailableSkills: Int? = null
    var firstName: String? = null
    var lastName = ""
    var jobTitle: String? = null

    fun createViewForOrderView(orderLine: OrderViewHelper.OrderLine) {
        orderLine.nameIsHeadline = true
        // The name row joins firstName and lastName with a space. Kotlin string templates print
        // null as "null", so a null firstName with lastName "Meier" shows "null Meier". The
        // grandparent cast throws ClassCastException if that layout is not a LinearLayoutCompat.
        orderLine.viewValueActions = {
            val layout = it.parent.parent as LinearLayoutCompat
            val nameView = View.inflate(layout.context, OrderViewHelper.layoutIdThroughSettings, null)
            nameView.findViewById<TextView>(R.id.tvKey).text = "Name:"
            nameView.findViewById<TextView>(R.id.tvValue).text = "$firstName $lastName"
            layout.addView(nameView)

            val type: String = type
            val typeView = View.inflate(layout.context, OrderViewHelper.layoutIdThroughSettings, null)
            typeView.findViewById<TextView>(R.id.tvKey).text = "Ressource Art:"
            typeView.findViewById<TextView>(R.id.tvValue).text = type
            layout.addView(typeView)

            val no: String = no
            val clerkView = View.inflate(layout.context, OrderViewHelper.layoutIdThroughSettings, null)
            clerkView.findViewById<TextView>(R.id.tvKey).text = "Ressource Nr:"
            clerkView.findViewById<TextView>(R.id.tvValue).text = no
            layout.addView(clerkView)
        }
    }
}
