/*
 * Drives the app through login and PIN to the orders screen, waits for order ORDER_ID to arrive
 * from the backend, gives it a technician remark and a stored photo, then makes the finishing
 * calls the app makes after the last process step. assertDelivered waits until the order's sync
 * state is DISABLED and a zip for that order has been uploaded. It then checks the uploaded order
 * JSON, the zip's entry names and the order's done state in the app. The second test has the
 * backend refuse one upload, checks that the order waits, then triggers the retry and expects the
 * same delivery.
 */
package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import backend.BackendServer;
import backend.RestBackend;
import com.google.gson.JsonObject;
import de.norlerex.dev.wfc.enums.DocumentType;
import de.norlerex.dev.wfc.enums.SyncState;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.persistance.ImageData;
import de.norlerex.dev.wfc.other.DataBackup;
import de.norlerex.dev.wfc.services.ImageDataService;
import de.norlerex.dev.wfc.services.OrderDataService;
import de.norlerex.dev.wfc.services.SyncService;
import de.norlerex.start.AppDriver;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A finished order with a photo is uploaded (order data, then its files as one zip) and marked done. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Every lookup in this test uses this id: openOrders waits for it, zipUpload matches uploads
     * against it, and the done check compares it with getId.
     */
    static final int ORDER_ID = 5001;

    /**
     * The stop after each test matters because start() returns a server that is already running,
     * so without it the next test would see this test's uploads and failure counter.
     */
    @Before public void startBackend() throws Exception { BackendServer.start(); }
    @After public void stopBackend() { BackendServer.stop(); }

    /** From the start: login, first PIN, the orders screen, and the orders loaded from the backend. */
    static OrdersActivity openOrders(AppDriver app) {
        Activity screen = app.loginAndUnlock("mmustermann", "Sommer2024!", "1234");
        assertEquals(OrdersActivity.class, screen.getClass());
        // The orders are loaded on background threads, so this polls the main looper until the
        // service can find ORDER_ID. Callers that read the order right after openOrders therefore
        // don't get null.
        AppDriver.waitFor("the orders to load", () -> OrderDataService.INSTANCE.getOrderByOrderId(ORDER_ID) != null);
        return (OrdersActivity) screen;
    }

    /** A photo of the order stored as the step's capture stores it (scaled file in Pictures, ImageData row). */
    static File addPhoto(Activity activity, Order order) throws Exception {
        // assertDelivered looks for this exact file name among the zip entries, so the name must
        // reach the upload unchanged.
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                order.getNo() + "_" + DocumentType.IMAGE_ORDER + "_1_20261214120000000.jpg");
        // A small bitmap filled with one colour and compressed to JPEG gives a real image file
        // without a camera.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Without this row the photo would exist only on disk; the row ties its path and type
        // IMAGE_ORDER to order.getId().
        ImageDataService.getInstance().insert(new ImageData(order.getId(), "1", photo.getAbsolutePath(), DocumentType.IMAGE_ORDER));
        return photo;
    }

    /** What ProcessConfigurationActivityV2.finishOrder does once the last step is through. */
    static void finish(Activity activity, Order order) {
        order.setDateToDevices();
        DataBackup.INSTANCE.backupOrder(order, activity);
        SyncService.getInstance().syncOrder(order);
    }

    /**
     * Reads only the entry names, in stored order, and skips the entry contents; an empty byte
     * array yields an empty list.
     */
    static List<String> zipEntries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }

    /**
     * Returns the oldest zip upload for ORDER_ID, or null while none has arrived; uploads of any
     * other kind or order are passed over.
     */
    private static RestBackend.Upload zipUpload() {
        for (RestBackend.Upload u : BackendServer.uploads()) {
            if (u.kind.equals("order-zip") && u.orderId == ORDER_ID) return u;
        }
        return null;
    }

    private static void assertDelivered(Order order, File photo) throws Exception {
        // The sync runs on background threads, so the checks below only run once both the DISABLED
        // state and the zip have been seen, or fail after 20 s.
        AppDriver.waitFor("the upload to finish", () -> order.getSyncState() == SyncState.DISABLED && zipUpload() != null);
        JsonObject uploaded = BackendServer.uploadedOrder(ORDER_ID);
        assertNotNull(uploaded);
        // The remark set in the test must come back in the PUT body's remarkFromTechnician, which
        // shows that the order data carried the change.
        assertEquals("Zähler getauscht, Plombe neu", uploaded.get("remarkFromTechnician").getAsString());
        // Only the entry name is checked, not the image bytes.
        assertTrue(zipEntries(zipUpload().data).contains(photo.getName()));
        boolean done = OrderDataService.INSTANCE.getDoneOrders().stream().anyMatch(o -> o.getId() == ORDER_ID);
        assertTrue("order marked done in the app", done);
        // Re-reads the order from the service, so this checks the stored state and not just the
        // instance the test holds.
        assertEquals(SyncState.DISABLED, OrderDataService.INSTANCE.getOrderByOrderId(ORDER_ID).getSyncState());
    }

    @Test
    public void finishedOrderWithPhotoIsUploadedAndDone() throws Exception {
        OrdersActivity orders = openOrders(new AppDriver());
        Order order = OrderDataService.INSTANCE.getOrderByOrderId(ORDER_ID);
        order.setRemarkFromTechnician("Zähler getauscht, Plombe neu");
        File photo = addPhoto(orders, order);
        finish(orders, order);
        assertDelivered(order, photo);
    }

    @Test
    public void refusedUploadWaitsAndIsDeliveredOnRetry() throws Exception {
        OrdersActivity orders = openOrders(new AppDriver());
        Order order = OrderDataService.INSTANCE.getOrderByOrderId(ORDER_ID);
        order.setRemarkFromTechnician("Zähler getauscht, Plombe neu");
        File photo = addPhoto(orders, order);
        // Only the first upload after this is refused with 503, so the retry further down goes
        // through.
        BackendServer.failNextUploads(1);
        finish(orders, order);
        // The refused upload must leave the order in ORDER_DATA_SYNC_FAILED rather than DISABLED.
        AppDriver.waitFor("the refused upload", () -> order.getSyncState() == SyncState.ORDER_DATA_SYNC_FAILED);
        // After the refusal the backend must have recorded no order, and the sync service must
        // still report pending work for the retry to pick up.
        assertNull(BackendServer.uploadedOrder(ORDER_ID));
        assertTrue(SyncService.getInstance().isSyncRequired());

        // assertDelivered then repeats all of the first test's checks on the retried upload.
        SyncService.getInstance().retryOnConnectionChanged();   // what ConnectivityChangeReceiver does on reconnect
        assertDelivered(order, photo);
    }
}
