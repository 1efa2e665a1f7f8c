/*
 * Robolectric tests for recording free order tasks. Each test starts the local BackendServer and
 * opens the orders screen through CatalogTest.openOrders. It then either triggers the drawer entry
 * or builds a FreeOrderTaskDialogFragment directly. The record helper types a designation, presses
 * finish and waits until BackendServer.tasks() reaches a given count, so calls in sequence pass
 * cumulative counts (1, then 2). Assertions read what reached the backend (task JSON and uploads)
 * and what FreeOrderTaskService still keeps locally.
 */
package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.Menu;
import android.widget.EditText;
import backend.BackendServer;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import de.norlerex.R;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.gui.dialogs.FreeOrderTaskDialogFragment;
import de.norlerex.dev.wfc.enums.SyncStateFreeOrderTask;
import de.norlerex.dev.wfc.model.FreeOrderTask;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.services.FreeOrderTaskService;
import de.norlerex.dev.wfc.services.Licencer;
import de.norlerex.dev.wfc.services.OrderDataService;
import de.norlerex.start.AppDriver;
import com.squareup.picasso.Picasso;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Free tasks. From the start the drawer entry meets the licence check (the stand-in grants none); behind it, what
 * the entries open records tasks with and without an order.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeTaskTest {
    /**
     * JUnit creates a new instance for each test method, so this driver is never shared between
     * tests.
     */
    private final AppDriver app = new AppDriver();

    /**
     * Runs before every test. Picasso allows its singleton to be set only once per process, so
     * from the second test on the set throws IllegalStateException, which is ignored here.
     */
    @Before public void startBackend() throws Exception {
        BackendServer.start();
        // Picasso takes its context from its own ContentProvider, which the app's manifest (not merged with the
        // libraries' manifests) doesn't declare
        try { Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).build()); }
        catch (IllegalStateException alreadySet) { }
    }
    /**
     * Stops the server after each test, so every test starts its own.
     */
    @After public void stopBackend() { BackendServer.stop(); }

    @Test
    public void fromTheStartTheDrawerEntryShowsTheLicenceDialog() {
        // With no licence granted, the drawer action must end at the licence error dialog and
        // never at the task dialog.
        OrdersActivity orders = CatalogTest.openOrders(app);
        // the licences come with the orders' answer; on a later start (the database outlives a test method here, the
        // preferences don't) with the download timer's
        CalendarTest.downloadTimerUntil("the licences", () -> orders.getSharedPreferences(Licencer.LICENCER, Context.MODE_PRIVATE).contains("licences"));
        // Kept so that newDialog can tell a dialog opened by the action from one left over from
        // opening the orders.
        Dialog before = ShadowDialog.getLatestDialog();
        Menu drawer = ((NavigationView) orders.findViewById(R.id.navigation)).getMenu();
        // performIdentifierAction returns true only when the menu holds an item with this id and
        // handled it.
        assertTrue(drawer.performIdentifierAction(R.id.drawer_free_order_task, 0));
        AppDriver.idle();
        assertTrue(AppDriver.newDialog(before));
        List<String> texts = AppDriver.visibleTextsOf(ShadowDialog.getLatestDialog());
        // Passing the texts as the message shows what the dialog did contain if the assertion
        // fails.
        assertTrue(texts.toString(), texts.contains("Lizenzfehler"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith("Lizenz: AUFGABE")));
        // The absence of the fragment's tag shows the licence check stopped the task dialog from
        // being added.
        assertNull(orders.getSupportFragmentManager().findFragmentByTag("FreeOrderTaskDialogFragment"));
    }

    @Test
    public void tasksWithAndWithoutAnOrderReachTheBackendWithTheirPhoto() throws Exception {
        // Order 5001 is one of the orders downloaded by openOrders, and it becomes the first
        // task's order.
        OrdersActivity orders = CatalogTest.openOrders(app);
        Order order = OrderDataService.INSTANCE.getOrderByOrderId(5001);
        // behind the licence check: what the order's entry opens; the photo taken with the camera app
        FilesTest.installCameraApp();
        // The camera permission is granted up front, so pressing the picture button can go
        // straight to the camera activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // The fragment starts with an empty list of image paths. Its one photo comes through the
        // camera round trip below.
        FreeOrderTaskDialogFragment withPhoto = new FreeOrderTaskDialogFragment(order, orders, new ArrayList<>(), null);
        withPhoto.show(orders.getSupportFragmentManager(), "FreeOrderTaskDialogFragment");
        AppDriver.idle();
        withPhoto.getDialog().findViewById(R.id.btnMakePicture).performClick();
        // The activity started for result is answered by FilesTest, which hands the photo back to
        // the orders activity.
        FilesTest.cameraAppAnswers(orders, shadowOf(orders).getNextStartedActivityForResult());
        AppDriver.idle();
        // The fragment is already showing here, so record only types and finishes. The count 1
        // means the first task on the backend.
        record(orders, withPhoto, "Zählerschrank beschädigt", 1);
        // A null order gives a task without an order. The count 2 is cumulative, so the wait ends
        // when both tasks are on the backend.
        record(orders, new FreeOrderTaskDialogFragment(null, orders, new ArrayList<>(), null), "Hausanschluss prüfen", 2);

        List<JsonObject> tasks = BackendServer.tasks();
        // The indexes follow recording order, because each record call waited for its task before
        // the next began.
        JsonObject withOrder = tasks.get(0), withoutOrder = tasks.get(1);
        assertEquals(5001, withOrder.get("orderId").getAsInt());
        assertEquals("Zählerschrank beschädigt", withOrder.getAsJsonObject("task").get("name").getAsString());
        // isJsonNull needs the field to be present, so the task without an order carries an
        // explicit JSON null orderId rather than omitting it.
        assertTrue(withoutOrder.get("orderId").isJsonNull());
        assertEquals("Hausanschluss prüfen", withoutOrder.getAsJsonObject("task").get("name").getAsString());
        assertEquals(1, BackendServer.uploads().size());   // the one photo, under the returned task id
        assertEquals("task-document", BackendServer.uploads().get(0).kind);
        // Comparing with the id taken from tasks() ties the single photo to the task that has an
        // order, not to the second task.
        assertEquals((Long) withOrder.get("id").getAsLong(), BackendServer.uploads().get(0).taskId);
        assertEquals((Integer) 5001, BackendServer.uploads().get(0).orderId);
    }

    @Test
    public void aRefusedPhotoKeepsTheTaskAndTheUploadOfFreeOrdersSendsOnlyThePhoto() throws Exception {
        OrdersActivity orders = CatalogTest.openOrders(app);
        List<String> images = new ArrayList<>();
        // The photo file is written beforehand and passed in as an existing image path, so no
        // camera round trip is needed.
        images.add(photo(orders).getAbsolutePath());
        // Only the next single upload is refused, so the photo fails while the task itself is
        // accepted.
        BackendServer.failNextUploads(1);
        record(orders, new FreeOrderTaskDialogFragment(null, orders, images, null), "Hausanschluss prüfen", 1);
        // The refused upload is not counted among the uploads.
        assertEquals(0, BackendServer.uploads().size());
        // The task stays in the local store in the document-failed state, which is what the retry
        // below works from.
        List<FreeOrderTask> pending = FreeOrderTaskService.INSTANCE.allEntrys();
        assertEquals(1, pending.size());
        assertEquals(SyncStateFreeOrderTask.FREE_ORDER_TASK_DOCUMENT_FAILED, pending.get(0).getSyncState());

        FreeOrderTaskService.INSTANCE.tryToUploadAllFreeOrderTasks(orders);   // the settings' "upload free orders"
        // The retry finishes asynchronously, and an empty local store is the sign that the photo
        // went through.
        AppDriver.waitFor("the photo to be sent", () -> FreeOrderTaskService.INSTANCE.allEntrys().isEmpty());
        // Still one task: the retry sends only the photo, under the id the task already got.
        assertEquals(1, BackendServer.tasks().size());   // no second task
        assertEquals(1, BackendServer.uploads().size());
        assertEquals((Long) BackendServer.tasks().get(0).get("id").getAsLong(), BackendServer.uploads().get(0).taskId);
    }

    /** Shows the dialog, types the designation, finishes and waits for the backend to hold the task. */
    private static void record(OrdersActivity orders, FreeOrderTaskDialogFragment fragment, String designation, int tasks) {
        // Only a fragment that has not been shown yet is shown here, so a fragment kept open
        // through the camera round trip is reused rather than shown twice.
        if (fragment.getDialog() == null) fragment.show(orders.getSupportFragmentManager(), "FreeOrderTaskDialogFragment");
        AppDriver.idle();
        Dialog dialog = fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.etDesignation)).setText(designation);
        dialog.findViewById(R.id.btnFinish).performClick();
        // Both conditions must hold: the backend count has reached the expected total and the
        // dialog has closed, so the next record call starts with this dialog gone.
        AppDriver.waitFor("the task to be sent", () -> BackendServer.tasks().size() == tasks && !dialog.isShowing());
    }

    /**
     * Writes a solid-colour JPEG of 64 by 48 pixels at quality 90 to the app's external pictures
     * directory and returns the file.
     */
    private static File photo(OrdersActivity activity) throws Exception {
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "free_task_img_1.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }
}
