/*
 * Reads the header, button and data keys from the databinding map, resolves the data value against
 * objects on the stack, and wires the button to launch an external app with that value. Resolution
 * runs once in the constructor, so data stays fixed until a new instance is built; a failed lookup
 * throws DatabindingException, which WhcLaunchComponent catches. The click handler checks that the
 * app is installed, logs a warning for blank data, then starts the intent built by WhcUtils.
 */
package de.norlerex.dev.wfc.processconfig.component

import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.bugfender.sdk.Bugfender

import de.norlerex.R
import de.norlerex.dev.wfc.kotlin.checkIfPackageIsInstalled
import de.norlerex.dev.wfc.kotlin.showToast
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.DatabindingException
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.component.whc.WhcUtils
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

class WhcLaunchComponentDatabinding(
    activityV2: ProcessConfigurationActivityV2,
    rootView: View,
    databindingMap: DatabindingMap,
    stack: PcObjStack,
) {
    /**
     * Keys looked up in databindingMap; a missing key yields null, which leaves the layout text
     * unchanged or, for data, falls back to the order number.
     */
    private val DATABINDING_KEY_HEADER_TEXT = "header"
    private val DATABINDING_KEY_BTN_TEXT = "button"
    private val DATABINDING_KEY_DATA = "data"

    val headerText: String? = databindingMap.get(DATABINDING_KEY_HEADER_TEXT)
    val buttonText: String? = databindingMap.get(DATABINDING_KEY_BTN_TEXT)
    /**
     * Resolved value sent to the external app as text; assigned once in init below.
     */
    val data: Any?

    init {
        // Wert für die Datenanfrage; ohne Databinding oder ohne Ergebnis wird die ExtOrderNo verwendet
        val databindingData = databindingMap.get(DATABINDING_KEY_DATA)
        // Three forms are handled: a leading dot reads from the stack directly, a key starting
        // lowercase or containing a dot looks up an object by class name and reads a path on it,
        // and a capitalised key without a dot returns that object itself.
        data = if (databindingData != null) {
            var dateS: Any? = null
            if (databindingData.startsWith(".")) {
                dateS = stack.getFromObject(databindingData)
            } else {
                if (
                    !databindingData.first().isUpperCase() || // Filtert Keys, die nicht mit den Großbuchstaben beginnen
                    databindingData.contains(".")
                ) {
                    // Example: "Order.extNo" gives "Order" here, the loop matches a stack entry
                    // whose simpleName equals it ignoring case, and ".extNo" is then read from
                    // that entry; a lowercase key without a dot uses the whole key as the class
                    // name and leaves an empty path.
                    val possibleObjectCaller = databindingData.substringBefore(".")
                    var findObj: Any? = null

                    // Objekt wird anhand des Klassennamens vom obersten Stack-Eintrag abwärts gesucht
                    var i = stack.stack.size-1
                    // Scanning from the highest index means that when several entries share a
                    // class name, the one with the highest index is taken.
                    while (i >= 0) {
                        val data = stack.stack[i]
                        if (data.javaClass.simpleName.equals(possibleObjectCaller,true)) {
                            findObj = data
                            break
                        }
                        i--
                    }
                    // Objekt nicht auf dem Stack gefunden
                    if (findObj == null) {
                        val msgError = "#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig? Databinding = $databindingData. Stack = $stack"
                        Bugfender.e(getTAG(stack), "$msgError")
                        // Construction is aborted here; the caller's dialog shows only this short
                        // message, while the full stack dump goes to the log.
                        throw DatabindingException("Databinding falsch. ${possibleObjectCaller} nicht gefunden.  #2")
                    }
                    // replaceFirst strips the class-name prefix so that only the property path,
                    // starting with its dot, is resolved on findObj.
                    dateS = stack.getFromObject(databindingData.replaceFirst(possibleObjectCaller,""), findObj)
                } else {
                    // Key ist ein Klassenname: das gefundene Objekt selbst wird verwendet
                    var rootKey = databindingData.substringBefore(".")
                    var rootObj: Any? = null

                    // Same highest-index-first search as above, done over a reversed view of the
                    // list.
                    for (s in stack.stack.asReversed()) {
                        if (s.javaClass.simpleName.equals(rootKey,true)) {
                            rootObj = s
                            break
                        }
                    }

                    // Objekt nicht auf dem Stack gefunden
                    if (rootObj == null) {
                        val msgError = "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig? " +
                                "Databinding = $databindingData. Stack = $stack"
                        Bugfender.e(getTAG(stack), "$msgError")
                        throw DatabindingException("Databinding falsch. #1")
                    }
                    // For a key such as "Order" the data is the object itself, and its toString()
                    // is what the click handler sends.
                    dateS = rootObj
                }
            }
            if ((dateS is Any?).not()) {
                // Dies darf nicht passieren!
                val msgError = "Databinding: Geforderter Typ nicht gefunden! Databinding = $databindingData. Stack = $stack"
                Bugfender.e(getTAG(stack), "$msgError")
                throw ProcessConfigException(
                    "Databinding: Geforderter Typ nicht gefunden!" +
                            "Databinding = $databindingData. Stack = $stack"
                )
            } else {
                // A null lookup result falls back to the order's extOrderNo, so data is null only
                // if that is null too.
                dateS ?: stack.order.extOrderNo
            }
        } else {
            // With no data key in the map, the order's extOrderNo is used directly.
            stack.order.extOrderNo
        }
        // Namensgebung
        if (headerText != null) {
            val headerV = rootView.findViewById<TextView>(R.id.tvHeader)
            headerV.text = headerText
        }
        // Buttonname setzen
        val btn = rootView.findViewById<Button>(R.id.btn)
        // Without a button key the label from the layout stays.
        if (buttonText != null) {
            btn.text = buttonText
        }
        btn.setOnClickListener {
            // 1. Prüfen ob App installiert ist
            val ctx = activityV2
            // Either the release or the debug package counts as installed.
            val isInstalled = checkIfPackageIsInstalled(
                ctx, "de.idesia.assetsmobile"
            ) || checkIfPackageIsInstalled(
                ctx, "de.idesia.assetsmobile.debug"
            )

            if (isInstalled.not()) {
                showToast(ctx, "Assets Mobile ist nicht installiert!")
                return@setOnClickListener
            }

            // Warnung wenn leer
            if (data == null || data.toString().isBlank()) {
                Bugfender.w(getTAG(this), "ExtOrderNo ist leer. Daher wird ein leerer String an die " +
                    "Assets Mobile App gesendet.")
            }

            try {
                // If startActivity still fails, for example because no activity handles the
                // intent, a toast is shown instead of the exception propagating.
                activityV2.startActivity(
                    WhcUtils.getIntentForWhc(data?.toString() ?: "")
                )
            }catch (ex: Exception){
                Toast.makeText(ctx, "Assets Mobile nicht installiert.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
