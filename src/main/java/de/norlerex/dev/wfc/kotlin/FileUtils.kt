/*
 * Copies a file picked through a content Uri into the app's external Documents folder and returns
 * an ImageData for the order. Pictures (.jpg, .jpeg, .png) go to a temporary file first. They are
 * then scaled, turned upright by their EXIF orientation and saved as JPEG under the final name,
 * and the temporary file is deleted. Other files are checked against a type list and a size limit,
 * then copied byte for byte. Failures reach the caller as IllegalStateException, except during
 * scaling, which only shows a toast.
 */
package de.norlerex.dev.wfc.kotlin

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.widget.Toast
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.enums.DocumentType
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.model.persistance.ImageData
import de.norlerex.dev.wfc.other.getTAG
import me.echodev.resizer.util.FileUtils
import java.io.File
import java.io.IOException
import java.util.Date

/**
 * Writes a scaled, upright JPEG copy of this image into pathToFolder, at quality 65 with
 * strongerCompression and 90 otherwise. Errors are caught and shown as a toast. The returned File
 * points at the target path either way, so it may not exist and callers must check exists().
 */
fun File.getScaledImage(context: Context, pathToFolder: File, filename: String, strongerCompression:Boolean = false): File {
    val targetPath = FileUtils.getOutputFilePath(Bitmap.CompressFormat.JPEG, pathToFolder.absolutePath, filename, this)
    try {
        val scaledBitmap = getScaledBitmap()
        FileUtils.writeBitmapToFile(scaledBitmap, Bitmap.CompressFormat.JPEG, if(strongerCompression) 65 else 90, targetPath)
        scaledBitmap.recycle()
        System.gc()
    } catch (e: IOException) {
        Toast.makeText(context, R.string.io_exception, Toast.LENGTH_LONG).show()
    } catch (e: OutOfMemoryError) {
        Toast.makeText(context, R.string.out_of_memory_error, Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(context, R.string.unknown_exception, Toast.LENGTH_LONG).show()
    }
    return File(targetPath)
}

/**
 * Decodes the whole file, then scales and rotates it in one createBitmap call; that decode fills
 * outWidth and outHeight with the stored, unrotated size.
 */
private fun File.getScaledBitmap(): Bitmap {
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = false
    val bmp = BitmapFactory.decodeFile(this.absolutePath, options)
    // Skalierung auf 1920 px Breite, bei Drehung um 90/270 Grad auf 1080 px (bezogen auf die Bildhöhe)
    val degree: Int = getExifRotateDegree()
    // Example: a 4000x3000 picture at degree 0 gives 1920/4000 = 0.48, so 1920x1440. Stored
    // 4000x3000 at degree 90 gives 1080/3000 = 0.36, so 1440x1080, which becomes 1080x1440 after
    // rotating. Smaller images are scaled up: 960 wide gives 2.0.
    val ratio: Float = if (degree == 0 || degree == 180)
        1920 / options.outWidth.toFloat()
    else 1080 / options.outHeight.toFloat()
    val m = Matrix()
    m.postScale(ratio, ratio)
    m.postRotate(degree.toFloat())
    return Bitmap.createBitmap(bmp, 0, 0, options.outWidth, options.outHeight, m, true)
}

/**
 * Errechnet aus dem EXIF-TAG [ExifInterface.TAG_ORIENTATION] die
 * Winkelausrichtung des Bildes.
 * @return int-Value: ergibt 0, falls kein Wert vorhanden
 */
private fun File.getExifRotateDegree(): Int {
    var output = 0
    try {
        val exif = ExifInterface(this.absolutePath)
        // A missing tag counts as normal. Any value other than the three rotations, such as
        // mirrored ones, leaves 0, and an IOException is only logged and also yields 0.
        val orientation = (exif.getAttribute(ExifInterface.TAG_ORIENTATION))?.toInt() ?: ExifInterface.ORIENTATION_NORMAL
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> output = 90
            ExifInterface.ORIENTATION_ROTATE_180 -> output = 180
            ExifInterface.ORIENTATION_ROTATE_270 -> output = 270
        }
    } catch (ex: IOException) {
        Bugfender.e(getTAG(this), "CameraManager#getExifRotateDegree, ex=$ex")
    }
    return output
}
/**
 * Reads the whole content into memory, then queries DISPLAY_NAME and SIZE; a null stream or cursor
 * throws. The extension of the display name picks the picture path or the plain copy path, e.g.
 * "scan.v2.PDF" gives base "scan.v2" and type ".PDF".
 */
fun checkAndCopyFile(activity: Activity, fileUri: Uri, order: Order, documentType: DocumentType, identifier: String, componentId: Int): ImageData {
    val fileData = activity.contentResolver.openInputStream(fileUri)?.use { file -> file.readBytes() }
        ?: throw IllegalStateException("Fehler beim lesen der Daten. NULL")
    val cursor = activity.contentResolver.query(fileUri, null, null, null, null)
        ?: throw IllegalStateException("Fehler beim lesen der Datei-Infos. NULL")
    val (name, fileType, fileSize) = cursor.use {
        it.run {
            val nameColumnIndex = getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeColIndex: Int = getColumnIndex(OpenableColumns.SIZE)
            moveToFirst()
            val nameWithType = getString(nameColumnIndex)
            // A display name without a dot gives -1 here and is treated as having no extension.
            val seperator = nameWithType.lastIndexOf(".")
            val (baseName, type) = if (seperator < 0) Pair(nameWithType, "") else Pair(nameWithType.substring(0, seperator), nameWithType.substring(seperator))
            Triple(baseName, type, getLong(sizeColIndex))
        }
    }
    val listPictureTypes = listOf(".jpg", ".jpeg", ".png")
    val filecopy: File
    // Matching ignores case, so ".JPG" is also treated as a picture.
    return if (listPictureTypes.contains(fileType.lowercase())) {
        // Pictures skip checkTypeAndSizeOrThrow, so no size limit applies here. filecopy itself is
        // never created: only its parent folder and its name without extension are passed on.
        filecopy = createFileForCopy(activity, order, documentType, identifier, fileType)
        val tempeFileForCopy = createFileForCopy(activity, order, documentType, identifier, fileType, isTemp = true)
        // createNewFile returns false if the file already exists, and that is treated as an error
        // rather than overwritten.
        if(tempeFileForCopy.createNewFile()) {
            tempeFileForCopy.writeBytes(fileData)
            val scaledFile: File = tempeFileForCopy.getScaledImage(activity, filecopy.parentFile ?: throw IllegalArgumentException("Required value was null."), filecopy.nameWithoutExtension, fileSize > 2_000_000)
            // The temporary file is deleted whether or not scaling worked. The exists check below
            // then catches a failure that was only shown as a toast.
            tempeFileForCopy.delete()
            if (!scaledFile.exists()) throw IllegalStateException("Fehler beim erzeugen der Datei für die Kopie.")
            ImageData(order.id.toLong(), 0, 0, 0, identifier, scaledFile.absolutePath, documentType)
        }
        else {
            Bugfender.w(getTAG(activity), "PickFileIntent#copyFile - Neue Datei für Kopie konnte nicht erzeugt werden")
            throw IllegalStateException("Fehler beim erzeugen der Datei für die Kopie.")
        }
    } else {
        checkTypeAndSizeOrThrow(activity, fileType, fileSize)
        filecopy = createFileForCopy(activity, order, documentType, identifier, fileType)
        if(filecopy.createNewFile()) {
            filecopy.writeBytes(fileData)
            ImageData(order.id.toLong(), 0, 0, 0, identifier, filecopy.absolutePath, documentType)
        }
        else {
            Bugfender.w(getTAG(activity), "PickFileIntent#copyFile - Neue Datei für Kopie konnte nicht erzeugt werden")
            throw IllegalStateException("Fehler beim erzeugen der Datei für die Kopie.")
        }
    }
}

fun checkTypeAndSizeOrThrow(context: Context, fileType: String, fileSize: Long) {
    val listPictureTypes = listOf(".jpg", ".jpeg", ".png")
    val listNoPictureTypes = listOf(".txt", ".pdf", ".abl", ".csv")
    val allowedTypes = listPictureTypes + listNoPictureTypes
    if (allowedTypes.contains(fileType.lowercase())) {
        // Pictures may be up to 4 MB, other files up to 2 MB.
        if (listPictureTypes.contains(fileType.lowercase()) && fileSize > 4_000_000 || !listPictureTypes.contains(fileType.lowercase()) && fileSize > 2_000_000) {
            throw IllegalStateException(context.getString(R.string.selected_file_to_big))
        }
    } else {
        var typeString = ""
        // Produces " .jpg, .jpeg, .png, .txt, .pdf, .abl, .csv", with a leading space, and appends
        // it to the error text.
        allowedTypes.forEach { typeString = "$typeString${if (typeString.isNotEmpty()) ", " else " "}$it" }
        throw IllegalStateException(context.getString(R.string.wrong_file_type) + typeString)
    }
}

fun createFileForCopy(context: Context, order: Order, documentType: DocumentType, identifier: String, fileType: String, isTemp: Boolean = false): File {
    // Joins order number, document type, identifier and a millisecond timestamp with underscores.
    // The "_TEMP" suffix keeps the temporary copy apart from the final file built in the same call
    // sequence.
    val fileNameBase: String = order.no + "_" + documentType + "_" + identifier + "_${Date().format("yyyyMMddHHmmssSSS")}${if(isTemp) "_TEMP" else ""}"
    return File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), fileNameBase + fileType)
}
