/*
 * One method that delivers a single int result to the implementer.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface IFileChooserCallback {

    void done(int result);

}
