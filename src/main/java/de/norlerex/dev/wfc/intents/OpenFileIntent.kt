/*
 * Intent that shows a local file in an external viewer. The path becomes a content URI of the
 * app's FileProvider, and the MIME type is guessed from the file extension.
 */
package de.norlerex.dev.wfc.intents

import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import de.norlerex.dev.wfc.WFC
import de.norlerex.dev.wfc.services.AppService
import java.io.File
import java.util.Locale

/**
 * Opens a stored file (image, PDF, text, ...) with an app that can show its type; read access is granted through
 * the file provider.
 */
class OpenFileIntent(filePath: String) : Intent(ACTION_VIEW) {

    init {
        val context = AppService.getInstance().context
        // getUriForFile throws IllegalArgumentException when the path lies outside the provider's
        // configured folders.
        val uri = FileProvider.getUriForFile(context, WFC.FILE_PROVIDER, File(filePath))
        setDataAndType(uri, getMimeType(filePath) ?: "*/*")
        addFlags(FLAG_GRANT_READ_URI_PERMISSION or FLAG_ACTIVITY_NEW_TASK)
    }

    companion object {
        /**
         * @return the MIME type for the file extension of [filePath], or null if it is not known.
         */
        @JvmStatic
        fun getMimeType(filePath: String): String? {
            // For example, "Report.PDF" gives "pdf". A name without a dot gives "", which returns
            // null.
            val extension = File(filePath).extension.lowercase(Locale.ROOT)
            if (extension.isEmpty()) return null
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
    }
}
