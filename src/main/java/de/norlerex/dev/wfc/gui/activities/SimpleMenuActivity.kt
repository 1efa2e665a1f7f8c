/*
 * Base activity for screens with a left navigation drawer; a subclass calls initMenu after its
 * layout, holding R.id.navigation and R.id.drawer_layout, is set. onCreate initialises
 * DatabaseService. initMenu fills the drawer header with the username, last sync time, a logout
 * button and a torch button, wires two menu items and hides or disables others. It also creates
 * the drawer toggle that onOptionsItemSelected relies on.
 */
package de.norlerex.dev.wfc.gui.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout

import com.bugfender.sdk.Bugfender
import com.google.android.material.navigation.NavigationView

import de.norlerex.R
import de.norlerex.dev.wfc.gui.dialogs.DeviceListDialog
import de.norlerex.dev.wfc.gui.listeners.other.LeftActionBarDrawerToggle
import de.norlerex.dev.wfc.managers.NewFlashlightService
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.services.DatabaseService
import de.norlerex.dev.wfc.services.LoginService
import de.norlerex.dev.wfc.services.OrderService

import java.text.SimpleDateFormat
import java.util.Locale

open class SimpleMenuActivity : AppCompatActivity() {

    /**
     * Assigned only inside initMenu when a NavigationView exists; any access before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var actionBarDrawerToggle: LeftActionBarDrawerToggle
    private lateinit var drawerLayout: DrawerLayout


    fun initMenu() {
        val navigationView = this.findViewById<NavigationView>(R.id.navigation)
        if (navigationView != null) {
            navigationView.inflateHeaderView(R.layout.drawer_left_header_wfc)

            // Returns true for every item, handled or not, so each tap counts as consumed.
            navigationView.setNavigationItemSelectedListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.drawer_device_list -> DeviceListDialog(this).show()
                    R.id.drawer_settings -> startActivity(Intent(this, SettingsActivity::class.java))
                }

                true
            }

            drawerLayout = this.findViewById(R.id.drawer_layout)

            val headerLayout = navigationView.getHeaderView(0)
            val tvDrawerHeaderUserName = headerLayout.findViewById<TextView>(R.id.tv_drawer_header_username)
            // getLoginSafe takes the context here, unlike the getInstance calls in PinActivity.
            tvDrawerHeaderUserName.text = LoginService.getInstance().getLoginSafe(this).username

            val tvSync = headerLayout.findViewById<TextView>(R.id.textView_header_sync)
            tvSync.text = getLastSyncAsBeautyText()

            val btnLogout = headerLayout.findViewById<View>(R.id.btn_drawer_logout)
            // This logout button never logs out; it only shows a toast asking to end or pause the
            // active order first.
            btnLogout.setOnClickListener {
                Toast.makeText(this, "Bitte beenden oder unterbrechen Sie erst den aktiven Auftrag.", Toast.LENGTH_LONG).show()
            }

            val btnDrawerFlashLight = headerLayout.findViewById<ImageButton>(R.id.btn_drawer_flash_light)
            btnDrawerFlashLight.setOnClickListener {
                NewFlashlightService.switchTorchState(this)
            }

            val supportActionBar = supportActionBar
            if (supportActionBar != null) {
                supportActionBar.setTitle(R.string.app_name_short)
                supportActionBar.setDisplayHomeAsUpEnabled(true)
                supportActionBar.setHomeButtonEnabled(true)
                supportActionBar.setHomeAsUpIndicator(R.drawable.ic_menu_left_white_24dp)
            }

            // The same short app name string is passed for both the open and the close
            // description.
            actionBarDrawerToggle = LeftActionBarDrawerToggle(this, drawerLayout, supportActionBar, R.string.app_name_short, R.string.app_name_short)
            drawerLayout.addDrawerListener(actionBarDrawerToggle)

            val menu = navigationView.menu
            // The free order task entry stays visible but disabled, while the imprint and privacy
            // entries are hidden.
            menu.findItem(R.id.drawer_free_order_task).isEnabled = false

            menu.findItem(R.id.drawer_impressum).isVisible = false

            menu.findItem(R.id.drawer_datenschutz).isVisible = false

        } else
            Bugfender.e(this.getTAG(), "Diese Activity hat keine NavigationView")
    }

    /**
     * A last sync above 0 is shown as day.month.year hours:minutes using German locale rules; 0 or
     * less shows the no_sync text.
     */
    private fun getLastSyncAsBeautyText(): String {
        val lastSyncInMillis = OrderService.getInstance().getLastSync(this)
        return if (lastSyncInMillis > 0) {
            SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(lastSyncInMillis)
        } else
            getString(R.string.no_sync)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Needs initMenu to have run; otherwise the lateinit toggle throws on the first options
        // item.
        if (actionBarDrawerToggle.onOptionsItemSelected(item))
            return true

        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The database is initialised right after super.onCreate, before a subclass's onCreate
        // code that follows its super call.
        DatabaseService.init(this)
    }
}
