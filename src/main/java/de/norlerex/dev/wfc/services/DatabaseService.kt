/*
 * Holds the app's single ObjectBox store; init must run before boxStore or boxForProzKonData is
 * used, because reading the unset lateinit field throws.
 */
package de.norlerex.dev.wfc.services

import android.content.Context
import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.model.persistance.MyObjectBox
import de.norlerex.dev.wfc.model.persistance.ProzKonData
import de.norlerex.dev.wfc.other.getTAG
import io.objectbox.Box
import io.objectbox.BoxStore
import io.objectbox.kotlin.boxFor

object DatabaseService {
    lateinit var boxStore: BoxStore
        private set

    fun init(context: Context) {
        // Repeat calls do nothing while a store is open; a closed store is built again.
        if (::boxStore.isInitialized && !boxStore.isClosed) {
            return
        }
        Bugfender.d(this.getTAG(), "Init BoxStore!")
        boxStore = MyObjectBox.builder().androidContext(context.applicationContext).build()
    }

    fun boxForProzKonData(): Box<ProzKonData> {
        return boxStore.boxFor()
    }
}
