/*
 * One no-argument void method that an implementer supplies as a notification hook.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface DialogButtonCallback {

    void successDialogCallback();
}
