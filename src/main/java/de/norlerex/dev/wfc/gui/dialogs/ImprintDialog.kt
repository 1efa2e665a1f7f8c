/*
 * Builds a plain dialog showing imprint details: the server address, the customer's catalog id and
 * a fixed version with build date, plus buttons that close it or open web pages. The constructor
 * wires every view and sets the content once. show() then displays the dialog and stretches its
 * window to full width. Both link buttons go through openWebsite, which hands the address to
 * whatever app handles a view intent.
 */
package de.norlerex.dev.wfc.gui.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TextView
import de.norlerex.R
import de.norlerex.dev.wfc.WFC
import de.norlerex.dev.wfc.gui.listeners.onclick.DialogCloseOnClickListener
import de.norlerex.dev.wfc.kotlin.showToastOnMainThread
import de.norlerex.dev.wfc.other.Utils
import de.norlerex.dev.wfc.services.LoginService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ImprintDialog(activity : Activity) {
    private val dialog = Dialog(activity)

    init {
        val view = View.inflate(activity, R.layout.dialog_imprint, null)
        val button = view.findViewById<View>(R.id.button_imprint_close)
        button.setOnClickListener(DialogCloseOnClickListener(dialog))

        view.findViewById<View>(R.id.btnLicence).setOnClickListener {
            var link = WFC.getRawServerUrl(activity) + "/docs/wfc_appv2_libraries.pdf"
            if (!link.startsWith("http://") && !link.startsWith("https://")) link = "https://$link"

            openWebsite(activity, link)
        }

        view.findViewById<View>(R.id.btnWebsite).setOnClickListener {
            val link = activity.getString(R.string.imprint_link_full)
            openWebsite(activity, link)
        }

        view.findViewById<TextView>(R.id.tv_url).apply {
            text = WFC.getRawServerUrl(activity)
        }

        view.findViewById<TextView>(R.id.tvCustomer).apply {
            // The customer is read once, when the dialog is built, so the shown id does not follow
            // later login changes.
            val customer = LoginService.getInstance().getLoginSafe(activity).customer
            text = "PC: ${customer.catId}"
        }

        view.findViewById<TextView>(R.id.tv_version).apply {
            text = view.context.getString(
                R.string.version_with_time,
                "24.4.377.1",
                SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(1731584253437L))
            )
        }

        dialog.setContentView(view)
    }

    fun show() {
        dialog.show()

        // Width is set after show(), once the window is in use. When the check yields null,
        // setLayout is skipped and the default size remains.
        Utils.checkForNullAndWarn(
            dialog.window,
            "DeviceListDialog#show",
            "Dialog konnte nicht korrekt geladen werden."
        )?.setLayout(MATCH_PARENT, WRAP_CONTENT)
    }

    private fun openWebsite(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)

        try {
            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            context.showToastOnMainThread("Fehler beim Laden der Seite.")
        }
    }
}
