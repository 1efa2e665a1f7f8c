/*
 * Lets the user pick a color for an order from nine card swatches in an AlertDialog built on the
 * context from AppService. One listener serves all swatches. It reads the tapped card's background
 * color and treats the primary-dark swatch as "no color". It then sends the result through
 * order.setHexColorAndSendToServer, refreshes the order's row in the shared order adapter, closes
 * the dialog and stores the color through OrderDataService.
 */
package de.norlerex.dev.wfc.gui.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import de.norlerex.R;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.services.AppService;
import de.norlerex.dev.wfc.services.OrderDataService;
import de.norlerex.dev.wfc.services.OrderService;

public class ColorPickerDialog {

    private final Dialog dialog;

    @SuppressLint("InflateParams")
    public ColorPickerDialog(Order order) {
        final Context context = AppService.getInstance().getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialowView = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);
        builder.setView(dialowView);

        dialog = builder.create();

        View.OnClickListener onColorClickListener = view -> {
            final CardView cardView = (CardView) view;
            int clr = cardView.getCardBackgroundColor().getDefaultColor();
            // The primary-dark swatch means reset: clr becomes 0, which the next step turns into a
            // null hex color.
            if (clr == context.getResources().getColor(R.color.colorPrimaryDark))
                clr = 0;

            // Formats the int as uppercase hex after '#', padded to at least six digits; for
            // example 0x1A2B3C gives "#1A2B3C".
            final String hexColor = clr == 0 ? null : String.format("#%06X", clr);
            order.setHexColorAndSendToServer(hexColor);

            OrderService.getInstance().getOrderAdapter().notifyItemChanged(order);
            dialog.dismiss();
            OrderDataService.INSTANCE.setColor(order);
        };

        // All nine swatches share the same listener, so the color comes only from the tapped
        // card's background.
        dialowView.findViewById(R.id.picker_1).setOnClickListener(onColorClickListener);
        dialowView.findViewById(R.id.picker_2).setOnClickListener(onColorClickListener);
        dialowView.findViewById(R.id.picker_3).setOnClickListener(onColorClickListener);
        dialowView.findViewById(R.id.picker_4).setOnClickListener(onColorClickListener);
        dialowView.findViewById(R.id.picker_5).setOnClickListener(onColorClickListener);
        dialowView.findViewById(R.id.picker_6).setOnClickListener(onColorClickListener);
        dialowView.findViewById(R.id.picker_7).setOnClickListener(onColorClickListener);
        dialowView.findViewById(R.id.picker_8).setOnClickListener(onColorClickListener);
        dialowView.findViewById(R.id.picker_9).setOnClickListener(onColorClickListener);
    }

    public void show() {
        dialog.show();
    }
}
