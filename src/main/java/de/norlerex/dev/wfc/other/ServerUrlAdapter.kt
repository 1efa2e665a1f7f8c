/*
 * An ArrayAdapter for a spinner that shows each ServerUrl's shortName in url_spinner_view. The
 * closed spinner hides viewLine, while drop-down rows leave it as the layout or the recycled view
 * has it.
 */
package de.norlerex.dev.wfc.other

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import de.norlerex.R
import de.norlerex.dev.wfc.enums.ServerUrl

class ServerUrlAdapter(context: Context, resource: Int, private val objects: List<ServerUrl>)
    : ArrayAdapter<ServerUrl>(context, resource, objects)
{
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled row when one is given, otherwise inflates a new row without a
        // parent.
        var view: View? = convertView ?: View.inflate(context, R.layout.url_spinner_view, null)
        val item = objects[position]
        val tvInfo = view!!.findViewById<TextView>(R.id.tvInfo)
        view.findViewById<View>(R.id.viewLine).visibility = View.GONE
        tvInfo.text = item.shortName
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View = convertView ?: View.inflate(context, R.layout.url_spinner_view, null)
        val item = objects[position]
        view.findViewById<TextView>(R.id.tvInfo).text = item.shortName
        return view
    }
}
