/*
 * Inflates the device-number input layout and exposes its scan button, label and input field,
 * while the error text stays private and is reached only through setError.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import de.norlerex.R

class CheckDeviceNoView (
    context: Context
) : IComponentView {


    override val rootView: View = View.inflate(context, R.layout.check_device_no_root_component, null)
    public val scanButton: Button
    public val label : TextView
    public val etInput : EditText

    private val tvError : TextView

    init {


        scanButton = rootView.findViewById(R.id.button_barcode)
        label = rootView.findViewById(R.id.tv_label)
        etInput = rootView.findViewById(R.id.etInput)
        tvError = rootView.findViewById(R.id.tvError)


    }

    /**
     * Null, empty or whitespace-only messages hide the error line; any other text is shown and
     * made visible.
     */
    public fun setError( msg : String?){
        if(msg.isNullOrBlank()){
            tvError.visibility=View.GONE
        }else{
            tvError.text = msg
            tvError.visibility=View.VISIBLE
        }
    }

}
