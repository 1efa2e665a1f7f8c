/*
 * Asks the Play app update service for update info. When an update is available and has been known
 * for at least one day, it starts an immediate update flow through an activity result launcher;
 * lookup failures are only logged.
 */
package de.norlerex.dev.wfc.kotlin

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.bugfender.sdk.Bugfender
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import de.norlerex.dev.wfc.gui.activities.PinActivity
import de.norlerex.dev.wfc.other.getTAG

fun PinActivity.checkForUpdates() {
    val appUpdateManager = AppUpdateManagerFactory.create(this)
    val appUpdateInfoTask = appUpdateManager.appUpdateInfo
    // registerForActivityResult must run before the activity is started, so this must be called
    // early; the result code is ignored.
    val onActivityResult: ActivityResultLauncher<IntentSenderRequest> = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()){ it.resultCode }
    val onSuccessListener: (AppUpdateInfo) -> Unit = {
        if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && (it.clientVersionStalenessDays() ?: -1 >= 1)) {
            val updateOptions: AppUpdateOptions = AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
            appUpdateManager.startUpdateFlowForResult(it, onActivityResult, updateOptions)
        }
    }
    val onFailureListener: (Exception) -> Unit = { Bugfender.e(getTAG(this), it.message) }
    appUpdateInfoTask.addOnSuccessListener(onSuccessListener).addOnFailureListener(onFailureListener)
}
