/*
 * Opens a new ColorPickerDialog for the order passed to the constructor each time the attached
 * view is clicked.
 */
package de.norlerex.dev.wfc.gui.listeners.onclick;

import android.content.Context;
import android.view.View;

import de.norlerex.dev.wfc.gui.dialogs.ColorPickerDialog;
import de.norlerex.dev.wfc.model.Order;

public class ColorPickerOnClickListerner implements View.OnClickListener {

    private final Context context;
    private final Order order;

    public ColorPickerOnClickListerner(Order order, Context context) {
        this.order = order;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        new ColorPickerDialog(order).show();
    }
}
