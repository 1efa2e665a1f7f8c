/*
 * Builds and shows a dialog whose title carries the installed version name and whose body is the
 * changelog string rendered from HTML.
 */
package de.norlerex.dev.wfc.kotlin

import android.app.Activity
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import de.norlerex.R

/**
 * Shows the installed version and its change notes (string resource "changelog", simple HTML).
 */
object ChangelogDialog {

    fun showChangelogDialog(activity: Activity) {
        // If the package info cannot be found or versionName is null, the title gets an empty
        // version.
        val version = try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }

        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.changelog_title, version))
            .setMessage(HtmlCompat.fromHtml(activity.getString(R.string.changelog), HtmlCompat.FROM_HTML_MODE_LEGACY))
            .setPositiveButton(R.string.ok, null)
            .show()
    }
}
