/*
 * Packs the files stored for one order into a single zip in an app-specific upload folder and
 * removes that zip again after the upload. Both public methods find the zip by the order id
 * through getZipFile and getUploadFolder, so they must keep using the same naming and folder rule.
 * getZipForOrder is synchronized, so two zip builds never overlap.
 */
package de.norlerex.dev.wfc.other

import android.content.Context
import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.model.Order
import java.io.BufferedOutputStream
import java.io.File
import java.util.zip.ZipOutputStream

/**
 * Builds the zip of an order's images (and other stored files) for the compressed upload
 * (POST orders/{id}/document/compressed). The order data itself is uploaded separately and is not part of the zip.
 */
object ZipUploadUtils {

    private const val UPLOAD_FOLDER = "Upload"

    /**
     * Zips all files stored for [order] into one file per order in the upload folder (an older zip of the order is
     * replaced). Fails with "Es gibt keine Dateien die gezippt werden könnten." when the order has no files.
     */
    @Synchronized
    fun getZipForOrder(context: Context, order: Order): ResultOf<File> {
        // Any exception from copying or zipping is turned into a Failure carrying it, so callers
        // receive a result and never a throw.
        return try {
            val folder = getUploadFolder(context)
                ?: return ResultOf.Failure("Upload-Verzeichnis konnte nicht angelegt werden.")

            // A null copy ends the call with a Failure before any zip is touched, so an older zip
            // of the order stays in place.
            val tmpFolder = DataBackup.copyFilesToTmp(folder, order, "tmp_upload_${order.id}", ignoreOrderData = true)
                ?: return ResultOf.Failure("Es gibt keine Dateien die gezippt werden könnten.")

            val zipFile = getZipFile(folder, order)
            // The delete result is ignored; the output stream would overwrite the file anyway.
            if (zipFile.exists()) zipFile.delete()
            try {
                ZipOutputStream(BufferedOutputStream(zipFile.outputStream())).use {
                    DataBackup.zipFiles(it, tmpFolder)
                }
            } finally {
                // Runs even when zipping throws, so the temporary copy never outlives the call;
                // the exception then reaches the outer catch.
                tmpFolder.deleteRecursively()
            }
            ResultOf.Success(zipFile)
        } catch (e: Exception) {
            Bugfender.e(TAG, "ZipUploadUtils#getZipForOrder - Zip konnte nicht erstellt werden (orderNo=${order.no})\nException: ${e.message}")
            ResultOf.Failure("Zip-Datei konnte nicht erstellt werden.", e)
        }
    }

    /**
     * Deletes the upload zip of [order] after it was uploaded.
     */
    fun deleteZipFromOrder(context: Context, order: Order) {
        val folder = getUploadFolder(context) ?: return
        val zipFile = getZipFile(folder, order)
        if (zipFile.exists() && !zipFile.delete()) {
            Bugfender.w(TAG, "ZipUploadUtils#deleteZipFromOrder - Zip konnte nicht gelöscht werden: ${zipFile.name}")
        }
    }

    private fun getZipFile(folder: File, order: Order) = File(folder, "${order.id}.zip")

    private fun getUploadFolder(context: Context): File? {
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        // takeIf yields null when the folder neither exists nor can be created, which both public
        // methods treat as their early exit.
        return File(base, UPLOAD_FOLDER).takeIf { it.exists() || it.mkdirs() }
    }
}
