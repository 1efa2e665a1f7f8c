/*
 * Builds one collapsible checklist entry from two separately inflated layouts: a header
 * (headerRoot) and a body (rootView). The body holds the detail texts, three yes/no check groups
 * and an error text. Clicking the header toggles the body between shown and gone, and switches the
 * header line, the short description and the arrow the opposite way. Neither root is attached to a
 * parent here.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView

import de.norlerex.R

class DynamicChecklistViewElement {

    /**
     * Header fields come from headerRoot and the rest from rootView. tvDescription and
     * tvDescriptionHeader share an id but live in different layouts.
     */
    val headerRoot: View

    val rootView: View

    private val arrowDown: Drawable?
    private val arrowUp: Drawable?

    private val line: View
    private val ivDropDownArrow: AppCompatImageView
    val tvPositionsId: TextView
    val tvParentPositionId: TextView
    val tvPositionType: TextView
    val tvDescription: TextView
    val tvDescriptionHeader: TextView

    /**
     * Each group pairs a true checkbox and a false checkbox from the body layout.
     */
    val checked: MaterialCheckGroup
    val faultOccured: MaterialCheckGroup
    val faultRemoved: MaterialCheckGroup

    private val tvError: TextView

    constructor(context: Context) {
        headerRoot = View.inflate(context, R.layout.dynamic_checklist_element_header, null)
        rootView = View.inflate(context, R.layout.dynamic_checklist_element, null)

        arrowDown = AppCompatResources.getDrawable(context, R.drawable.ic_outline_arrow_drop_down_24_clean)
        arrowUp = AppCompatResources.getDrawable(context, R.drawable.ic_baseline_arrow_drop_up_24_clean)

        line = headerRoot.findViewById(R.id.line)
        ivDropDownArrow = headerRoot.findViewById(R.id.ivDropDownArrow)

        tvPositionsId = headerRoot.findViewById(R.id.tvPositionsId)
        tvParentPositionId = rootView.findViewById(R.id.tvParentPositionId)
        tvPositionType = rootView.findViewById(R.id.tvPositionType)
        tvDescription = rootView.findViewById(R.id.tvDescription)
        tvDescriptionHeader = headerRoot.findViewById(R.id.tvDescription)

        checked = MaterialCheckGroup(
            rootView.findViewById(R.id.cbCheckedTrue),
            rootView.findViewById(R.id.cbCheckedFalse)
        )
        faultOccured = MaterialCheckGroup(
            rootView.findViewById(R.id.cbFaultOccuredTrue),
            rootView.findViewById(R.id.cbFaultOccuredFalse)
        )
        faultRemoved = MaterialCheckGroup(
            rootView.findViewById(R.id.cbFaultRemovedTrue),
            rootView.findViewById(R.id.cbFaultRemovedFalse)
        )

        tvError = rootView.findViewById(R.id.tvError)

        // Toggles between the collapsed header and the expanded element
        headerRoot.setOnClickListener {
            // Only GONE counts as collapsed, so a body that starts VISIBLE or INVISIBLE collapses
            // on the first click.
            if (rootView.visibility == View.GONE) {
                rootView.visibility = View.VISIBLE
                line.visibility = View.GONE
                tvDescriptionHeader.visibility = View.GONE
                ivDropDownArrow.setImageDrawable(arrowUp)
            } else {
                rootView.visibility = View.GONE
                line.visibility = View.VISIBLE
                tvDescriptionHeader.visibility = View.VISIBLE
                ivDropDownArrow.setImageDrawable(arrowDown)
            }
        }
    }

    /**
     * A null message clears the error text.
     */
    fun setError(msg: String?) {
        tvError.text = msg ?: ""
    }
}
