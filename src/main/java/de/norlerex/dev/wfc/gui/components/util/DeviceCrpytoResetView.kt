/*
 * Builds a view with a headline, an information text, a start control, a local-files button and a
 * result area made of an icon and a message. The headline and information text are handed out
 * through toChangeTextOnly wrappers, and the start control through a ClickableView that only takes
 * a click listener. The result area stays private and is switched by showError, showSuccess and
 * emptyInfo; each of these sets visibility, and the show methods also set icon, text and colour
 * together, so the last call decides what is shown.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import de.norlerex.R
import de.norlerex.dev.wfc.kotlin.inflate

class DeviceCrpytoResetView(
   private  val context: Context
) : IComponentView {


    override val rootView = inflate(context, R.layout.device_crypto_reset)

    val tvHeadline : TextOnlyView<TextView>
    val btnStart : ClickableView<View>
    private val tvResult : TextView
    private val ivResult : ImageView
    val tvInformation : TextOnlyView<TextView>
    val imgBtnLocalFiles: ImageButton

    init {
        tvHeadline= rootView.findViewById<TextView>(R.id.tvHeadline).toChangeTextOnly()
        btnStart = rootView.findViewById<View>(R.id.btnStart).clickableOnly()
        tvResult = rootView.findViewById(R.id.tvResult)
        ivResult = rootView.findViewById(R.id.ivResult)
        tvInformation = rootView.findViewById<TextView>(R.id.tvInformation).toChangeTextOnly()
        imgBtnLocalFiles = rootView.findViewById(R.id.localFiles)

        // The information text is set once here, but tvInformation is public, so callers may
        // replace it later.
        tvInformation.setText(R.string.description_crypto_reset)

    }

    fun showError(msg : String){
        ivResult.visibility=View.VISIBLE
        ivResult.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.red_error, null))
        tvResult.visibility=View.VISIBLE
        tvResult.text=msg
        tvResult.setTextColor(Color.RED)
    }

    fun showSuccess(msg : String){
        ivResult.visibility=View.VISIBLE
        ivResult.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.ic_check_circle_success_48dp, null))
        tvResult.visibility=View.VISIBLE
        tvResult.text=msg
        tvResult.setTextColor(Color.GREEN)
    }
    /**
     * Hides icon and message but keeps their old content and colour, which the next showError or
     * showSuccess overwrites.
     */
    fun emptyInfo(){
        ivResult.visibility=View.GONE
        tvResult.visibility=View.GONE
    }

}
