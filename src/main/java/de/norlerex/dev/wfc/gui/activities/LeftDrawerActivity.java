/*
 * Provides a base activity that builds a left navigation drawer and routes platform callbacks for
 * permissions, activity results, search intents, sync time and order filters to the rest of the
 * app. The drawer has a header with the user name, the last sync time, a logout button and a
 * flashlight button, plus menu entries. initMenu must run after a layout holding the drawer and
 * navigation views is set, because it looks them up by id and fills the fields the other handlers
 * use. takePicture and pickFile store a callback in a field, and onActivityResult uses that
 * callback when the camera or picker returns. checkPermission either reports an existing grant,
 * shows a dialog that leads to the settings, or requests the permission and queues a listener that
 * onRequestPermissionsResult later notifies.
 */
package de.norlerex.dev.wfc.gui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bugfender.sdk.Bugfender;
import com.google.android.material.navigation.NavigationView;

import de.norlerex.R;
import de.norlerex.dev.wfc.WFC;
import de.norlerex.dev.wfc.enums.DocumentType;
import de.norlerex.dev.wfc.gui.dialogs.DeviceListDialog;
import de.norlerex.dev.wfc.gui.dialogs.FreeOrderTaskDialogFragment;
import de.norlerex.dev.wfc.gui.dialogs.ImprintDialog;
import de.norlerex.dev.wfc.gui.listeners.onclick.LogoutOnClickListener;
import de.norlerex.dev.wfc.gui.listeners.other.LeftActionBarDrawerToggle;
import de.norlerex.dev.wfc.intents.AppSettingsIntent;
import de.norlerex.dev.wfc.intents.PickFileIntent;
import de.norlerex.dev.wfc.intents.PrivacyIntent;
import de.norlerex.dev.wfc.interfaces.callbacks.FilePickedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.FilterChangedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.ImageCapturedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.PermissionRequestResultCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.SyncTimestampChangedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.VersionCheckerSetter;
import de.norlerex.dev.wfc.interfaces.callbacks.VoiceSearchCallback;
import de.norlerex.dev.wfc.kotlin.ChangelogDialog;
import de.norlerex.dev.wfc.managers.CameraManager;
import de.norlerex.dev.wfc.managers.NewFlashlightService;
import de.norlerex.dev.wfc.model.persistance.ImageData;
import de.norlerex.dev.wfc.other.PermissionRequestResultListner;
import de.norlerex.dev.wfc.other.VersionChecker;
import de.norlerex.dev.wfc.other.WfcApplicationKt;
import de.norlerex.dev.wfc.services.CalendarService;
import de.norlerex.dev.wfc.services.DatabaseService;
import de.norlerex.dev.wfc.services.ImageDataService;
import de.norlerex.dev.wfc.services.Licencer;
import de.norlerex.dev.wfc.services.Licences;
import de.norlerex.dev.wfc.services.LoginService;
import de.norlerex.dev.wfc.services.MessageServiceV2Kt;
import de.norlerex.dev.wfc.services.OrderService;
import de.norlerex.dev.wfc.services.printer.PrinterService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself with the order service for sync timestamps and with the order adapter for
 * filter changes, so those objects call back into this instance.
 */
public class LeftDrawerActivity extends AppCompatActivity
                                implements SyncTimestampChangedCallback,
                                           NavigationView.OnNavigationItemSelectedListener,
                                           FilterChangedCallback, VersionCheckerSetter {

    /**
     * Null until initMenu runs; onNavigationItemSelected closes it after every drawer selection.
     */
    protected DrawerLayout                                drawerLayout;
    /**
     * onOptionsItemSelected offers every action bar item to this toggle first, so the home button
     * opens and closes the drawer.
     */
    private ActionBarDrawerToggle                         actionBarDrawerToggle;
    /**
     * Set only in onCreateOptionsMenu; onFilterChanged checks it for null because filter changes
     * can arrive before the menu exists.
     */
    private Menu                                          menu;
    /**
     * Assigned in initMenu before the first onSyncTimestampChanged call, which writes to it.
     */
    private TextView tvSync;
    private ImageButton                                   btnFlashLight;

    /**
     * Each of these callbacks holds only the most recent caller's callback; a new request replaces
     * the earlier one.
     */
    private FilePickedCallback filePickedCallback;
    private ImageCapturedCallback imageCapturedCallback;
    private VoiceSearchCallback voiceSearchCallback;

    /**
     * Kept between starting the capture and handling its result, because onImageCapturingFinished
     * reads the image data from the same instance.
     */
    private CameraManager cameraManager;
    /**
     * Kept so onFilePickingFinished can copy the picked file through the same picker that started
     * the request.
     */
    private PickFileIntent pickFileIntent;
    /**
     * Filled by checkPermission when a callback is given and by setVersionChecker; the default
     * branch of onRequestPermissionsResult matches entries by permission name.
     */
    private final List<PermissionRequestResultListner> permissionRequestResultListeners = new ArrayList<>();

    public void initMenu() {

        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.navigation);
        // getHeaderView(0) below reads the first header, which is where the user name, sync label
        // and buttons are looked up.
        navigationView.inflateHeaderView(R.layout.drawer_left_header_wfc);
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);

        final ActionBar actionBar = getSupportActionBar();
        // Prefers the name of the current login and falls back to the decrypted stored user name;
        // if both are null, the header keeps the text from its layout.
        if (LoginService.getInstance().getLoginSafe(this) != null) {
            TextView tvUsername = headerView.findViewById(R.id.tv_drawer_header_username);
            tvUsername.setText(LoginService.getInstance().getLoginSafe(this).getUsername());
        } else if (LoginService.getInstance().getDecryptedUsername() != null) {
            TextView tvUsername = headerView.findViewById(R.id.tv_drawer_header_username);
            tvUsername.setText(LoginService.getInstance().getDecryptedUsername());
        }

        tvSync = headerView.findViewById(R.id.textView_header_sync);
        // Registers for later changes, then shows the current value right away so the label is
        // filled without waiting for the next sync.
        OrderService.getInstance().setSyncTimestampChangedCallback(this);
        onSyncTimestampChanged(OrderService.getInstance().getLastSync(this));

        View btnLogout = headerView.findViewById(R.id.btn_drawer_logout);
        btnLogout.setOnClickListener(new LogoutOnClickListener(this));
        btnFlashLight  = headerView.findViewById(R.id.btn_drawer_flash_light);
        btnFlashLight.setOnClickListener(clickedView -> {
            toggleFlashLight();
        });

        // The app's short name serves as both the open and the close description of the drawer
        // toggle.
        actionBarDrawerToggle = new LeftActionBarDrawerToggle(this, drawerLayout, actionBar, R.string.app_name_short, R.string.app_name_short);
        drawerLayout.setDrawerListener(actionBarDrawerToggle);

        actionBar.setTitle(R.string.app_name_short);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // With no order adapter, LaunchActivity is started; the rest of this setup still runs in
        // this activity. Otherwise this activity is registered for filter changes.
        if (OrderService.getInstance().getOrderAdapter()==null) {
            Intent intent = new Intent(this, LaunchActivity.class);
            startActivity(intent);
        } else {
            OrderService.getInstance().getOrderAdapter().registerFilterChangedCallback(this);
        }

        Menu drawerMenu = navigationView.getMenu();
        MenuItem drawerFreeOrderTask = drawerMenu.findItem(R.id.drawer_free_order_task);
        // Returning true consumes the click, so onNavigationItemSelected is not called for this
        // item and does not close the drawer. The licence check shows its own error when the
        // licence is missing, so nothing else is needed here.
        drawerFreeOrderTask.setOnMenuItemClickListener(menuItem -> {
            if (Licencer.INSTANCE.hasLicenceAndShowErrorOnMissing(this, Licences.AUFGABE)) {
                FreeOrderTaskDialogFragment dialogFragment = new FreeOrderTaskDialogFragment(null, this, new ArrayList<>(), null);
                dialogFragment.show(getSupportFragmentManager(), "FreeOrderTaskDialogFragment");
            }
            return true;
        });

        MenuItem drawerFeedback = drawerMenu.findItem(R.id.drawer_feedback);
        drawerFeedback.setOnMenuItemClickListener(menuItem -> {
            // Opens the feedback screen of the logging library with fixed German texts for the
            // title, hint, field labels and send button.
            startActivity(Bugfender.getUserFeedbackActivityIntent(
                    this,
                    "WFM 2.0 Feedback",
                    "Wir freuen uns über Erfahrungen und mögliche Verbesserungen in der App. " +
                            "Vielen Dank!",
                    "Titel",
                    "Details",
                    "Senden"
                    )
            );
            return true;
        });

        MenuItem drawerPrivacy = drawerMenu.findItem(R.id.drawer_datenschutz);
        drawerPrivacy.setOnMenuItemClickListener(menuItem -> {
            startActivity(new PrivacyIntent(this));
            return true;
        });

        MenuItem drawerImprint = drawerMenu.findItem(R.id.drawer_impressum);
        drawerImprint.setOnMenuItemClickListener(menuItem -> {
            new ImprintDialog(this).show();
            return true;
        });

        MenuItem drawerStock = drawerMenu.findItem(R.id.drawer_stock);
        // Made visible here whatever the menu resource sets as its default; the changelog entry
        // below is handled the same way.
        drawerStock.setVisible(true);
        drawerStock.setOnMenuItemClickListener(menuItem -> {
            Intent stockIntent = new Intent(this, StockLocationActivity.class);
            startActivity(stockIntent);
            return true;
        });

        MenuItem changelog = drawerMenu.findItem(R.id.drawer_changelog);
        changelog.setVisible(true);
        changelog.setOnMenuItemClickListener(menuItem -> {
            ChangelogDialog.INSTANCE.showChangelogDialog(this);
            return true;
        });

        // Replaces the up arrow with the menu icon, so the home button looks like a drawer opener.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_left_white_24dp);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Only clicks that the per-item listeners set in initMenu did not consume reach this
        // method.
        switch(menuItem.getItemId()) {
            case R.id.drawer_assignments:
                // The class must match exactly, so an OrdersActivity subclass would still start a
                // new OrdersActivity.
                if (!this.getClass().equals(OrdersActivity.class)) {
                    Intent intent = new Intent(this, OrdersActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.drawer_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.drawer_device_list:
                // After the dialog opens, control falls into the empty default branch and then the
                // drawer closes.
                new DeviceListDialog(this).show();
            default:
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the toggle handles the item, for example a tap on the home icon, the superclass
        // never sees it.
        if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Yellow marks the light as on and white as off. Any exception, such as a null button before
     * initMenu has run, is logged at info level and not passed on.
     */
    public void setFlashLightIcon(boolean isLightOn) {
        try {
            if (isLightOn) {
                btnFlashLight.setImageResource(R.drawable.ic_lightbulb_outline_yellow_48dp);
            } else {
                btnFlashLight.setImageResource(R.drawable.ic_lightbulb_outline_white_48dp);
            }
        } catch (Exception ex) {
            Bugfender.i(WfcApplicationKt.getTAG(this),"LeftDrawerActivity#setFlashlightIcon " + "\nEX=" + ex);
        }
    }

    public void toggleFlashLight() {
        // The torch state changes only when the camera permission is already granted. Otherwise
        // checkPermission asks for it or shows the settings dialog, and the user has to tap again
        // after granting.
        if (checkPermission(Manifest.permission.CAMERA, R.string.missing_flash_light_permission)) {
            NewFlashlightService.INSTANCE.switchTorchState(this);
        }
    }

    private void goToAppSettings() {
        startActivity(new AppSettingsIntent(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // For REQUEST_CALENDAR, the first denied permission ends handling. The user sees a toast when a
            // rationale may still be shown, and the settings dialog when the system will no longer
            // ask. The calendar list opens only when every permission was granted.
            case WFC.REQUEST_CALENDAR: {
                // grantResults[i] is the result for permissions[i].
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        if (shouldShowRequestPermissionRationale(permissions[i])) {
                            Toast.makeText(this, "Um die Kalendersynchronisation zu nutzten, müssen Sie die benötigten Berechtigungen erlauben!", Toast.LENGTH_LONG).show();
                        } else {
                            MessageServiceV2Kt.showDialog(this, this, null, "Kalender nicht zugelassen", "Die Kalendersynchronisation benötigt die Berechtigung auf den Kalenderzugriff. Erteilen Sie in den Einstellungen die Berechtigung für den Kalender");
                        }
                        return;
                    }
                }
                CalendarService.getInstance().showUsersCalendars(this);
                break;
            }
            // REQUEST_CALENDAR_SET, _SYNC and _REMINDER show the settings dialog once for the first denial and then stop the
            // loop. A grant takes no further action here.
            case WFC.REQUEST_CALENDAR_SET:
            case WFC.REQUEST_CALENDAR_SYNC:
            case WFC.REQUEST_CALENDAR_REMINDER: {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        MessageServiceV2Kt.showDialog(this, this, null, "Kalender nicht zugelassen", "Die Kalendersynchronisation benötigt die Berechtigung auf den Kalenderzugriff. Erteilen Sie in den Einstellungen die Berechtigung für den Kalender.");
                        break;
                    }
                }
                break;
            }
            default: {
                // Requests made by checkPermission use request code 0 and end up here. Each result
                // is checked against every listener, so two listeners registered for CAMERA both
                // receive onPermissionDenied when it is refused.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    for (PermissionRequestResultListner permissionRequestResultListener : permissionRequestResultListeners) {
                        if (permission.equals(permissionRequestResultListener.getPermission())) {
                            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                                permissionRequestResultListener.getPermissionRequestResultCallback().onPermissionGranted();
                            } else {
                                permissionRequestResultListener.getPermissionRequestResultCallback().onPermissionDenied();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The callback is stored before the permission check, so a call without the camera permission
     * still replaces the earlier callback. An IOException shows an error dialog without notifying
     * the callback; a successful start is finished in onImageCapturingFinished.
     */
    public void takePicture(String orderId, String tempDocId, DocumentType documentType, ImageCapturedCallback imageCapturedCallback) {
        this.imageCapturedCallback = imageCapturedCallback;
        if (checkPermission(Manifest.permission.CAMERA, R.string.missing_camera_permission)) {
            cameraManager = new CameraManager(this);
            try {
                cameraManager.takePicture("-1", orderId, 0, 0, 0, tempDocId, documentType);
            } catch (IOException e) {
                MessageServiceV2Kt.showDialog(this, this, R.string.error, R.string.image_capture_errror);
            }
        }
    }

    /**
     * Unlike takePicture, this stores the callback only when the permission is granted. The flag
     * chooses an image-only picker or a general file picker, and REQUEST_PICK_FILE sends the
     * result to onFilePickingFinished.
     */
    public void pickFile(String orderId, String tempDocId, DocumentType documentType, FilePickedCallback filePickedCallback, boolean forImages) {
        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.missing_write_external_storage_permission)) {
            if (forImages) {
                pickFileIntent = PickFileIntent.getFilePickerForImages("0", orderId, 0, 0, 0, tempDocId, documentType, this);
            } else {
                pickFileIntent = PickFileIntent.getFilePickerForFiles("0", orderId, 0, 0, 0, tempDocId, documentType, this);
            }
            this.filePickedCallback = filePickedCallback;
            startActivityForResult(pickFileIntent, WFC.REQUEST_PICK_FILE);
        }
    }

    /**
     * Without a callback, no listener is queued, so the caller learns about a later grant only by
     * calling again.
     */
    public boolean checkPermission(String permission, int message) {
        return checkPermission(permission, message, null);
    }

    /**
     * Returns true only when the permission is already granted. A false result does not mean
     * refusal, because a request may still be pending. When a rationale should be shown, only the
     * dialog appears: its settings button opens the app settings, no request is made and no
     * callback is stored. In the other case the permission is requested with code 0 and the
     * callback, if any, is queued.
     */
    public boolean checkPermission(String permission, int message, PermissionRequestResultCallback callback) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                MessageServiceV2Kt.showDialog(this, this, R.string.missing_permission, message, false, R.string.cont, R.string.settings, null, (dialog, which) -> {
                    goToAppSettings();
                    return null;
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, 0);
                if (callback != null) {
                    permissionRequestResultListeners.add(new PermissionRequestResultListner(permission, callback));
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case WFC.REQUEST_IMAGE_CAPTURE: {
                onImageCapturingFinished(resultCode);
                break;
            }
            case WFC.REQUEST_PICK_FILE: {
                onFilePickingFinished(resultCode, data);
                break;
            }
            // these results are not handled here
            case WFC.REQUEST_PICK_IMAGE:
            // These two requests are answered elsewhere, so they stop here and never reach the
            // printer handler in the default branch.
            case WFC.REQUEST_BARCODE_SCAN: {
                break;
            }
            default: {
                // Every request code not listed above goes to the printer service.
                PrinterService.handleActivityResult(PrinterService.getPrinterService(), requestCode, resultCode, data, true, true, this);
            }
        }
    }

    /**
     * A result other than RESULT_OK does nothing, and the callback is not notified. On success the
     * file size is read from the SIZE column of the returned URI and passed on to the copy.
     */
    private void onFilePickingFinished(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Cursor returnCursor = null;
            try {
                Uri returnUri = data.getData();
                String[] columns = {OpenableColumns.SIZE};
                returnCursor = getContentResolver().query(returnUri, columns, null, null, null);
                // If the query returns null or an empty cursor, the following calls throw, and the
                // catch block shows the error and reports the failure.
                returnCursor.moveToFirst();
                long fileSize = returnCursor.getLong(returnCursor.getColumnIndex(columns[0]));
                ImageData imageData = pickFileIntent.copyFile(this, data.getData(), fileSize);
                // A null copy result counts as a failure: the error dialog is shown and
                // onPickingFailed is called, but nothing is stored.
                if (imageData != null) {
                    ImageDataService.getInstance().insert(imageData);
                    if (filePickedCallback != null) {
                        filePickedCallback.onFilePicked(imageData);
                    }
                } else {
                    MessageServiceV2Kt.showDialog(this, this, R.string.error, R.string.copy_file_error);
                    if (filePickedCallback != null) {
                        filePickedCallback.onPickingFailed();
                    }
                }
            } catch (Exception ex) {
                MessageServiceV2Kt.showDialog(this, this, R.string.error, "Fehler beim Kopieren der Datei. Fehler: " + ex.getMessage());
                Bugfender.e(WfcApplicationKt.getTAG(this), Log.getStackTraceString(ex));
                if (filePickedCallback != null) {
                    filePickedCallback.onPickingFailed();
                }
            } finally {
                // The cursor is closed on every path, and an error while closing is ignored so it
                // cannot hide the outcome above.
                if (returnCursor != null) {
                    try {
                        returnCursor.close();
                    } catch (Exception ex) {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * Depends on cameraManager having been set by takePicture. On RESULT_OK the image data is
     * read, stored and passed to the callback. Any other result clears the camera manager and
     * reports failure.
     */
    private void onImageCapturingFinished(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                ImageData imageData = cameraManager.getImageData(getApplicationContext());
                ImageDataService.getInstance().insert(imageData);
                if (imageCapturedCallback != null) {
                    imageCapturedCallback.onImageCaptureSuccess(imageData);
                }
            } catch (Exception ex) {
                MessageServiceV2Kt.showDialog(this, this, R.string.error, R.string.image_capture_errror);
                if (imageCapturedCallback != null) {
                    imageCapturedCallback.onImageCaptureFailure();
                }
            }
        } else {
            if (cameraManager != null) {
                cameraManager.clear();
            }
            if (imageCapturedCallback != null) {
                imageCapturedCallback.onImageCaptureFailure();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this one instead of the
        // intent that created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Handles only ACTION_SEARCH. Other actions are ignored.
     */
    public void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The authority and mode must match the suggestion provider's setup, or the saved
            // queries will not appear as suggestions.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, "de.norlerex.SearchSuggestionProvider", 1);
            suggestions.saveRecentQuery(query, null);
            if (voiceSearchCallback != null) {
                voiceSearchCallback.onVoiceSearch(query);
            }
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Starts search with no initial query and an empty app-data bundle, using local rather
        // than global search. Returning true reports that search was launched.
        startSearch(null, false, new Bundle(), false);
        return true;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onSyncTimestampChanged(long newTimestamp) {
        // Zero or negative timestamps show the no-sync text.
        if (newTimestamp>0L) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
            // DateFormat.format accepts a Number, so the long value is read as epoch milliseconds.
            tvSync.setText(formatter.format(newTimestamp));
        } else {
            tvSync.setText(R.string.no_sync);
        }
    }

    @Override
    public void onFilterChanged(boolean hasFilters) {
        // Ignored until the options menu exists and contains the filter action.
        if (menu!=null && menu.findItem(R.id.action_filter)!=null) {
            if (hasFilters) {
                menu.findItem(R.id.action_filter).setIcon(R.drawable.ic_filter_list_accent_24dp);
            } else {
                menu.findItem(R.id.action_filter).setIcon(R.drawable.ic_filter_list_white_24dp);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.action_bar, menu);
        // Brings the icon up to date with filters set before the menu existed. For example, two
        // active filters give true and the accent icon.
        onFilterChanged(OrderService.getInstance().getOrderAdapter().getFilters().size()>0);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns null until onCreateOptionsMenu has run.
     */
    public Menu getMenu() {
        return this.menu;
    }

    /**
     * Receives the queries that handleIntent takes from search intents. A later call replaces the
     * earlier callback.
     */
    public void setVoiceSearchCallback(VoiceSearchCallback voiceSearchCallback) {
        this.voiceSearchCallback = voiceSearchCallback;
    }

    @Override
    public void setVersionChecker(VersionChecker versionChecker) {
        // The version checker is notified for WRITE_EXTERNAL_STORAGE results that reach the
        // default branch of onRequestPermissionsResult, whichever request produced them.
        permissionRequestResultListeners.add(new PermissionRequestResultListner(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                versionChecker));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs after super.onCreate, so code running after this method returns can rely on an
        // initialised DatabaseService.
        super.onCreate(savedInstanceState);
        DatabaseService.INSTANCE.init(this);
    }
}
