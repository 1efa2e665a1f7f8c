// Stand-in for bayern.kickner:kotlin_extensions_android (uri.FileHelper), written from the app's calls.
package bayern.kickner.kotlin_extensions_android.uri

import android.os.Environment
import java.io.File

object FileHelper {

    /** The shared Documents folder of the external storage. */
    fun getPublicDocumentsFolder(): File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
}
