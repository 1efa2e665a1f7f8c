/*
 * Small Android helpers used across the app: view visibility, toasts, main-thread dispatch,
 * vibration, keyboard, permissions, installer check, one-shot LiveData observation, heap figures
 * and error text of Retrofit responses. Each plain function that takes the receiver as its first
 * argument would have the same JVM signature as its extension in this file, so each one gets its
 * own @JvmName. The functions share no state; the toast helpers rely on runOnUiThread to reach the
 * main looper.
 */
package de.norlerex.dev.wfc.kotlin

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import java.io.File

// Android helpers of the app. Several exist twice: as an extension and as a plain function taking
// the receiver as first argument (the plain ones carry their own JVM names).

/** Inflates [layoutId] without a parent. */
fun Context.inflate(@LayoutRes layoutId: Int): View = View.inflate(this, layoutId, null)

@JvmName("inflateLayout")
fun inflate(context: Context, @LayoutRes layoutId: Int): View = context.inflate(layoutId)

fun View.makeGone() {
    visibility = View.GONE
}

fun View.makeVisible() {
    visibility = View.VISIBLE
}

fun View.makeInvisible() {
    visibility = View.INVISIBLE
}

fun visible(view: View) = view.makeVisible()

/** Hides the view completely (GONE), so it takes no space in the layout. */
fun View.hide() = makeGone()

@JvmName("hideView")
fun hide(view: View) = view.hide()

/** A shown view becomes GONE, a hidden (GONE or INVISIBLE) one becomes VISIBLE. */
fun switchVisibility(view: View) {
    // INVISIBLE counts as hidden, so toggling from INVISIBLE gives VISIBLE and never returns to
    // INVISIBLE.
    if (view.visibility == View.VISIBLE) view.makeGone() else view.makeVisible()
}

/**
 * Runs [action] on the main thread: at once when already called from there, otherwise posted to
 * the main looper.
 */
fun runOnUiThread(action: Runnable) {
    // myLooper() is null on a thread without a looper, so such threads also take the post path.
    if (Looper.myLooper() == Looper.getMainLooper()) action.run()
    else Handler(Looper.getMainLooper()).post(action)
}

fun showToast(context: Context, message: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(context, message, duration).show()
}

/** Shows a toast from any thread; the toast itself is always made on the main thread. */
fun Context.showToastOnMainThread(message: String, duration: Int = Toast.LENGTH_LONG) {
    // This goes through runOnUiThread so the toast is made on the main thread. The default length
    // here is LONG, unlike showToast.
    runOnUiThread { Toast.makeText(this, message, duration).show() }
}

@JvmName("showToastOnMainThreadFor")
fun showToastOnMainThread(context: Context, message: String, duration: Int = Toast.LENGTH_LONG) =
    context.showToastOnMainThread(message, duration)

/**
 * Pulse lengths in milliseconds. Pattern 1 selects VIBRATION_LONG_MS; every other value selects
 * the short one.
 */
private const val VIBRATION_SHORT_MS = 50L
private const val VIBRATION_LONG_MS = 400L

/**
 * Gives haptic feedback.
 *
 * @param vibrateLong 0 = short pulse, 1 = long pulse.
 * @param overridePreviousPattern when given, a running vibration is cancelled first and this
 * pattern (0 = short, 1 = long) is used instead of [vibrateLong].
 */
fun Context.vibrate(vibrateLong: Int = 0, overridePreviousPattern: Int? = null) {
    // From API 31 the vibrator comes from VibratorManager; older systems use the deprecated
    // VIBRATOR_SERVICE.
    val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
    // When there is no vibrator or service, the call returns without doing anything.
    if (vibrator == null || !vibrator.hasVibrator()) return

    if (overridePreviousPattern != null) vibrator.cancel()
    // For example, vibrate(0, 1) cancels the running pulse and then vibrates for 400 ms;
    // vibrate(1) vibrates for 400 ms without cancelling.
    val pattern = overridePreviousPattern ?: vibrateLong
    val duration = if (pattern == 1) VIBRATION_LONG_MS else VIBRATION_SHORT_MS
    vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
}

fun TextView.setBold() {
    // Keeps the current typeface family and only adds bold.
    setTypeface(typeface, Typeface.BOLD)
}

fun TextView.getTextAsString(): String = text.toString()

val TextView.textAsString: String
    /**
     * The getter gets its own JVM name because its default getter would clash with
     * getTextAsString(TextView).
     */
    @JvmName("textAsStringOf") get() = getTextAsString()

/** Closes the soft keyboard of this activity, whichever view holds the focus. */
fun Activity.hideKeyboard() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    // With nothing focused, the decor view's token is used; without any window token the method
    // returns without action.
    val token = (currentFocus ?: window?.decorView)?.windowToken ?: return
    imm.hideSoftInputFromWindow(token, 0)
}

@JvmName("hideKeyboardOf")
fun hideKeyboard(activity: Activity) = activity.hideKeyboard()

/** This value, or [value] when it is null. */
fun <T : Any> T?.default_(value: T): T = this ?: value

@JvmName("defaultOf")
fun <T : Any> default_(value: T?, default: T): T = value.default_(default)

/** True when every given permission is granted. */
fun Context.hasPermission(vararg permissions: String): Boolean =
    permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

fun Context.hasCameraPermission(): Boolean = hasPermission(android.Manifest.permission.CAMERA)

/**
 * getPackageInfo throws NameNotFoundException for a package that is unknown or not visible to this
 * app, and that gives false.
 */
fun checkIfPackageIsInstalled(context: Context, packageName: String): Boolean = try {
    context.packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

private const val GOOGLE_PLAY_STORE_PACKAGE = "com.android.vending"

/** True when the app was installed by the Google Play Store. */
fun Context.installedFromGooglePlay(): Boolean = try {
    // From API 30 the installer comes from getInstallSourceInfo; before that it comes from the
    // deprecated getInstallerPackageName.
    val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        packageManager.getInstallSourceInfo(packageName).installingPackageName
    } else {
        @Suppress("DEPRECATION")
        packageManager.getInstallerPackageName(packageName)
    }
    // A null installer name, or any exception on the way, gives false.
    installer == GOOGLE_PLAY_STORE_PACKAGE
} catch (e: Exception) {
    false
}

@JvmName("installedFromGooglePlayOf")
fun installedFromGooglePlay(context: Context): Boolean = context.installedFromGooglePlay()

/**
 * Observes [liveData] until it delivers a non-null value, hands that value to [onValue] and stops
 * observing. A value already held when observing starts (an earlier result) does not count: the
 * callers observe right before they launch and wait for that launch's result.
 */
fun <T : Any> observeNonNullOnce(liveData: LiveData<T>, owner: LifecycleOwner, onValue: (T) -> Unit) {
    // This flag is true only while observe() runs. A value that LiveData delivers from inside that
    // call is therefore skipped; later deliveries pass.
    var registering = true
    liveData.observe(owner, object : Observer<T> {
        override fun onChanged(value: T) {
            @Suppress("USELESS_CAST", "SENSELESS_COMPARISON")
            if (registering || (value as T?) == null) return
            // The observer is removed before onValue runs, so a value set from inside onValue does
            // not reach this observer again.
            liveData.removeObserver(this)
            onValue(value)
        }
    })
    registering = false
}

private const val BYTES_PER_MB = 1024L * 1024L

/** Heap use of this app in megabytes; available is what the heap may still grow by. */
fun getHeapInfo(): HeapInfo {
    val runtime = Runtime.getRuntime()
    // Used memory is the heap taken minus its free part. For example, total 256 MB, free 56 MB and
    // max 512 MB give used 200, max 512 and available 312. Integer division rounds each figure
    // down.
    val usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / BYTES_PER_MB
    val maxHeapSizeInMB = runtime.maxMemory() / BYTES_PER_MB
    return HeapInfo(usedMemInMB, maxHeapSizeInMB, maxHeapSizeInMB - usedMemInMB)
}

/** Size of the file in bytes (0 if it does not exist). */
fun File.getSize(): Long = length()

/** HTTP code, message and error body of a failed response, for logs. */
fun retrofit2.Response<*>.getErrorMessageDetailed(): String {
    // errorBody() can be null, which shows as "null" in the text. An OkHttp body can be read only
    // once.
    val body = try {
        errorBody()?.string()
    } catch (e: Exception) {
        "Fehler beim Lesen: ${e.message}"
    }
    return "code=${code()}, message=${message()}, errorBody=$body"
}
