/*
 * Switches the device torch on the first camera listed by CameraManager and keeps the app's own
 * view of its state in a volatile flag. turnOnTorch sets the flag to its outcome, while
 * turnOffTorch clears it only when the call succeeds. Both are synchronized, and the switch and
 * restore helpers read the flag to choose which one to call.
 */
package de.norlerex.dev.wfc.managers

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.bugfender.sdk.Bugfender
import de.norlerex.dev.wfc.kotlin.showToastOnMainThread
import de.norlerex.dev.wfc.other.TAG
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object NewFlashlightService {
    @Volatile
    private var torchState = false

    @Synchronized
    fun turnOnTorch(context: Context): Boolean {
        return try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // first() throws on an empty camera list, which lands in the generic catch below and
            // gives a toast and false.
            val cameraId = cameraManager.cameraIdList.first()
            cameraManager.setTorchMode(cameraId, true)
            torchState = true
            true
        } catch (error: CameraAccessException) {
            Bugfender.e(TAG, error.message)
            // Maps the camera failure reason to a German toast text, and any other reason gets the
            // generic start message.
            val message = when (error.reason) {
                CameraAccessException.CAMERA_DISCONNECTED -> "Externe Kamera wurde unerwartet entfernt."
                CameraAccessException.CAMERA_ERROR -> "Allgemeiner Kamerafehler."
                CameraAccessException.CAMERA_IN_USE -> "Kamera/Taschenlampe ist bereits in Benutzung."
                CameraAccessException.MAX_CAMERAS_IN_USE -> "Zu viele Kameras aktiv."
                else -> "Fehler beim starten der Taschenlampe."
            }
            context.showToastOnMainThread(message)
            torchState = false
            false
        } catch (error: Exception) {
            Bugfender.e(TAG, error.message)
            context.showToastOnMainThread("Ein unerwarteter Fehler ist aufgetreten.")
            torchState = false
            false
        }
    }

    @Synchronized
    fun turnOffTorch(context: Context) {
        try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraId = cameraManager.cameraIdList.first()
            cameraManager.setTorchMode(cameraId, false)
            torchState = false
        } catch (ignored: Throwable) {

        }
    }

    /**
     * Reports the flag, not the hardware, so torch changes made outside these methods are not
     * seen.
     */
    fun isTorchOn() = torchState

    fun switchTorchState(context: Context) {
        if (torchState) turnOffTorch(context) else turnOnTorch(context)
    }

    fun restoreTorchState(context: Context) {
        // Re-applies the remembered state to the hardware, leaving the flag unchanged unless
        // turning on fails.
        if (torchState) turnOnTorch(context) else turnOffTorch(context)
    }

    fun restoreTorchStateDelayed(activity: ComponentActivity) {
        //Taschenlampe nach kurzer Verzögerung gemäß dem Status in der App wiederherstellen.
        activity.lifecycleScope.launch {
            // lifecycleScope cancels this if the activity is destroyed within the 500 ms, so
            // nothing is restored in that case.
            delay(500)
            restoreTorchState(activity)
        }
    }
}
