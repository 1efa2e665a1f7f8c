/*
 * Sends the user from app start to either the PIN screen or the login screen. onCreate and
 * onResume register this activity with AppService, then init asks AppService.init whether to go
 * on. When the answer is true, checkCredentialType picks the next screen from the saved preference
 * keys. A permission result, or a tap on either dialog button, runs init again. The error button
 * opens app settings and sets fromPermissionSettings, so the next onResume retries once.
 */
package de.norlerex.dev.wfc.gui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import de.norlerex.R
import de.norlerex.dev.wfc.intents.AppSettingsIntent
import de.norlerex.dev.wfc.intents.NoBackStackIntent
import de.norlerex.dev.wfc.interfaces.callbacks.DialogTwoButtonsCallback
import de.norlerex.dev.wfc.managers.SharedPrefsManager
import de.norlerex.dev.wfc.services.AppService
import de.norlerex.dev.wfc.services.LoginService

class LaunchActivity : AppCompatActivity(), DialogTwoButtonsCallback {

    /**
     * Set only by errorDialogCallback and cleared in onResume, so only the first resume after the
     * app settings screen re-runs init.
     */
    private var fromPermissionSettings = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The androidx splash screen has to be installed before super.onCreate.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        // The condition is always true, so the splash stays up until another activity replaces
        // this one.
        splashScreen.setKeepOnScreenCondition { true }
        AppService.getInstance().setContext(this)
        fromPermissionSettings = false
        init(false, false)
    }

    private fun init(isPermissionRequested: Boolean, fromError: Boolean) {
        // When fromError is true, AppService.init is skipped. Otherwise, if it returns false,
        // nothing happens until a permission result or dialog callback calls init again.
        if (fromError || AppService.getInstance().init(this, isPermissionRequested)) {
            checkCredentialType()
        }
    }

    private fun checkCredentialType() {
        val prefs = SharedPrefsManager(this)
        // All three keys are needed; if any one is missing, the login screen opens and
        // isLoginSaved is false.
        if (
            prefs.hasKey("password") &&
            prefs.hasKey("username") &&
            prefs.hasKey("logintype")
        ) {
            LoginService.getInstance().isLoginSaved = true
            val loginIntent = NoBackStackIntent(this, PinActivity::class.java)
            startActivity(loginIntent)
        } else {
            LoginService.getInstance().isLoginSaved = false
            val loginIntent = NoBackStackIntent(this, LoginActivity::class.java)
            startActivity(loginIntent)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs again with isPermissionRequested true, whatever the requestCode or grant results.
        init(true, false)
    }

    override fun errorDialogCallback() {
        startActivity(AppSettingsIntent(this))
        fromPermissionSettings = true
    }

    override fun successDialogCallback() {
        init(true, true)
    }

    override fun onResume() {
        super.onResume()
        AppService.getInstance().setContext(this)
        if (fromPermissionSettings) {
            // Cleared before init, so a later resume does not run init again.
            fromPermissionSettings = false
            init(false, false)
        }
    }
}
