/*
 * Helpers that show AlertDialogs from an Activity and build a one-line diagnostic text. Every
 * showDialog, showErrorDialogJ and showDialogJ overload resolves its resource ids and default
 * OK/Cancel labels with activity.getString, then hands plain strings to the first showDialog,
 * which logs the dialog to Bugfender and builds and shows it on the UI thread. The extension
 * receiver T is never read; it only makes the helpers callable from any object.
 * showDialogWithTimer builds its own view and runs a countdown coroutine on the activity's
 * lifecycleScope. collectSystemData gathers login, server, store and OS details into a single
 * string and falls back to a fixed text if anything throws.
 */
package de.norlerex.dev.wfc.services

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.lifecycleScope
import bayern.kickner.kotlin_extensions_android.runOnUiThread
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.interfaces.callbacks.DialogTwoButtonsCallback
import de.norlerex.dev.wfc.kotlin.format
import de.norlerex.dev.wfc.kotlin.installedFromGooglePlay
import de.norlerex.dev.wfc.model.Order
import de.norlerex.dev.wfc.other.getTAG
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Central overload that all other dialog overloads except showDialogWithTimer delegate to. Title
 * and message are logged first, and the builder is then created and shown inside runOnUiThread, so
 * callers on background threads can use it. The positive button is always added; with a null
 * positiveButton it gets no listener and only closes the dialog. Exceptions caught here are logged
 * through Bugfender instead of being passed to the caller.
 */
@JvmOverloads
fun <T : Any> T.showDialog(activity: Activity,
                           icon: Drawable? = null,
                           title: String = activity.getString(R.string.error),
                           message: String,
                           cancelable: Boolean = false,
                           positiveButtonLabel: String = activity.getString(R.string.ok),
                           negativeButtonLabel: String = activity.getString(R.string.cancel),
                           positiveButton: ((DialogInterface, Int) -> Unit)? = null,
                           negativeButton: ((DialogInterface, Int) -> Unit)? = null) {
    try {
        Bugfender.i(getTAG(), "Dialog - Title=$title; Nachricht=$message")
        runOnUiThread {
            val dialog = AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(icon)
                    .setCancelable(cancelable)
                    .setPositiveButton(positiveButtonLabel, positiveButton?.let { listener -> DialogInterface.OnClickListener { dialog, which -> listener(dialog, which) } })
            // The negative button is only added when a listener is given. Passing negativeButton =
            // null therefore gives a one-button dialog, even though negativeButtonLabel has a
            // default.
            if (negativeButton != null) {
                dialog.setNegativeButton(negativeButtonLabel) { dialog, which -> negativeButton(dialog, which) }
            }
            dialog.show()
        }
    } catch (e: Exception) {
        Bugfender.e(getTAG(), e.message)
    }
}

/**
 * Resource-id variant. Each id is resolved through activity.getString before delegating, so an id
 * that is not a string resource fails here, outside the try block of the central overload.
 */
@JvmOverloads
fun <T : Any> T.showDialog(activity: Activity,
                           title: Int = R.string.error,
                           message: Int,
                           cancelable: Boolean = false,
                           positiveButtonLabel: Int = R.string.ok,
                           negativeButtonLabel: Int = R.string.cancel,
                           positiveButton: ((DialogInterface, Int) -> Unit)? = null,
                           negativeButton: ((DialogInterface, Int) -> Unit)? = null) {
    val titleText = activity.getString(title)
    val messageText = activity.getString(message)
    val positiveButtonLabelText = activity.getString(positiveButtonLabel)
    val negativeButtonLabelText = activity.getString(negativeButtonLabel)
    showDialog(activity, null, titleText, messageText, cancelable, positiveButtonLabelText, negativeButtonLabelText, positiveButton, negativeButton)
}

/**
 * Error dialog from resource ids. It resolves title and message and forwards to the String
 * variant, which supplies the OK/Cancel labels.
 */
@JvmOverloads
fun <T : Any> T.showErrorDialogJ(activity: Activity,
                                 title: Int = R.string.error,
                                 message: Int,
                                 cancelable: Boolean = false,
                                 positiveButton: ((DialogInterface, Int) -> Unit)? = null,
                                 negativeButton: ((DialogInterface, Int) -> Unit)? = null) {
    val titleText = activity.getString(title)
    val messageText = activity.getString(message)
    showErrorDialogJ(activity, titleText, messageText, cancelable, positiveButton, negativeButton)
}

/**
 * Always uses the OK and Cancel resources as button labels. Only the listeners decide which
 * buttons appear, because a Cancel button is shown only when negativeButton is non-null.
 */
@JvmOverloads
fun <T : Any> T.showErrorDialogJ(activity: Activity,
                                 title: String,
                                 message: String,
                                 cancelable: Boolean = false,
                                 positiveButton: ((DialogInterface, Int) -> Unit)? = null,
                                 negativeButton: ((DialogInterface, Int) -> Unit)? = null) {
    val positiveButtonLabelText = activity.getString(R.string.ok)
    val negativeButtonLabelText = activity.getString(R.string.cancel)
    showDialog(activity, null, title, message, cancelable, positiveButtonLabelText, negativeButtonLabelText, positiveButton, negativeButton)
}

/**
 * Shortcut for a resource title and a literal message. It passes no listeners, so the result is a
 * non-cancelable dialog with a single OK button that just closes it.
 */
@Suppress("UnusedReceiverParameter")
fun <T : Any> T.showDialog(activity: Activity, title: Int = R.string.error, message: String): Unit = showErrorDialogJ(activity, activity.getString(title), message)

/** Zeigt einen Dialog mit zwei Buttons an; die Klicks werden an [twoButtonsCallback] gemeldet. */
@JvmOverloads
fun <T : Any> T.showDialog(activity: Activity,
                           title: Int = R.string.error,
                           message: Int,
                           positiveButtonLabel: Int = R.string.ok,
                           negativeButtonLabel: Int = R.string.cancel,
                           twoButtonsCallback: DialogTwoButtonsCallback,
                           cancelable: Boolean = false) {
    val titleText = activity.getString(title)
    val messageText = activity.getString(message)
    val positiveButtonLabelText = activity.getString(positiveButtonLabel)
    val negativeButtonLabelText = activity.getString(negativeButtonLabel)
    // Both lambdas are non-null, so both buttons are always shown. The positive button calls
    // successDialogCallback and the negative button calls errorDialogCallback, and the click
    // arguments are ignored.
    showDialog(activity, null, titleText, messageText, cancelable, positiveButtonLabelText, negativeButtonLabelText, { _, _ -> twoButtonsCallback.successDialogCallback() }, { _, _ -> twoButtonsCallback.errorDialogCallback() })
}

/** Zeigt einen Dialog mit zwei Buttons an; die Klicks werden an [twoButtonsCallback] gemeldet. */
@JvmOverloads
fun <T : Any> T.showDialog(activity: Activity,
                           title: Int = R.string.error,
                           message: String,
                           positiveButtonLabel: Int = R.string.ok,
                           negativeButtonLabel: Int = R.string.cancel,
                           twoButtonsCallback: DialogTwoButtonsCallback,
                           cancelable: Boolean = false) {
    val titleText = activity.getString(title)
    val positiveButtonLabelText = activity.getString(positiveButtonLabel)
    val negativeButtonLabelText = activity.getString(negativeButtonLabel)
    // Same as the resource-message variant, except that message is already text and only the title
    // and labels need resolving.
    showDialog(activity, null, titleText, message, cancelable, positiveButtonLabelText, negativeButtonLabelText, { _, _ -> twoButtonsCallback.successDialogCallback() }, { _, _ -> twoButtonsCallback.errorDialogCallback() })
}


/**
 * Like showErrorDialogJ with a resource title and a String message, but it goes straight to the
 * central overload with the OK/Cancel labels.
 */
@JvmOverloads
fun <T : Any> T.showDialogJ(activity: Activity,
                            title: Int = R.string.error,
                            message: String,
                            cancelable: Boolean = false,
                            positiveButton: ((DialogInterface, Int) -> Unit)? = null,
                            negativeButton: ((DialogInterface, Int) -> Unit)? = null) {
    val titleText = activity.getString(title)
    val positiveButtonLabelText = activity.getString(R.string.ok)
    val negativeButtonLabelText = activity.getString(R.string.cancel)
    showDialog(activity, null, titleText, message, cancelable, positiveButtonLabelText, negativeButtonLabelText, positiveButton, negativeButton)
}

/**
 * Zeigt einen Dialog mit einem Button an, der zunächst keine Aktion auslöst und einen Countdown anzeigt.
 * Nach Ablauf der Sekunden reagiert der Button auf Klicks und zeigt den Text "OK".
 * @param activity Activity, von der aus der Dialog aufgerufen wird
 * @param title Text im Titel, [R.string.error] als Fallback
 * @param message Nachricht
 * @param timeInSeconds Sekunden, nach deren Ablauf der Button aktiviert wird
 * @param cancelable Dialog kann weggeklickt bzw. mit Vertippen außerhalb wieder geschlossen werden
 * @param positiveButton Aktion beim Klick auf den Button, nachdem der Dialog geschlossen wurde
 */
fun <T : Any> T.showDialogWithTimer(activity: ComponentActivity,
                                    title: String = activity.getString(R.string.error),
                                    message: String,
                                    timeInSeconds: Int = 5,
                                    cancelable: Boolean = false,
                                    positiveButton: (View) -> Unit) {
    // ComponentActivity is a Context, so this cast always succeeds; the value is only used to
    // create views and the builder.
    val context = activity as Context
    val button = Button(context)
    button.width = ViewGroup.LayoutParams.WRAP_CONTENT
    button.setTextColor(Color.GRAY)
    button.setBackgroundColor(Color.TRANSPARENT)
    val layout = LinearLayoutCompat(context).apply {
        orientation = LinearLayoutCompat.VERTICAL
        // setPadding takes pixels, so the spacing is 16 px and does not scale with screen density.
        setPadding(16, 16, 16, 16)
        addView(TextView(context).apply {
            setPadding(16, 16, 16, 16)
            setTextColor(Color.BLACK)
            text = message
            width = ViewGroup.LayoutParams.MATCH_PARENT
        })
        // A nested horizontal row with END gravity pushes the single countdown button to the right
        // edge below the message.
        addView(LinearLayoutCompat(context).apply {
            orientation = LinearLayoutCompat.HORIZONTAL
            gravity = Gravity.END
            addView(button)
        })
    }
    // The dialog uses a custom view and has no builder buttons, so the countdown button is the
    // only way to close it unless cancelable is true.
    val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(layout)
            .setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_warning_accent_48dp))
            .setCancelable(cancelable)
            .create()
    // The loop runs on IO and switches to Main for each update, because views may only be changed
    // on the main thread. lifecycleScope cancels the countdown when the activity is destroyed.
    activity.lifecycleScope.launch(Dispatchers.IO) {
        // The loop runs timeInSeconds + 1 times. For the default of 5 the label reads "OK (5)"
        // down to "OK (1)" once per second, and "OK" appears after about five seconds. Until the
        // first update the button has no text.
        for (i in timeInSeconds downTo 0) {
            withContext(Dispatchers.Main) {
                button.text = when (i) {
                    // The click listener is only attached in the final step, so earlier clicks do
                    // nothing. On click the dialog is dismissed before positiveButton runs with
                    // the clicked view.
                    0 -> {
                        button.setOnClickListener { clicked ->
                            dialog.dismiss()
                            positiveButton(clicked)
                        }
                        button.setTextColor(Color.RED)
                        "OK"
                    }
                    else -> {
                        "OK ($i)"
                    }
                }
            }
            // This also waits one second after the last step, but that only delays the end of the
            // coroutine, not the enabled button.
            delay(1000)
        }
    }
    // show is called directly on the caller's thread, so this function must be called on the main
    // thread, unlike the central showDialog.
    dialog.show()
    Bugfender.i(getTAG(), "Zeige Zwangsdialog mit Timer ($timeInSeconds Sekunden). Nachricht: $message")
}

/** Bezieht zentrale Diagnose-Daten, z. B. für separate Fehlermeldung */
fun Context.collectSystemData(order: Order? = null): String {
    // Any Throwable while building the text is logged and turns the result into null, which is
    // replaced by the fallback message below.
    val systemData = try {
        // The order prefix is only added when an order is given. For order = null the text starts
        // directly with "MNT=".
        val orderData = if (order != null) "No=${order.no}, Branch=${order.branch.id}, OrderType=${order.type.id}, " else ""
        // The safe calls never throw for a missing LoginService instance, login or AppService.
        // Such values appear as the literal text "null", for example "MNT=null". The timestamp
        // uses the pattern dd.MM.yy HH:mm.
        orderData + "MNT=${LoginService.getInstance()?.getLoginSafe(this)?.username}, System=${AppService.getInstance()?.serverUrl?.name}, AppVersion=24.4.377.1_155, Store=${installedFromGooglePlay(this)}, OS=${Build.VERSION.SDK_INT}, KND=${LoginService.getInstance()?.getLoginSafe(this)?.customer?.catId}, ${Date().format("dd.MM.yy HH:mm")}"
    } catch (e: Throwable) {
        Bugfender.e(getTAG(), e.message)
        null
    }
    return systemData ?: "Error collecting system data."
}
