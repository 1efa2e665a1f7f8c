/*
 * One method that receives a single TaskResult argument from the caller.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

import de.norlerex.dev.wfc.other.TaskResult;

public interface TaskCallback {

    void onResult(TaskResult result);

}
