/*
 * One method that passes a single String of text to the implementer.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface VoiceSearchCallback {

    void onVoiceSearch(String text);

}
