/*
 * Uploads an order's photos as one zip archive and reports the outcome through
 * ImageUploadCallback. syncImagesCompressed checks the image records stored for the order and, if
 * there are any, hands over to uploadZipFile. uploadZipFile checks the upload block, a per-order
 * in-flight guard and the login, builds the zip and sends it as a multipart request through
 * MediaInterface. The syncingZips map is shared across calls and threads: an entry is added before
 * the zip work starts and removed on every path that reaches the zip or network stage. A
 * successful response deletes the zip before success is reported.
 */
package de.norlerex.dev.wfc.services

import android.content.Context
import android.net.Uri
import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.interfaces.callbacks.ImageUploadCallback
import de.norlerex.dev.wfc.interfaces.retrofit.MediaInterface
import de.norlerex.dev.wfc.kotlin.getErrorMessageDetailed
import de.norlerex.dev.wfc.kotlin.getSize
import de.norlerex.dev.wfc.kotlin.runOnUiThread
import de.norlerex.dev.wfc.managers.HttpErrorCodesManager
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.model.Response
import de.norlerex.dev.wfc.model.SyncOptions
import de.norlerex.dev.wfc.other.ResultOf
import de.norlerex.dev.wfc.other.ZipUploadUtils
import de.norlerex.dev.wfc.other.getTAG
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import java.io.File
import java.io.FileNotFoundException
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap

object ImageServiceExtended {
    /**
     * Maps order number to the start time in milliseconds of its running upload; it is read and
     * written both from the calling thread and from the Retrofit callbacks.
     */
    private val syncingZips = ConcurrentHashMap<String, Long>()

    fun syncImagesCompressed(
        order: Order, retryCount: Int, syncOptions: SyncOptions, imageUploadCallback: ImageUploadCallback,
        context: Context, mediaInterface: MediaInterface
    ) {
        val imagesDBCompressed = ImageDataService.getInstance().getByOrder(order)
        // An order with no image records in the database counts as fully uploaded without any
        // network call.
        if (imagesDBCompressed.isNotEmpty()) {
            Bugfender.i(
                getTAG(),
                "Vorbereitung des Foto-Upload: Es sind " + imagesDBCompressed.size + " Dateien vorhanden. Weitere Prüfungen folgen..."
            )
            // Only the application context goes on into the asynchronous upload, so the network
            // callbacks hold no activity.
            uploadZipFile(
                order,
                imageUploadCallback,
                syncOptions,
                context.applicationContext,
                mediaInterface
            )
        } else {
            imageUploadCallback.onAllImagesUploadSuccess(order, syncOptions)
        }
    }

    private fun uploadZipFile(
        order: Order, imageUploadCallback: ImageUploadCallback,
        syncOptions: SyncOptions, context: Context, mediaInterface: MediaInterface
    ) {
        // While the global upload block is active the attempt fails at once, before the order is
        // entered in syncingZips.
        if (HttpErrorCodesManager.isUploadBlocked()) {
            Bugfender.w(getTAG(), "UPLOAD IMAGE geblockt, da derzeit Upload-Sperre aktiv")
            imageUploadCallback.onImagesUploadFailed(order, syncOptions)
            return
        }

        // A stored start time younger than 60000 ms means another upload for this order is under
        // way, and the call returns with no callback. Example: started at t=1000, a second call at
        // t=31000 sees 30000 < 60000 and stops; at t=61000 the difference is 60000, the check
        // fails and the entry is overwritten.
        val maybeStartTimeMS = syncingZips[order.no]
        if (maybeStartTimeMS != null) {
            if (System.currentTimeMillis() - maybeStartTimeMS < 60000) {
                Bugfender.w(
                    getTAG(),
                    "Bilder Upload wurde unterbunden, da in der Liste der syncingZips die OrderNo bereits vorhanden und frisch ist!"
                )
                return
            }
        }
        syncingZips[order.no] = System.currentTimeMillis()

        // Returns without a callback; the entry just written stays until it is older than 60 s.
        if (!LoginService.getInstance().loggedIn()) {
            return
        }

        // ZipUploadUtils builds the archive; a Failure result is handled below and can still count
        // as success when there was nothing to zip.
        val zipFileResult = ZipUploadUtils.getZipForOrder(context, order)
        when (zipFileResult) {
            is ResultOf.Success -> {
                val zip = zipFileResult.value
                val mimeType: String =
                    ImageService.getInstance().getMimeType(Uri.fromFile(zip)) ?: "*/*"
                // The file name travels twice: as a separate form-data body and as the filename of
                // the "document" part.
                val fileName = RequestBody.create(MultipartBody.FORM, zip.name)
                val requestFile = RequestBody.create(mimeType.toMediaTypeOrNull(), zip)
                val body = MultipartBody.Part.createFormData("document", zip.name, requestFile)

                // Credentials and the numeric order id go into the upload call; the call is only
                // created here and is not sent until enqueue below.
                val requestLoginData = LoginService.getInstance().getLoginSafe(context)

                val call: Call<Response> = mediaInterface.uploadZippedOrderData(
                    requestLoginData.accessKey,
                    requestLoginData.secretKey,
                    order.id.toLong(),
                    fileName,
                    body
                )

                // Image records are read again here to compare them with the archive that was
                // actually built.
                val imagesDBCompressed = ImageDataService.getInstance().getByOrder(order)

                // A zip whose getSize() is at most 150 is handled as empty: the guard entry is
                // dropped and success is reported in both branches. When the database still lists
                // images, each record whose file is missing is logged first.
                if (zip.getSize() <= 150) {
                    syncingZips.remove(order.no)
                    if (imagesDBCompressed.isNotEmpty()) {
                        Bugfender.e(
                            getTAG(),
                            "Die ZIP ist leer, obwohl für den Auftrag Bilder in der DB existieren. Warum? Wie? Fehler beim kopieren? Upload der Daten wird ignoriert. Zur not Backup prüfen."
                        )

                        imagesDBCompressed.forEach { imageDBData ->
                            if (!File(imageDBData.file).exists()) {
                                Bugfender.e(
                                    getTAG(),
                                    "Die Datei bei " + imageDBData.file + " existiert nicht (mehr), ist aber noch in der DB. Das ist das große Problem!!!!"
                                )
                            }
                        }
                        imageUploadCallback.onAllImagesUploadSuccess(order, syncOptions)
                    } else {
                        imageUploadCallback.onAllImagesUploadSuccess(order, syncOptions)
                    }
                    return
                }

                val startUpload =
                    "uploadZip - file = " + zip.name + ", orderNo = " + order.no + ", zipSize = " + zip.getSize() + ", anzahlBilderInDb = " + imagesDBCompressed.size
                Bugfender.i(getTAG(), startUpload)

                // enqueue sends asynchronously; the syncingZips entry stays until one of the two
                // callbacks runs.
                call.enqueue(object : Callback<Response> {
                    override fun onResponse(
                        call: Call<Response>,
                        response: retrofit2.Response<Response>
                    ) {
                        syncingZips.remove(order.no)

                        val successMessage =
                            ("uploadZip - onResponse: file = " + zip.name + ", order ID = " + order.id
                                    + ", code = " + response.code() + ", response succeded = " + response.isSuccessful)
                        // Every response code, successful or not, is handed to
                        // HttpErrorCodesManager, the same object whose isUploadBlocked gates the
                        // start of this method.
                        HttpErrorCodesManager.addHttpErrorCode(response.code())

                        if (response.isSuccessful) {
                            Bugfender.w(getTAG(), successMessage)
                            // The zip is removed only after a successful response, before the
                            // success callback.
                            ZipUploadUtils.deleteZipFromOrder(context, order)
                            imageUploadCallback.onAllImagesUploadSuccess(order, syncOptions)
                        } else {
                            val errorMessage = successMessage + "\n" + response.getErrorMessageDetailed()
                            Bugfender.e(getTAG(), errorMessage)
                            imageUploadCallback.onImagesUploadFailed(order, syncOptions)
                        }
                    }

                    override fun onFailure(call: Call<Response>, t: Throwable) {
                        syncingZips.remove(order.no)
                        // Every throwable ends in onImagesUploadFailed; the cases differ only in
                        // log level and text.
                        when (t) {
                            is FileNotFoundException -> {
                                Bugfender.d(
                                    getTAG(),
                                    "Zip (" + zip.name + ") wurde nicht hochgeladen, da nicht gefunden. Wurde vermutlich bereits vorher hochgeladen. Hier vermutlich Thread-Problem... Ignorieren"
                                )
                                imageUploadCallback.onImagesUploadFailed(order, syncOptions)
                            }
                            is SocketTimeoutException -> {
                                Bugfender.i(
                                    getTAG(),
                                    "Zip (" + zip.name + ") wurde wegen keiner/schlechter Verbindung nicht erfolgreich hochgeladen. ex= $t"
                                )
                                imageUploadCallback.onImagesUploadFailed(order, syncOptions)
                            }
                            else -> {
                                Bugfender.e(
                                    getTAG(),
                                    "uploadZipFile(" + zip.name + "): onFailure, ex= $t"
                                )
                                imageUploadCallback.onImagesUploadFailed(order, syncOptions)
                            }
                        }
                    }
                })
            }
            is ResultOf.Failure -> {
                syncingZips.remove(order.no)
                // The callbacks for a failed zip build are posted through runOnUiThread.
                runOnUiThread {
                    // A message containing either no-files text, compared ignoring case, means
                    // there was nothing to archive and counts as success. A null message goes to
                    // the failure branch, because null == true is false.
                    if (zipFileResult.message?.contains("Es gibt keine Dateien die gezippt werden könnten.", true) == true
                        || zipFileResult.message?.contains("No entries", true) == true) {
                        imageUploadCallback.onAllImagesUploadSuccess(order, syncOptions)
                    } else {
                        Bugfender.e(
                            getTAG(),
                            "Fehler beim anlegen der Zip-Datei. -> ${zipFileResult.message} EX -> ${zipFileResult.throwable?.message}"
                        )
                        imageUploadCallback.onImagesUploadFailed(order, syncOptions)
                    }
                }
            }
        }
    }
}
