/*
 * Holds login and customer details, each defaulting to a placeholder, and saves or restores them
 * as JSON in private shared preferences.
 */
package de.norlerex.dev.wfc.model

import android.content.Context
import com.bugfender.sdk.Bugfender
import com.google.gson.annotations.SerializedName
import de.norlerex.dev.wfc.other.getTAG
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
class Login {
    /**
     * This annotation affects Gson only; the kotlinx encoding here still uses the key username.
     */
    @SerializedName("userName")
    var username: String = "offlineMode"
    var accessKey: String = "offlineMode"
    var secretKey: String = "offlineMode"
    var customer: Customer = Customer()
    var lastName: String = "offlineMode"
    var firstName: String = "offlineMode"

    object Persistence {
        val json = Json
        private const val TAG = "PersistenceLogin"
        private const val KEY_LOGIN = "login"

        /**
         * apply writes asynchronously, so the change may not yet be on disk when this returns.
         */
        fun storeLogin(context: Context, login: Login) {
            context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .edit().putString(KEY_LOGIN, json.encodeToString(login)).apply()
        }

        /**
         * A missing entry, a null decode or any exception yields a fresh placeholder Login;
         * exceptions are logged, not thrown.
         */
        fun loadLogin(context: Context): Login = kotlin.runCatching {
            return@runCatching context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .getString(KEY_LOGIN, null)
                ?.let { json.decodeFromString<Login?>(it) }
                ?: Login()
        }.onFailure { e ->
            Bugfender.e(getTAG(), e.message)
        }.getOrNull() ?: Login()
    }
}
