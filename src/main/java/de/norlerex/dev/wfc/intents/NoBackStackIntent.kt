/*
 * Intent that opens an activity in a fresh, cleared task.
 */
package de.norlerex.dev.wfc.intents

import android.content.Context
import android.content.Intent

/**
 * Starts [activityClass] as the only activity of a new task, so back does not return to the previous screens.
 */
class NoBackStackIntent(context: Context, activityClass: Class<*>) : Intent(context, activityClass) {
    init {
        // CLEAR_TASK takes effect only together with NEW_TASK.
        addFlags(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK)
    }
}
