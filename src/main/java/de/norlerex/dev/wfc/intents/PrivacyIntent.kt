/*
 * Intent that opens the privacy statement page in whatever app handles web links.
 */
package de.norlerex.dev.wfc.intents

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the privacy statement in the browser.
 */
class PrivacyIntent(context: Context) : Intent(ACTION_VIEW, Uri.parse(PRIVACY_URL)) {
    init {
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (context !is android.app.Activity) addFlags(FLAG_ACTIVITY_NEW_TASK)
    }

    companion object {
        /** The address of the privacy statement is not part of the sources; placeholder host like the other ones. */
        const val PRIVACY_URL = "https://privacy.example/datenschutz"
    }
}
