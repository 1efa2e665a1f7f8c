/*
 * Takes a username, password and server choice, logs in, then offers to restore synced settings
 * before the PIN screen opens. btnLogin validates the fields, then setAndSaveUrl stores the chosen
 * server and re-initialises four services. Only after that does it call LoginService.login. The
 * login callback runs checkSettings on the IO dispatcher, and each of its branches ends in
 * onFinish, which opens PinActivity on the UI thread. Separately, a VersionChecker set through
 * setVersionChecker receives one WRITE_EXTERNAL_STORAGE permission result and is then dropped.
 */
package de.norlerex.dev.wfc.gui.activities

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.lifecycle.lifecycleScope
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.enums.ServerUrl
import de.norlerex.dev.wfc.intents.NoBackStackIntent
import de.norlerex.dev.wfc.interfaces.callbacks.VersionCheckerSetter
import de.norlerex.dev.wfc.other.ServerUrlAdapter
import de.norlerex.dev.wfc.other.VersionChecker
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.services.AppService
import de.norlerex.dev.wfc.services.CatalogService
import de.norlerex.dev.wfc.services.ImageService
import de.norlerex.dev.wfc.services.LoginService
import de.norlerex.dev.wfc.services.OrderService
import de.norlerex.dev.wfc.services.showDialog
import de.norlerex.dev.wfc.services.showErrorDialogJ
import de.norlerex.dev.wfc.settings.SettingsRepo
import de.norlerex.dev.wfc.settings.SettingsSyncManager
import de.norlerex.dev.wfc.settings.model.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotnexlib.ResultOf2
import kotlinx.serialization.json.Json

class LoginActivity : AppCompatActivity(), VersionCheckerSetter {

    private lateinit var editTextUsername: EditText
    private lateinit var editTextPassword: EditText
    private lateinit var buttonLogin: Button
    /**
     * Assigned only in onCreate when setContext returns true; initUrlSpinner and setAndSaveUrl
     * dereference it with !!.
     */
    private var spinner: AppCompatSpinner? = null

    private var versionChecker: VersionChecker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // If setContext returns false, no views are bound and the lateinit fields stay
        // uninitialised.
        if (AppService.getInstance().setContext(this)) {
            supportActionBar?.hide()
            buttonLogin = findViewById(R.id.button_login)
            editTextUsername = findViewById(R.id.et_username)
            editTextPassword = findViewById(R.id.et_password)
            spinner = findViewById(R.id.spUrl)
            val tvVersionCode: TextView = findViewById(R.id.tv_version)
            tvVersionCode.text = "${getString(R.string.version)} 24.4.377.1"
            buttonLogin.setOnClickListener {
                btnLogin()
            }
            initUrlSpinner()
        }
    }

    private fun validate(): Boolean {
        var valid = true
        // Both fields are checked before returning, so both errors can show at once. A username of
        // only spaces passes here and is trimmed to empty below.
        if (editTextUsername.text.isEmpty()) {
            editTextUsername.error = getString(R.string.missing_username)
            valid = false
        }
        if (editTextPassword.text.isEmpty()) {
            editTextPassword.error = getString(R.string.missing_password)
            valid = false
        }
        return valid
    }

    private fun btnLogin() {
        if (validate()) {
            // The server selection is saved and the services re-initialised before login is
            // called.
            setAndSaveUrl()
            // Characters at or below ' ' are trimmed from both ends of the username, e.g. "
            // bob\n" becomes "bob". The password is passed unchanged.
            LoginService.getInstance().login(
                editTextUsername.text.toString().trim { it <= ' ' },
                editTextPassword.text.toString(),
                this
            ) {
                // onFinish can run on the IO thread (failure, or a null wrapper) or on the main
                // thread (dialog clicks), so startActivity is wrapped in runOnUiThread.
                checkSettings {
                    runOnUiThread {
                        val loginIntent = NoBackStackIntent(this, PinActivity::class.java)
                        startActivity(loginIntent)
                    }
                }
            }
        }
    }

    private fun checkSettings(onFinish: () -> Unit) {
        // Launched in lifecycleScope, so the check is cancelled if the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            val access = ServerUrl.getSavedUrl(this@LoginActivity)

            // On failure it logs a warning and goes on. On success with a null value it goes
            // straight to onFinish. Otherwise the owner gets an auto-restore dialog and a
            // non-owner chooses between restoring and ignoring.
            when (val result = SettingsRepo.checkForSettings(access, this@LoginActivity)) {
                is ResultOf2.Failure -> {
                    Bugfender.w(this.getTAG(), "Einstellungen konnten nicht geprüft werden.")
                    onFinish()
                }
                is ResultOf2.Success -> {
                    val wrapper = result.value
                    wrapper?.let {
                        withContext(Dispatchers.Main) {
                            if (wrapper.owner) {
                                showErrorDialogJ(
                                    this@LoginActivity,
                                    title = "Einstellungen wiederherstellen",
                                    message = "Ihre synchronisierten Einstellungen werden nun automatisch geladen.",
                                    onPosClick = { _, _ ->
                                        SettingsSyncManager.restoreSettings(
                                            appSettings = Json.decodeFromString<AppSettings>(wrapper.settings),
                                            uuid = wrapper.uuid
                                        )
                                        Bugfender.d(this.getTAG(), "Einstellungen für Eigentümer übernommen")
                                        onFinish()
                                    }
                                )
                            } else {
                                showDialog(
                                    this@LoginActivity,
                                    title = "Einstellungen wiederherstellen",
                                    message = "Für diesen Account wurden Einstellungen gefunden. Sie sind nicht der Eigentümer dieser Einstellungen. Möchten Sie diese wiederherstellen?",
                                    posBtn = "Wiederherstellen",
                                    negBtn = "Ignorieren",
                                    onPosClick = { _, _ ->
                                        SettingsSyncManager.restoreSettings(
                                            appSettings = Json.decodeFromString<AppSettings>(wrapper.settings),
                                            uuid = wrapper.uuid
                                        )
                                        Bugfender.d(this.getTAG(), "Einstellungen für Teilhaber übernommen")
                                        onFinish()
                                    },
                                    onNegClick = { _, _ ->
                                        onFinish()
                                    }
                                )
                            }
                        }
                    } ?: onFinish()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AppService.getInstance().setContext(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permissions and results are paired by index. Only the WRITE_EXTERNAL_STORAGE entry is
        // forwarded, and the checker is then cleared, so later results never reach it. Other
        // permissions leave the checker in place.
        for (i in permissions.indices) {
            val permission = permissions[i]
            val grantResult = grantResults[i]

            this.versionChecker?.let { vc ->
                if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        vc.onPermissionGranted()
                    } else {
                        vc.onPermissionDenied()
                    }
                    this.versionChecker = null
                }
            }
        }
    }

    override fun setVersionChecker(versionChecker: VersionChecker) {
        this.versionChecker = versionChecker
    }

    fun ivChangePasswordVisibillity(imageView: View) {
        val ivPasswordVisibillity = imageView as ImageView
        // Equality holds only when inputType is exactly text plus password variation; that case
        // switches to plain text. Any other value, including plain text, switches back to masked.
        if (editTextPassword.inputType == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            editTextPassword.inputType = InputType.TYPE_CLASS_TEXT
            ivPasswordVisibillity.setImageResource(R.drawable.ic_visibility_off)
        } else {
            editTextPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            ivPasswordVisibillity.setImageResource(R.drawable.ic_remove_red_eye)
        }
    }

    private fun initUrlSpinner() {
        // Items must be ServerUrl, since setAndSaveUrl casts selectedItem to that type.
        val adapter = ServerUrlAdapter(this, R.layout.url_spinner_view, ServerUrl.getUrlsFiltered())
        spinner!!.adapter = adapter
    }

    private fun setAndSaveUrl() {
        // The chosen server is stored in the private "settings" preferences under "name" and
        // "url".
        val settings = getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        val selected = spinner!!.selectedItem as ServerUrl

        settings.putString("name", selected.shortName)
        settings.putString("url", selected.url)
        // commit writes synchronously, so the values are stored before the service init calls
        // below run.
        settings.commit()

        // All four services are re-initialised on every login attempt that passes validation.
        LoginService.getInstance().init(this)
        CatalogService.getInstance().init(this)
        OrderService.getInstance().init(this)
        ImageService.getInstance().init(this)
    }
}
