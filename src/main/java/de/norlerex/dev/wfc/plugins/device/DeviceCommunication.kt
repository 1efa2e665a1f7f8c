/*
 * Exchanges data with the Q4 module through fixed files in a "Q4DataFiles" folder under the public
 * documents directory. A caller first prepares the folder and files, then writes the request, and
 * after the module has run reads the status and copies the result text into app storage. Finally
 * the whole folder is deleted. All methods share only these fixed paths, so every call works on
 * the same files.
 */
package de.norlerex.dev.wfc.plugins.device

import android.content.Context
import bayern.kickner.kotlin_extensions_android.uri.FileHelper
import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.enums.DocumentType
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.model.persistance.ImageData
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.other.debugOnlyLog
import de.norlerex.dev.wfc.services.ImageDataService
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotnexlib.ResultOf
import kotnexlib.ResultOf2

class DeviceCommunication {
    private val q4DataFilesFolder = File(FileHelper.getPublicDocumentsFolder(), "Q4DataFiles")
    private val q4DataFile = File(q4DataFilesFolder, "Q4DATA.TMP")
    private val q4DataResultFile = File(q4DataFilesFolder, "Q4DATA_RESULT.TMP")
    private val q4DataStatusFile = File(q4DataFilesFolder, "Q4STATUS.TXT")

    /**
     * Every failure is returned as a `FileError` rather than thrown, including exceptions from the
     * file system.
     */
    fun createFilesAndCheckAccessibility(): ResultOf2<Unit, FileError> {
        try {
            // `mkdir` creates only the last directory, so the public documents folder must already
            // exist, or this returns `FolderCreationFailed`.
            if (!q4DataFilesFolder.exists() && !q4DataFilesFolder.mkdir()) {
                return ResultOf2.Failure(FileError.FolderCreationFailed)
            }
            checkFile(q4DataFile).let {
                if (it is ResultOf2.Failure) return it
            }
            checkFile(q4DataResultFile).let {
                if (it is ResultOf2.Failure) return it
            }
            // Unlike the other two files, the status file is not checked for write access. Its
            // `createNewFile` result is ignored, so an existing status file is left as it is.
            q4DataStatusFile.createNewFile()
        } catch (se: SecurityException) {
            return ResultOf2.Failure(FileError.SecurityAccessError)
        } catch (ex: Exception) {
            return ResultOf2.Failure(FileError.Error)
        }
        return ResultOf2.Success(Unit)
    }

    fun deleteFolderAndFiles(): Boolean = q4DataFilesFolder.deleteRecursively()

    /**
     * An existing file must be writable. A missing file is created empty. Either failure is logged
     * and returned, not thrown.
     */
    private fun checkFile(file: File): ResultOf2<Unit, FileError> {
        if (file.exists()) {
            if (file.canWrite()) {
                // all good
            } else {
                "Kein Zugriff auf ${file.name} möglich.".also {
                    Bugfender.e(TAG, it)
                }
                return ResultOf2.Failure(FileError.FileNotAccessable)
            }
        } else {
            val created = file.createNewFile()
            if (!created) {
                "Erzeugen von ${file.name} nicht möglich.".also {
                    Bugfender.e(TAG, it)
                }
                return ResultOf2.Failure(FileError.FileCreationError)
            }
        }

        return ResultOf2.Success(Unit)
    }

    /**
     * Kopiert die Ergebnisdatei des Q4Moduls in den App-Speicher und legt dazu einen ImageData-Eintrag an.
     */
    fun copyResultFileToAppStorage(
        context: Context,
        documentType: DocumentType,
        order: Order,
        identifier: String
    ): ResultOf<String> {
        // The `yyyyMMddHHmmssSSS` pattern gives a 17-digit millisecond timestamp. This keeps names
        // unique across repeated copies for the same order, type and identifier.
        val imgFileName = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.GERMANY).run {
            "${order.no}_${documentType.name}_${identifier}_${format(Calendar.getInstance().time)}"
        }
        val imgDir = context.getExternalFilesDir("MeterReading")
        val imgFile = File(imgDir, "$imgFileName.txt")

        // Only `IOException` is caught here; any other exception from reading, writing or the
        // insert reaches the caller.
        return try {
            val result = q4DataResultFile.readText().also {
                debugOnlyLog(it)
            }

            imgFile.writeText(result)

            // The `ImageData` row is inserted only after the copy was written, so it points to an
            // existing file. The returned value is the copied text itself.
            ImageDataService.getInstance().insert(
                ImageData(
                    orderId = order.id,
                    path = imgFile.absolutePath,
                    type = documentType,
                    identifier = identifier

                )
            )
            ResultOf.Success(result)
        } catch (ioex: IOException) {
            "\nException: ${ioex.message}".let {
                Bugfender.e(TAG, "Fehler beim kopieren/speichern der DeviceModul-Daten" + it)
            }
            ResultOf.Failure("Fehler beim kopieren/speichern der Daten", ioex)
        }
    }

    fun writeRequestFile(text: String) {
        text.also {
            debugOnlyLog(it)
        }
        q4DataFile.writeText(text)
    }

    /**
     * Every outcome is returned as a `DeviceResultState`; read errors do not throw.
     */
    fun readStatusFile(): DeviceResultState {
        if (!q4DataStatusFile.exists()) {
            Bugfender.w(TAG, "Status-Datei existiert mal wieder nicht :) Ich gehe davon aus, dass es trotzdem geklappt hat...")
            return DeviceResultState.Values.fileDoesNotExist
        }

        val status = try {
            q4DataStatusFile.readText()
        } catch (ex: Exception) {
            // A permission problem is recognised only by the text "Permission denied" somewhere in
            // the stack trace, ignoring case.
            if (ex.stackTraceToString().contains("Permission denied", true)) {
                Bugfender.w(TAG, "Status-Datei existiert, kann aber nicht gelesen werden? Mal wieder Rechte-Probleme...")
                return DeviceResultState.Values.fileNotAccessable
            } else {
                "Fehler beim Lesen der Status-Datei -> ${ex.message}".also {
                    Bugfender.e(TAG, it)
                }
                return DeviceResultState("Exception", "Fehler beim Lesen der Datei -> ${ex.message}")
            }
        }

        // The whole file text, untrimmed, is compared case-insensitively with the known statuses.
        // Any other text becomes a new state whose status is that raw text.
        val state = DeviceResultState.Values.states.find {
            it.status.equals(status, true)
        } ?: DeviceResultState(status, "Unbekannter Status -> $status")

        if (state.error) {
            // On error, every file in the folder is dumped into one log entry, joined with ", ".
            // An unreadable file contributes only "Err für <name>", and a null listing uses the
            // fallback text.
            val q4Data = q4DataFilesFolder.listFiles()?.joinToString { file ->
                try {
                    val content = file.readText()
                    "Datei: ${file.name}\n$content"
                } catch (ex: Throwable) {
                    return@joinToString "Err für ${file.name}"
                }
            } ?: "Fehler beim lesen der q4 Daten"

            "Alle Q4 Daten ${q4Data}".also {
                Bugfender.e(TAG, "" + it)
            }
        }

        return state
    }

    /**
     * Creates an empty marker file in the exchange folder. It returns false if the marker already
     * exists.
     */
    fun stopQ4ModulAsap() = File(q4DataFilesFolder, "Q4ModulStop").createNewFile()
}
