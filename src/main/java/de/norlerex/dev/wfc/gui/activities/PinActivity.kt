/*
 * Shows the PIN entry screen and turns an entered or biometrically decrypted PIN into a login,
 * then opens the orders screen. onCreate registers the activity with AppService, builds the
 * PinInput view and runs housekeeping: backup cleanup, crash-log device strings, a time zone
 * warning and removal of old orders. Every PIN, typed or decrypted, goes through pinCallback,
 * which may first show a fingerprint dialog and then calls continuePinLogin. A VersionChecker
 * handed in through setVersionChecker is told the result of one storage permission request.
 */
package de.norlerex.dev.wfc.gui.activities

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.bugfender.sdk.Bugfender

import de.norlerex.R
import de.norlerex.dev.wfc.gui.listeners.onclick.RemoveLoginOnClickListener
import de.norlerex.dev.wfc.gui.other.PinInput
import de.norlerex.dev.wfc.intents.NoBackStackIntent
import de.norlerex.dev.wfc.interfaces.callbacks.PinCallback
import de.norlerex.dev.wfc.interfaces.callbacks.VersionCheckerSetter
import de.norlerex.dev.wfc.kotlin.getHeapInfo
import de.norlerex.dev.wfc.kotlin.installedFromGooglePlay
import de.norlerex.dev.wfc.other.BiometricUtil
import de.norlerex.dev.wfc.other.DataBackup
import de.norlerex.dev.wfc.other.deleteOldAndFinishedOrders
import de.norlerex.dev.wfc.other.VersionChecker
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.services.AppService
import de.norlerex.dev.wfc.services.LoginService
import de.norlerex.dev.wfc.services.showDialog
import de.norlerex.dev.wfc.services.SettingsService

import kotnexlib.toGerman

class PinActivity : AppCompatActivity(), VersionCheckerSetter {

    /**
     * Built in onCreate; requestFirstPinAndShowKeyboard builds a new one only when this is still
     * null, and clears the container first.
     */
    private var pinInput: PinInput? = null
    /**
     * Set by setVersionChecker and cleared after the first WRITE_EXTERNAL_STORAGE result, so it
     * gets at most one grant or deny call.
     */
    private var versionChecker: VersionChecker? = null

    /**
     * A fingerprint dialog is shown only when isBiometricsAvailable returns 1, the hint setting is
     * on and fingerprint login is still off. The dialog gets the PIN and resumes the login from
     * its callback; in every other case the login goes on at once.
     */
    private val pinCallback = PinCallback { pin ->
        if (BiometricUtil.isBiometricsAvailable(this) == 1 && (SettingsService.getSettings().showFingerprintHint() && !SettingsService.getSettings().fingerprint)) {
            BiometricUtil.showFingerprintDialogForPinLogin(this, pin) {
                continuePinLogin(pin)
            }
        } else
            continuePinLogin(pin)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pin)

        // If AppService rejects the context, the activity closes before any view or housekeeping
        // setup runs.
        if (!AppService.getInstance().setContext(this)) {
            finish()
            return
        }

        supportActionBar?.hide()

        // Kept in the field so that requestFirstPinAndShowKeyboard reuses this view rather than
        // building a second one.
        val pinInput = PinInput(this, pinCallback)
        this.findViewById<FrameLayout>(R.id.pin_input_container).addView(pinInput)
        this.pinInput = pinInput

        findViewById<View>(R.id.btn_logout).setOnClickListener(RemoveLoginOnClickListener(this))

        // A failure in backup cleanup or the space check is only logged, so the PIN screen still
        // finishes setting up.
        try {
            // DataBackup
            DataBackup.deleteBackups(SettingsService.getSettings().backupTimes.days, this)
            DataBackup.checkSpaceAndShowMessage(this)
        } catch (ex: Exception) {
            Bugfender.e(this.getTAG(), "PinActivity#onCreate - Delete old Backups errror \nEX=${ex.message}")
        }

        // Either starts biometric decryption of the stored PIN or focuses the first PIN field.
        checkFingerprint()
        setLogData()
        checkTimeZoneAndWarn()

        deleteOldAndFinishedOrders()

        SettingsService.getSettings().experimentalFeatures

    }

    /**
     * Writes device strings for Bugfender. The "system" entry falls back to a fixed text when no
     * "url" preference is saved, and any Throwable from the heap query is swallowed, leaving
     * "heap" unset.
     */
    private fun setLogData() {
        Bugfender.setDeviceString("store", if (installedFromGooglePlay()) "Ja" else "Nein")
        Bugfender.setDeviceString("user", LoginService.getInstance().getDecryptedUsername())
        Bugfender.setDeviceString("system", getSharedPreferences("settings", MODE_PRIVATE).getString("url", "URL NOT SET - USING DEFAULT"))
        Bugfender.setDeviceString("ImageSyncWifiOnly", SettingsService.getSettings().isSyncImagesWithoutWiFi.toGerman())
        try {
            Bugfender.setDeviceString("heap", getHeapInfo().maxHeapSizeInMB.toString())
        } catch (ex: Throwable) {
        }
    }

    /**
     * With fingerprint login on, the decrypted PIN takes the same path as a typed one. The hint
     * condition is false then, so it goes straight to continuePinLogin. A null PIN shows the error
     * text in a dialog.
     */
    private fun checkFingerprint() {
        if (SettingsService.getSettings().fingerprint)
            BiometricUtil.decryptData(this) { pin: String?, error: String? ->
                if (pin != null)
                    pinCallback.pinCallback(pin)
                else
                    showDialog(this, this, R.string.error, error!!)
            }
        else {
            requestFirstPinAndShowKeyboard()
        }
    }

    private fun requestFirstPinAndShowKeyboard() {
        var pinInput = this.pinInput
        if (pinInput == null) {
            pinInput = PinInput(this, pinCallback)
            val container = this.findViewById<FrameLayout>(R.id.pin_input_container)
            container.removeAllViews()
            container.addView(pinInput)
            pinInput.getPin0().requestFocus()

            this.pinInput = pinInput
        } else
            pinInput.getPin0().requestFocus()
    }

    /**
     * With a saved login, the PIN is checked through login and the screen advances only from its
     * callback. Without one, the PIN is saved as the new login and the screen advances at once.
     */
    private fun continuePinLogin(pin: String) {
        if (LoginService.getInstance().isLoginSaved())
            LoginService.getInstance().login(pin, this) {
                hideSoftKeyboard()
                startOrderActivity()
            }
        else {
            LoginService.getInstance().saveLogin(pin, this)
            hideSoftKeyboard()
            startOrderActivity()
        }
    }

    private fun startOrderActivity() {
        // The intent carries caller="pin" as an extra for the orders screen.
        val intent = NoBackStackIntent(this@PinActivity, OrdersActivity::class.java)
        intent.putExtra("caller", "pin")
        startActivity(intent)
    }

    /**
     * The keyboard can only be hidden through the focused view's window token; with no focus or no
     * input service, a warning is logged.
     */
    fun hideSoftKeyboard() {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        val currentFocus = currentFocus

        if (inputMethodManager != null && currentFocus != null)
            inputMethodManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        else
            Bugfender.w(this.getTAG(), "PinActivity#hideSoftKeyboard - inputMethodManager or currentFocus ist null")
    }

    override fun onResume() {
        super.onResume()

        // Registers the context again on every resume; unlike onCreate, it ignores the return
        // value.
        AppService.getInstance().setContext(this)
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // permissions and grantResults are read by the same index.
        for (i in permissions.indices) {
            val permission = permissions[i]
            val grantResult = grantResults[i]

            if (versionChecker != null && permission == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                if (grantResult == PackageManager.PERMISSION_GRANTED)
                    versionChecker!!.onPermissionGranted()
                else
                    versionChecker!!.onPermissionDenied()
                versionChecker = null
            }
        }
    }

    override fun setVersionChecker(versionChecker: VersionChecker) {
        this.versionChecker = versionChecker
    }


    override fun onDestroy() {
        super.onDestroy()
        // Rewrites the device strings on teardown, so a username saved during this session is
        // logged too.
        setLogData()
    }

    /**
     * Compares the display names of the device's default zone and Europe/Berlin. The warning
     * appears unless they match or the "check" preference (default true) was set to false through
     * the "not show again" button.
     */
    private fun checkTimeZoneAndWarn() {
        val timeZoneshort = java.util.TimeZone.getDefault().displayName
        val timeZoneShouldBe = java.util.TimeZone.getTimeZone("Europe/Berlin").displayName
        val sp = getSharedPreferences("timezone", Context.MODE_PRIVATE)

        if (sp.getBoolean("check", true) && timeZoneshort != timeZoneShouldBe) {
            AlertDialog.Builder(this)
                    .setTitle("Falsche Zeitzone")
                    .setMessage("Die eingestellte Zeitzone (${timeZoneshort}) enspricht nicht der Zeitzone '${timeZoneShouldBe}'. Hierdurch können Daten falsch angezeigt oder übertragen werden.\nBitte ändern Sie diese ggfs. in den Einstellungen Ihres Gerätes.")
                    .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                    .setNegativeButton(R.string.not_show_again) { dialog, _ ->
                        sp.edit().putBoolean("check", false).apply()
                        dialog.dismiss()
                    }
                    .show()
        }
    }
}
