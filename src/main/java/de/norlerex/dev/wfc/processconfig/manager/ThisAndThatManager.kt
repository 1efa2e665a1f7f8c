package de.norlerex.dev.wfc.processconfig.manager

import de.norlerex.dev.wfc.model.persistance.ThisAndThat
import de.norlerex.dev.wfc.model.persistance.ThisAndThat_
import de.norlerex.dev.wfc.services.DatabaseService
import de.norlerex.dev.wfc.services.findFirstAndClose

import io.objectbox.kotlin.boxFor
import io.objectbox.kotlin.equal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Key/value store on the ObjectBox box; each key is meant to hold at most one entry, kept by
 * storeUniqueKey updating in place.
 */
object ThisAndThatManager {

    private val box = DatabaseService.boxStore.boxFor<ThisAndThat>()

    /**
     * Returns the entry for the key or null
     */
    fun getByKey(key: String): ThisAndThat? {

        return box.query(ThisAndThat_.key.equal(key)).findFirstAndClose()
    }

    /**
     * Returns the entry for the key, or the provided default
     */
    fun getByKey(key: String, default: ThisAndThat): ThisAndThat {
        return box.query(ThisAndThat_.key.equal(key)).findFirstAndClose() ?: default
    }

    /**
     * Reads the first value for a key.
     */
    fun getValueByKey(key: String): String? = getByKey(key)?.value


    /**
     * Stores a value on a key, so your are able to retrieve it via [getByKey]
     */
    fun storeUniqueKey(key: String, value: String) {
        // Reuses the existing entity so put overwrites it by id; a fresh ThisAndThat is inserted
        // as a new row instead of duplicating the key.
        val thisThat = getByKey(key, ThisAndThat())
        thisThat.key = key
        thisThat.value = value

        storeThisAndThat(thisThat)
    }

    suspend fun storeUniqueKeyAsync(key: String, value: String) {

        // The lookup and put block the calling thread, so they run on the IO dispatcher instead.
        withContext(Dispatchers.IO) {
            storeUniqueKey(key, value)
        }
    }


    /** Stores the current state and returns the id */
    fun storeThisAndThat(thisAndThat: ThisAndThat): Long {
        // An entity with a new id is inserted; one with an existing id replaces that row.
        return box.put(thisAndThat)
    }
}
