/*
 * Collects a free-form task for an optional order in a dialog, then backs it up and uploads it.
 * All views are inflated when the fragment is constructed, so init can wire the date pickers,
 * attachment buttons and gallery callbacks before onCreateDialog wraps the same view in an
 * AlertDialog. Attachments are tracked in imageList, whether they are passed in, captured or
 * picked through a LeftDrawerActivity. Finishing sends that list with the task, while cancelling
 * deletes those files and the stored free-order documents. Picked dates travel from the picker
 * into each date TextView's tag, where validateAndFinish reads them back.
 */
package de.norlerex.dev.wfc.gui.dialogs

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Filter
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.fragment.app.DialogFragment

import com.bugfender.sdk.Bugfender

import de.norlerex.R
import de.norlerex.dev.wfc.enums.DocumentType
import de.norlerex.dev.wfc.enums.SyncStateFreeOrderTask
import de.norlerex.dev.wfc.gui.activities.LeftDrawerActivity
import de.norlerex.dev.wfc.gui.components.OptoComponent
import de.norlerex.dev.wfc.gui.other.ImageCaptureContainerView
import de.norlerex.dev.wfc.interfaces.callbacks.FilePickedCallback
import de.norlerex.dev.wfc.interfaces.callbacks.GalleryCallback
import de.norlerex.dev.wfc.interfaces.callbacks.ImageCapturedCallback
import de.norlerex.dev.wfc.kotlin.hide
import de.norlerex.dev.wfc.model.FreeOrderTask
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.model.persistance.ImageData
import de.norlerex.dev.wfc.other.DataBackup
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.services.FreeOrderTaskService
import de.norlerex.dev.wfc.services.ImageDataService
import de.norlerex.dev.wfc.services.LoginService
import de.norlerex.dev.wfc.services.OrderDataService
import de.norlerex.dev.wfc.services.showErrorDialogJ

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class FreeOrderTaskDialogFragment(
    private val order: Order?,
    private val activity: ComponentActivity,
    private val imageList: MutableList<String> = mutableListOf(),
    multiFunkNo: String? = null
) : DialogFragment() {


    /**
     * Creation time in milliseconds. It serves as the task id, as the prefix of attachment file
     * names and as the order key for attachments when no order is given.
     */
    private val id = Date().time
    /**
     * Inflated at construction rather than in a lifecycle callback, so every view below exists
     * before init runs and before the fragment is attached.
     */
    private val rootView = View.inflate(activity, R.layout.free_order_taks_layout, null)
    private val etOrderNo = rootView.findViewById<AppCompatAutoCompleteTextView>(R.id.etOrderNo)
    private val etDesignation = rootView.findViewById<EditText>(R.id.etDesignation)
    private val btnStartDate = rootView.findViewById<ImageButton>(R.id.btnStartDate)
    private val etDescription = rootView.findViewById<EditText>(R.id.etDescription)
    private val tvDateStart = rootView.findViewById<TextView>(R.id.tvStartDateDate)
    private val tvDueDate = rootView.findViewById<TextView>(R.id.tvDueDateDate)
    private val btnDueDate = rootView.findViewById<ImageButton>(R.id.btnDueDate)
    private val tvFollowUp = rootView.findViewById<TextView>(R.id.tvFollowUpDate)
    private val btnFollowUp = rootView.findViewById<ImageButton>(R.id.btnFollowUp)
    private val etComment = rootView.findViewById<EditText>(R.id.etComment)
    private val btnMakePicture = rootView.findViewById<Button>(R.id.btnMakePicture)
    private val btnPickFile = rootView.findViewById<Button>(R.id.btnPickFile)
    private val imageContainer = rootView.findViewById<ImageCaptureContainerView>(R.id.imageContainer)
    private val btnCancel = rootView.findViewById<Button>(R.id.btnCancel)
    private val btnFinish = rootView.findViewById<Button>(R.id.btnFinish)

    init {

        btnStartDate.setOnClickListener { askForDate(tvDateStart) }
        btnDueDate.setOnClickListener { askForDate(tvDueDate) }
        btnFollowUp.setOnClickListener { askForDate(tvFollowUp) }

        // Capturing and picking go through LeftDrawerActivity methods, so for any other activity
        // both buttons are hidden instead of wired.
        if(activity is LeftDrawerActivity) {
            btnMakePicture.setOnClickListener { makePicture() }
            btnPickFile.setOnClickListener { pickFile() }
        } else {
            btnMakePicture.hide()
            btnPickFile.hide()
        }

        // Uses cancel() and not dismiss(), so DialogFragment's onCancel runs and removes the
        // attachments.
        btnCancel.setOnClickListener { dialog?.cancel() }
        btnFinish.setOnClickListener { validateAndFinish() }

        // Falls back to the fixed label when there is no order or it has no number. The field is
        // then disabled, so the order cannot be changed here.
        val orderNo = order?.no?.trim() ?: "Ohne Auftrag"
        etOrderNo.setText(orderNo)
        etOrderNo.isEnabled = false

        imageContainer.setGalleryCallback(
            object :
                GalleryCallback {
                // Removes the image from the service, the view and imageList, so a later cancel or
                // finish no longer includes it.
                override fun delete(imageData: ImageData, showDialog: Boolean) {
                    ImageDataService.getInstance().delete(imageData)
                    imageContainer.deleteFromView(imageData)
                    imageList.remove(imageData.file)
                }

                override fun openGallery(imageDatas: List<ImageData>, imageData: ImageData) {
                    Bugfender.w(
                        getTAG(this),
                        "FreeOrderTaskDialog#GalleryCallback#openGallery"
                    )

                    val file = imageData.file

                    // Only images whose path contains OPTO_FUNK, ignoring case, open the meter
                    // data view; other images get nothing beyond the log entry.
                    if (file.contains("OPTO_FUNK", ignoreCase = true)) {
                        OptoComponent.showMeterData(imageData, activity)
                    }
                }

                override fun replace(imageData: ImageData, showDialog: Boolean) {
                    Bugfender.w(getTAG(this), "FreeOrderTaskDialog#GalleryCallback#replace")
                }

            }
        )

        // A given meter number pre-fills the designation, which is the one field validateAndFinish
        // requires.
        multiFunkNo?.let {
            etDesignation.setText("Funkauslesung des Zählers $it")
        }

        // Paths passed in are shown as OPTO_FUNK images with id 0, so the openGallery branch above
        // handles them.
        imageList.forEach {
            imageContainer.addImage(ImageData(0, it, DocumentType.OPTO_FUNK, ""))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AlertDialog.Builder(requireContext())
            .setView(rootView)
            .setTitle(R.string.free_order)
            .setCancelable(false)
            .create()

        return dialog
    }

    /**
     * Runs when the dialog is cancelled, for example through the Cancel button. Each tracked file
     * is deleted, then all stored free-order documents are removed from the database.
     */
    override fun onCancel(dialog: DialogInterface) {


        if(imageList.isNotEmpty()) {
            imageList.forEach {
                try{
                    // File.delete reports failure by returning false, which is ignored here. Only
                    // a thrown exception, such as a SecurityException, is logged.
                    File(it).delete()
                } catch (ex: Exception) {
                    Bugfender.e(getTAG(this), "FreeOrderTaskDialog#cancel - Datei konnte nicht gelöscht werden -> $it")
                }
            }
        }

        FreeOrderTaskService.deleteAllFreeOrderDocumentsFromDb()
    }

    private fun createAutoCompleteForOrderNo() {
        val items = OrderDataService.getOpenOrders().map { it.no.toString() }
        val tempItems = ArrayList(items)
        val adapter: ArrayAdapter<String> = object : ArrayAdapter<String>(
            activity, android.R.layout.simple_dropdown_item_1line, items
        ) {
            private val suggestions: MutableList<String> = ArrayList()
            val filterYo = object : Filter() {
                override fun convertResultToString(resultValue: Any): CharSequence {
                    return resultValue.toString()
                }

                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    if (constraint == null) {
                        return FilterResults()
                    }

                    suggestions.clear()

                    tempItems.filter { it.contains(constraint.toString(), true) }.forEach { suggestions.add(it) }

                    val results = FilterResults()
                    results.values = suggestions
                    results.count = suggestions.size
                    return results
                }

                override fun publishResults(
                    constraint: CharSequence,
                    results: FilterResults
                ) {
                    val items = results.values as ArrayList<String>
                    if (results.count > 0) {
                        clear()
                        items.forEach {
                            add(it)
                            notifyDataSetChanged()
                        }
                    }
                }
            }

            fun getSuggestions(): List<String> {
                return suggestions
            }

            override fun getFilter(): Filter {
                return filterYo
            }
        }
        etOrderNo.setAdapter(adapter)
    }


    private fun askForDate(tvDestination: TextView) {
        // A fresh Calendar seeded with the current time on each call, so the picker opens on today
        // rather than on the date picked before.
        val instance = Calendar.getInstance(Locale.GERMANY)
        val datePicker = DatePickerDialog(activity, { _, year, month, dayOfMonth ->
            instance.set(year, month, dayOfMonth)
            tvDestination.text = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(instance.time)
            // The Calendar itself is kept in the tag and validateAndFinish casts it back. A field
            // that was never picked contributes null.
            tvDestination.tag = instance
        }, instance[Calendar.YEAR], instance[Calendar.MONTH], instance[Calendar.DAY_OF_MONTH])

        datePicker.show()
    }

    private fun validateAndFinish() {

        // Only the designation is required. Description and comment are trimmed and may be empty.
        val designation = etDesignation.text.toString().trim()

        if(designation.isEmpty()) {
            etDesignation.error = activity.getString(R.string.no_empty_input)
            return
        }

        etDesignation.error = null


        // Start, due and follow-up dates come from the tags set in askForDate. The order number
        // and order id stay null when there is no order.
        val freeOrderTask = FreeOrderTask(
            id,
            LoginService.getInstance().getLoginSafe(requireContext()).username,
            etDescription.text.toString().trim(),
            etDesignation.text.toString().trim(),
            etComment.text.toString().trim(),
            tvDateStart.tag as Calendar?,
            tvDueDate.tag as Calendar?,
            tvFollowUp.tag as Calendar?,
            order?.no,
            order?.id?.toString(),
            SyncStateFreeOrderTask.FREE_ORDER_TASK_FAILED,
            null,
            imageList
        )

        handleRequestAndFinish(freeOrderTask)
    }

    private fun handleRequestAndFinish(freeOrderTask: FreeOrderTask) {

        // Order matters here. The loading dialog is shown, the task is backed up and the stored
        // free-order documents are cleared, all before the upload starts, so the backup exists
        // whatever the upload result.
        val dialog = LoadingDialog().show()
        DataBackup.backupFreeOrder(freeOrderTask, activity)


        FreeOrderTaskService.deleteAllFreeOrderDocumentsFromDb()


        // Hochladen


        FreeOrderTaskService.uploadFreeOrderTask(activity, freeOrderTask) { state: Boolean ->
            Handler(Looper.getMainLooper()).post {
                // The result is posted to the main looper, so the toast, error dialog and
                // dismissals run on the UI thread whichever thread reports the upload.
                if (state) {
                    Toast.makeText(activity, R.string.free_order_task_upload_success, Toast.LENGTH_LONG).show()
                } else {
                    this.showErrorDialogJ(
                        activity, R.string.error_upload, R.string.error_free_order_task_try_again
                    )
                }

                dialog.hide()
                // Both outcomes hide the loading dialog and dismiss this one. Dismissing does not
                // go through onCancel, so the attachment files are kept.
                this.dialog?.dismiss()
            }
        }
    }

    private fun makePicture() {

        // Besides guarding, the check smart-casts activity so that takePicture can be called.
        if(activity !is LeftDrawerActivity) {
            return
        }

        // The file name is the creation id plus _img. Without an order, the id also stands in for
        // the order number.
        val filename = "${id}_img"
        val orderNo = order?.no ?: id.toString()
        activity.takePicture(orderNo, filename, DocumentType.DOCUMENT_FREE_ORDER, object: ImageCapturedCallback {
            override fun onImageCaptureSuccess(imageData: ImageData) {
                // Each captured image is shown and tracked, so it is sent on finish and deleted on
                // cancel.
                imageContainer.addImage(imageData)
                imageList.add(imageData.file)
            }

            override fun onImageCaptureFailure() {
                Toast.makeText(activity, R.string.error_loading_data, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun pickFile() {

        if(activity !is LeftDrawerActivity) {
            return
        }

        // Follows the same flow as makePicture, with the _file suffix; each picked file is shown
        // and tracked in imageList.
        val filename = "${id}_file"
        val orderNo = order?.no ?: id.toString()
        activity.pickFile(orderNo, filename, DocumentType.DOCUMENT_FREE_ORDER, object : FilePickedCallback{
            override fun onFilePicked(imageData: ImageData) {
                imageContainer.addImage(imageData)
                imageList.add(imageData.file)
            }

            override fun onPickingFailed() {
                Toast.makeText(activity, R.string.error_loading_data, Toast.LENGTH_SHORT).show()
            }
        }, false)
    }
}
