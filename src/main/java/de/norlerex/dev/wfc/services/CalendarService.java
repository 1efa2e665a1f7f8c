/*
 * Keeps the device calendar in step with the app's open orders: one event per order that has
 * install dates, in a calendar the user picks, plus alert reminders at chosen minute offsets. The
 * single shared instance holds the active calendar, the reminder minutes and a map from order
 * number to the stored event id and order hash, and persists them to the "WFC_CAL"
 * SharedPreferences file, from which init reloads them. syncAllEvents compares current order
 * hashes with stored ones and only touches orders that the diff maps mark as added, changed or
 * stale. setAllEvents first deletes every tracked event through removeAllEvents and then recreates
 * them through the removeEventsTask hand-off. Calendar provider work runs on background threads,
 * and toasts and dialogs are posted back to the main looper.
 */
package de.norlerex.dev.wfc.services;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;

import com.bugfender.sdk.Bugfender;

import de.norlerex.R;
import de.norlerex.dev.wfc.WFC;
import de.norlerex.dev.wfc.enums.AddressType;
import de.norlerex.dev.wfc.gui.dialogs.CalendarPickerDialog;
import de.norlerex.dev.wfc.model.Address;
import de.norlerex.dev.wfc.model.CalendarEventPreferenceHelper;
import de.norlerex.dev.wfc.model.CalendarHelper;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.other.WfcApplicationKt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kotnexlib.DifferingValues;
import kotnexlib.MapExtensionsKt;

public class CalendarService {

    /**
     * Built eagerly when the class loads; getInstance hands out this one object, so every caller
     * shares the fields below.
     */
    private final static CalendarService instance = new CalendarService();

    /**
     * Set through setCalendarServiceCallback; the picker dialog in showUsersCalendars calls it
     * without a null check, so it must be set before a dialog button is pressed.
     */
    private CalendarServiceCallback calendarServiceCallback;
    /**
     * Null means calendar sync is off; isActive reports this, and setEvent refuses to insert
     * events while it is null.
     */
    private CalendarHelper activeCalendar = null;
    /**
     * Reminder offsets in minutes; saveCalendarToPrefs stores them as strings, and syncAllEvents
     * adds one reminder per entry to each event it creates.
     */
    private final Set<Integer> reminderTimes = new HashSet<>();
    /**
     * Keyed by order number; each value holds the provider event id and the order's hashCode at
     * the time the event was written. It is written from the worker threads started below.
     */
    private final Map<String, CalendarEventPreferenceHelper> calendarEventMap = new ConcurrentHashMap<>();
    /**
     * One preferences file holds both the calendar selection and the event set, so clearing it in
     * saveCalendarToPrefs also drops the saved events.
     */
    private final static String CAL_PREFS_CODE = "WFC_CAL";
    /**
     * Set to true when a remove or reset worker starts and back to false at the end of that
     * worker.
     */
    private boolean isRemoving = false;
    /**
     * Continuation that setAllEvents installs; removeAllEvents runs it on its worker thread after
     * deleting, but only when called with finishCallback true.
     */
    private CalendarTaskCallback removeEventsTask = null;

    public static CalendarService getInstance() {
        return instance;
    }

    public CalendarHelper getActiveCalendar() {
        return activeCalendar;
    }

    public void setActiveCalendar(CalendarHelper activeCalendar) {
        this.activeCalendar = activeCalendar;
    }

    public boolean isActive() {
        return activeCalendar != null;
    }


    /**
     * Returns the live set, not a copy, so changes made by callers affect which reminders later
     * syncs add.
     */
    public Set<Integer> getReminderTimes() {
        return reminderTimes;
    }

    public void addReminderTime(int time) {
        reminderTimes.add(time);
    }

    public void removeReminderTime(int time) {
        reminderTimes.remove(time);
    }

    public Map<String, CalendarEventPreferenceHelper> getCalendarEventMap() {
        return calendarEventMap;
    }

    public boolean isRemoving() {
        return isRemoving;
    }


    /**
     * Loads the calendar and reminders, then the event map. Without this, the map is empty and the
     * first syncAllEvents treats every open order as new.
     */
    public void init(Context context) {
        getCalendarFromPrefs(context);
        getCalendarEventsFromPrefs(context);
    }

    /**
     * If either permission is missing, both are requested with REQUEST_CALENDAR and the picker is
     * not shown by this call.
     */
    public void checkCalendarPermissions(final AppCompatActivity activity) {
        if (activity.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                activity.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, WFC.REQUEST_CALENDAR);
        } else {
            showUsersCalendars(activity);
        }
    }

    public void showUsersCalendars(final AppCompatActivity activity) {

        // The loop below reads columns by index, so this order (id, account, display name, owner)
        // must match those getInt/getString positions.
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT
        };

        final ArrayList<CalendarHelper> calendarsList = new ArrayList<>();

        Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
        // The selection compares two columns with each other, keeping only calendars whose account
        // name equals their owner account.
        Cursor cursor = activity.getContentResolver().query(calendarUri, projection, "(" + CalendarContract.Calendars.ACCOUNT_NAME + " = " + CalendarContract.Calendars.OWNER_ACCOUNT + ")", null, null);

        if (cursor == null) {
            Bugfender.e(WfcApplicationKt.getTAG(this), "CalendarService#showUsersCalendars: cursor is null");
            MessageServiceV2Kt.showDialog(this, activity, null, "Kalender Fehler", "Die Kalender auf dem Gerät können nicht angezeigt werden!");
            return;
        }

        // Each row becomes a CalendarHelper built from id, display name and account name, in that
        // argument order.
        while (cursor.moveToNext()) {
            final int calID = cursor.getInt(0);
            final String accountName = cursor.getString(1);
            final String displayName = cursor.getString(2);
            final String ownerName = cursor.getString(3);

            final CalendarHelper calItem = new CalendarHelper(calID, displayName, accountName);
            calendarsList.add(calItem);
        }
        cursor.close();

        // The current activeCalendar is passed as the preselection. Neither button persists the
        // choice; saveCalendarToPrefs has to be called for it to survive a restart, and cancelling
        // turns sync off by clearing activeCalendar.
        CalendarPickerDialog dialog = new CalendarPickerDialog(calendarsList, activeCalendar,
                new CalendarPickerDialog.CalendarDialogCallback() {
                    @Override
                    public void positiveButtonClicked(CalendarHelper chosenCalendar) {
                        calendarServiceCallback.calendarSelected(chosenCalendar);
                        activeCalendar = chosenCalendar;
                        Bugfender.i(WfcApplicationKt.getTAG(this), "CalendarService#showUsersCalendars: Ausgewählter Kalender= " + chosenCalendar.toString());
                    }

                    @Override
                    public void negativeButtonClicked() {
                        activeCalendar = null;
                        calendarServiceCallback.selectionCanceled();
                    }
                });

        dialog.show(activity.getSupportFragmentManager(), "CalendarPickerDialog");
    }

    /**
     * Permissions are requested under their own request code, REQUEST_CALENDAR_SYNC, and the sync
     * stops there until they are granted.
     */
    public void syncAllEvents(final Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                activity.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, WFC.REQUEST_CALENDAR_SYNC);
            return;
        }
        long startTime = System.currentTimeMillis();
        final List<Order> openOrders = OrderDataService.INSTANCE.getOpenOrders();
        // Collectors.toMap throws IllegalStateException if two open orders share an order number.
        // The stored hash in each CalendarEventPreferenceHelper is compared against the current
        // hashCode to tell whether an order changed.
        final Map<String, Integer> newOrdersMap = openOrders.stream().collect(Collectors.toMap(Order::getNo, Order::hashCode));
        final Map<String, Integer> oldOrdersMap = calendarEventMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getHashCode()));

        Bugfender.i(WfcApplicationKt.getTAG(this), "CalendarService#syncAllEvents: Dauer Sync-Unterschied= " + (System.currentTimeMillis() - startTime) + " ms");

        // When the two maps match, nothing is started and no toast is shown.
        if (MapExtensionsKt.areEqual(newOrdersMap, oldOrdersMap))
            return;

        Toast.makeText(activity, "Kalendersynchronisation gestartet!", Toast.LENGTH_SHORT).show();

        final Handler handler = new Handler(Looper.getMainLooper());
        Thread asyncSyncEvents = new Thread(() ->
        {
            // Order objects are looked up by number here because the diff maps below only carry
            // hash values.
            Map<String, Order> newOrdersObjMap = openOrders.stream().collect(Collectors.toMap(Order::getNo, order -> order));

            final Map<String, Integer> newMap = MapExtensionsKt.keysOnlyLeft(newOrdersMap, oldOrdersMap);
            final Map<String, Integer> oldMap = MapExtensionsKt.keysOnlyRight(newOrdersMap, oldOrdersMap);
            final Map<String, DifferingValues<Integer>> differentMap = MapExtensionsKt.entriesDiffering(newOrdersMap, oldOrdersMap);

            Bugfender.i(WfcApplicationKt.getTAG(this), "CalendarService#syncAllEvents: neue Aufträge= " + newMap.size() + " veraltete Aufträge= " + oldMap.size() + " geänderte Aufträge= " + differentMap.size());

            // Changed orders are replaced rather than updated: removeCalendarEvent deletes the old
            // event and its map entry, then a new event is inserted and given the current
            // reminders.
            differentMap.forEach((skey, diffValues) ->
            {
                removeCalendarEvent(activity, skey);
                Order updateOrder = newOrdersObjMap.get(skey);
                if (updateOrder == null) return;
                Uri eventUri = setEvent(activity, updateOrder);
                if (eventUri == null) return;
                // The provider returns the new event's URI, whose last path segment is the numeric
                // event id. Storing the current hashCode with it makes the next sync see this
                // order as unchanged.
                calendarEventMap.put(updateOrder.getNo(), new CalendarEventPreferenceHelper(updateOrder.getNo(), Long.parseLong(eventUri.getLastPathSegment()), updateOrder.hashCode()));
                for (Integer reminder : getReminderTimes()) {
                    setReminder(activity, Long.parseLong(eventUri.getLastPathSegment()), reminder);
                }
            });

            // New orders get an event and, like changed orders, the current reminder choices.
            newMap.forEach((skey, dValue) ->
            {

                // Orders without install dates make setEvent return null and are never added to
                // the map, so each later sync finds them in newMap again and retries.
                Order updateOrder = newOrdersObjMap.get(skey);
                if (updateOrder == null) return;
                Uri eventUri = setEvent(activity, updateOrder);
                if (eventUri == null) return;
                calendarEventMap.put(updateOrder.getNo(), new CalendarEventPreferenceHelper(updateOrder.getNo(), Long.parseLong(eventUri.getLastPathSegment()), updateOrder.hashCode()));
                for (Integer reminder : getReminderTimes()) {
                    setReminder(activity, Long.parseLong(eventUri.getLastPathSegment()), reminder);
                }
            });

            // Stale orders only lose their event; removeCalendarEvent also drops their map entry.
            oldMap.forEach((skey, dValue) ->
            {
                removeCalendarEvent(activity, skey);
            });

            // Saved once after all three passes. The finish toast is posted to the main looper
            // because this runs on the worker thread.
            saveCalendarEventsToPrefs(activity);
            handler.post(()-> Toast.makeText(activity, "Kalender wurde synchronisiert!", Toast.LENGTH_SHORT).show());

            Bugfender.i(WfcApplicationKt.getTAG(this), "CalendarService#syncAllEvents: Sync fertig! Dauer= " + (System.currentTimeMillis() - startTime) + " ms");
        });
        asyncSyncEvents.start();
    }

    /**
     * Recreates events for all open orders using the given reminder set rather than reminderTimes.
     * The creation thread is built here but only started by removeEventsTask, after
     * removeAllEvents has finished; starting it earlier would let that method's
     * calendarEventMap.clear() wipe entries just added.
     */
    public void setAllEvents(final Activity activity, final Set<Integer> reminders) {
        if (activity.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                activity.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, WFC.REQUEST_CALENDAR_SET);
            return;
        }
        final List<Order> openOrders = OrderDataService.INSTANCE.getOpenOrders();
        final Handler handler = new Handler(Looper.getMainLooper());

        final Thread asyncSetEvents = new Thread(() -> {
            long startTime = System.currentTimeMillis();
            for (final Order updateOrder : openOrders) {
                try {
                    Uri eventUri = setEvent(activity, updateOrder);
                    if (eventUri == null) continue;
                    calendarEventMap.put(updateOrder.getNo(), new CalendarEventPreferenceHelper(updateOrder.getNo(), Long.parseLong(eventUri.getLastPathSegment()), updateOrder.hashCode()));
                    for (Integer reminder : reminders) {
                        setReminder(activity, Long.parseLong(eventUri.getLastPathSegment()), reminder);
                    }
                } catch (IllegalArgumentException e) {
                    Bugfender.e(WfcApplicationKt.getTAG(this), "CalendarService#setAllEvents: eventId is null!, ex=" + e);
                    handler.post(()-> MessageServiceV2Kt.showDialog(this, activity, null, "Kalender Fehler", "Kalendereintrag konnte nicht erstellt werden!"));
                }
            }

            Bugfender.i(WfcApplicationKt.getTAG(this), "CalendarService#removeAllReminder: benötigte Zeit zum Hinzufügen der Kalendereinträge= " + (System.currentTimeMillis() - startTime) + " ms");
            handler.post(()-> Toast.makeText(activity, "Kalenderaufträge erfolgreich synchronisiert!", Toast.LENGTH_LONG).show());
            // Persisted after the success toast is posted; both happen only after every open order
            // has been processed.
            saveCalendarEventsToPrefs(activity);
        });

        removeEventsTask = () -> {
            Bugfender.d(WfcApplicationKt.getTAG(this), "CalendarService#setAllEvents: removeEventTask finished");
            asyncSetEvents.start();
        };

        Toast.makeText(activity, "Aufträge werden synchronisiert!", Toast.LENGTH_SHORT).show();
        // With showDialog false, the calendar choice and reminders are kept. With finishCallback
        // true, the stored continuation starts the creation thread.
        removeAllEvents(activity, false, true);
    }

    /**
     * Returns the inserted event URI, or null when the order has no install dates or the insert
     * fails, and throws when no calendar is active. Titles take the form "WFC: <type> bei:
     * <consumer>", which is the pattern resetEvents searches for.
     */
    private Uri setEvent(Context context, Order updateOrder) throws IllegalArgumentException {
        if (activeCalendar == null) {
            Bugfender.e(WfcApplicationKt.getTAG(this), "CalendarService#setEvent: Fehler! Kalender nicht aktiviert!");
            throw new IllegalArgumentException("SelectedCalendar is null!");
        }
        // The device's default zone ID is written as both start and end time zone of the event.
        String tz = TimeZone.getDefault().getID();
        Pair<Calendar, Calendar> dates = updateOrder.getInstallDatesOrNull();
        if (dates == null) return null;

        // The pair holds start in first and end in second; both are converted to epoch
        // milliseconds for DTSTART and DTEND.
        long dateStart = dates.first.getTimeInMillis();
        long dateEnd = dates.second.getTimeInMillis();

        Address consumerAddress = updateOrder.getAddressByType(AddressType.CONSUMER);
        // With no consumer address, name and location are empty strings; the title still ends in
        // "bei: " and so still matches the reset pattern.
        String consumerName = consumerAddress != null ? consumerAddress.getConsumerString() : "";

        String title = "WFC: " + updateOrder.getType().getValue() + " bei: " + consumerName;
        String description = "Auftragsnummer: " + updateOrder.getNo() + "\n";
        String location = consumerAddress != null ? consumerAddress.getAddressString() : "";

        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Events.CALENDAR_ID, activeCalendar.getCallId());
        cv.put(CalendarContract.Events.DTSTART, dateStart);
        cv.put(CalendarContract.Events.DTEND, dateEnd);
        cv.put(CalendarContract.Events.TITLE, title);
        cv.put(CalendarContract.Events.DESCRIPTION, description);
        cv.put(CalendarContract.Events.EVENT_LOCATION, location);
        cv.put(CalendarContract.Events.EVENT_TIMEZONE, tz);
        cv.put(CalendarContract.Events.EVENT_END_TIMEZONE, tz);
        // A null result is logged with the full ContentValues and returned unchanged, and callers
        // skip the order.
        Uri eventUri = cr.insert(CalendarContract.Events.CONTENT_URI, cv);
        if (eventUri == null) {
            WfcApplicationKt.errorLogJava(this, "Kalendereintrag konnte nicht gesetzt werden. URI=" + CalendarContract.Events.CONTENT_URI + "; contentValues=" + cv);
        }
        return eventUri;
    }

    /**
     * Unlike removeAllEvents, this finds events in the provider by calendar id and title pattern
     * instead of using the stored map. It therefore also deletes matching events that the map no
     * longer tracks. It reads activeCalendar inside the worker, so a calendar must be active when
     * the thread runs.
     */
    public void resetEvents(final Context context) {
        isRemoving = true;
        final Handler handler = new Handler(Looper.getMainLooper());
        final Thread asyncResetAllEvents = new Thread(() -> {
            long startTime = System.currentTimeMillis();
            // LIKE 'WFC: %bei%' matches any title that starts with "WFC: " and later contains
            // "bei", which covers every title built by setEvent.
            String selection = "(" + CalendarContract.Events.CALENDAR_ID + " = " + activeCalendar.getCallId() + " AND "
                    + CalendarContract.EventsEntity.TITLE + " LIKE 'WFC: %bei%')";

            ContentResolver cr = context.getContentResolver();

            Cursor eventCursor = cr.query(Uri.parse("content://com.android.calendar/events"), new String[]{"_id"}, selection, null, null);

            if (eventCursor != null) {

                int removeCount = 0;
                while (eventCursor.moveToNext()) {
                    // Each delete has its own try, so one failing row does not stop the rest;
                    // removeCount counts only rows deleted without an exception.
                    try {
                        long eventId = eventCursor.getLong(0);
                        cr.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
                        removeCount++;
                    } catch (Exception e) {
                        WfcApplicationKt.errorLogJava(this, "Curser.getLong is null! Ignored that one.", e);
                    }
                }
                eventCursor.close();
                calendarEventMap.clear();
                reminderTimes.clear();
                // The calendar is cleared before saving, so saveCalendarToPrefs clears the whole
                // preferences file, and saveCalendarEventsToPrefs then writes an empty event set
                // back.
                activeCalendar = null;
                saveCalendarToPrefs(context);
                saveCalendarEventsToPrefs(context);
                Bugfender.i(WfcApplicationKt.getTAG(this), "CalendarService#resetEvents: benötigte Zeit zum Entfernen der " + removeCount + " Kalendereinträge= " + (System.currentTimeMillis() - startTime) + " ms");
                handler.post(()-> Toast.makeText(context, "Kalender zurückgesetzt!", Toast.LENGTH_LONG).show());
                isRemoving = false;
            }
        });
        asyncResetAllEvents.start();
    }

    /**
     * Deletes only the events whose ids are stored in calendarEventMap. showDialog decides both
     * the start toast and whether calendar and reminders are also dropped. finishCallback decides
     * whether removeEventsTask runs in place of the final toast.
     */
    public void removeAllEvents(final Activity context, final boolean showDialog, final boolean finishCallback) {
        if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, WFC.REQUEST_CALENDAR);
            return;
        }
        isRemoving = true;
        final Handler handler = new Handler(Looper.getMainLooper());
        final Thread asyncRemoveEvent = new Thread(() -> {
                    ContentResolver cr = context.getContentResolver();

                    if (!calendarEventMap.isEmpty()) {
                        if (showDialog) {
                            handler.post(()-> Toast.makeText(context, "Kalendereinträge werden gelöscht!", Toast.LENGTH_SHORT).show());
                        }

                        long startTime = System.currentTimeMillis();
                        // Iterates a copy of the values, taken before the loop, while the provider
                        // deletes run.
                        for (CalendarEventPreferenceHelper event : new ArrayList<>(calendarEventMap.values())) {
                            cr.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.getEventId()), null, null);
                        }
                        Bugfender.i(WfcApplicationKt.getTAG(this), "CalendarService#removeAllEvents: benötigte Zeit zum Entfernen der Kalendereinträge= " + (System.currentTimeMillis() - startTime) + " ms");
                    }

                    // Cleared even when the map was already empty, so the saved event set always
                    // ends up empty.
                    calendarEventMap.clear();

                    // Dropping the calendar here makes saveCalendarToPrefs clear the whole file.
                    // The following saveCalendarEventsToPrefs then writes the empty event set back
                    // into it.
                    if (showDialog) {
                        reminderTimes.clear();
                        activeCalendar = null;
                        saveCalendarToPrefs(context);
                    }
                    saveCalendarEventsToPrefs(context);

                    // When the continuation runs, the "all deleted" toast is skipped, and the
                    // continuation runs on this worker thread.
                    if (removeEventsTask != null && finishCallback) {
                        removeEventsTask.taskFinished();
                    } else {
                        handler.post(()-> Toast.makeText(context, "Alle Kalendereinträge gelöscht!", Toast.LENGTH_LONG).show());
                    }
                    isRemoving = false;
                }
        );
        asyncRemoveEvent.start();
    }


    /**
     * Inserts one alert-method reminder row per call; callers pass int minutes, which are widened
     * to long.
     */
    private void setReminder(Context context, long eventId, long reminderMinutes) {
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Reminders.EVENT_ID, eventId);
        cv.put(CalendarContract.Reminders.MINUTES, reminderMinutes);
        cv.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, cv);
    }

    /**
     * Adds the reminder to every tracked event but does not add it to reminderTimes; callers must
     * do that, and save, for events created later to get it too. With no tracked events, nothing
     * happens.
     */
    public void setAllReminder(final Activity context, final long reminderMinutes) {
        if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, WFC.REQUEST_CALENDAR_REMINDER);
            return;
        }
        if (calendarEventMap.size() > 0) {
            Thread removeReminderThread = new Thread(() -> {
                long startTime = System.currentTimeMillis();
                for (CalendarEventPreferenceHelper event : calendarEventMap.values()) {
                    setReminder(context, event.getEventId(), reminderMinutes);
                }
                Bugfender.i(WfcApplicationKt.getTAG(this), "CalendarService#setAllReminder: benötigte Zeit zum Hinzufügen einer Erinnerung= " + (System.currentTimeMillis() - startTime) + " ms");
            });
            removeReminderThread.start();
        }
    }

    /**
     * For each tracked event, deletes only the first reminder with matching minutes because of the
     * break. For example, an event carrying two 15-minute reminders loses one of them per call.
     * startTime is taken before the thread starts, so the logged time includes thread startup.
     */
    public void removeAllReminder(final Context context, final int reminderMinutes) {
        final ContentResolver cr = context.getContentResolver();

        long startTime = System.currentTimeMillis();
        Thread removeReminderThread = new Thread(() -> {
            for (CalendarEventPreferenceHelper event : calendarEventMap.values()) {
                Cursor eventCursor = CalendarContract.Reminders.query(cr, event.getEventId(), new String[]{CalendarContract.Reminders._ID, CalendarContract.Reminders.MINUTES});

                while (eventCursor != null && eventCursor.moveToNext()) {
                    long eventReminderId = eventCursor.getLong(0);
                    int minutes = eventCursor.getInt(1);

                    if (minutes == reminderMinutes) {
                        cr.delete(ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, eventReminderId), null, null);
                        break;
                    }
                }
                if (eventCursor != null) {
                    eventCursor.close();
                }
            }
            Bugfender.i(WfcApplicationKt.getTAG(this), "CalendarService#removeAllReminder: benötigte Zeit zum Entfernen einer Erinnerung= " + (System.currentTimeMillis() - startTime) + " ms");
        });
        removeReminderThread.start();
    }

    /**
     * Starts one removal thread per stored minute value and then clears reminderTimes right away,
     * without waiting for those threads to finish.
     */
    public void removeAllSetReminder(final Context context) {
        for (Integer reminder : reminderTimes) {
            removeAllReminder(context, reminder);
        }
        reminderTimes.clear();
        saveCalendarToPrefs(context);
    }

    /**
     * Throws IllegalArgumentException for an order number with no stored event. A
     * SecurityException from the provider delete is only logged, and the map entry is removed even
     * then.
     */
    public void removeCalendarEvent(final Context context, String orderNo) throws IllegalArgumentException {

        CalendarEventPreferenceHelper event = calendarEventMap.get(orderNo);
        if (event == null) {
            Bugfender.e(WfcApplicationKt.getTAG(this), "removeCalendarEvent: Calender event this OrderNo doesn't exist!");
            throw new IllegalArgumentException("Order with this orderNo: " + orderNo + " doesn't have Calendar Event");
        }
        ContentResolver cr = context.getContentResolver();
        Uri deleteEventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.getEventId());
        try {
            cr.delete(deleteEventUri, null, null);
        } catch (SecurityException e) {
            Bugfender.e(WfcApplicationKt.getTAG(this), "CalendarService#removeCalendarEvent: löschen des Kalendereintrages nicht erfolgreich.\n" + e.getMessage());
        }
        calendarEventMap.remove(orderNo);
    }

    /**
     * With no active calendar, the whole WFC_CAL file is cleared, including the saved event set.
     * Otherwise reminders are stored as strings, for example {15, 60} becomes {"15", "60"}.
     */
    public void saveCalendarToPrefs(Context context) {
        SharedPreferences calendarPrefs = context.getSharedPreferences(CAL_PREFS_CODE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = calendarPrefs.edit();
        if (activeCalendar == null) {
            prefsEditor.clear();
        } else {
            prefsEditor.putInt(context.getString(R.string.wfc_calendar_id_prefs), activeCalendar.getCallId());
            prefsEditor.putString(context.getString(R.string.wfc_calendar_display_prefs), activeCalendar.getDisplayName());
            prefsEditor.putString(context.getString(R.string.wfc_calendar_account_prefs), activeCalendar.getAccountName());

            Set<String> reminderSet = new HashSet<>();
            for (Integer r : reminderTimes) {
                reminderSet.add(r.toString());
            }

            prefsEditor.putStringSet(context.getString(R.string.wfc_calendar_reminder_prefs), reminderSet);
        }
        prefsEditor.apply();
    }

    /**
     * All three values must be present for a calendar to be restored, with -1 as the missing-id
     * marker. Stored reminders are added to the current set rather than replacing it; the set is
     * only cleared when none are stored. A non-numeric entry makes Integer.valueOf throw
     * NumberFormatException.
     */
    public CalendarHelper getCalendarFromPrefs(Context context) {
        SharedPreferences calendarPrefs = context.getSharedPreferences(CAL_PREFS_CODE, Context.MODE_PRIVATE);
        int calId = calendarPrefs.getInt(context.getString(R.string.wfc_calendar_id_prefs), -1);
        String displayName = calendarPrefs.getString(context.getString(R.string.wfc_calendar_display_prefs), null);
        String accountName = calendarPrefs.getString(context.getString(R.string.wfc_calendar_account_prefs), null);

        activeCalendar = (calId != -1 && displayName != null && accountName != null) ? new CalendarHelper(calId, displayName, accountName) : null;

        Set<String> reminderSet = calendarPrefs.getStringSet(context.getString(R.string.wfc_calendar_reminder_prefs), null);
        if (reminderSet != null && reminderSet.size() > 0) {
            for (String r : reminderSet) {
                reminderTimes.add(Integer.valueOf(r));
            }
        } else {
            reminderTimes.clear();
        }

        return activeCalendar;
    }

    /**
     * Writes each helper's toString into a fresh set; getCalendarEventsFromPrefs rebuilds helpers
     * from these strings.
     */
    public void saveCalendarEventsToPrefs(Context context) {
        SharedPreferences calendarPrefs = context.getSharedPreferences(CAL_PREFS_CODE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = calendarPrefs.edit();

        Set<String> eventSet = new HashSet<>();
        for (CalendarEventPreferenceHelper event : calendarEventMap.values()) {
            eventSet.add(event.toString());
        }

        prefsEditor.putStringSet(context.getString(R.string.wfc_calendar_events_prefs), eventSet);
        prefsEditor.apply();
    }

    public void getCalendarEventsFromPrefs(Context context) {
        SharedPreferences calendarPrefs = context.getSharedPreferences(CAL_PREFS_CODE, Context.MODE_PRIVATE);

        Set<String> eventSet = calendarPrefs.getStringSet(context.getString(R.string.wfc_calendar_events_prefs), null);

        calendarEventMap.clear();

        if (eventSet != null) {
            for (String entry : eventSet) {
                // The key is the text before the first ';', so "A1;..." becomes the key "A1". An
                // entry without ';' makes indexOf return -1, and substring then throws
                // StringIndexOutOfBoundsException.
                String orderNo = entry.substring(0, entry.indexOf(";"));
                calendarEventMap.put(orderNo, new CalendarEventPreferenceHelper(entry));
            }
        }
    }

    public void setCalendarServiceCallback(CalendarService.CalendarServiceCallback calendarServiceCallback) {
        this.calendarServiceCallback = calendarServiceCallback;
    }

    /**
     * Called by the picker dialog in showUsersCalendars: calendarSelected before the choice is
     * stored, selectionCanceled after activeCalendar is cleared.
     */
    public interface CalendarServiceCallback {
        void calendarSelected(CalendarHelper selectedCalendar);

        void selectionCanceled();
    }

    /**
     * Run by removeAllEvents on its worker thread once deletion is done; setAllEvents uses it to
     * start event creation.
     */
    public interface CalendarTaskCallback {
        void taskFinished();
    }

}
