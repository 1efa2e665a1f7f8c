/*
 * Intent for the system content picker that also remembers which order, process, step and
 * component the picked file is for. After the picker returns, the caller passes the result URI and
 * the file size to copyFile. copyFile names the copy after the order number, document type,
 * identifier and a millisecond timestamp, stores it in the app's external pictures or documents
 * folder, and wraps the path in an ImageData. The two factories differ only in the MIME filter:
 * images only, or any type.
 */
package de.norlerex.dev.wfc.intents

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import de.norlerex.dev.wfc.enums.DocumentType
import de.norlerex.dev.wfc.kotlin.checkTypeAndSizeOrThrow
import de.norlerex.dev.wfc.kotlin.getScaledImage
import de.norlerex.dev.wfc.model.persistance.ImageData
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lets the user pick an image or a document (ACTION_GET_CONTENT). The picked file is copied into the app's storage by
 * [copyFile]; the order and component it belongs to are kept in this intent until then.
 */
class PickFileIntent private constructor(
    private val orderId: String,
    private val orderNo: String,
    private val processId: Int,
    private val stepId: Int,
    private val componentId: Int,
    private val identifier: String,
    private val documentType: DocumentType,
    forImages: Boolean
) : Intent(ACTION_GET_CONTENT) {

    init {
        addCategory(CATEGORY_OPENABLE)
        // The filter only limits what the picker offers. copyFile decides by extension, so an
        // image chosen in the any-file picker still takes the picture path.
        type = if (forImages) "image/*" else "*/*"
    }

    /**
     * Copies the picked file into the app's storage: pictures are scaled into a JPEG in the pictures folder, other
     * files are checked for type and size (throws IllegalStateException with a message for the user) and copied into
     * the documents folder.
     * @return the image data of the copy, or null if the copy could not be written.
     */
    fun copyFile(activity: Activity, uri: Uri, fileSize: Long): ImageData? {
        // The display name comes from the provider's DISPLAY_NAME column. It falls back to the
        // URI's last path segment, then to an empty name.
        val displayName = activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: ""
        // The dot and the case are kept: "Scan.PDF" gives ".PDF", and "README" gives "", so the
        // copy gets no extension.
        val fileType = displayName.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        // The timestamp pattern has 17 digits down to milliseconds, so two picks for the same
        // order, type and identifier get different names unless they fall in the same millisecond.
        val fileNameBase = orderNo + "_" + documentType + "_" + identifier + "_" +
                SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.GERMANY).format(Date())

        val copy: File
        // The extension is compared in lower case, so ".PNG" counts as a picture, while the
        // temporary name keeps the original case.
        if (PICTURE_TYPES.contains(fileType.lowercase(Locale.ROOT))) {
            // getExternalFilesDir returns null when shared storage is unavailable; then nothing is
            // copied.
            val folder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: return null
            // The picture is first copied as it is, then scaled into the final file.
            val tmpFile = File(folder, fileNameBase + FILE_TMP + fileType)
            if (!copyContent(activity, uri, tmpFile)) return null
            // The last argument is true for picks above 2,000,000 bytes. The size used is the one
            // the caller reports, not the size of the copy.
            copy = tmpFile.getScaledImage(activity, folder, fileNameBase, fileSize > 2_000_000)
            // The temporary copy is deleted once scaling returns, whether or not the scaled file
            // was written.
            tmpFile.delete()
        } else {
            // Only non-pictures are checked, and the check runs before anything is written.
            checkTypeAndSizeOrThrow(activity, fileType, fileSize)
            val folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: return null
            copy = File(folder, fileNameBase + fileType)
            if (!copyContent(activity, uri, copy)) return null
        }
        // This also catches a scaled file that was never written.
        if (!copy.exists()) return null

        // A non-numeric orderId becomes 0.
        return ImageData(orderId.toLongOrNull() ?: 0L, processId, stepId, componentId, identifier, copy.absolutePath, documentType)
    }

    /**
     * Streams the content into target, overwriting it. It returns false only when the resolver
     * opens no stream; I/O errors propagate to the caller of copyFile.
     */
    private fun copyContent(activity: Activity, uri: Uri, target: File): Boolean {
        val input = activity.contentResolver.openInputStream(uri) ?: return false
        input.use { source -> target.outputStream().use { source.copyTo(it) } }
        return true
    }

    companion object {
        private const val FILE_TMP = "_TMP"
        private val PICTURE_TYPES = listOf(".jpg", ".jpeg", ".png")

        /** Picker for images of the given order and component. */
        @JvmStatic
        fun getFilePickerForImages(
            orderId: String, orderNo: String, processId: Int, stepId: Int, componentId: Int,
            identifier: String, documentType: DocumentType, activity: Activity
        ): PickFileIntent = PickFileIntent(orderId, orderNo, processId, stepId, componentId, identifier, documentType, true)

        /** Picker for any file (documents and images) of the given order and component. */
        @JvmStatic
        fun getFilePickerForFiles(
            orderId: String, orderNo: String, processId: Int, stepId: Int, componentId: Int,
            identifier: String, documentType: DocumentType, activity: Activity
        ): PickFileIntent = PickFileIntent(orderId, orderNo, processId, stepId, componentId, identifier, documentType, false)
    }
}
