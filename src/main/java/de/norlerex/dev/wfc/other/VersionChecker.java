/*
 * Decides whether the app may continue, should offer an update or must block, by comparing a fixed
 * app version against the minimum and latest versions carried by a Service. check stores the
 * callback and then either calls onContinue at once or shows a dialog whose buttons call the
 * callback later. Which dialog appears depends on whether AppService's server URL is the
 * production one: production offers the Play Store, any other server gets a manual-update notice.
 * Opening the store or exiting also finishes the current activity.
 */
package de.norlerex.dev.wfc.other;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.bugfender.sdk.Bugfender;

import de.norlerex.R;
import de.norlerex.dev.wfc.interfaces.callbacks.PermissionRequestResultCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.VersionCheckCallback;
import de.norlerex.dev.wfc.model.Service;
import de.norlerex.dev.wfc.services.AppService;
import de.norlerex.dev.wfc.services.MessageServiceV2Kt;

public class VersionChecker implements PermissionRequestResultCallback {

    /**
     * Prefix of a Play Store URI; openPlayStore appends the package id.
     */
    private static final String LINK_MARKET = "market://details?id=";

    /**
     * Both defaults are "0", and every valid version compares >= 0, so a missing minimum or latest
     * version never blocks or prompts.
     */
    private static final String DEFAULT_MIN_VERSION = "0";

    private static final String DEFAULT_LATEST_VERSION = "0";

    /**
     * Set on each check call and read by the dialog button handlers, so a second check before a
     * dialog is answered sends those answers to the newer callback.
     */
    private VersionCheckCallback versionCheckCallback;

    private PermissionRequestResultCallback permissionRequestResultCallback;

    /**
     * Dotted numeric version, validated on construction.
     */
    static class Version implements Comparable<Version> {

        private final String value;

        public Version(String value) {
            if (value == null) {
                throw new IllegalArgumentException("Version darf nicht NULL sein.");
            }
            if (!value.matches("[0-9]+(\\.[0-9]+)*")) {
                throw new IllegalArgumentException("Version hat ungültiges Format");
            }
            this.value = value;
        }

        @Override
        public int compareTo(Version that) {
            String[] thisParts = this.getValue().split("\\.");
            String[] thatParts = that.getValue().split("\\.");
            int length = Math.max(thisParts.length, thatParts.length);
            for (int i = 0; i < length; i++) {
                int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
                int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;
                if (thisPart < thatPart)
                    return -1;
                if (thisPart > thatPart)
                    return 1;
            }
            return 0;
        }

        @Override
        public boolean equals(Object that) {
            if (this == that)
                return true;
            if (that == null)
                return false;
            if (this.getClass() != that.getClass())
                return false;
            return this.compareTo((Version) that) == 0;
        }

        public String getValue() {
            return value;
        }
    }

    public void check(Service service, VersionCheckCallback versionCheckCallback) {
        this.versionCheckCallback = versionCheckCallback;

        // Null bounds fall back to "0". A non-null string that fails Version's format check makes
        // the constructor throw IllegalArgumentException out of check.
        String minVersionString = service.getMinAppVersion() == null ? DEFAULT_MIN_VERSION : service.getMinAppVersion();
        String latestVersionString = service.getLatestAppVersion() != null ? service.getLatestAppVersion() : DEFAULT_LATEST_VERSION;
        Version version = new Version("24.4.377.1");
        Version latestVersion = new Version(latestVersionString);
        Version minVersion = new Version(minVersionString);
        Bugfender.i(WfcApplicationKt.getTAG(this),
                "Versionen der App = " + version.getValue() + "; neuste = " + latestVersion.getValue() + "; min = " + minVersion.getValue());

        if (version.compareTo(latestVersion) >= 0) {
            this.versionCheckCallback.onContinue();
        } else if (version.compareTo(minVersion) >= 0) {
            showLatestVersionDialog();
        } else {
            // onBlock is sent before the dialog appears; in production the dialog's buttons then
            // only open the store or exit, with no further callback.
            this.versionCheckCallback.onBlock();
            showMinVersionDialog();
        }
    }

    private void showLatestVersionDialog() {
        // Production servers get a choice: "update now" sends onBlock and opens the store, "later"
        // sends onContinue. Other servers get the QS notice.
        if (AppService.getInstance().getServerUrl().urlIsProduktiv()) {
            MessageServiceV2Kt.showDialog(this,
                    AppService.getInstance().getActivty(),
                    R.string.new_version_available_header,
                    R.string.new_version_available_message,
                    false,
                    R.string.update_now, R.string.update_later,
                    (dialogInterface, i) -> {
                        versionCheckCallback.onBlock();
                        openPlayStore();
                        // Returning null satisfies the result type of the Kotlin function
                        // parameter.
                        return null;
                    },
                    (dialogInterface, i) -> {
                        versionCheckCallback.onContinue();
                        return null;
                    }
            );
        } else {
            showQsUpdateDialog();
        }
    }

    private void showQsUpdateDialog() {
        // A single-button notice whose button lets the app continue.
        MessageServiceV2Kt.showDialogJ(
                this,
                AppService.getInstance().getActivty(),
                R.string.new_version_available_header,
                "Es ist eine neue QS-App-Version verfügbar. Bitte laden Sie diese aus dem Web herunter und aktualisieren Sie die App manuell.",
                false,
                (dialogInterface, i) -> {
                    versionCheckCallback.onContinue();
                    return null;
                }
        );
    }

    private void showMinVersionDialog() {
        // Outside production the QS notice is reused instead of the store dialog.
        if (AppService.getInstance().getServerUrl().urlIsProduktiv()) {
            showPlayStoreMinVersionDialog();
        } else {
            showQsUpdateDialog();
        }
    }

    private void showPlayStoreMinVersionDialog() {
        // Offers no way to continue: one button opens the store, the other sends the user to the
        // home screen.
        MessageServiceV2Kt.showDialog(this,
                AppService.getInstance().getActivty(),
                R.string.old_version_header,
                R.string.old_version_message_store,
                false,
                R.string.update_now, R.string.exit,
                (dialog, id) -> {
                    openPlayStore();
                    return null;
                },
                (dialog, id) -> {
                    closeApp();
                    return null;
                }
        );
    }

    private void openPlayStore() {
        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK_MARKET + "de.idesia.wfm"));
        // The context is then cast to Activity and finished, so getContext must return an Activity
        // or the cast throws.
        AppService.getInstance().getContext().startActivity(playStoreIntent);
        ((Activity) AppService.getInstance().getContext()).finish();
    }

    private void closeApp() {
        // Shows the home screen in a new task and then finishes the current activity. This moves
        // the app to the background rather than ending its process.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppService.getInstance().getContext().startActivity(intent);
        ((Activity) AppService.getInstance().getContext()).finish();
    }

    @Override
    public void onPermissionGranted() {
        // Forwards a permission result at most once and clears the stored callback, so a repeated
        // result is dropped.
        if (permissionRequestResultCallback != null) {
            permissionRequestResultCallback.onPermissionGranted();
            permissionRequestResultCallback = null;
        }
    }

    @Override
    public void onPermissionDenied() {
        // Same one-shot forwarding as onPermissionGranted.
        if (permissionRequestResultCallback != null) {
            permissionRequestResultCallback.onPermissionDenied();
            permissionRequestResultCallback = null;
        }
    }

}
