/*
 * Shows the given view when a compound button becomes checked and hides it when the button is
 * unchecked.
 */
package de.norlerex.dev.wfc.gui.listeners.onclick;

import android.view.View;
import android.widget.CompoundButton;

public class ExpandOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    private final View view;

    public ExpandOnCheckedChangeListener(View view) {
        this.view = view;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            view.setVisibility(View.VISIBLE);
            // Focus is requested only on expand. Collapsing uses GONE, which also removes the
            // view's space from the layout.
            view.requestFocus();
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
