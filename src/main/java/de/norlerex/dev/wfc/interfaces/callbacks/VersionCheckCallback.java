/*
 * Two no-argument methods, and the caller invokes whichever one fits the outcome.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface VersionCheckCallback {

    void onContinue();

    void onBlock();

}
