/*
 * Builds an info panel with an optional switch from a databinding map and fills the view holder's
 * header and body during construction. A missing title or HTML body falls back to built-in German
 * text. The switch's value comes from a binding path resolved against the object stack. The result
 * must be a Boolean or null, otherwise construction throws.
 */
package de.norlerex.dev.wfc.gui.components.util

import android.text.Spanned

import androidx.core.text.HtmlCompat

import com.bugfender.sdk.Bugfender

import de.norlerex.dev.wfc.kotlin.default_
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.DatabindingException
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack

@Suppress("PropertyName")
class InfoSwitchDatabinding (
    data : DatabindingMap,
    stack : PcObjStack,
    view : InfoSwitchViewHolder
) {
    val DATABINDING_KEY_HEADER = "title"
    val DATABINDING_KEY_BODY   = "html"
    val DATABINDING_KEY_ACTIVE_SWITCH = "switchVisibility"
    val DATABINDING_KEY_SWITCH_LABEL = "switchLabel"
    val DATABINDING_KEY_SWITCH_DATA = "switchData"
    val defaultHtml = """
            <html>
            Befestigen Sie die Antenne wenn möglich außerhalb des Schrankes (nicht bohren)<br><br>
            Messen Sie am genauen Installationsort der zu verbauenden Antenne<br><br>
            Schließen Sie während der Messung den Zählerschrank, wenn die Antenne im Schrank verbaut wird<br><br>
            Achten Sie beim Messen darauf, dass der LTE/5G RSRP Wert aufgenommen wird<br><br>
            </html>
        """.trimIndent()
    val title : String
    val html : Spanned
    val switchIsVisible : Boolean
    val switchLabel : String
    val switchData : Boolean?

    init {
        title = data[DATABINDING_KEY_HEADER] ?: "Info zur Durchführung einer Pegelmessung"
        // HTML is parsed in legacy mode; when no body is bound, defaultHtml is parsed instead.
        html  = data[DATABINDING_KEY_BODY]?.let{ HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }
            ?: HtmlCompat.fromHtml(defaultHtml, HtmlCompat.FROM_HTML_MODE_LEGACY)

        switchIsVisible = data.getAsBoolean(DATABINDING_KEY_ACTIVE_SWITCH)
        switchLabel = data[DATABINDING_KEY_SWITCH_LABEL].default_("")


        val rawData = data[DATABINDING_KEY_SWITCH_DATA]
        // A null value, or one that has a space or no dot, yields null. A value starting with "."
        // is read from the current object. Otherwise the text before the first dot names a class.
        var switchData1: Any? = run {
            if (rawData == null) {
                null
            }else if (rawData.contains(" ") || !rawData.contains("."))
                null
            else if (rawData.startsWith(".")){
                // im gleichen Objekt
                stack.getFromObject(rawData)
            }
            else if (rawData.first().isUpperCase() && !rawData.contains(".")){
                val item = stack.stack.lastOrNull {
                    it.javaClass.simpleName.equals(rawData, true)
                } ?: run {
                    Bugfender.e(getTAG(stack), "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig? Databinding = $rawData. Stack = $stack" )
                    throw DatabindingException("Databinding falsch. #1")
                }
                item as? Boolean
            }
            else{
                val item_to_search = rawData.substringBefore(".")
                // The stack is searched from newest to oldest by simple class name, ignoring case.
                // For example, "Order.active" looks for the newest object named Order and throws
                // DatabindingException if none exists.
                val item = stack.stack.asReversed().firstOrNull {
                    it.javaClass.simpleName.equals(item_to_search, true)
                } ?: run {
                    Bugfender.e(getTAG(stack),"#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig? Databinding = $rawData. Stack = $stack")
                    throw DatabindingException("Databinding falsch. $item_to_search nicht gefunden.  #2")
                }
                // replaceFirst strips the class name, so "Order.active" becomes ".active" and that
                // path is read from the found object.
                stack.getFromObject(rawData.replaceFirst(item_to_search, ""), item)
            }

        }
        // Only Boolean or null is accepted; any other resolved type is logged and raises
        // ProcessConfigException.
        switchData1 = when(switchData1){
            null -> null
            is Boolean -> switchData1
            else -> {
                Bugfender.e(getTAG(stack),"Databinding: Geforderter Typ nicht gefunden! Databinding = $rawData. Stack = $stack")
                throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!Databinding = $rawData. Stack = $stack" )
            }

        }
        switchData = switchData1

        // Only the header and body are written to the view here; the switch's visibility, label
        // and checked state are not applied.
        view.tvHeader.text = title
        view.tvHtmlBody.text = html
    }

}
