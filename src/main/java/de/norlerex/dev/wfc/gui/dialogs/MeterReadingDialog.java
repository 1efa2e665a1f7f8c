/*
 * Builds two kinds of dialog for meter files: a chooser that lists file names and reports the
 * index of the tapped row, and a viewer that shows an info line above scrollable data text with an
 * OK button. Each create method returns null and logs an error when the context is not an
 * Activity, and otherwise returns an unshown dialog. Each AndShow method shows that dialog and
 * reports whether it could. Neither dialog is cancelable, so only its own buttons or a list tap
 * close it.
 */
package de.norlerex.dev.wfc.gui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bugfender.sdk.Bugfender;

import de.norlerex.R;
import de.norlerex.dev.wfc.interfaces.callbacks.IFileChooserCallback;
import de.norlerex.dev.wfc.other.WfcApplicationKt;

import java.util.List;

public class MeterReadingDialog {

    /**
     * The index passed to the callback is the adapter position, which follows the order of
     * filenames because the adapter is backed by that list. An empty list gives a dialog with only
     * the title and the abort button.
     */
    public AlertDialog createFileChooser(final Context context, final int titleResource, final List<String> filenames, final Runnable dialogAborted, final IFileChooserCallback fileChooserCallback) {
        if (!(context instanceof Activity)) {
            Bugfender.e(WfcApplicationKt.getTAG(this), "MeterReadingDialog#createFileChooser: Context has to be from an Activity");
            return null;
        }
        // The inflated root is cast straight to ListView, so the layout's root element has to be a
        // ListView.
        final ListView listView = (ListView) LayoutInflater.from(context).inflate(R.layout.dialog_meter_file_chooser, null);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, filenames);
        listView.setAdapter(adapter);
        // With cancel turned off, back and outside taps do nothing. The negative button is the
        // only way out without a choice; AlertDialog dismisses on it by itself, and dialogAborted
        // runs only when one is given.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(listView)
                .setTitle(titleResource)
                .setCancelable(false)
                .setNegativeButton("Abbrechen", (dialog1, which) -> {
                    if (dialogAborted != null) {
                        dialogAborted.run();
                    }
                })
                .create();
        // Set after create() because the listener needs the dialog to dismiss it. The callback
        // runs before dismissal and must not be null.
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            fileChooserCallback.done(position);
            dialog.dismiss();
        });
        return dialog;
    }

    /**
     * False for a non-Activity context, true once the chooser is shown.
     */
    public boolean createFileChooserAndShow(final Context context, final int titleResource, final List<String> filenames, final Runnable dialogAborted, final IFileChooserCallback fileChooserCallback) {
        final AlertDialog dialog = createFileChooser(context, titleResource, filenames, dialogAborted, fileChooserCallback);
        if (dialog != null) {
            dialog.show();
            return true;
        }
        return false;
    }

    public Dialog createFileWatcher(final Context context, final String info, final String data, final Runnable done) {
        if (!(context instanceof Activity)) {
            Bugfender.e(WfcApplicationKt.getTAG(this), "MeterReadingDialog#createFileChooser: Context has to be from an Activity");
            return null;
        }
        final Dialog dialog = new Dialog(context);
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_show_opto_file, null);
        final TextView tvInfo = view.findViewById(R.id.tv_info);
        tvInfo.setText(info);
        final TextView tvData = view.findViewById(R.id.tv_data);
        tvData.setText(data);
        // Lets data longer than the view be scrolled inside the dialog.
        tvData.setMovementMethod(new ScrollingMovementMethod());
        // The only close path; done is optional and runs before dismissal.
        view.findViewById(R.id.btn_ok).setOnClickListener(view1 -> {
            if (done != null) {
                done.run();
            }
            dialog.dismiss();
        });
        dialog.setContentView(view);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * False for a non-Activity context, true once the viewer is shown.
     */
    public boolean createFileWatcherAndShow(final Context context, final String info, final String data, final Runnable done) {
        final Dialog dialog = createFileWatcher(context, info, data, done);
        if (dialog != null) {
            dialog.show();
            return true;
        }
        return false;
    }


}
