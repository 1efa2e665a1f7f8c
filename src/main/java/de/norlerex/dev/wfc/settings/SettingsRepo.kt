/*
 * Sends the app settings to and from the server's settings endpoint through the shared Ktor
 * client: PUT creates, POST updates, GET loads or checks, and DELETE removes. Every call switches
 * to Dispatchers.IO, adds the header from Requests.appendProzKonHeader and returns ResultOf2,
 * never throwing. A failure carries the server's body text when the status is unexpected or a
 * ClientRequestException occurs, and otherwise the exception message. createNewSettings yields a
 * uuid, and the other calls name a settings record by a uuid parameter.
 */
package de.norlerex.dev.wfc.settings

import android.content.Context
import de.norlerex.dev.wfc.enums.ServerUrl
import de.norlerex.dev.wfc.processconfig.repository.Requests
import de.norlerex.dev.wfc.services.LoginService
import de.norlerex.dev.wfc.settings.model.AppSettings
import de.norlerex.dev.wfc.settings.model.LoadSettingResponse
import de.norlerex.dev.wfc.settings.model.PostChangedSettings
import de.norlerex.dev.wfc.settings.model.PutSettings
import de.norlerex.dev.wfc.settings.model.PutSettingsResponse
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotnexlib.ResultOf2

object SettingsRepo {

    /**
     * ClientRequestException is thrown only if this shared client rejects 4xx responses; the
     * explicit status checks below cover the case where it returns them instead.
     */
    private val client = Requests.client
    /**
     * encodeDefaults writes properties even when they equal their defaults, so the settingsJson
     * string always holds the full AppSettings; prettyPrint only adds whitespace to that string.
     */
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * Success holds the uuid from the response body; the current login's username is both the
     * owner and the only related user.
     */
    suspend fun createNewSettings(
        context: Context,
        settings: AppSettings,
        createNewCopy: Boolean = false
    ): ResultOf2<String, String> = withContext(Dispatchers.IO) {
        try {
            val username = LoginService.getInstance().getLoginSafe(context).username
            val putSettings = PutSettings(
                username = username,
                system = ServerUrl.getSavedUrl(context),
                createNewCopy = createNewCopy,
                settingsJson = json.encodeToString(settings),
                relatedUsers = listOf(username)
            )
            val response =
                client.put("${Requests.baseUrl}/settings") { with(Requests) { appendProzKonHeader() };contentType(ContentType.Application.Json);setBody(putSettings) }
            // Only exactly 200 counts as created; a 201 or 204 is reported as a failure carrying
            // the body text.
            if (response.status.value != 200) {
                ResultOf2.Failure(response.bodyAsText())
            } else {
                val id = response.body<PutSettingsResponse>().uuid
                ResultOf2.Success(id)
            }
        } catch (e: ClientRequestException) {
            ResultOf2.Failure(e.response.bodyAsText())
        } catch (e: Exception) {
            // Catches network errors and failures to deserialize PutSettingsResponse; a null
            // message becomes "Unknown Error".
            ResultOf2.Failure(e.message ?: "Unknown Error")
        }
    }

    /**
     * Sends the uuid and a PutSettings wrapped in PostChangedSettings; relatedUsers is not passed,
     * so whatever default PutSettings declares is sent.
     */
    suspend fun updateSettings(
        uuid: String,
        context: Context,
        settings: AppSettings,
        createNewCopy: Boolean = false
    ): ResultOf2<Unit, String> = withContext(Dispatchers.IO) {
        try {
            val putSettings = PutSettings(
                username = LoginService.getInstance().getLoginSafe(context).username,
                system = ServerUrl.getSavedUrl(context),
                createNewCopy = createNewCopy,
                settingsJson = json.encodeToString(settings)
            )
            val response =
                client.post("${Requests.baseUrl}/settings") { with(Requests) { appendProzKonHeader() };contentType(ContentType.Application.Json);setBody(
                    PostChangedSettings(uuid, putSettings)
                ) }
            // This endpoint must answer 204; unlike the create and load calls, a 200 here is
            // treated as a failure.
            if (response.status.value != 204) {
                ResultOf2.Failure(response.bodyAsText())
            } else {
                val body = response.bodyAsText()
                println(body)
                ResultOf2.Success(Unit)
            }
        } catch (e: ClientRequestException) {
            ResultOf2.Failure(e.response.bodyAsText())
        } catch (e: Exception) {
            ResultOf2.Failure(e.message ?: "Unknown Error")
        }
    }


    /**
     * Queries by uuid plus the logged-in username; a 200 body is deserialized into
     * LoadSettingResponse.
     */
    suspend fun loadSettings(uuid: String, context: Context): ResultOf2<LoadSettingResponse, String> =
        withContext(Dispatchers.IO) {
            try {
                val response = client.get("${Requests.baseUrl}/settings") { with(Requests) { appendProzKonHeader() };parameter("uuid", uuid); parameter("username", LoginService.getInstance().getLoginSafe(context).username)}
                if (response.status.value != 200) {
                    ResultOf2.Failure(response.bodyAsText())
                } else {
                    ResultOf2.Success(response.body<LoadSettingResponse>())
                }
            } catch (e: ClientRequestException) {
                ResultOf2.Failure(e.response.bodyAsText())
            } catch (e: Exception) {
                ResultOf2.Failure(e.message ?: "Unknown Error")
            }
        }

    /**
     * Looks up settings for a system URL and the logged-in user; Success(null) means none exist,
     * which callers must tell apart from Failure.
     */
    suspend fun checkForSettings(
        system: ServerUrl,
        context: Context
    ): ResultOf2<LoadSettingResponse?, String> =
        withContext(Dispatchers.IO) {
            try {
                val response = client.get("${Requests.baseUrl}/settings/check") { with(Requests) { appendProzKonHeader() };parameter("system", system.url); parameter("username", LoginService.getInstance().getLoginSafe(context).username)}
                if (response.status.value == 204) {
                    // The explicit nullable type argument is needed because a bare null gives
                    // Success nothing to infer its type from.
                    return@withContext ResultOf2.Success<LoadSettingResponse?>(null)
                } else if (response.status.value != 200) {
                    ResultOf2.Failure(response.bodyAsText())
                } else {
                    ResultOf2.Success(response.body<LoadSettingResponse>())
                }
            } catch (e: ClientRequestException) {
                ResultOf2.Failure(e.response.bodyAsText())
            } catch (e: Exception) {
                ResultOf2.Failure(e.message ?: "Unknown Error")
            }
        }

    /**
     * Takes the username directly instead of reading the login, so it needs no Context; on 200 the
     * success holds the response body text.
     */
    suspend fun deleteOrLeaveSettings(uuid: String, username: String): ResultOf2<String, String> =
        withContext(Dispatchers.IO) {
            try {

                val response = client.delete("${Requests.baseUrl}/settings") {
                    with(Requests) { appendProzKonHeader() }
                    parameter("uuid", uuid)
                    parameter("username", username)
                }
                if (response.status.value != 200) {
                    ResultOf2.Failure(response.bodyAsText())
                } else {
                    ResultOf2.Success(response.bodyAsText())
                }
            } catch (e: ClientRequestException) {
                ResultOf2.Failure(e.response.bodyAsText())
            } catch (e: Exception) {
                ResultOf2.Failure(e.message ?: "Unknown Error")
            }
        }

}
