package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import backend.BackendServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.norlerex.R;
import de.norlerex.dev.wfc.enums.DocumentType;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.persistance.ImageData;
import de.norlerex.dev.wfc.model.persistance.ProzKonData;
import de.norlerex.dev.wfc.processconfig.manager.DBHelper;
import de.norlerex.dev.wfc.processconfig.manager.ProzKonManager;
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2;
import de.norlerex.dev.wfc.services.DatabaseService;
import de.norlerex.dev.wfc.services.ImageDataService;
import de.norlerex.dev.wfc.services.OrderDataService;
import de.norlerex.dev.wfc.services.SettingsService;
import de.norlerex.start.AppDriver;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J11: a step takes a photo, picks a file and takes a signature; each is stored as ImageData with its file. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    @Before public void startBackend() throws Exception { BackendServer.start(); }
    @After public void stopBackend() { BackendServer.stop(); }

    /** The document app the picker hands the file from (a content:// document with name and size, as on a device). */
    public static class Documents extends ContentProvider {
        static File file;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[] {file.getName(), file.length()});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The order's process configuration gets one form step with a photo, a file picker and a signature. */
    private static void giveOrderADocumentStep(Order order) {
        for (ProzKonData data : DatabaseService.INSTANCE.boxForProzKonData().getAll()) {
            if (!data.getBranch().equals(order.getBranch().getValue()) || !data.getOrderType().equals(order.getType().getValue())) continue;
            JsonObject pc = JsonParser.parseString(data.getJsonPC()).getAsJsonObject();
            JsonArray components = new JsonArray();
            components.add(component("imagecapture", "Foto vom Zählerplatz"));
            components.add(component("filepicker", "Lieferschein"));
            components.add(component("signature", "Unterschrift Kunde"));
            JsonObject form = new JsonObject();
            form.addProperty("type", "Form");
            form.addProperty("title", "Dokumente");
            form.add("components", components);
            JsonArray positive = new JsonArray();
            positive.add(form);
            pc.add("positive", positive);
            data.setJsonPC(pc.toString());
            DatabaseService.INSTANCE.boxForProzKonData().put(data);
        }
    }

    private static JsonObject component(String type, String label) {
        JsonObject c = new JsonObject();
        c.addProperty("type", type);
        c.addProperty("label", label);
        return c;
    }

    private static List<View> withId(View root, int id, List<View> out) {
        if (root.getId() == id) out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) withId(((ViewGroup) root).getChildAt(i), id, out);
        return out;
    }

    private static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void photoFileAndSignatureOfAStepAreStored() throws Exception {
        AppDriver app = new AppDriver();
        Activity orders = UploadTest.openOrders(app);
        AppDriver.waitFor("the process configurations", () -> DBHelper.INSTANCE.localPcStoredCount() > 0);
        Order order = OrderDataService.INSTANCE.getOrderByOrderId(UploadTest.ORDER_ID);
        giveOrderADocumentStep(order);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        SettingsService.INSTANCE.getSettings().setUseNewCamera(false);   // the camera app path (CameraX has no camera here)
        ProzKonManager.INSTANCE.startProcessOrError(orders, order, true);
        Activity pc = app.follow();
        for (int i = 0; i < 3; i++) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(ProcessConfigurationActivityV2.class, pc.getClass());
        View step = pc.findViewById(R.id.llContainer);

        // photo: the camera app writes the picture into the file it was handed and answers OK
        pc.findViewById(R.id.button_image_capture).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(pc).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff884422);
        assertTrue(output.toString().endsWith("_TMP.jpg"));
        File target = new File(pc.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (java.io.OutputStream out = new FileOutputStream(target)) {   // the file behind the provider's uri
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(pc).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppDriver.waitFor("the photo", () -> ImageDataService.getInstance().getByOrder(order).size() == 1);

        // file: the picker hands back a document of the document app
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Lieferschein-4711.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 Lieferschein".getBytes(StandardCharsets.US_ASCII));
        Documents.file = pdf;
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        List<View> pickButtons = withId(step, R.id.button_pick_file, new ArrayList<>());
        pickButtons.get(pickButtons.size() - 1).performClick();   // the file picker's (the photo component has one too)
        ShadowActivity.IntentForResult picker = shadowOf(pc).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(pc).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.documents/doc/1")));
        AppDriver.waitFor("the file", () -> ImageDataService.getInstance().getByOrder(order).size() == 2);

        // signature: drawn on the pad of the dialog, then done
        pc.findViewById(R.id.button_signature).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View pad = dialog.findViewById(R.id.signature_pad);
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 40, 30);
        touch(pad, MotionEvent.ACTION_UP, 80, 20);
        dialog.findViewById(R.id.button_signature_done).performClick();
        AppDriver.idle();

        List<ImageData> rows = ImageDataService.getInstance().getByOrder(order);
        Set<String> types = new TreeSet<>();
        for (ImageData row : rows) {
            types.add(row.getType());
            assertTrue(row.getFile(), new File(row.getFile()).length() > 0);
        }
        assertEquals(Set.of(DocumentType.IMAGE_ORDER.name(), DocumentType.DOCUMENT_ORDER.name(), DocumentType.SIGNATURE.name()), types);
    }
}
