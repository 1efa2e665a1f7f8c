// Stand-in for bayern.kickner:kotlin_extensions_android (ContextFunctions.kt: Context extensions), written
// from the app's calls. Java calls vibrate as ContextFunctionsKt.vibrate(context, millis).
package bayern.kickner.kotlin_extensions_android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.annotation.LayoutRes

/** Vibrates once for millis milliseconds (needs the VIBRATE permission). */
fun Context.vibrate(millis: Long = 200L) {
    val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
    if (!vibrator.hasVibrator()) return
    vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE))
}

fun Context.showToast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

/** Shows the toast from any thread. */
fun Context.showToastOnMainThread(msg: String) {
    runOnUiThread { showToast(msg) }
}

/** Inflates the layout without a parent. */
fun Context.inflate(@LayoutRes layoutId: Int): View = LayoutInflater.from(this).inflate(layoutId, null)

/** Runs block on the main thread: at once when already there, otherwise posted to it. */
fun runOnUiThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block()
    else Handler(Looper.getMainLooper()).post(block)
}

/** Starts cls from ctx with the extras set in block, and finishes ctx when finish is true. */
fun startActivity(ctx: Activity, cls: Class<*>, finish: Boolean = false, block: Intent.() -> Unit = {}) {
    ctx.startActivity(Intent(ctx, cls).apply(block))
    if (finish) ctx.finish()
}
