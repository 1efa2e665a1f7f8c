/*
 * Shows a labelled list of the files stored for the current order and lets the user add more
 * through the activity's file selection, within optional minimum and maximum counts. All settings
 * come from the databinding map and are read in refreshData, which init calls once. refreshData
 * sets the texts, the identifier, the document type and the limits, then wires the button and
 * lists the files. showFiles queries ImageDataService by order, document type and identifier,
 * rebuilds the rows and recounts fileCount, which the click handler and validate both read. Each
 * row holds this component so it can call delete, which re-lists afterwards.
 */
package de.norlerex.dev.wfc.gui.components

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bugfender.sdk.Bugfender

import de.norlerex.R
import de.norlerex.dev.wfc.enums.DocumentType
import de.norlerex.dev.wfc.gui.other.FilePickerRowView
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.kotlin.default_
import de.norlerex.dev.wfc.model.persistance.ImageData
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.DatabindingException
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.component.IBaseComponent
import de.norlerex.dev.wfc.processconfig.component.ValidationResult
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.services.ImageDataService
import de.norlerex.dev.wfc.settings.anyToIntOrNull

/**
 * Wird genutzt um Dateien in PC anzubieten
 */
class FilePickerComponent(
        private val activityV2: ProcessConfigurationActivityV2,
        private val stack: PcObjStack,
        private val databinding: DatabindingMap) : IBaseComponent {
    /**
     * Keys looked up in the databinding map; only identifier and document_type affect which stored
     * files belong to this component.
     */
    private val DATABINDING_KEY_LABEL = "label"
    private val DATABINDING_KEY_IDENTIFIER = "identifier"
    private val DATABINDING_KEY_DOCUMENT_TYPE = "document_type"
    private val DATABINDING_KEY_BUTTON_LABEL = "button_label"
    private val DATABINDING_KEY_FILE_COUNT_MIN = "file_count_min"
    private val DATABINDING_KEY_FILE_COUNT_MAX = "file_count_max"
    /**
     * Sentinel meaning "no bound"; every comparison checks it first, so a missing min or max never
     * blocks picking or validation.
     */
    private val LIMIT_NOT_SET = -1
    /**
     * Number of rows currently shown; only showFiles sets it, so it is accurate right after each
     * showFiles call.
     */
    private var fileCount = 0

    private val rootView = activityV2.inflate(R.layout.component_file_selection)

    private val pickFileButton = rootView.findViewById<Button>(R.id.button_pick_file)
    private val fileContainer = rootView.findViewById<LinearLayout>(R.id.file_container)
    private val tvDescription = rootView.findViewById<TextView>(R.id.tv_label)

    /**
     * Assigned by setIdentifier inside refreshData, which runs before showFiles or the click
     * handler read it.
     */
    private lateinit var identifier: String

    // Aus dem Databinding, sonst DOCUMENT_ORDER
    private lateinit var documentType: DocumentType

    /**
     * Replaced in refreshData by the databinding value or LIMIT_NOT_SET.
     */
    private var fileCountMin = LIMIT_NOT_SET
    private var fileCountMax = LIMIT_NOT_SET

    /**
     * Must stay below the view fields, because Kotlin runs initializers in declaration order and
     * refreshData uses those views.
     */
    init {
        refreshData()
    }

    override val view: View get() {
        return rootView
    }

    override fun refreshData() {
        // Passes "" as the fallback value to default_ when the label key is absent.
        tvDescription.text = default_(databinding[DATABINDING_KEY_LABEL], "")


        pickFileButton.text = default_(databinding[DATABINDING_KEY_BUTTON_LABEL], "Datei auswählen")

        setIdentifier()

        // Without a value the type is DOCUMENT_ORDER; otherwise the text must match an enum
        // constant name exactly, or valueOf throws IllegalArgumentException.
        documentType = when (val valueOfDocumentType = databinding[DATABINDING_KEY_DOCUMENT_TYPE]) {
            null -> DocumentType.DOCUMENT_ORDER
            else -> DocumentType.valueOf(valueOfDocumentType)
        }

        // Wenn kein Wert => -1, damit Attribut hier definiert ist
        fileCountMin = anyToIntOrNull(databinding[DATABINDING_KEY_FILE_COUNT_MIN]) ?: LIMIT_NOT_SET
        // A null result from anyToIntOrNull becomes LIMIT_NOT_SET, so the field always holds an
        // Int.
        fileCountMax = anyToIntOrNull(databinding[DATABINDING_KEY_FILE_COUNT_MAX]) ?: LIMIT_NOT_SET

        // Handle the click on the button, open the file selection
        pickFileButton.setOnClickListener {
            // Uses >= so adding stops once the limit is reached, e.g. max 3 with 3 rows shows the
            // toast and no picker opens.
            if (fileCountMax != LIMIT_NOT_SET && fileCount >= fileCountMax)
                Toast.makeText(activityV2, "Sie dürfen maximal ${fileCountMax} Dateien auswählen", Toast.LENGTH_LONG).show()
            else {
                // Order, identifier and documentType are the same key showFiles queries, so a
                // picked file appears in this list; the callback re-lists only when the result is
                // non-null.
                activityV2.selectFileAndGetResult(stack.order, identifier, documentType, false, 0) {
                    if (it != null)
                        showFiles()
                }
            }
        }

        // Show files
        showFiles()
    }

    private fun showFiles() {
        // Clearing and recounting first keeps repeated calls from duplicating rows or inflating
        // fileCount.
        fileContainer.removeAllViews()
        fileCount = 0
        ImageDataService.getInstance().getByUnique(stack.order, documentType, identifier).forEach {
            // The row gets this component so it can call delete for its entry.
            fileContainer.addView(FilePickerRowView(rootView.context, it, this))
            fileCount++
        }
    }

    /**
     * Bildet den Identifier aus dem Databinding; mehrere Bindings (getrennt durch "|") werden mit "_" verbunden.
     */
    private fun setIdentifier() {
        // Without an identifier key the result is "". Each binding resolves one of three ways: a
        // leading "." means a path read from the stack; an uppercase name without a dot means the
        // last stack object whose class simple name matches, ignoring case; otherwise the text
        // before the first dot picks that object and the rest is read from it, e.g. "Order.number"
        // gives "Order" and ".number". An unmatched class name is logged to Bugfender and throws
        // DatabindingException.
        identifier = databinding[DATABINDING_KEY_IDENTIFIER]?.let { identifierString ->
            if (identifierString.contains("|")) {
                var identifier = ""
                // Parts separated by "|" are resolved one by one; null results are skipped, and
                // the rest are joined with "_" and then stripped of everything except letters,
                // digits and underscore, e.g. 42 and "A-1" give "42_A1".
                identifierString.split("|").forEach { rawBinding ->
                    val targetObject: Any? = if (rawBinding.startsWith(".")) {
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

                    targetObject?.let {
                        if (targetObject !is Any) {
                            val errorMsg = "Databinding: Geforderter Typ nicht gefunden! Databinding = $rawBinding. Stack = $stack"
                            Bugfender.e(getTAG(stack), "" + errorMsg)
                            throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!Databinding = $rawBinding. Stack = $stack")
                        }

                        identifier = if (identifier.isNotEmpty()) {
                            "${identifier}_$targetObject"
                        } else {
                            targetObject.toString()
                        }
                    }
                }

                // Remove invalid characters
                identifier.replace(Regex("[^a-zA-Z0-9\\_]"), "")
            } else {
                // Single binding: the resolved value is stripped the same way; a null value makes
                // this branch null, which the trailing elvis turns into "".
                val rawBinding = identifierString

                val targetObject: Any? = if (rawBinding.startsWith(".")) {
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

                targetObject?.let { rawIdentifier ->
                    rawIdentifier.let {
                        if (it !is Any) {
                            val errorMsg = "Databinding: Geforderter Typ nicht gefunden! Databinding = $rawBinding. Stack = $stack"
                            Bugfender.e(getTAG(stack), "" + errorMsg)
                            throw ProcessConfigException("Databinding: Geforderter Typ nicht gefunden!Databinding = $rawBinding. Stack = $stack")
                        }
                        rawIdentifier.toString()
                            .replace(Regex("[^a-zA-Z0-9\\_]"), "")
                    }
                }

            }
        } ?: ""
    }

    /**
     * && binds tighter than ||, so each bound is checked only when set; e.g. min 1, no max and no
     * files fails, and so does max 2 with 3 files.
     */
    override fun validate(): ValidationResult {
        // Reset error
        tvDescription.error = null

        if (fileCountMin != LIMIT_NOT_SET && fileCount < fileCountMin
                || fileCountMax != LIMIT_NOT_SET && fileCount > fileCountMax) {
            tvDescription.error = "Anzahl der Dateien beachten"
            return ValidationResult.Failed()
        }
        return ValidationResult.Success
    }

    /**
     * Re-listing after the delete lowers fileCount, so the button and validate see the new count.
     */
    fun delete(imageData: ImageData) {
        ImageDataService.getInstance().delete(imageData)

        // Refresh all data
        showFiles()
    }

    /**
     * Always true, because the files live in ImageDataService and nothing is copied into the data
     * model.
     */
    override fun retrieveData(): Boolean {
        // No data, nothing to do here.
        // The files are stored as ImageData, not in the data model.
        return true
    }
}
