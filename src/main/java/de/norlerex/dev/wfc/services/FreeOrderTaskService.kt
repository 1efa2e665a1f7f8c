/*
 * Stores free order tasks as Gson JSON rows in an ObjectBox box and drives their upload to the
 * server. Calendar fields go through CalendarConverter, so every read deserializes rows back with
 * the same Gson. An upload branches on the task's sync state. New or failed tasks go through
 * OrderService first, and then their image files are sent one by one on the IO dispatcher inside
 * the activity's lifecycle scope. Success removes the row, while failure stores a failed state so
 * a later call retries.
 */
package de.norlerex.dev.wfc.services

import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.coroutineScope

import com.bugfender.sdk.Bugfender
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import de.norlerex.dev.wfc.converter.CalendarConverter
import de.norlerex.dev.wfc.enums.SyncStateFreeOrderTask
import de.norlerex.dev.wfc.interfaces.callbacks.ICallback
import de.norlerex.dev.wfc.interfaces.other.IDatabaseService
import de.norlerex.dev.wfc.model.FreeOrderTask
import de.norlerex.dev.wfc.model.persistance.FreeOrderTaskData
import de.norlerex.dev.wfc.other.TAG

import io.objectbox.Box

import java.io.File
import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object FreeOrderTaskService : IDatabaseService<FreeOrderTask> {

    /**
     * The box is opened when the object is first touched, so DatabaseService.boxStore must already
     * be set up by then.
     */
    private val box: Box<FreeOrderTaskData> = DatabaseService.boxStore.boxFor(FreeOrderTaskData::class.java)
    private var gson: Gson = GsonBuilder()
        .registerTypeHierarchyAdapter(Calendar::class.java, CalendarConverter())
        .create()

    override fun insert(data: FreeOrderTask) {
        // The row holds the internal id, the JSON, the current time in milliseconds and the sync
        // state name.
        val dbData = FreeOrderTaskData(data.internalId, gson.toJson(data), Date().time, data.syncState.name)
        val id = box.put(dbData)
        println("Zeile: $id")
    }

    override fun allEntrys(): List<FreeOrderTask> {
        // Every row is deserialized with no filtering by state, so the cost grows with the number
        // of stored tasks.
        return box.all.map { gson.fromJson(it.data, FreeOrderTask::class.java) }
    }

    override fun delete(data: FreeOrderTask) {
        data.deleteImages()
        Bugfender.i(TAG, "FreeOrderTaskService#delete - delete FreeOrderTask = $data")
        // A row is found by deserializing each stored task and comparing it with equals. When no
        // row matches, nothing is removed and the image loop below is skipped.
        val dbEntry = box.all.find { gson.fromJson(it.data, FreeOrderTask::class.java) == data }
        if (dbEntry != null) {
            data.images.forEach {
                val file = File(it)
                file.delete()
            }
            box.remove(dbEntry)
        }
    }

    fun deleteAll() {
        box.removeAll()
    }

    override fun update(data: FreeOrderTask) {
        // A task saved while RUNNING is stored as FAILED. A persisted task therefore never reloads
        // as RUNNING, and a later upload is not skipped by the RUNNING branch.
        if (data.syncState == SyncStateFreeOrderTask.FREE_ORDER_TASK_RUNNING) {
            data.syncState = SyncStateFreeOrderTask.FREE_ORDER_TASK_FAILED
        }
        try {
            // If put throws, the task falls back to insert, which writes a row with a fresh
            // timestamp.
            box.put(FreeOrderTaskData(data.internalId, gson.toJson(data), data.syncState))
            Bugfender.i(TAG, "FreeOrderTaskService#update - Auftrag aktualisiert.")
        } catch (e: Exception) {
            insert(data)
        }
    }

    override fun isEmpty(): Boolean {
        return box.isEmpty
    }

    fun tryToUploadAllFreeOrderTasks(activity: AppCompatActivity) {
        // The loop does not wait for uploads. Coroutine and callback work finishes later, and each
        // task's outcome is handled on its own.
        for (freeOrderTask: FreeOrderTask in allEntrys()) {
            uploadFreeOrderTask(activity, freeOrderTask)
        }
    }

    fun uploadFreeOrderTask(
        activity: ComponentActivity,
        freeOrderTask: FreeOrderTask,
        uploadFinishedCallback: ((uploaded: Boolean) -> Unit)? = null
    ) {
        Bugfender.i(TAG, "Upload FreeOrdertask (freier Auftrag) internalId = ${freeOrderTask.internalId}")
        when (freeOrderTask.syncState) {
            // The task was already created on the server in an earlier run, so only its documents
            // are sent again, using the stored imageId.
            SyncStateFreeOrderTask.FREE_ORDER_TASK_DOCUMENT_FAILED -> {
                activity.lifecycle.coroutineScope.launch {
                    withContext(Dispatchers.IO) {
                        val uploadFailed = uploadDocumentsFromFreeOrderTaskSync(freeOrderTask)
                        Bugfender.i(
                            TAG,
                            "FreeOrderTaskService#uploadFreeOrderTask - Upload images ended. SyncState = ${freeOrderTask.syncState.name}"
                        )
                        if (uploadFailed) {
                            freeOrderTask.syncState = SyncStateFreeOrderTask.FREE_ORDER_TASK_DOCUMENT_FAILED
                            update(freeOrderTask)
                            uploadFinishedCallback?.invoke(false)
                        } else {
                            delete(freeOrderTask)
                            uploadFinishedCallback?.invoke(true)
                        }
                    }
                }

            }
            // A task still marked RUNNING in memory counts as not uploaded, and nothing is written
            // to the box.
            SyncStateFreeOrderTask.FREE_ORDER_TASK_RUNNING -> {
                Bugfender.w(
                    TAG,
                    "FreeOrderTaskService#uploadFreeOrderTask - Auftrag wird bereits hochgeladen? \u00dcberspringe erneuten versuch!"
                )
                uploadFinishedCallback?.invoke(false)
            }
            else -> {
                // RUNNING is set only on the object in memory before the server call. A second
                // call with the same instance lands in the skip branch.
                freeOrderTask.syncState = SyncStateFreeOrderTask.FREE_ORDER_TASK_RUNNING
                OrderService.getInstance().uploadFreeOrderTask(freeOrderTask, object : ICallback<Long, Void?> {
                    override fun onSuccess(response: Long) {
                        activity.lifecycle.coroutineScope.launch {
                            withContext(Dispatchers.IO) {
                                Bugfender.i(
                                    TAG,
                                    "FreeOrderTaskService#uploadFreeOrderTask - Upload success internalId=${freeOrderTask.internalId}, taskId=$response"
                                )
                                // The id returned by the server becomes the imageId that every
                                // document upload for this task uses.
                                freeOrderTask.imageId = response
                                val uploadFailed = uploadDocumentsFromFreeOrderTaskSync(freeOrderTask)
                                Bugfender.i(
                                    TAG,
                                    "FreeOrderTaskService#uploadFreeOrderTask - Upload ended. SyncState = ${freeOrderTask.syncState.name}"
                                )
                                // A failed task keeps its row as DOCUMENT_FAILED, so the next call
                                // takes the first branch and does not create the task again.
                                if (uploadFailed) {
                                    freeOrderTask.syncState = SyncStateFreeOrderTask.FREE_ORDER_TASK_DOCUMENT_FAILED
                                    update(freeOrderTask)
                                    uploadFinishedCallback?.invoke(false)
                                } else {
                                    delete(freeOrderTask)
                                    uploadFinishedCallback?.invoke(true)
                                }
                            }
                        }
                    }

                    override fun onError(data: Void?, msg: String?, code: Int) {
                        Bugfender.e(
                            TAG,
                            "FreeOrderTaskService#uploadFreeOrderTask - Fehler beim Upload; msg = $msg; code = $code"
                        )
                        // FAILED leads the next attempt back into this branch, so the task is
                        // created again from scratch.
                        freeOrderTask.syncState = SyncStateFreeOrderTask.FREE_ORDER_TASK_FAILED
                        update(freeOrderTask)
                        uploadFinishedCallback?.invoke(false)
                    }
                })
            }
        }
    }

    // Returns true if at least one document could not be uploaded.
    private fun uploadDocumentsFromFreeOrderTaskSync(freeOrderTask: FreeOrderTask): Boolean {
        // With imageId null, every image counts as failed. With no images, the result is false, so
        // the caller deletes the task. Example: with three images where the second upload fails,
        // the first and third files are deleted locally and true is returned.
        var uploadFailed = false
        freeOrderTask.images.forEach {
            val file = File(it)
            if (freeOrderTask.imageId != null) {
                val uploadSuccess =
                    OrderService.getInstance()
                        .uploadFreeOrderTaskFilesSync(file, freeOrderTask.imageId!!, freeOrderTask.orderId)
                if (uploadSuccess) {
                    file.delete()
                } else {
                    uploadFailed = true
                }
            } else {
                uploadFailed = true
            }
        }
        return uploadFailed
    }


    fun deleteAllFreeOrderDocumentsFromDb() {
        val imageDataService = ImageDataService.getInstance()
        imageDataService.getAll().forEach {
            // Only entries typed DOCUMENT_FREE_ORDER are affected, and for them only the database
            // entry is removed through the image data service.
            if (it.type == "DOCUMENT_FREE_ORDER") {
                imageDataService.deleteOnlyDatabaseEntry(it)
            }
        }
    }
}
