/*
 * Gives the app one user-chosen storage folder through the Storage Access Framework, as a
 * singleton. askForStorageAccess opens the system folder picker. manageOnActivityResult then takes
 * persistable read and write permission for the chosen tree and saves its URI string in the
 * private "storage" preferences. init must run first, since it loads that URI and the
 * ContentResolver. The DocumentFile helpers then find, create, write, read and delete files below
 * that root; I/O errors are logged and reported as false or null.
 */
package de.norlerex.dev.wfc.services;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.bugfender.sdk.Bugfender;

import de.norlerex.dev.wfc.WFC;
import de.norlerex.dev.wfc.other.WfcApplicationKt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Objects;

public class ScopedStorageUtil {

    private static final ScopedStorageUtil instance = new ScopedStorageUtil();
    /**
     * Set by init; every preference read and write below goes through it.
     */
    private SharedPreferences sharedPreferences;
    private ContentResolver contentResolver;
    /**
     * Cached root URI, filled by init and storeStorageAccessUri; getTreeUri throws while it is
     * null.
     */
    private Uri treeUri;
    /* Key to store the uri in shared prefs to access the storage. */
    private static final String SHARED_PREFS_KEY = "uri";
    /** Name of the shared preferences. */
    private static final String SHARED_PREFERENCES_NAME = "storage";

    public static ScopedStorageUtil getInstance() {
        return instance;
    }

    public void init(Context context) {
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        treeUri = loadUriIfAvailable();
        contentResolver = context.getContentResolver();
    }

    /**
     * Checks only that a URI string is stored, not whether the permission is still granted.
     */
    public boolean hasStorageAcces() {
        return sharedPreferences.getString(SHARED_PREFS_KEY, null) != null;
    }

    public void askForStorageAccess(Activity activity) {
        Intent pickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // REQUEST_SCOPED_STORAGE is the request code that manageOnActivityResult matches on.
        activity.startActivityForResult(pickerIntent, WFC.REQUEST_SCOPED_STORAGE);
    }

    /**
     * Meant to be forwarded from an Activity's onActivityResult; results with any other request
     * code are ignored.
     */
    public void manageOnActivityResult(int requestCode, int resultCode, @Nullable Intent data, Context context) {

        if (resultCode == Activity.RESULT_OK && requestCode == WFC.REQUEST_SCOPED_STORAGE && data != null) {
            Uri uri = null;
            if (data != null) {
                uri = data.getData();
            }

            if (uri != null) {
                // A persistable grant keeps access to the tree across app restarts.
                context.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                storeStorageAccessUri(uri);
            } else {
                // Fehlermeldung
                Toast.makeText(context, "Fehler beim Versuch Zugriff auf den Speicher zu erlangen. Uri ist verfügbar.", Toast.LENGTH_LONG).show();
                Bugfender.w(WfcApplicationKt.getTAG(this), "ScopedStorageUtil#manageOnActivityResult - Result ok but URI is null");
            }
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == WFC.REQUEST_SCOPED_STORAGE) {
            // Fehlermeldung
            Toast.makeText(context, "Fehler beim Versuch Zugriff auf den Speicher zu erlangen.", Toast.LENGTH_LONG).show();
            Bugfender.w(WfcApplicationKt.getTAG(this), "ScopedStorageUtil#manageOnActivityResult - Result canceled");
        }
    }

    /**
     * apply writes asynchronously, so treeUri is also updated right away for immediate use through
     * getTreeUri.
     */
    private void storeStorageAccessUri(Uri uri) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(SHARED_PREFS_KEY, uri.toString());
        edit.apply();

        this.treeUri = uri;
    }

    /**
     * Parses the stored string on each call instead of using treeUri, and throws
     * IllegalStateException when none is stored.
     */
    public Uri getUriForStorageAccess() throws IllegalStateException {

        if (hasStorageAcces()) {
            return Uri.parse(sharedPreferences.getString(SHARED_PREFS_KEY, ""));
        } else {
            throw new IllegalStateException("No storage access available");
        }
    }

    private Uri loadUriIfAvailable() {

        if (hasStorageAcces()) {
            return Uri.parse(sharedPreferences.getString(SHARED_PREFS_KEY, ""));
        } else {
            return null;
        }
    }

    /**
     * Throws IllegalStateException through getTreeUri when no folder has been chosen.
     */
    public DocumentFile getDocumentFile(Context context) {
        return DocumentFile.fromTreeUri(context, getTreeUri());
    }

    /**
     * A null documentFile means the search runs in the root folder; the result is null when no
     * file has that name.
     */
    @Nullable
    public DocumentFile findDocumentFile(Context context, String fileName, DocumentFile documentFile) {

        if (documentFile == null) {
            return getDocumentFile(context).findFile(fileName);
        } else {
            return documentFile.findFile(fileName);
        }
    }

    /**
     * Mode "wt" truncates the file, so the content replaces any earlier text. A null output stream
     * makes requireNonNull throw NullPointerException to the caller; only IOException returns
     * false.
     */
    public boolean writeToFile(DocumentFile file, String content) {

        try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(
                Objects.requireNonNull(contentResolver.openOutputStream(file.getUri(), "wt"))
        ))) {
            bufferedWriter.write(content);
            bufferedWriter.flush();
            return true;
        } catch (IOException e) {
            Bugfender.e(WfcApplicationKt.getTAG(this), "ScopedStorageUtil#writeToFile, ex=" + e);
            return false;
        }
    }

    /**
     * An empty file yields "", and an IOException yields null.
     */
    @Nullable
    public String readFromFile(DocumentFile file) {

        // readLine strips line endings; the lines are joined with "\n" again, so "a\nb" reads back
        // as written (a final line break is not kept).
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                Objects.requireNonNull(contentResolver.openInputStream(file.getUri()))
        ))) {

            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // Starting with an empty separator keeps a newline from appearing before the first
            // line.
            String separator = "";
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(separator).append(line);
                separator = "\n";
            }

            return stringBuilder.toString();
        } catch (IOException e) {
            Bugfender.e(WfcApplicationKt.getTAG(this), "ScopedStorageUtil#readFromFile, ex=" + e);
            return null;
        }
    }

    private Uri getTreeUri() {

        if (treeUri == null) {
            throw new IllegalStateException("Uri is no available. Pleas grant storage permission first.");
        }

        return treeUri;
    }

    public DocumentFile createFolder(DocumentFile documentFile, String folderName) {
        return documentFile.createDirectory(folderName);
    }

    public DocumentFile createFile(DocumentFile documentFile, @Nullable String mimeType, String fileName) {
        return documentFile.createFile(mimeType == null ? "*/*" : mimeType, fileName);
    }

    /**
     * Tries to delete every direct child of the root folder and keeps going after a failure. It
     * returns false if any delete failed, and true for an empty folder.
     */
    public boolean deleteAllFromRootFolder(Context context) {

        boolean r = true;
        for (DocumentFile file : getDocumentFile(context).listFiles()) {
            if (!file.delete()) {
                r = false;
            }
        }

        return r;
    }
}
