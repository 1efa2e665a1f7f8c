/*
 * Backs the calendar content URIs with an in-memory SQLite database so the app's calendar code can
 * insert, query, update and delete calendars, events and reminders under Robolectric. Every call
 * takes its table from the first path segment. When a second segment is present, the call is
 * narrowed to that row id. onCreate must run first, because it creates the database and the three
 * tables the other methods use.
 */
package de.norlerex.jobs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the device's calendar provider (CalendarContract, authority "com.android.calendar") under
 * Robolectric: the tables calendars, events and reminders on an in-memory SQLite database.
 * content://com.android.calendar/TABLE[/ID].
 */
public class CalendarProviderStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Passing null opens a database with no file, so every provider instance starts empty and
        // nothing carries over between tests.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, calendar_displayName TEXT, ownerAccount TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, dtstart INTEGER, dtend INTEGER,"
                + " title TEXT, description TEXT, eventLocation TEXT, eventTimezone TEXT, eventEndTimezone TEXT)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** The row id of TABLE/ID joined to the given selection. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) return selection;
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        // db.insert returns -1 when no row was written, which reaches the caller as null;
        // otherwise the id is appended, so .../calendars with new id 1 becomes .../calendars/1.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
