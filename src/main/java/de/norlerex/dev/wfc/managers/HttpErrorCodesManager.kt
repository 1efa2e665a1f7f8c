/*
 * Throttles automatic uploads after repeated server errors. Each HTTP status of 399 or above is
 * kept in memory with its time, and entries older than 15 minutes are pruned. When more than 15
 * remain, a one-hour block is persisted and shown in a dialog. isUploadBlocked reads only the
 * persisted time, so the block survives a restart. init must run before any of this.
 */
package de.norlerex.dev.wfc.managers

import android.content.Context
import android.content.SharedPreferences
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.services.AppService
import de.norlerex.dev.wfc.services.showErrorDialogJ
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object HttpErrorCodesManager {
    private const val KEY = "blockedUntil"
    private const val ERROR_CODES_LIMIT = 15
    private const val OVERWATCH_TIME_MILLIS = 1000 * 60 * 15
    private const val UPLOAD_BLOCK_TIME = 1000 * 60 * 60
    /**
     * Used only to keep a block that is still running from being re-triggered and extended.
     */
    private var UPLOAD_BLOCKED_UNTIL: Long = 0

    private lateinit var sp : SharedPreferences
    private val httpCodesList = ArrayList<HttpErrorCode>()

    fun init(context: Context) {
        sp = context.getSharedPreferences("httpErrorCodes", Context.MODE_PRIVATE)
    }

    data class HttpErrorCode(val code: Int, val timestamp: Long)

    fun addHttpErrorCode(code: Int) {
        /**
         * Status codes below 399 are ignored, and 399 and above count.
         */
        if (code <399) return

        httpCodesList.add(HttpErrorCode(code, System.currentTimeMillis()))
        removeExpiredHttpErrorCodes()
        handleUploadBlock()
    }

    private fun handleUploadBlock() {
        // The 16th error within the window triggers the block. The list is not cleared, so later
        // errors during the hour do nothing.
        if (httpCodesList.size > ERROR_CODES_LIMIT && System.currentTimeMillis() > UPLOAD_BLOCKED_UNTIL) {
            Bugfender.w(TAG, "HttpErrorCodesManager#handleUploadBlock - Upload wird für eine Stunde ausgesetzt. Zeit: ${SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(Date())}")
            logHttpErrorCodeStatistics()
            UPLOAD_BLOCKED_UNTIL = System.currentTimeMillis() + UPLOAD_BLOCK_TIME
            sp.edit().putLong(KEY, UPLOAD_BLOCKED_UNTIL).apply()
            showErrorDialogJ(AppService.getInstance().activity, R.string.upload_break, R.string.hint_upload_timeout)
        }
    }

    fun isUploadBlocked(): Boolean {
        // -1 means the key was never written. The 0 stored by unblockUpload is also in the past,
        // so both cases give false.
        val timeout = sp.getLong(KEY, -1)

        if (timeout < 0) {
            return false
        } else if (System.currentTimeMillis() < timeout) {
            Bugfender.w(TAG, "Automatischer Upload ist gesperrt (noch ${TimeUnit.MILLISECONDS.toMinutes(timeout - System.currentTimeMillis())} min)")
            return true
        }

        return false
    }

    fun unblockUpload() {
        sp.edit().putLong(KEY, 0).apply()
        UPLOAD_BLOCKED_UNTIL = 0
    }

    private fun removeExpiredHttpErrorCodes() {
        val now = System.currentTimeMillis()
        // The comparison is strict, so an entry exactly 15 minutes old is kept.
        httpCodesList.removeAll { now - it.timestamp > OVERWATCH_TIME_MILLIS }
    }

    private fun logHttpErrorCodeStatistics() {
        val code500 = httpCodesList.count { it.code == 500 }
        val code400 = httpCodesList.count { it.code == 400 }
        val code408 = httpCodesList.count { it.code == 408 }
        val otherCodes = httpCodesList.count { it.code != 500 && it.code != 400 && it.code != 408 }
        Bugfender.i(TAG, "Error Code Statistik: 500 = $code500; 400 = $code400; 408 = $code408; other = $otherCodes")
        Bugfender.d(TAG, "Alle Error Codes: ${httpCodesList.joinToString()}")
    }

    fun resetSharedPrefs(context: Context): Boolean {
        // Opens its own handle to the file, so it works without init. commit writes synchronously
        // and returns whether it succeeded, and the in-memory list and block end are left
        // untouched.
        return context.getSharedPreferences("httpErrorCodes", Context.MODE_PRIVATE).edit().clear().commit()
    }
}
