/*
 * Builds and shows a dialog listing the search matches for one order. The constructor inflates the
 * info layout and asks the order for one SearchLabel per matched string. It then appends every
 * TextView of each label to the container, so all content exists before show() is called. show()
 * opens the dialog and stretches its window to full screen, and the OK button only dismisses it.
 */
package de.norlerex.dev.wfc.gui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.norlerex.R;
import de.norlerex.dev.wfc.gui.other.SearchLabel;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.SearchFlags;
import de.norlerex.dev.wfc.other.Utils;
import de.norlerex.dev.wfc.services.AppService;

import java.util.ArrayList;
import java.util.List;

public class SearchInfoDialog implements DialogInterface.OnClickListener {
    private final AlertDialog dialog;
    private final Context context;
    private final LinearLayout container;

    public SearchInfoDialog(Order order, String hit, List<String> hits, SearchFlags searchFlags) {
        // The context comes from the application-wide service singleton, not from a caller, so
        // that service must already hold a context when this dialog is built.
        context = AppService.getInstance().getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_search_info, null);
        this.container = v.findViewById(R.id.info_container);
        builder.setView(v);

        builder.setPositiveButton(R.string.ok, this);

        dialog = builder.create();
        dialog.setContentView(v);

        List<SearchLabel> labels = new ArrayList<>();

        // The single hit is added before the list, so it appears first. A null searchFlags selects
        // the overload without flags. A null hit or null hits are skipped, and if both are null
        // the dialog opens empty.
        if(hit != null){
            if(searchFlags != null){
                labels.add(order.getSearchLabel(hit, searchFlags, context));
            }else{
                labels.add(order.getSearchLabel(hit, context));
            }
        }

        if(hits != null){
            if(searchFlags != null){
                for(String currentHit : hits) labels.add(order.getSearchLabel(currentHit, searchFlags, context));
            }else{
                for(String currentHit : hits) labels.add(order.getSearchLabel(currentHit, context));
            }
        }

        for(SearchLabel label : labels){
            for(TextView textView : label.getTextViews()){
                container.addView(textView);
            }
        }
    }

    public void show(){
        dialog.show();

        // Anpassen der Layoutdaten
        Window window = Utils.checkForNullAndWarn(dialog.getWindow(), "SearchDialog#show", "Fehler beim laden aller ben\u00f6tigten Dialog-Daten.");
        // The size is set after show() on the shown window. If the window is null, the helper
        // reports the warning and the dialog keeps its default size.
        if(window != null){
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.dismiss();
    }
}
