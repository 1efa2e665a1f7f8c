/*
 * Runs a form step with a photo, a file picker and a signature component through the app and
 * checks the ImageData rows and files the order gets. Setup edits the seed data so that every
 * process configuration begins with that step, and it prepares the Picasso singleton and
 * FileProvider for a fresh application. Helpers play the outside apps: installCameraApp and
 * cameraAppAnswers act as a camera app, and Documents with document() serves a picked file as a
 * content uri. openDocumentStep must run first in each test. Row counts are taken at the start
 * because the database keeps rows between methods.
 */
package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import backend.BackendServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.FileProvider;
import com.squareup.picasso.Picasso;
import de.norlerex.R;
import de.norlerex.dev.wfc.WFC;
import de.norlerex.dev.wfc.enums.DocumentType;
import de.norlerex.dev.wfc.gui.fragments.ImageFragment;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.persistance.ImageData;
import de.norlerex.dev.wfc.processconfig.manager.ActiveOrderManager;
import de.norlerex.dev.wfc.processconfig.manager.DBHelper;
import de.norlerex.dev.wfc.processconfig.manager.ProzKonManager;
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2;
import de.norlerex.dev.wfc.services.ImageDataService;
import de.norlerex.dev.wfc.services.OrderDataService;
import de.norlerex.dev.wfc.services.SettingsService;
import de.norlerex.start.AppDriver;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A step takes a photo, picks a file and takes a signature; each is stored as ImageData of the order with its
 * file. The backend stand-in's process configurations start with such a step.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private final AppDriver app = new AppDriver();

    /**
     * A new folder per method for seedData; JUnit deletes it afterwards.
     */
    @Rule public TemporaryFolder data = new TemporaryFolder();

    @Before
    public void startBackend() throws Exception {
        // For each customer key of the seed root, every configuration in its pcs array gets the
        // document step placed ahead of its own positive steps, so the process opens on it.
        BackendServer.start(OrdersSteps.seedData(data.getRoot().toPath(), root -> {
            for (String customer : root.getAsJsonObject().keySet()) {
                for (JsonElement pc : root.getAsJsonObject().getAsJsonObject(customer).getAsJsonArray("pcs")) {
                    JsonArray positive = new JsonArray();
                    positive.add(documentStep());
                    positive.addAll(pc.getAsJsonObject().getAsJsonArray("positive"));
                    pc.getAsJsonObject().add("positive", positive);
                }
            }
        }));
        // Picasso takes its context from its own ContentProvider, which Robolectric doesn't create here (as in FreeTaskTest)
        try { Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).build()); }
        catch (IllegalStateException alreadySet) { }
        // the file provider keeps the folders of the first test method's app (a new one each method here)
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After public void stopBackend() {
        BackendServer.stop();
        ActiveOrderManager.INSTANCE.clearActiveOrder();   // as the process screen's end does, for the tests after
    }

    /** A form step with a photo, a file picker and a signature. */
    private static JsonObject documentStep() {
        // The components are in display order, photo first, and their labels tell them apart in
        // the form.
        JsonArray components = new JsonArray();
        components.add(component("imagecapture", "Foto vom Zählerplatz"));
        components.add(component("filepicker", "Lieferschein"));
        components.add(component("signature", "Unterschrift Kunde"));
        JsonObject form = new JsonObject();
        form.addProperty("type", "Form");
        form.addProperty("title", "Dokumente");
        form.add("components", components);
        return form;
    }

    private static JsonObject component(String type, String label) {
        // A component object holding only a type and a label.
        JsonObject c = new JsonObject();
        c.addProperty("type", type);
        c.addProperty("label", label);
        return c;
    }

    /** The document app the picker hands the file from: a content:// document with name and size, as on a device. */
    public static class Documents extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; document() sets the file before
         * setting the provider up, and every query reads it.
         */
        static File file;
        @Override public boolean onCreate() { return true; }
        /**
         * Every query, whatever the uri or projection, returns one row with the file's display
         * name and byte length, the two columns a picked document is described by.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[] {file.getName(), file.length()});
            return c;
        }
        /**
         * Every uri reports the PDF type, including the .exe of aFileOfAnotherTypeIsRefused.
         */
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A camera app on the device, for the intents that first ask whether one is there (TakePictureIntent.isReady). */
    static void installCameraApp() throws Exception {
        // The capture filter needs the default category, because implicit intents only resolve to
        // filters that include it.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // The activity is registered before its filter so the filter has a component to attach to;
        // IfNotPresent lets several tests call this.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
    }

    /** The camera app: writes an 800x600 picture into the uri it was handed and answers OK. */
    static void cameraAppAnswers(Activity activity, ShadowActivity.IntentForResult capture) throws Exception {
        // The recorded result request must be the image capture the component started.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the file behind the app's file provider uri (content://<provider>/pictures/<name>); written directly,
        // as a provider stream's close needs --add-opens java.base/java.io under Java 17
        assertEquals(WFC.FILE_PROVIDER, output.getAuthority());
        // Only the pictures path of the app's provider is expected; its last segment is the file
        // name inside the external pictures folder.
        assertEquals("pictures", output.getPathSegments().get(0));
        File target = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        assertTrue(target.exists());   // the app created it for the camera
        // A single-colour 800x600 picture saved as JPEG at quality 90; the test later expects the
        // stored photo to be 1920 wide.
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff884422);
        try (OutputStream out = new FileOutputStream(target)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, so the app has to read the picture from the file it
        // handed out.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    private ProcessConfigurationActivityV2 openDocumentStep() {
        // Defaults to the camera app path, not the CameraX preview.
        return openDocumentStep(false);
    }

    /** From the start: orders with their process configurations, then the positive process of order 5001. */
    private ProcessConfigurationActivityV2 openDocumentStep(boolean newCamera) {
        // CatalogTest.openOrders ends on the orders screen; the configurations can arrive after
        // the orders, hence the extra wait.
        Activity orders = CatalogTest.openOrders(app);
        AppDriver.waitFor("the process configurations", () -> DBHelper.INSTANCE.getPcForOrder(OrderDataService.INSTANCE.getOrderByOrderId(5001)) != null);
        // the settings' camera switch: off the camera app (ImageCaptureComponent), on the CameraX preview (NewImageCaptureComponent)
        SettingsService.INSTANCE.getSettings().setUseNewCamera(newCamera);
        // The CAMERA permission is granted before the step opens, so capture clicks do not meet a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ProzKonManager.INSTANCE.startProcessOrError(orders, OrderDataService.INSTANCE.getOrderByOrderId(5001), true);
        Activity pc = app.follow();
        assertEquals(ProcessConfigurationActivityV2.class, pc.getClass());
        // The signature button belongs to the last component of the step, so its presence means
        // the step's layout has been built.
        AppDriver.waitFor("the document step", () -> pc.findViewById(R.id.button_signature) != null);
        return (ProcessConfigurationActivityV2) pc;
    }

    /** The document app's content:// document for the file (its content as the document app streams it, see cameraAppAnswers). */
    private static Uri document(Activity activity, File file) {
        // The authority test.documents must match the uri built below, so the resolver reaches
        // this provider for name and size.
        Documents.file = file;
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        Uri document = Uri.parse("content://test.documents/doc/" + file.getName());
        // Each stream request opens the file anew, so the app can read the document more than
        // once; a missing file fails the test.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(document, () -> {
            try { return new FileInputStream(file); } catch (java.io.FileNotFoundException e) { throw new AssertionError(e); }
        });
        return document;
    }

    /** Taps the file picker component's button (the photo component has one too) and picks the document. */
    private static void pickFile(Activity pc, Uri document) {
        ((ViewGroup) pc.findViewById(R.id.file_container).getParent()).findViewById(R.id.button_pick_file).performClick();
        // The button click above started the picker for a result; it must be a GET_CONTENT
        // request, and it is answered OK with the document uri as data.
        ShadowActivity.IntentForResult picker = shadowOf(pc).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(pc).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
    }

    private static void touch(View v, int action, float x, float y) {
        // Down and up times are both now. Down, move and up events sent in sequence draw one
        // stroke, and the event is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void photoFileAndSignatureOfAStepAreStoredAndShown() throws Exception {
        ProcessConfigurationActivityV2 pc = openDocumentStep();
        Order order = OrderDataService.INSTANCE.getOrderByOrderId(5001);
        int earlier = ImageDataService.getInstance().getByOrder(order).size();   // the database outlives a test method

        // photo: the camera app writes into the file handed through the file provider
        pc.findViewById(R.id.button_image_capture).performClick();
        // The capture request is the next activity the process screen started for a result.
        cameraAppAnswers(pc, shadowOf(pc).getNextStartedActivityForResult());
        // Saving finishes after the answer, so the wait counts one row past the earlier total.
        AppDriver.waitFor("the photo", () -> ImageDataService.getInstance().getByOrder(order).size() == earlier + 1);

        // file: the picker hands back a document of the document app
        File pdf = new File(pc.getCacheDir(), "Lieferschein-4711.pdf");
        // A small file with a PDF header in the cache folder, which the document app streams to
        // the picker's caller.
        Files.write(pdf.toPath(), "%PDF-1.4 Lieferschein".getBytes(StandardCharsets.US_ASCII));
        pickFile(pc, document(pc, pdf));
        AppDriver.waitFor("the file", () -> ImageDataService.getInstance().getByOrder(order).size() == earlier + 2);

        // signature: drawn on the pad of the dialog, then done
        pc.findViewById(R.id.button_signature).performClick();
        // The signature button opens its pad in the latest shown dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View pad = dialog.findViewById(R.id.signature_pad);
        // Three touches draw one stroke from (10,10) through (40,30) to (80,20), so the pad is not
        // empty when done is tapped.
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 40, 30);
        touch(pad, MotionEvent.ACTION_UP, 80, 20);
        dialog.findViewById(R.id.button_signature_done).performClick();
        AppDriver.idle();

        Map<String, ImageData> rows = new HashMap<>();
        List<ImageData> all = ImageDataService.getInstance().getByOrder(order);
        // Only rows added by this method are taken. Keyed by type, a second row of one type would
        // replace the first, so three keys also mean three distinct types.
        for (ImageData row : all.subList(earlier, all.size())) {
            rows.put(row.getType(), row);
            // Every stored file must exist and hold at least one byte.
            assertTrue(row.getFile(), new File(row.getFile()).length() > 0);
        }
        assertEquals(rows.toString(), 3, rows.size());
        ImageData photo = rows.get(DocumentType.IMAGE_ORDER.name());
        ImageData file = rows.get(DocumentType.DOCUMENT_ORDER.name());
        assertTrue(rows.containsKey(DocumentType.SIGNATURE.name()));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getFile(), bounds);
        assertEquals(1920, bounds.outWidth);   // scaled to the app's width, the camera's temp file gone
        assertFalse(photo.getFile().contains("_TMP"));
        // The picked document is stored byte for byte.
        assertEquals("%PDF-1.4 Lieferschein", new String(Files.readAllBytes(new File(file.getFile()).toPath()), StandardCharsets.US_ASCII));

        // shown: the file's row, the signature, and the photo in the gallery
        List<String> texts = AppDriver.visibleTexts(pc);
        assertTrue(texts.toString(), texts.contains(new File(file.getFile()).getName()));
        assertEquals(View.VISIBLE, pc.findViewById(R.id.imageView_signature).getVisibility());
        // imageView0 is the first gallery thumbnail; clicking it shows ImageFragments, whose files
        // must be exactly the photo's.
        pc.findViewById(R.id.imageView0).performClick();
        AppDriver.idle();
        List<ImageData> shown = new ArrayList<>();
        for (androidx.fragment.app.Fragment f : pc.getSupportFragmentManager().getFragments()) {
            if (f instanceof ImageFragment) shown.add(((ImageFragment) f).getImageData());
        }
        assertEquals(List.of(photo.getFile()), shown.stream().map(ImageData::getFile).toList());
    }

    @Test
    public void aFileOfAnotherTypeIsRefused() throws Exception {
        ProcessConfigurationActivityV2 pc = openDocumentStep();
        Order order = OrderDataService.INSTANCE.getOrderByOrderId(5001);
        int stored = ImageDataService.getInstance().getByOrder(order).size();   // the database outlives a test method

        // a program file is not taken: the user is told which types are
        File exe = new File(pc.getCacheDir(), "Zaehler-Tool.exe");
        // Four bytes under an .exe name; the expected message lists the extensions that are
        // accepted.
        Files.write(exe.toPath(), new byte[] {'M', 'Z', 0, 0});
        // The latest dialog before the pick, so newDialog can tell when the app shows another one.
        Dialog before = ShadowDialog.getLatestDialog();
        pickFile(pc, document(pc, exe));
        AppDriver.waitFor("the app's message", () -> AppDriver.newDialog(before));
        assertTrue(AppDriver.visibleTextsOf(ShadowDialog.getLatestDialog()).contains("Fehler beim Speichern der Datei.\n"
                + pc.getString(R.string.wrong_file_type) + " .jpg, .jpeg, .png, .txt, .pdf, .abl, .csv"));
        // The refused file added no row.
        assertEquals(stored, ImageDataService.getInstance().getByOrder(order).size());
    }

    /** The new camera (the settings' default) where CameraX finds no camera: its view opens unbound, the shot fails back to the step. */
    @Test
    public void theNewCameraWithoutACameraFailsBackToTheStep() throws Exception {
        ProcessConfigurationActivityV2 pc = openDocumentStep(true);
        Order order = OrderDataService.INSTANCE.getOrderByOrderId(5001);
        int stored = ImageDataService.getInstance().getByOrder(order).size();   // the database outlives a test method
        // CameraX starts asynchronously; get() is called only after the future is done, and no
        // camera was registered, so it finds none.
        AppDriver.waitFor("CameraX", () -> ProcessCameraProvider.getInstance(pc).isDone());
        assertTrue(ProcessCameraProvider.getInstance(pc).get().getAvailableCameraInfos().isEmpty());
        Dialog before = ShadowDialog.getLatestDialog();

        pc.findViewById(R.id.button_image_capture).performClick();   // binding the back camera fails: logged, the view opens
        AppDriver.idle();
        // The camera view opens even though binding the camera failed.
        assertEquals(View.VISIBLE, pc.findViewById(R.id.cameraRoot).getVisibility());
        pc.findViewById(R.id.btn).performClick();   // the shutter: no camera bound, the capture's error
        // The capture error returns to the step: its component root shows again and the camera
        // view is gone.
        AppDriver.waitFor("the step", () -> pc.findViewById(R.id.componentRoot).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pc.findViewById(R.id.cameraRoot).getVisibility());
        assertFalse(AppDriver.newDialog(before));   // neither the fault dialog nor the loading dialog left open
        // The failed shot stored no photo row.
        assertEquals(stored, ImageDataService.getInstance().getByOrder(order).size());
    }
}
