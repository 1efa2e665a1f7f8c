/*
 * Fetches server messages, keeps a set of blocked message IDs in the "messages" shared preferences
 * under "ids", and shows each message that is not blocked as a dialog. showMessages runs on an IO
 * coroutine tied to the activity's lifecycle and switches to the main thread for the loading
 * dialog and message dialogs. requestMessages sends the blocked IDs with the request and, on
 * success, removes the IDs the response lists as deleted before returning the message list.
 */
package de.norlerex.dev.wfc.messages

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.gui.dialogs.LoadingDialog
import de.norlerex.dev.wfc.other.ResultOf
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.repository.Requests
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object MessageHandler {

    suspend fun requestMessages(context: Context): List<MessageApp>? {
        val blockedIds = getAllBlockedIDs(context)
        return when (val response = Requests.requestMessages(blockedIds)) {
            is ResultOf.Failure -> {
                // Logs the response message or a default text, and appends the exception message
                // only when a throwable is present.
                Bugfender.e(getTAG(this), "${response.message ?: "Fehler beim Abfragen der Nachrichten"}${response.throwable?.let { "\nException: ${it.message}" }.orEmpty()}")
                null
            }

            is ResultOf.Success -> {
                if(response.value != null) {
                    // Drops the IDs the response reports as deleted from the stored block set.
                    deleteStoredIDs(response.value.deleted, context)
                    response.value.list
                } else {
                    null
                }
            }
        }
    }

    fun storeIdToBlock(id: Long, context: Context) {
        val sharedPref = context.getSharedPreferences("messages", Context.MODE_PRIVATE)
        val edit = sharedPref.edit()
        // Builds a new collection instead of editing the returned set; converting back to a set
        // means adding an ID already stored changes nothing.
        edit.putStringSet("ids", sharedPref.getStringSet("ids", mutableSetOf())!!.toMutableList().apply {
            add(id.toString())
        }.toMutableSet()
        ).apply()
    }

    fun getAllBlockedIDs(context: Context): MutableList<Long> {
        val sharedPref = context.getSharedPreferences("messages", Context.MODE_PRIVATE)
        // Returns an empty list when nothing has been stored yet.
        return sharedPref.getStringSet("ids", mutableSetOf())!!.map {
            it.toLong()
        }.toMutableList()
    }

    fun isIdBlocked(id: Long, context: Context): Boolean {
        return getAllBlockedIDs(context).contains(id)
    }

    private fun deleteStoredIDs(idsToDelete: List<Long>, context: Context) {
        val sharedPref = context.getSharedPreferences("messages", Context.MODE_PRIVATE)
        val edit = sharedPref.edit()
        val ids = getAllBlockedIDs(context)
        // IDs that are not stored are ignored.
        ids.removeAll(idsToDelete)
        edit.putStringSet("ids", ids.map{ it.toString() }.toMutableSet()).apply()
    }

    fun showMessages(activity: AppCompatActivity) {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val ld = withContext(Dispatchers.Main) {
                    LoadingDialog(activity).show("Lade Nachrichten")
                }
                val response = requestMessages(activity)
                // Read after requestMessages, so this list already excludes the IDs pruned there.
                val blockedIds = getAllBlockedIDs(activity)
                withContext(Dispatchers.Main) {
                    ld.hide()
                    if(response != null)
                        response.forEach {
                            // Each non-blocked message opens its own dialog.
                            if (!blockedIds.contains(it.id)) {
                                MessagesDialog(it).show(activity.supportFragmentManager, "")
                            }
                        }
                }
            } catch (e: Exception) {
                // Failures are only logged and are not rethrown.
                Bugfender.d(getTAG(this), e.message ?: "Fehler beim Anzeigen der Nachrichten.")
            }
        }
    }

}
