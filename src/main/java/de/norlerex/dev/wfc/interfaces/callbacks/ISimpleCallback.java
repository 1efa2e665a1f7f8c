/*
 * Generic single-method callback, where the type parameter fixes the type of its one argument.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

public interface ISimpleCallback<T> {
    void onCall(T t);
}
