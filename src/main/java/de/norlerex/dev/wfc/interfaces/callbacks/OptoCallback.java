/*
 * One method that passes an int code plus three Strings: title, message and button text.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface OptoCallback {

    void onResult(int success, String title, String message, String buttonText);

}
