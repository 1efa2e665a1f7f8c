/*
 * Creates ZIP backups of single orders in a "Backup" folder under the app's external files
 * directory, deletes old ones by the date in their file names, and reports storage space. Each
 * backup method gets the folder, creates a zip named with the order number and today's date,
 * copies a JSON dump and the images into a temporary subfolder, streams that subfolder's files
 * into the zip and then deletes the subfolder. The public backup and delete methods catch every
 * exception and log it to Bugfender instead of throwing. The space helpers build on each other:
 * the percentages come from the MB values, and the storage warning comes from the used percentage.
 */
package de.norlerex.dev.wfc.other

import android.app.Activity
import android.content.Context
import android.os.StatFs

import com.bugfender.sdk.Bugfender

import de.norlerex.R
import de.norlerex.dev.wfc.model.FreeOrderTask
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.services.ImageDataService
import de.norlerex.dev.wfc.services.OrderService
import de.norlerex.dev.wfc.services.showErrorDialogJ

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Zieht ein Backup einer Bestellung.
 * Zu Speichern ist eine JSON Datei mit alle BestellDetails und alle Bilder.
 * Die Bilder behalten ihren Namen.
 */
object DataBackup {

    /**
     * Used both to write and to parse the date in file names; the pattern always gives ten
     * characters, and deleteBackups relies on that.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY)
    /**
     * Decimal units, so one MB here means 1,000,000 bytes.
     */
    private const val Kilobyte = 1000


    /**
     * Deletes backups older than the retention time; the age is read from the file name, not from
     * the file's timestamps.
     */
    fun deleteBackups(deleteTimeoutDays: Int, context: Context) {
        try {
            val folder = getBackupFolder(context) ?: return
            val files = folder.listFiles() ?: return

            // Es werden mindestens 7 Tage aufbewahrt, bis gelöscht wird.
            val deleteDays = if (deleteTimeoutDays < 7) 7 else deleteTimeoutDays

            val startTime = System.currentTimeMillis()
            var deletedCount = 0

            for (file in files) {
                // Backup names always contain the hyphen between number and date, so any entry
                // without one is removed whatever its age.
                if (!file.name.contains("-")) {
                    Bugfender.i(TAG, "DataBackup#deleteBackups - Lösche unbekannte Datei: ${file.name}")
                    file.delete()
                    continue
                }

                // Searching for the last dot means dots inside the order number don't matter; for
                // "<no>-yyyy-MM-dd.zip" the ten characters before ".zip" are the date.
                val dotIndex = file.name.indexOfLast { it == '.' }
                val dateStr = file.name.substring(dotIndex - 10, dotIndex) // 2023-12-02

                val now = Date()
                // An unparsable date throws, and the outer catch then ends the loop, so the
                // remaining files are not checked in this run.
                val fileCreationDate = sdf.parse(dateStr)
                if (fileCreationDate != null) {

                    val difference = now.time - fileCreationDate.time
                    // The parsed date is midnight while now includes the time of day, and toDays
                    // truncates; with deleteDays 7, a backup from seven calendar days ago gives 7
                    // and is kept, and one from eight days ago gives 8 and is deleted.
                    val daysAgo = TimeUnit.MILLISECONDS.toDays(difference)

                    if (daysAgo > deleteDays) {
                        file.delete()
                        deletedCount++
                    }
                }
            }

            val duration = System.currentTimeMillis() - startTime
            Bugfender.i(
                TAG,
                "DataBackup#deleteBackups - $deletedCount Backups gelöscht von insgesamt ${files.size} in $duration ms"
            )

        } catch (ex: Exception) {
            Bugfender.e(
                TAG,
                "DataBackup#deleteBackups - Löschen der Backups fehlgeschlagen" + "\nException: ${ex.message}"
            )
        }
    }


    fun backupOrder(order: Order, context: Context) {
        try {
            val start = System.currentTimeMillis()
            val folder = getBackupFolder(context) ?: return

            // A second backup on the same day gets the same name; createNewFile does nothing then,
            // and outputStream below truncates the file, so only the latest backup of that day
            // remains.
            val zipFile = File(folder, order.no + '-' + sdf.format(Date()) + ".zip")
            zipFile.createNewFile()

            // Each order gets its own temp folder by id. On null, the zip file created above stays
            // in the folder with no content.
            val tmpFolder = copyFilesToTmp(folder, order, "tmp_${order.id}") ?: run {
                Bugfender.e(TAG, "Backup konnte nicht angelegt werden, da die Zip-Datei keine Dateien enthalten würde.")
                return
            }

            // use closes the stream, which writes the zip directory, before the temp folder is
            // deleted.
            ZipOutputStream(BufferedOutputStream(zipFile.outputStream())).use {
                zipFiles(it, tmpFolder)
            }

            // Runs only if zipping succeeded; a temp folder left behind by an exception is removed
            // by copyFilesToTmp the next time the same order is backed up.
            tmpFolder.deleteRecursively()

            val duration = System.currentTimeMillis() - start
            Bugfender.i(TAG, "Backup für ${order.no} erfolgreich gespeichert in $duration ms.")
        } catch (ex: Exception) {
            Bugfender.e(TAG, "DataBackup#backupOrder - Fehler beim erstellen des Backups (orderNo=${order.no})" + "\nException: ${ex.message}")
        }
    }


    fun backupFreeOrder(freeOrderTask: FreeOrderTask, context: Context) {
        try {
            val start = System.currentTimeMillis()
            val folder = getBackupFolder(context) ?: return

            // The "fa_" prefix keeps free orders apart, and the hyphen before the date keeps the
            // file valid for deleteBackups.
            val zipFile = File(folder, "fa_${freeOrderTask.orderNo}-${sdf.format(Date())}.zip")
            zipFile.createNewFile()

            // Unlike backupOrder, this has no null case, and every free order shares the one "tmp"
            // folder name.
            val tmpFolder = copyFilesToTmp(folder, freeOrderTask)
            ZipOutputStream(BufferedOutputStream(zipFile.outputStream())).use {
                zipFiles(it, tmpFolder)
            }

            tmpFolder.deleteRecursively()

            val duration = System.currentTimeMillis() - start
            Bugfender.i(TAG, "DataBackup#backupFreeOrder - Backup für freien Auftrag ${freeOrderTask.orderNo} erfolgreich gespeichert in $duration ms.")

        } catch (ex: Exception) {
            Bugfender.e(TAG, "DataBackup#backupFreeOrder - Fehler beim erstellen des Backups" + "\nException: ${ex.message}")
        }
    }

    /**
     * Creates a temp tree of files and returns the temp folder file, which will contain all backup data as children.
     * @param ignoreOrderData When true, then the order JSON file is ignored and not created in the zip file.
     */
    @Synchronized
    @Throws(IOException::class)
    fun copyFilesToTmp(backupFolder: File, order: Order, backupChildName: String, ignoreOrderData: Boolean = false): File? {
        // Runs under the object's lock, so concurrent calls for orders go through one at a time.
        // Everything is copied flat into one folder, which is returned only if it ends up with at
        // least one file.
        val backupFolder = File(backupFolder, backupChildName)
        if (backupFolder.exists()) {
            Bugfender.w(TAG, "Zip-Ordner '$backupChildName' existiert bereits. Wird gelöscht, aber wie kann das sein???")
            backupFolder.deleteRecursively()
        }
        backupFolder.mkdir()

        // When the JSON is written, the folder is never empty, so the null result below can only
        // come from a failed listing or from skipped JSON with no usable images.
        if (!ignoreOrderData) {
            // FIXME: Can it be, that two processes or threads do access and write the file at the same time?
            val orderJson = OrderService.getInstance().gson.toJson(order)
            val orderJsonFile = File(backupFolder, "order.json")
            orderJsonFile.writeText(orderJson) // Ausnahmefehler hier ist egal.
        }

        val images = ImageDataService.getInstance().getByOrder(order)
        // Returns early only when neither JSON nor any image record would go into the zip.
        if (ignoreOrderData && images.isEmpty()) {
            return null
        }

        val zipBilder = StringBuilder("Packe folgende Dateien in ZIP:")
        for (img in images) {
            val sourceFile = File(img.file)
            // Image records whose file is missing on disk are skipped without a log entry.
            if (sourceFile.exists()) {
                // Files that share a name would go to the same target, and copyTo throws if the
                // target exists; the check skips the later one, which also covers an image named
                // "order.json".
                val duplicateFile = backupFolder.listFiles()?.firstOrNull { it.name == sourceFile.name }
                if (duplicateFile != null) {
                    Bugfender.d(TAG, "Bild ist doppelt vorhanden bei Zip. Alle Bilder laut DB:\n" + images.joinToString("\n") { "${it.id}, ${it.rawFileName}" })
                    continue
                }

                zipBilder.append(" ${img.id} - ${img.rawFileName};")
                sourceFile.copyTo(File(backupFolder, sourceFile.name))
            }

        }

        Bugfender.d(TAG, zipBilder.toString())

        val tmpFiles = backupFolder.listFiles()
        if (tmpFiles == null) {
            Bugfender.e(TAG, "Fehler beim lesen der Inhalte des Ordners. orderID=${order.id}, orderNo=${order.no}")
        } else if (tmpFiles.isEmpty()) {
            Bugfender.e(TAG, "Es wurden keine Dateien in das Temp-Verzeichnis kopiert. Zip ist also leer. orderID=${order.id}, orderNo=${order.no}")
        } else return backupFolder
        return null
    }

    @Throws(IOException::class)
    private fun copyFilesToTmp(backupFolder: File, freeOrderTask: FreeOrderTask): File {
        // Leftovers from an earlier free-order backup are removed first.
        val tmpFolder = File(backupFolder, "tmp")
        if (tmpFolder.exists()) {
            tmpFolder.deleteRecursively()
        }
        tmpFolder.mkdir()

        val orderJson = OrderService.getInstance().gson.toJson(freeOrderTask)
        val orderJsonFile = File(tmpFolder, "order.json")
        orderJsonFile.writeText(orderJson) // Ausnahmefehler hier ist egal.

        // No existence or duplicate check here: a missing or repeated image makes copyTo throw,
        // and backupFreeOrder's catch ends that backup.
        freeOrderTask.images.forEach { imagePath ->
            val imageFile = File(imagePath)
            imageFile.copyTo(File(tmpFolder, imageFile.name))
        }
        return tmpFolder
    }

    @Throws(IOException::class)
    fun zipFiles(zipOut: ZipOutputStream, sourceFile: File) {
        // Reads only the direct children and names each entry by its bare file name, so the zip
        // has no folders inside.
        val files = sourceFile.listFiles()

        if (files == null) {
            Bugfender.e(TAG, "Fehler beim lesen der Dateien. Null")

        } else if (files.isEmpty()) {
            Bugfender.e(TAG, "Der Ordner ist leer und beinhaltet keine Dateien????")

        } else for (f in files) {
            BufferedInputStream(f.inputStream()).use { bis ->
                val entry = ZipEntry(f.name)
                zipOut.putNextEntry(entry)
                bis.copyTo(zipOut)
                zipOut.closeEntry()
            }
        }
    }

    /**
     * Returns null when external storage is not available; the folder is created on first use.
     */
    private fun getBackupFolder(context: Context): File? =
        context.getExternalFilesDir(null)?.let { externalFilesDir ->
            File(externalFilesDir.absolutePath + File.separator + "Backup" + File.separator).also {
                if (!it.exists()) it.mkdir()
            }
        } ?: run {
            Bugfender.e(TAG, "DataBackup#getBackupFolder: Can't access WFC directory. -> Backup konnte nicht erzeugt werden!")
            null
        }

    /**
     * Rechnet durch die ignorierten Kilobytes nicht exakt.
     */
    fun getAvailableSpaceMB(context: Context) =
        try {
            // Any failure, including a storage path that can't be read, ends in the fallback value
            // -1.
            val stat = StatFs(context.getExternalFilesDir(null)?.absolutePath)
            // Integer division, e.g. 5,500,000,000 bytes become 5500.
            stat.availableBytes / (Kilobyte * Kilobyte)
        } catch (ex: Exception) {
            Bugfender.e(TAG, "Speicherplatz-Abfrage-Fehler getAvailableSpaceMB" + "\nException: ${ex.message}")
            -1L
        }

    fun getTotalUsableSpaceMB(context: Context) =
        try {
            val stat = StatFs(context.getExternalFilesDir(null)?.absolutePath)
            stat.totalBytes / (Kilobyte * Kilobyte)
        } catch (ex: Exception) {
            Bugfender.e(TAG, "Speicherplatz-Abfrage-Fehler getTotalUsableSpaceMB" + "\nException: ${ex.message}")
            -1L
        }

    /**
     * For example, 2000 MB free of 10000 MB gives 20. If both helpers return -1, the ratio is 1.0
     * and the result is 100; an exception here also gives 100.
     */
    fun getAvailableSpacePercentage(context: Context) =
        try {
            (getAvailableSpaceMB(context).toDouble() / getTotalUsableSpaceMB(context) * 100).toInt()
        } catch (ex: Exception) {
            Bugfender.e(TAG, "Speicherplatz-Abfrage-Fehler getAvailableSpacePercentage" + "\nException: ${ex.message}")
            100
        }

    /**
     * With the fallback of 100 available, this reports 0 percent used.
     */
    fun getUsedSpacePercentage(context: Context) = 100 - getAvailableSpacePercentage(context)

    fun checkSpaceAndShowMessage(activity: Activity) {
        val used = getUsedSpacePercentage(activity)
        // The dialog shows once less than 20 percent is free; for example, 15 percent free means
        // 85 used.
        if (used > 80) {
            showErrorDialogJ(activity, R.string.storage_warning, R.string.storage_warning_msg)
        }
    }

}
