/*
 * Wraps a non-cancelable alert dialog with a transparent background that shows a loading message
 * and is tied to one ComponentActivity. Callers can show and hide it directly, optionally changing
 * the text. Alternatively, showAsync shows it, runs work in the activity's lifecycle scope, then
 * hides it and reports the result on the UI thread. The message view only becomes visible once
 * some text is given.
 */
package de.norlerex.dev.wfc.gui.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.coroutineScope
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.kotlin.runOnUiThread
import de.norlerex.dev.wfc.services.AppService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Without an argument, the activity comes from AppService and must be a ComponentActivity, or the
 * cast throws at construction.
 */
class LoadingDialog @JvmOverloads constructor(private val context: ComponentActivity = AppService.getInstance().getActivity() as ComponentActivity) {

    private val view : View = View.inflate(this.context, R.layout.dialog_loading, null)

    private val tv: TextView = this.view.findViewById(R.id.tv_loading)

    private val alertDialog = AlertDialog.Builder(this.context).setView(this.view).create().also {
        it.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back presses and outside taps cannot close it; only hide(), directly or via showAsync,
        // dismisses it.
        it.setCancelable(false)
    }

    val isShowing: Boolean
        get() = this.alertDialog.isShowing

    fun showAsync(msg: String = "", doWhileLoading : () -> Boolean?, finished: ((Boolean?) -> Unit)? = null) {
        // A blank message leaves the text view exactly as the previous call left it.
        if(msg.isNotBlank()) {
            this.view.findViewById<TextView>(R.id.tv_loading).apply {
                text = msg
                visibility = View.VISIBLE
            }
        }

        this.alertDialog.show()

        // doWhileLoading runs on the IO dispatcher, off the UI thread. If the activity is
        // destroyed, the coroutine is cancelled and finished is never called.
        context.lifecycle.coroutineScope.launch {
            val success = withContext(Dispatchers.IO) { doWhileLoading.invoke() }

            runOnUiThread {
                this@LoadingDialog.hide()

                finished?.invoke(success)
            }
        }
    }

    fun show(): LoadingDialog {
        // A finishing activity is only logged and skipped, and exceptions from show() are logged
        // instead of thrown. Either way the instance is returned, so calls can still be chained.
        try {
            if (context.isFinishing) {
                Bugfender.d(getTAG(this), "Fehler bei der Anzeige des Loading-Dialogs. Activity verabschiedet sich gerade. Activity -> ${context.localClassName}")
                return this
            }

            alertDialog.show()
        } catch (e: Exception) {
            Bugfender.d(getTAG(this), "Fehler bei der Anzeige des Loading-Dialogs - ${e.message}")
        }

        return this
    }

    fun show(messageResId: Int): LoadingDialog {
        tv.setText(messageResId)
        tv.setVisibility(View.VISIBLE)
        show()

        return this
    }

    fun show(message: String): LoadingDialog {
        tv.text = message
        tv.setVisibility(View.VISIBLE)
        show()

        return this
    }

    fun changeLoadingText(msg: String) {
        // Posted to the text view's queue, so this can be called from a background thread, for
        // example inside doWhileLoading.
        tv.post {
            tv.setVisibility(View.VISIBLE)
            tv.text = msg
        }
    }

    fun hide() {
        try {
            // Any exception from dismiss is swallowed, so hide() never throws to its caller.
            alertDialog.dismiss()
        } catch (ignored: Exception) {}
    }
}
