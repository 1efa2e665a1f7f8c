/*
 * Shows a label and an image loaded from a URL given in the databinding. refreshData, called once
 * from init, sets the label either literally or by resolving it as a databinding path against the
 * stack. It then starts a DownloadImage task with the image view. That task fetches and decodes
 * the image off the main thread and posts the bitmap back to it. The component writes nothing back
 * to the model.
 */
package de.norlerex.dev.wfc.gui.components

import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bugfender.sdk.Bugfender

import de.norlerex.R
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.DatabindingException
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.component.IBaseComponent
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

import java.net.URL

class ImageTextComponent(
        private val activityV2: ProcessConfigurationActivityV2,
        private val stack: PcObjStack,
        private val databinding: DatabindingMap) : IBaseComponent {
    private val DATABINDING_KEY_LABEL = "label"
    private val DATABINDING_KEY_URI = "uri"

    private val rootView = View.inflate(activityV2, R.layout.component_image_text, null)

    private val tv1 = rootView.findViewById<TextView>(R.id.tv_label)
    private val imageView = rootView.findViewById<ImageView>(R.id.imageview)

    /**
     * Placed after the view fields so they are initialized before refreshData uses them.
     */
    init {
        refreshData()
    }


    override val view: View get() {
        return rootView
    }

    override fun refreshData() {
        // Without a label key the text view keeps its layout text.
        databinding[DATABINDING_KEY_LABEL]?.let { rawBinding ->
            // Ohne Leerzeichen und mit Punkt wird das Label als Databinding aufgelöst
            if (!rawBinding.contains(" ") && rawBinding.contains(".")) {
                // Only text with no spaces and at least one dot is resolved, e.g. "Order.number",
                // while "Total 5.00" is shown as written; resolution follows the same leading-dot
                // and class-name rules as elsewhere, and an unknown class throws
                // DatabindingException.
                val evaluatedLabel: Any? = if (rawBinding.startsWith(".")) {
                    stack.getFromObject(rawBinding)
                } else if (rawBinding.first().isUpperCase() && !rawBinding.contains(".")) {
                    // Objekt ("this") über den Klassennamen im Stack suchen
                    stack.stack.findLast { currentItem ->
                        currentItem::class.java.simpleName.equals(rawBinding, ignoreCase = true)
                    }
                            ?: let {
                                val errorMsg = "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig? Databinding = ${rawBinding}. Stack = ${stack}"
                                Bugfender.e(getTAG(stack), "" + errorMsg)
                                throw DatabindingException("Databinding falsch. #1")
                            }
                } else {
                    val searchString = rawBinding.substringBefore(".")
                    val databindingSubstring = rawBinding.replaceFirst(searchString, "")
                    val foundObject = stack.stack.findLast { currentItem ->
                        currentItem::class.java.simpleName.equals(searchString, ignoreCase = true)
                    }
                            ?: let {
                                val errorMsg = "#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig? Databinding = ${rawBinding}. Stack = ${stack}"
                                Bugfender.e(getTAG(stack), "" + errorMsg)
                                throw DatabindingException("Databinding falsch. $searchString nicht gefunden.  #2")
                            }
                    stack.getFromObject(databindingSubstring, foundObject)
                }
                // A null resolved value leaves the label unchanged.
                evaluatedLabel?.let { label ->
                    if (label !is Any) {
                        val errorMsg = "Databinding: Geforderter Typ nicht gefunden! Databinding = $rawBinding. Stack = $stack"
                        Bugfender.e(getTAG(stack), "" + errorMsg)
                        throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!Databinding = $rawBinding. Stack = $stack")
                    }
                    tv1.text = label.toString()
                }
            } else {
                tv1.text = rawBinding
            }
        }


        val image_uri = databinding.getRequired(DATABINDING_KEY_URI)
        // Each refresh starts a new task; the image view is passed as its single parameter.
        DownloadImage(image_uri).execute(imageView)
    }

    override fun retrieveData(): Boolean {
        // Enthält keine Daten
        return true
    }


    /**
     * Loads the image from uri and sets it on the view it is given.
     */
    class DownloadImage(private val uri: String) : AsyncTask<View, Void, Void>() {
        override fun doInBackground(vararg params: View): Void? {
            try {
                if (params.size != 1) {
                    throw IllegalArgumentException("Need ImageView to handle images!")
                }
                // The cast requires the parameter to be an ImageView; any other view throws and
                // ends up in the catch below.
                val view: ImageView = params[0] as ImageView
                val url = URL(uri)
                // BitmapFactory returns null for data it cannot decode, so the view would then be
                // cleared.
                val image = BitmapFactory.decodeStream(url.openStream())
                // Views may only be changed on the main thread, so the bitmap is posted to the
                // main looper.
                Handler(Looper.getMainLooper()).post {
                    view.setImageBitmap(image)
                }

            } catch (e: Exception) {
                // Any failure, such as a malformed URL or a network error, is only logged, and the
                // view keeps its previous image.
                Bugfender.e("Error", e.message)
            }
            // Void tasks have no value to return, so null is required.
            return null
        }
    }

}
