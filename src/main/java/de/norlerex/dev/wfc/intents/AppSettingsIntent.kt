package de.norlerex.dev.wfc.intents

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Opens the system settings page of this app (e.g. to grant a permission that was denied for good).
 */
class AppSettingsIntent(context: Context) :
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
