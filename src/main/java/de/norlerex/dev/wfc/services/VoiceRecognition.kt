/*
 * Turns one spoken phrase into text through the platform SpeechRecognizer. startRecording checks
 * microphone permission and recognizer availability. If either is missing, it reports the error
 * followed by onEndOfSpeech, the same ending a recording gets. Otherwise it starts listening with
 * this object as listener. onResults and onError release the recognizer, pass the text or a German
 * message to the callback and then call onEndOfSpeech. The platform's own end-of-speech event is
 * forwarded as well, so the callback can see onEndOfSpeech twice for one recording.
 */
package de.norlerex.dev.wfc.services

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat
import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.interfaces.callbacks.IVoiceRecognitionCallback
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

/**
 * Speech input for the input fields of the process configuration: [startRecording] listens once (German, free form)
 * and reports the best match to [callback]. The recognizer is created for a recording and released when it ends.
 */
class VoiceRecognition(
    private val activity: ProcessConfigurationActivityV2,
    private val callback: IVoiceRecognitionCallback
) : RecognitionListener {

    /**
     * Null between recordings. It is set on the first startRecording and cleared by
     * releaseRecognizer after a result or an error.
     */
    private var speechRecognizer: SpeechRecognizer? = null

    fun startRecording() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            callback.onError("Für die Spracheingabe fehlt die Berechtigung für das Mikrofon.")
            callback.onEndOfSpeech()
            return
        }
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            callback.onError("Spracherkennung ist auf diesem Gerät nicht verfügbar.")
            callback.onEndOfSpeech()
            return
        }

        // A recognizer still held from a start that has had no result yet is reused, so no second
        // listener is registered.
        val recognizer = speechRecognizer ?: SpeechRecognizer.createSpeechRecognizer(activity).also {
            it.setRecognitionListener(this)
            speechRecognizer = it
        }

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE")
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.packageName)
        }
        // Stops a session still running on a reused recognizer before the new one starts.
        recognizer.cancel()
        recognizer.startListening(intent)
    }

    override fun onResults(results: Bundle?) {
        // A null bundle, a missing list or an empty list all give null here and end up as the
        // nothing-recognized message.
        val result = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
        // Released before the callback runs, so a callback that starts a new recording gets a
        // fresh recognizer.
        releaseRecognizer()
        if (result.isNullOrBlank()) {
            callback.onError("Es wurde nichts erkannt.")
        } else {
            callback.onVoiceResults(result)
        }
        callback.onEndOfSpeech()
    }

    override fun onEndOfSpeech() {
        callback.onEndOfSpeech()
    }

    override fun onError(error: Int) {
        val message = when (error) {
            SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Es wurde nichts erkannt."
            SpeechRecognizer.ERROR_AUDIO -> "Fehler bei der Audioaufnahme."
            SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Netzwerkfehler bei der Spracherkennung."
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Für die Spracheingabe fehlt die Berechtigung für das Mikrofon."
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Die Spracherkennung ist gerade beschäftigt."
            else -> "Fehler bei der Spracherkennung ($error)."
        }
        Bugfender.w(TAG, "VoiceRecognition#onError - $message")
        releaseRecognizer()
        callback.onError(message)
        callback.onEndOfSpeech()
    }

    private fun releaseRecognizer() {
        speechRecognizer?.destroy()
        speechRecognizer = null
    }

    /**
     * Level, audio buffer, partial results and events are ignored; only results and errors reach
     * the callback.
     */
    override fun onReadyForSpeech(params: Bundle?) {}

    override fun onBeginningOfSpeech() {}

    override fun onRmsChanged(rmsdB: Float) {}

    override fun onBufferReceived(buffer: ByteArray?) {}

    override fun onPartialResults(partialResults: Bundle?) {}

    override fun onEvent(eventType: Int, params: Bundle?) {}
}
