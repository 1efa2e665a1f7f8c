/*
 * Captures a handwritten signature for the order on the given stack and stores it as an image
 * record. The constructor wires three buttons: close dismisses the dialog, refresh clears the pad,
 * and done calls done(). done() writes the rotated bitmap as a JPEG into the app's external
 * pictures folder, inserts an ImageData row tied to the order, and fires the optional callback.
 * Only after that does the dialog dismiss. show() must be called to display it at full screen
 * size.
 */
package de.norlerex.dev.wfc.gui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.bugfender.sdk.Bugfender;

import de.norlerex.R;
import de.norlerex.dev.wfc.enums.DocumentType;
import de.norlerex.dev.wfc.gui.listeners.onclick.DialogCloseOnClickListener;
import de.norlerex.dev.wfc.gui.other.SignatureView;
import de.norlerex.dev.wfc.interfaces.callbacks.SignatureFinishedCallback;
import de.norlerex.dev.wfc.model.persistance.ImageData;
import de.norlerex.dev.wfc.other.Utils;
import de.norlerex.dev.wfc.other.WfcApplicationKt;
import de.norlerex.dev.wfc.processconfig.model.PcObjStack;
import de.norlerex.dev.wfc.services.ImageDataService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import me.echodev.resizer.util.FileUtils;

public class SignatureDialog implements DialogInterface.OnDismissListener {
    private final PcObjStack stack;
    private final Context context;

    private final SignatureView signaturePad;
    private final View btnClose;
    private final View btnRefresh;
    private final View btnDone;

    private final Dialog dialog;

    private final SignatureFinishedCallback signatureFinishedCallback;
    private final String signatureType;

    public SignatureDialog(Context context, PcObjStack stack, String position, String firstname, String lastname, String signatureType, SignatureFinishedCallback signatureFinishedCallback) {
        this.stack = stack;
        this.context = context;

        this.dialog = new Dialog(context);

        View v = View.inflate(context, R.layout.dialog_signature, null);

        this.signatureFinishedCallback = signatureFinishedCallback;
        this.signatureType = signatureType;

        this.btnClose = v.findViewById(R.id.button_signature_close);
        this.btnRefresh = v.findViewById(R.id.button_signature_refresh);
        this.btnDone = v.findViewById(R.id.button_signature_done);

        this.signaturePad = v.findViewById(R.id.signature_pad);
        // Position and name are handed to the pad, which shows them as labels with the signature.
        this.signaturePad.setLabels(position, firstname, lastname);

        btnClose.setOnClickListener(new DialogCloseOnClickListener(dialog));

        btnRefresh.setOnClickListener(view -> signaturePad.clear());

        // If saving throws, the dialog stays open and the user is told, so no file record is
        // made and the signature can be saved again.
        btnDone.setOnClickListener(view -> {
            try {
                done();
            } catch (IOException e) {
                Bugfender.e(WfcApplicationKt.getTAG(this), "SignatureDialog#SignatureDialog, ex=" + e);
                Toast.makeText(context, "Unterschrift konnte nicht gespeichert werden", Toast.LENGTH_LONG).show();
                return;
            }

            dialog.dismiss();
        });

        this.dialog.setContentView(v);
        this.dialog.setOnDismissListener(this);
    }

    private void done() throws IOException {
        String orderNo = stack.getOrder().getNo();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");

        // The name is the order number, the enum name SIGNATURE, an underscore, the signature
        // type, another underscore, and a 17-digit yyyyMMddHHmmssSSS timestamp. Two saves of the
        // same type for one order get the same name only within the same millisecond.
        String filename = orderNo + DocumentType.SIGNATURE.name() + "_" + signatureType + "_" + sdf.format(Calendar.getInstance().getTime());
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File signatureFile = new File(directory, filename + ".jpg");
        // createNewFile returns false if the file already exists. The result is only logged, and
        // the bitmap is written to the same path either way.
        boolean createdFile = signatureFile.createNewFile();

        Bugfender.d(WfcApplicationKt.getTAG(this), "SignatureDialog#done - createdFile: " + createdFile);

        // Bitmap korrekt ausrichten
        Matrix matrix = new Matrix();
        // The bitmap from the pad is turned by 270 degrees, so width and height swap in the stored
        // image. The last createBitmap argument enables filtering during the transform.
        matrix.postRotate(270);
        Bitmap bmp = signaturePad.getSignatureBitmap();
        Bitmap rotatedSignatureBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        // Bitmap abspeichern
        FileUtils.writeBitmapToFile(rotatedSignatureBitmap, Bitmap.CompressFormat.JPEG, 100, signatureFile.getAbsolutePath());

        // ImageData anlegen
        ImageDataService.getInstance().insert(new ImageData(stack.getOrder().getId(), signatureFile.getAbsolutePath(), DocumentType.SIGNATURE, signatureType));

        // The callback runs only after both the file and the database row exist. It is optional,
        // so null is allowed.
        if (signatureFinishedCallback != null) {
            signatureFinishedCallback.onSignatureFinished();
        }
    }

    public void show(){
        dialog.show();

        //Anpassen der Layoutdaten
        Window window = Utils.checkForNullAndWarn(dialog.getWindow(), "SignatureDialog#show", "Fehler beim Anpassen der Layoutparameter");
        if(window != null){
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
