/*
 * Checks that, with a calendar chosen for sync, the app mirrors the user's open orders as events
 * in the device calendar. Each order gets one event with its install window and street. The event
 * moves when the backend changes the order's dates and is removed when the order is finished. The
 * test first registers the in-memory calendar provider, inserts a calendar, grants calendar
 * permissions, and activates and saves that calendar; only then does it open the orders. Downloads
 * are forced by rewinding the app's last-download time and advancing the main looper. The @After
 * step switches sync off and empties the service's event map, so later tests in the same JVM start
 * without it.
 */
package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import backend.BackendServer;
import com.google.gson.JsonObject;
import de.norlerex.dev.wfc.model.CalendarHelper;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.processconfig.manager.ActiveOrderManager;
import de.norlerex.dev.wfc.services.CalendarService;
import de.norlerex.dev.wfc.services.OrderDataService;
import de.norlerex.dev.wfc.services.OrderService;
import de.norlerex.dev.wfc.services.SettingsService;
import de.norlerex.start.AppDriver;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** With calendar sync on, the downloaded orders' appointments are kept in the device calendar. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    private static final String USER = "mmustermann";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void startBackend() throws Exception {
        ActiveOrderManager.INSTANCE.clearActiveOrder();   // a fresh start works on no order (earlier tests may leave one)
        BackendServer.start();
    }

    @After public void stopBackend() {
        BackendServer.stop();
        CalendarService.getInstance().setActiveCalendar(null);   // calendar sync off again for the tests after
        // The event map belongs to the CalendarService singleton, so entries from this test would
        // otherwise still be there in the next one.
        CalendarService.getInstance().getCalendarEventMap().clear();
    }

    /** The calendar's events: order number (from the description) → {start, end, location}. */
    private Map<String, Object[]> events() {
        Map<String, Object[]> events = new HashMap<>();
        try (Cursor c = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{
                CalendarContract.Events.DESCRIPTION, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
                CalendarContract.Events.EVENT_LOCATION}, null, null, null)) {
            while (c.moveToNext()) {
                // Events are keyed by order number: the "Auftragsnummer: " prefix is stripped from
                // the description, so "Auftragsnummer: A-2026-0005" maps to "A-2026-0005".
                String no = c.getString(0).replace("Auftragsnummer: ", "").trim();
                // Values are {dtstart, dtend, eventLocation}; two events with the same number
                // leave only the later one, so size() counts distinct order numbers, not rows.
                events.put(no, new Object[]{c.getLong(1), c.getLong(2), c.getString(3)});
            }
        }
        return events;
    }

    /**
     * The download timer's interval passes: the app's last download (kept in memory, in this JVM maybe an earlier
     * test's) is moved back by twice the interval, as if that much real time had gone by; then the timer's
     * minutes pass on the main looper until the condition holds.
     */
    static void downloadTimerUntil(String what, BooleanSupplier condition) {
        // lastSync is written by reflection to now minus twice the interval; with an interval of
        // 900000 ms it lands 1800000 ms back, so the timer's next check sees the interval as
        // passed.
        ReflectionHelpers.setField(OrderService.getInstance(), "lastSync",
                System.currentTimeMillis() - 2L * SettingsService.INSTANCE.getSettings().getDownloadInterval());
        AppDriver.waitFor(what, () -> {
            // Each poll advances the main looper by one minute of virtual time, running any timer
            // callbacks that fall due, before the condition is tested.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            return condition.getAsBoolean();
        });
    }

    private static long millis(JsonObject order, String field) {
        // Parses an ISO-8601 instant such as "2026-12-17T13:00:00Z" into epoch milliseconds, the
        // unit the events table stores in dtstart and dtend.
        return Instant.parse(order.get(field).getAsString()).toEpochMilli();
    }

    @Test
    public void eventsFollowDownloadsDateChangesAndFinishedOrders() {
        // Registers the provider under CalendarContract.AUTHORITY so resolver calls for calendar
        // URIs reach the in-memory tables; it has to come before the insert below.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "m.mustermann@example.org");
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Dienst");
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, "m.mustermann@example.org");
        // The returned URI ends in the new row id, e.g. .../calendars/1, and that id becomes the
        // calendar the app is told to use.
        long calendarId = Long.parseLong(context.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar).getLastPathSegment());
        // Robolectric grants no runtime permissions on its own, so calendar read and write are
        // granted before sync is switched on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // calendar sync on: the calendar the user picked in the settings
        CalendarService calendars = CalendarService.getInstance();
        // The long row id is narrowed to int for CalendarHelper; in a fresh table the first
        // calendar gets id 1.
        calendars.setActiveCalendar(new CalendarHelper((int) calendarId, "Dienst", "m.mustermann@example.org"));
        calendars.saveCalendarToPrefs(context);

        DrawerTest.openOrders(new AppDriver());
        int count = BackendServer.openOrders(USER).size();   // the user's orders and the customer's pool orders
        // Polls until the calendar holds exactly as many distinct order numbers as the backend
        // lists open orders for the user.
        downloadTimerUntil("one event per order", () -> events().size() == count);
        for (JsonObject order : BackendServer.openOrders(USER)) {
            Object[] event = events().get(order.get("no").getAsString());
            assertEquals(millis(order, "startInstallDate"), event[0]);
            assertEquals(millis(order, "endInstallDate"), event[1]);
            String street = order.getAsJsonArray("addresses").get(0).getAsJsonObject().getAsJsonObject("location")
                    .getAsJsonObject("street").get("name").getAsString();
            // Only containment is asserted, so the location text may carry more than the street
            // name, and the message shows the actual location on failure.
            assertTrue(String.valueOf(event[2]), String.valueOf(event[2]).contains(street));
        }

        // the office moves order 5002 by a day
        JsonObject moved = BackendServer.openOrders(USER).stream().filter(o -> o.get("id").getAsInt() == 5002).findFirst().get();
        moved.addProperty("startInstallDate", "2026-12-17T13:00:00Z");
        moved.addProperty("endInstallDate", "2026-12-17T14:00:00Z");
        // Hands the edited order back to the backend, so the next download delivers the new dates
        // for the same order number.
        BackendServer.addOrder(USER, moved);
        String no = moved.get("no").getAsString();
        downloadTimerUntil("the event to move", () -> {
            Map<String, Object[]> now = events();   // one read: the app rewrites the events meanwhile
            // The cast unboxes the Long stored at index 0 for a numeric comparison; == on two
            // boxed values would compare references. The count must also stay unchanged while the
            // start moves.
            return now.size() == count && now.containsKey(no) && (long) now.get(no)[0] == millis(moved, "startInstallDate");
        });
        assertEquals(millis(moved, "endInstallDate"), events().get(no)[1]);

        // a finished order's event is gone
        Order done = OrderDataService.INSTANCE.getOrderByOrderId(5003);
        // No download is awaited after setDone; the following reads expect the event to be gone at
        // once.
        OrderDataService.INSTANCE.setDone(done);
        assertEquals(count - 1, events().size());
        assertTrue(!events().containsKey(done.getNo()));
    }
}
