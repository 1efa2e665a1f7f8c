/*
 * Three methods: two carry a String each, and the third takes no arguments.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface IVoiceRecognitionCallback {

    void onVoiceResults(String result);

    void onError(String error);

    void onEndOfSpeech();

}
