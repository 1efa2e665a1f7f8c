/*
 * Fetches process configurations (PCs) and messages from a backend through one shared Ktor client
 * on the Android engine. The client sends basic auth on every request, decodes JSON, times out
 * after 10 seconds and sends unusual log output to Bugfender. Each request function runs on
 * Dispatchers.IO and wraps its outcome in ResultOf: a 204 gives Success(null) and an exception
 * gives a Failure with a message. PCs arrive as JSON strings inside the response body, so each one
 * is decoded again on its own.
 */
package de.norlerex.dev.wfc.processconfig.repository

import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.kotlin.measureTimeMillisAndReturn
import de.norlerex.dev.wfc.messages.MessageResponse
import de.norlerex.dev.wfc.messages.Systems
import de.norlerex.dev.wfc.other.ResultOf
import de.norlerex.dev.wfc.other.ResultOf.Failure
import de.norlerex.dev.wfc.other.ResultOf.Success
import de.norlerex.dev.wfc.other.SimpleAppVersion
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.model.RootPc
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BasicAuthCredentials
import io.ktor.client.plugins.auth.providers.basic
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.observer.ResponseObserver
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.http.ContentType
import io.ktor.http.HttpMessageBuilder
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.io.use

object Requests {

  /**
   * In milliseconds, because the Android engine timeouts below take milliseconds, so this is 10
   * seconds.
   */
  private const val TIME_OUT = 10000

  val baseUrl = "https://pc.backend.example"
  /**
   * One client shared by requestAllRelevantPCs and requestMessages. testRequest builds and closes
   * its own client instead.
   */
  internal val client = getClient()

  /**
   * Default Json instance, used only for the second decoding pass that turns each PC string into a
   * RootPc.
   */
  private val json = Json

  /**
   * Both production requests call this inside their request builders, so the key is sent together
   * with the basic-auth credentials.
   */
  fun HttpMessageBuilder.appendProzKonHeader() {
    header("API-KEY", "YOUR_API_KEY")
  }

  fun getClient() = HttpClient(Android) {
    // Non-2xx responses throw by default, so they end up in each caller's catch block unless a
    // request turns this off.
    expectSuccess = true
    install(Auth) {
      basic {
        // Sends the credentials with the first request instead of waiting for a 401 challenge.
        sendWithoutRequest { true }
        credentials {
          BasicAuthCredentials(username = "prozkon", password = "YOUR_PASSWORD")
        }
      }
    }
    install(ContentNegotiation) {
      json(Json {
        prettyPrint = true
        isLenient = false
      }, contentType = ContentType.Any)
    }
    engine {
      connectTimeout = TIME_OUT
      socketTimeout = TIME_OUT
    }
    install(Logging) {
      logger = object : Logger {
        override fun log(message: String) {
          // Requests: only the first line is printed
          if (message.startsWith("REQUEST:")) {
            println(message.substring(0, message.indexOf("\n")))
            return
          }
          // Successful responses: printed without the header block
          if (message.contains("200 OK") || message.contains("204 No Content")) {
            val indexOfCommon = message.indexOf("COMMON HEADERS")
            println(message.substring(0, if (indexOfCommon == -1) message.length - 1 else indexOfCommon))
            return
          }
          // Anything not filtered above goes to Bugfender as a warning. This includes error
          // responses and the other log parts produced at LogLevel.ALL.
          Bugfender.w(getTAG(), message)
        }
      }
      level = LogLevel.ALL
    }
    install(ResponseObserver) {
      onResponse { response ->
        println("HTTP status: ${response.status.value}")
      }
    }
  }

  @Serializable
  data class Response(
    val status: Int,
    val pcs: List<String>
  )

  /**
   * Returns the first PC with the matching description. A single PC string that fails to decode
   * throws out of map, so the whole call returns null.
   */
  suspend fun testRequest(): RootPc? = getClient().use { client ->
    try {
      val response = client.prepareGet("$baseUrl/pc/all").execute()
      val body = response.body<Response>()
      body.pcs
        .map { json.decodeFromString(RootPc.serializer(), it) }
        .firstOrNull { it.description == "Ablesung Test aufbereitet" }
    } catch (e: Exception) {
      System.err.println(e)
      null
    }
  }

  data class PcData(val pcs: List<RootPc>, val customerVersion: Long)

  @Serializable
  class PCResponse(
    val status: Int,
    val pcs: List<String>,
    val customerVersion: String
  )

  /**
   * With retryCount = 2, a non-2xx status leads to up to three requests, with a 200 ms wait before
   * each retry. Exceptions such as timeouts are not retried. A null customerVersion is sent as the
   * text "null".
   */
  suspend fun requestAllRelevantPCs(customerId: Int, customerVersion: Long?, retryCount: Int = 0): ResultOf<PcData?> =
    withContext(Dispatchers.IO) {
      val appVersion = SimpleAppVersion.versionForPcRequest()
      try {
        val response = client.prepareGet("$baseUrl/pc/$customerId?customerVersion=$customerVersion&appVersion=$appVersion") {
          appendProzKonHeader()
          // The status is checked below so that non-2xx responses can be retried.
          expectSuccess = false
        }.execute()
        if (response.status == HttpStatusCode.NoContent) return@withContext Success(null)
        if (response.status.isSuccess().not()) {
          if (retryCount > 0) {
            kotlinx.coroutines.delay(200)
            Bugfender.w(getTAG(), "ProzKon Request gibt wieder keine 2XX zurück. Erneuter Versuch. Übrige Versuche: $retryCount")
            return@withContext requestAllRelevantPCs(customerId, customerVersion, retryCount - 1)
          }
          return@withContext Failure("Fehler beim Abrufen der PCs (${response.status.value}).")
        }
        val body = response.body<PCResponse>()
        var isSuccess = true
        // PCs that fail to decode are dropped and logged. The call still returns Success with the
        // remaining list, and one issue is reported for the whole batch.
        val parsedPcs = measureTimeMillisAndReturn {
          body.pcs.mapNotNull {
            try {
              json.decodeFromString(RootPc.serializer(), it)
            } catch (e: Exception) {
              isSuccess = false
              Bugfender.e(getTAG(), "Diese PC konnte nicht geparst werden." + "\nException: ${e.message}")
              null
            }
          }
        }
        if (isSuccess.not()) {
          Bugfender.sendIssue(
            getTAG(),
            "Es konnten nicht alle PCs geparst werden! PCs prüfen für $customerId?customerVersion=$customerVersion&appVersion=$appVersion"
          )
        }
        Bugfender.d(getTAG(), "Zeit um PCs zu parsen: " + parsedPcs.timeMillis + "ms")
        // If customerVersion is not numeric, toLong throws and the outer catch turns the result
        // into a Failure.
        Success(PcData(parsedPcs.result, body.customerVersion.toLong()))
      } catch (e: Exception) {
        Failure("Fehler beim Abrufen der PCs für diesen Kunden.", e)
      }
    }

  suspend fun requestMessages(idsToBlock: List<Long>): ResultOf<MessageResponse?> = withContext(Dispatchers.IO) {
    val appVersion = SimpleAppVersion.versionForPcRequest()
    try {
      // For example, ids [3, 7] add "&ids=3,7". An empty list leaves out the parameter.
      val url = "$baseUrl/messages?system=${Systems.WFC_AOS.id}&version=$appVersion" + (if (idsToBlock.isNotEmpty()) "&ids=${idsToBlock.joinToString(separator = ",")}" else "")
      // expectSuccess stays on here, so a non-2xx status throws and becomes a Failure, with no
      // retry.
      val response = client.prepareGet(url) {
        appendProzKonHeader()
      }.execute()
      if (response.status == HttpStatusCode.NoContent) return@withContext Success(null)
      val body = response.body<MessageResponse>()
      Bugfender.d(getTAG(), "Messages - Nachrichten: ${body.list.size}, Löschen: ${body.deleted.size}")
      return@withContext Success(body)
    } catch (e: Exception) {
      Failure("Fehler beim Abrufen der Nachrichten.", e)
    }
  }

}
