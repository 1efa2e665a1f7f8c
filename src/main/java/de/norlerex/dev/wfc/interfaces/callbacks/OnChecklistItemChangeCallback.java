/*
 * One method that receives a single ChecklistItem argument from the caller.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

import de.norlerex.dev.wfc.model.ChecklistItem;

public interface OnChecklistItemChangeCallback {

    void onChecklistItemChanged(ChecklistItem item);

}
