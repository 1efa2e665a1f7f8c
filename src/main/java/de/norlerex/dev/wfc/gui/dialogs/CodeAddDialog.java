/*
 * Lists every given code as a tappable row in an AlertDialog so the user can add one of them to a
 * device. Each row carries its Code as the view tag and shares one click listener. That listener
 * asks for confirmation through MessageServiceV2Kt.showDialog. On yes, the code is appended to the
 * device's code list, the ObisCodeListComponent redraws, and the selection dialog closes. The
 * dialog is built entirely in the constructor and appears only when show() is called.
 */
package de.norlerex.dev.wfc.gui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.norlerex.R;
import de.norlerex.dev.wfc.gui.components.ObisCodeListComponent;
import de.norlerex.dev.wfc.model.Code;
import de.norlerex.dev.wfc.model.Device;
import de.norlerex.dev.wfc.services.MessageServiceV2Kt;

import java.util.List;

public class CodeAddDialog implements DialogInterface.OnDismissListener {

    private final AlertDialog alertDialog;

    @SuppressLint("InflateParams")
    public CodeAddDialog(Activity activity, Device device, ObisCodeListComponent obisCodeListComponent, List<Code> allCodes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialog_view = inflater.inflate(R.layout.dialog_code_selection, null);
        builder.setView(dialog_view);
        builder.setTitle(R.string.code_add);

        alertDialog = builder.create();
        LinearLayout ll = dialog_view.findViewById(R.id.code_list);

        // One listener serves all rows; it recovers the tapped Code from the tag set in the loop
        // below, and a view without a tag is ignored.
        View.OnClickListener listener = theClickedView -> {
            final Code toAdd = (Code)theClickedView.getTag();
            if(toAdd != null){
                MessageServiceV2Kt.showDialog(this, activity, null, activity.getString(R.string.add_obis_code),
                  activity.getString(R.string.add_obis_code_message) + " " + toAdd.getCode() + "?",
                  false, activity.getString(R.string.yes), activity.getString(R.string.no),
                  (dialogInterface, which) -> {
                      // The device's list is changed in place, and showCodes then redraws from it.
                      // Returning null supplies the callback's required result.
                      device.getCodes().add(toAdd);
                      obisCodeListComponent.showCodes();
                      alertDialog.dismiss();
                      return null;
                  }, (dialogInterface, which) -> null);
            }
        };

        for (Code code : allCodes) {
            View codeButtonView = inflater.inflate(R.layout.list_item_code_selection, null);
            View labelNumberView = codeButtonView.findViewById(R.id.number_label);
            // The row layout has a number column that is hidden here, since these rows show only
            // the code text.
            labelNumberView.setVisibility(View.GONE);

            TextView labelCodeCodeView = codeButtonView.findViewById(R.id.code_label);
            labelCodeCodeView.setText(code.getCode());

            // The tag links the row to its Code for the shared listener above.
            codeButtonView.setTag(code);
            codeButtonView.setOnClickListener(listener);

            ll.addView(codeButtonView);
        }
    }

    public void show() {
        alertDialog.show();
    }

    @Override
    public void onDismiss( DialogInterface dialog ) {

    }
}
