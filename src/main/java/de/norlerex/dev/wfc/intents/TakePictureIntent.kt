/*
 * Camera capture intent. Callers check isReady, pass the target file to setFile, then start it,
 * and the camera app writes the photo to that content URI.
 */
package de.norlerex.dev.wfc.intents

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import de.norlerex.dev.wfc.WFC
import java.io.File

/**
 * Takes a photo with the camera app into a file of this app (shared through the file provider).
 */
class TakePictureIntent(private val activity: Activity) : Intent(MediaStore.ACTION_IMAGE_CAPTURE) {

    /**
     * @return true if a camera app can handle the intent.
     */
    fun isReady(): Boolean = resolveActivity(activity.packageManager) != null

    /**
     * Sets the file the camera app writes the photo to.
     */
    fun setFile(file: File) {
        val uri = FileProvider.getUriForFile(activity, WFC.FILE_PROVIDER, file)
        putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // Both grants let the camera app open the provider URI of the output file.
        addFlags(FLAG_GRANT_WRITE_URI_PERMISSION or FLAG_GRANT_READ_URI_PERMISSION)
    }
}
