/*
 * One no-argument void method that an implementer provides as a hook.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface SignatureFinishedCallback {

    void onSignatureFinished();
}
