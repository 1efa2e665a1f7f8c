/*
 * Builds one row of a file list. The row shows the file name, opens the file in another app when
 * the name is tapped, and asks the owning FilePickerComponent to delete the entry when the delete
 * icon is tapped.
 */
package de.norlerex.dev.wfc.gui.other;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.norlerex.R;
import de.norlerex.dev.wfc.gui.components.FilePickerComponent;
import de.norlerex.dev.wfc.intents.OpenFileIntent;
import de.norlerex.dev.wfc.model.persistance.ImageData;

public class FilePickerRowView extends ConstraintLayout {

    public FilePickerRowView(Context context, ImageData imageData, FilePickerComponent filePickerComponent) {
        super(context);

        inflate(context, R.layout.component_file_selection_row, this);

        View button = findViewById(R.id.img_file_del);
        TextView textView = findViewById(R.id.tv_file_name);
        // Shows only the part after the last slash, e.g. "/sdcard/docs/plan.pdf" gives "plan.pdf".
        // A path without a slash is shown whole, since lastIndexOf gives -1 and the substring
        // starts at 0.
        textView.setText(imageData.getFile().substring(imageData.getFile().lastIndexOf("/") + 1));
        button.setOnClickListener(v -> filePickerComponent.delete(imageData));
        textView.setOnClickListener(v -> {
            // The file is opened only when a MIME type can be found for its path. Otherwise a long
            // toast shows the error text followed by the path.
            if (OpenFileIntent.getMimeType(imageData.getFile()) != null) {

                context.startActivity(new OpenFileIntent(imageData.getFile()));
            } else {
                Toast.makeText(context, context.getString(R.string.mime_type_error) + " " + imageData.getFile(), Toast.LENGTH_LONG).show();
            }
        });

    }
}
