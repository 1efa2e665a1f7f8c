package de.norlerex.dev.wfc.other

import de.norlerex.BuildConfig

/**
 * The app version as the PC backend expects it in its requests.
 */
object SimpleAppVersion {

    /** The version name of the app, e.g. "24.4.377.1". */
    fun versionForPcRequest(): String = BuildConfig.VERSION_NAME
}
