/*
 * Persists licence information as Gson JSON under the key "licences" in a private
 * SharedPreferences file. It answers whether a given Licences value is granted and can show an
 * error dialog when it is not.
 */
package de.norlerex.dev.wfc.services

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import com.bugfender.sdk.Bugfender
import com.google.gson.Gson
import de.norlerex.dev.wfc.model.LicenceInformation
import de.norlerex.dev.wfc.other.getTAG

object Licencer {
    /**
     * Name of the SharedPreferences file; storeLicence and loadLicence must use the same one.
     */
    const val LICENCER = "licence_information"

    fun storeLicence(context: Context, licenceInformation: LicenceInformation) {
        val prefs = context.getSharedPreferences(LICENCER, Context.MODE_PRIVATE)
        prefs.edit {
            putString("licences", Gson().toJson(licenceInformation))
        }
    }

    /**
     * With nothing stored, returns a record with checking disabled and no licences, which
     * hasLicence treats as licensed.
     */
    fun loadLicence(context: Context): LicenceInformation {
        val prefs = context.getSharedPreferences(LICENCER, Context.MODE_PRIVATE)

        val licenceJson = prefs.getString("licences", null)

        return if (licenceJson == null) {
            LicenceInformation(false, emptyList())
        } else {
            Gson().fromJson(licenceJson, LicenceInformation::class.java)
        }
    }

    fun hasLicence(context: Context, licence: Licences): Boolean {
        val licenceInformation = loadLicence(context)
        // When checkEnabled is false every licence is granted. Otherwise at least one entry must
        // match; for AUFGABE that means any entry whose isAufgabeLicence is true. A null licences
        // list gives null == true, so false.
        return if (licenceInformation.checkEnabled) {
            licenceInformation.licences?.any{
                when(licence) {
                    Licences.OPTO -> it.isPluginLicence()
                    Licences.AUFGABE -> it.isAufgabeLicence()
                }
            } == true
        } else {
            true
        }
    }

    /**
     * Shows the dialog and logs a warning only when the licence is missing; the result is returned
     * either way, so the caller decides whether to stop.
     */
    fun hasLicenceAndShowErrorOnMissing(activity: Activity, licences: Licences): Boolean {
        val hasLicence = hasLicence(activity, licences)
        if (!hasLicence) {
            AlertDialog.Builder(activity).setTitle("Lizenzfehler")
                .setMessage("Für diese Funktion fehlt die notwendige Lizenz. Bitte wenden Sie sich ggf. an Ihren Vorgesetzten oder den Support.\nLizenz: ${licences.name}")
                .show()
            Bugfender.w(getTAG(), "Lizenz nicht vorhanden für ${licences.name}")
        }
        return hasLicence
    }
}
