/*
 * Lays out a meter-reading panel from one inflated layout: a headline, a start button, a
 * local-files button, an error line and a list of checkboxes. One checkbox is created for each
 * infrared function code and added in list order. The class sets no listeners itself.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import de.norlerex.R
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.plugins.device.FunctionCode

class DeviceMeterReadingView(context: Context) : IComponentView {


    override val rootView = context.inflate(R.layout.device_meter_reading)
    val tvHeadline = rootView.findViewById<TextView>(R.id.tvHeadline)

    val llFunctionCheckboxes = rootView.findViewById<LinearLayoutCompat>(R.id.llFunctionCheckboxes)
    val btnStart = rootView.findViewById<Button>(R.id.btnStart)
    val tvError = rootView.findViewById<TextView>(R.id.tvError)
    val imgBtnLocalFiles = rootView.findViewById<ImageButton>(R.id.localFiles)

    /**
     * Each box shows the code's meaning and carries the code as its tag, so a checked box can be
     * mapped back to its function code.
     */
    val checkBoxes = FunctionCode.Values.infrared.map {
        val checkBox = CheckBox(context)
        // @off
        checkBox.apply {
            text = it.meaning
            tag= it.code
            setTextColor(Color.WHITE)
        }
        // @on
        checkBox
    }

    init {
        // Adds the boxes once, in the order of the infrared list.
        checkBoxes.forEach {
            llFunctionCheckboxes.addView(it)
        }
    }


}
