/*
 * Runs under Robolectric against a local BackendServer that is started before and stopped after
 * each test. The first test uses UploadTest helpers to add a photo to an order and finish it. It
 * then opens the zip named after the order number and today's date in the Backup folder of the
 * external files directory, and checks that it holds exactly order.json and the photo. The second
 * test places two empty backups dated by file name and logs in through AppDriver. It expects the
 * PIN screen to have removed only the older one.
 */
package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.gui.activities.PinActivity;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.services.OrderDataService;
import de.norlerex.start.AppDriver;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Finishing an order writes a zip backup; the PIN screen deletes backups older than the backup-days setting. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    @Before public void startBackend() throws Exception { BackendServer.start(); }
    @After public void stopBackend() { BackendServer.stop(); }

    private static File backupFolder() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Backup");
    }

    private static String daysAgo(int days) {
        // Dates in the yyyy-MM-dd form the backup names use, counted back from the current device
        // time.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)));
    }

    @Test
    public void finishingAnOrderWritesItsZip() throws Exception {
        OrdersActivity orders = UploadTest.openOrders(new AppDriver());
        Order order = OrderDataService.INSTANCE.getOrderByOrderId(UploadTest.ORDER_ID);
        File photo = UploadTest.addPhoto(orders, order);
        UploadTest.finish(orders, order);

        File zip = new File(backupFolder(), order.getNo() + "-" + daysAgo(0) + ".zip");
        assertTrue(zip.exists());
        List<String> entries = UploadTest.zipEntries(Files.readAllBytes(zip.toPath()));
        assertTrue(entries.contains("order.json"));
        assertTrue(entries.contains(photo.getName()));
        // Exactly two entries: the zip carries nothing besides the order data and its photo.
        assertEquals(2, entries.size());
        try (ZipFile content = new ZipFile(zip)) {   // the order's own data
            String json = new String(content.getInputStream(content.getEntry("order.json")).readAllBytes(), StandardCharsets.UTF_8);
            // The order number inside the JSON must match the one in the file name.
            assertEquals(order.getNo(), JsonParser.parseString(json).getAsJsonObject().get("no").getAsString());
        }
    }

    @Test
    public void pinScreenDeletesBackupsOlderThanTheSetting() throws Exception {
        File folder = backupFolder();
        folder.mkdirs();
        File old = new File(folder, "A-2026-0001-" + daysAgo(40) + ".zip");     // setting: 30 days (default)
        File recent = new File(folder, "A-2026-0002-" + daysAgo(20) + ".zip");
        // Both files are created now, so only the date in the name marks one as old. The test
        // relies on the cleanup reading that date.
        assertTrue(old.createNewFile() && recent.createNewFile());

        AppDriver app = new AppDriver();
        app.launch();
        app.login("mmustermann", "Sommer2024!");   // lands on the PIN screen, whose onCreate cleans up
        assertEquals(PinActivity.class, app.current().getClass());
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
