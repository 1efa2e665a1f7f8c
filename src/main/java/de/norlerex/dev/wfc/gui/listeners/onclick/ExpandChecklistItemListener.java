/*
 * Extends the expand/collapse toggle: each change of the checked state first shows or hides the
 * detail view, then reports the checklist item to the change callback.
 */
package de.norlerex.dev.wfc.gui.listeners.onclick;

import android.view.View;
import android.widget.CompoundButton;

import de.norlerex.dev.wfc.interfaces.callbacks.OnChecklistItemChangeCallback;
import de.norlerex.dev.wfc.model.ChecklistItem;

public class ExpandChecklistItemListener extends ExpandOnCheckedChangeListener {

    private final OnChecklistItemChangeCallback onChecklistItemChangeCallback;
    private final ChecklistItem checklistItem;

    public ExpandChecklistItemListener(View view, ChecklistItem checklistItem, OnChecklistItemChangeCallback onChecklistItemChangeCallback) {
        super(view);
        this.checklistItem = checklistItem;
        this.onChecklistItemChangeCallback = onChecklistItemChangeCallback;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The parent runs first, so the view's visibility already matches isChecked when the
        // callback is told. The callback receives only the item, not the new checked state.
        super.onCheckedChanged(compoundButton, isChecked);
        onChecklistItemChangeCallback.onChecklistItemChanged(checklistItem);
    }
}
