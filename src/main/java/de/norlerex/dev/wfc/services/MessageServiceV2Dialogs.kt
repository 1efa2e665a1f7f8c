/*
 * Turns many call shapes for simple dialogs into one private builder, showDialogWithButtons. Each
 * public form maps its parameters to optional (label, action) pairs for the positive, negative and
 * neutral buttons, reading resource ids through the given Context. The forms that take the calling
 * object as first argument only call an extension form with the same arguments on that object. The
 * receiver is used only for the log tag, and the dialog is built on the Context that is passed in.
 * Every form returns before the dialog exists, because building and showing are posted to the main
 * looper, and no dialog reference is handed back.
 */
package de.norlerex.dev.wfc.services

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.interfaces.callbacks.DialogTwoButtonsCallback
import de.norlerex.dev.wfc.other.getTAG

// Further forms of the dialogs of MessageServiceV2.kt, as the Kotlin callers use them:
// - the "Java form" with the calling object as first argument (like MessageServiceV2Kt.showDialog(this, activity, ...)),
// - forms with other parameter names (headline, summary, onPosClick, neutral button, ...).
// The forms that take a Context instead of an Activity are chosen only by their parameter names, so calls that fit the
// functions of MessageServiceV2.kt keep using those.

/** Error dialog (OK button only) with a title and a message; Java form. */
fun showErrorDialogJ(context: Any, activity: Activity, title: String, messageText: String) =
    context.showErrorDialogJ(activity, title, messageText)

/** Dialog with a title resource and a text message (OK button only); Java form. */
fun showDialog(context: Any, activity: Activity, title: Int, message: String) =
    context.showDialog(activity, title, message)

/** Dialog with an icon, a title and a message (OK button only); Java form. */
fun showDialog(context: Any, activity: Activity, icon: Drawable?, title: String, message: String) =
    context.showDialog(activity, icon, title, message)

/** Dialog from resources with positive and negative button; Java form. */
fun showDialog(
    context: Any,
    activity: Activity,
    title: Int,
    message: Int,
    cancelable: Boolean,
    positiveButtonLabel: Int,
    negativeButtonLabel: Int,
    positiveButton: ((DialogInterface, Int) -> Unit)?,
    negativeButton: ((DialogInterface, Int) -> Unit)?
) = context.showDialog(activity, title, message, cancelable, positiveButtonLabel, negativeButtonLabel, positiveButton, negativeButton)

/** Dialog with two buttons whose clicks go to [twoButtonsCallback]; Java form. */
fun showDialog(
    context: Any,
    activity: Activity,
    title: Int,
    message: String,
    positiveButtonLabel: Int,
    negativeButtonLabel: Int,
    twoButtonsCallback: DialogTwoButtonsCallback,
    cancelable: Boolean = false
) = context.showDialog(activity, title, message, positiveButtonLabel, negativeButtonLabel, twoButtonsCallback, cancelable)

/** Dialog with positive and negative button; Java form. */
fun showDialog(
    context: Any,
    activity: Activity,
    title: String,
    messageText: String,
    positiveButtonText: String,
    negativeButtonText: String,
    positiveListener: ((DialogInterface, Int) -> Unit)?,
    negativeListener: ((DialogInterface, Int) -> Unit)?
) = context.showDialog(activity, null, title, messageText, false, positiveButtonText, negativeButtonText,
    positiveListener, negativeListener ?: { _, _ -> })

/** Error dialog whose OK button runs [onPosClick]. */
fun <T : Any> T.showErrorDialogJ(activity: Activity, title: String, message: String, onPosClick: (DialogInterface, Int) -> Unit) =
    showDialogWithButtons(activity, null, title, message, false, positive = activity.getString(R.string.ok) to onPosClick)

/** Error dialog whose OK button runs [onPositiveAction]. */
fun <T : Any> T.showErrorDialogJ(activity: Context, title: String, message: String, onPositiveAction: (DialogInterface, Int) -> Unit) =
    showDialogWithButtons(activity, null, title, message, false, positive = activity.getString(R.string.ok) to onPositiveAction)

/** Error dialog (OK button only) with a [headline]. */
fun <T : Any> T.showErrorDialogJ(activity: Context, headline: String, message: String) =
    showDialogWithButtons(activity, null, headline, message, false, positive = activity.getString(R.string.ok) to null)

/** Error dialog (OK button only) with a [summary] as message. */
fun <T : Any> T.showErrorDialogJ(activity: Context, title: String, summary: CharSequence) =
    showDialogWithButtons(activity, null, title, summary.toString(), false, positive = activity.getString(R.string.ok) to null)

/** Error dialog from resources; with [showCancelButton] a cancel button is added. */
fun <T : Any> T.showErrorDialogJ(
    activity: Context,
    headline: Int,
    message: Int,
    showCancelButton: Boolean = false,
    okButtonClicked: ((DialogInterface, Int) -> Unit)? = null,
    cancelButtonClicked: ((DialogInterface, Int) -> Unit)? = null
) = showDialogWithButtons(
    activity, null, activity.getString(headline), activity.getString(message), false,
    positive = activity.getString(R.string.ok) to okButtonClicked,
    negative = if (showCancelButton) activity.getString(R.string.cancel) to cancelButtonClicked else null
)

/** Dialog from resources with positive, optional neutral and optional cancel button. */
fun <T : Any> T.showDialog(
    activity: Context,
    headline: Int,
    message: Int,
    showCancelButton: Boolean = false,
    neutralButtonText: Int? = null,
    neutralButtonEvent: ((DialogInterface, Int) -> Unit)? = null,
    positiveButtonText: Int = R.string.ok,
    positiveButtonEvent: ((DialogInterface, Int) -> Unit)? = null
) = showDialogWithButtons(
    activity, null, activity.getString(headline), activity.getString(message), false,
    positive = activity.getString(positiveButtonText) to positiveButtonEvent,
    negative = if (showCancelButton) activity.getString(R.string.cancel) to null else null,
    neutral = neutralButtonText?.let { activity.getString(it) to neutralButtonEvent }
)

/** Dialog whose only button is the neutral one. */
fun <T : Any> T.showDialog(
    activity: Context,
    icon: Drawable?,
    title: String,
    message: String,
    neutralButtonText: String,
    neutralButtonEvent: ((DialogInterface, Int) -> Unit)?
) = showDialogWithButtons(activity, icon, title, message, false, neutral = neutralButtonText to neutralButtonEvent)

/** Dialog with a title resource and a text message (OK button only). */
fun <T : Any> T.showDialog(activity: Context, msgId: Int, msg: String) =
    showDialogWithButtons(activity, null, activity.getString(msgId), msg, false, positive = activity.getString(R.string.ok) to null)

/** Question with positive and negative button. */
@JvmName("showQuestionDialog")
fun <T : Any> T.showDialog(
    activity: Activity,
    title: String,
    message: String,
    posBtn: String,
    negBtn: String,
    onPosClick: (DialogInterface, Int) -> Unit,
    onNegClick: ((DialogInterface, Int) -> Unit)? = null
) = showDialogWithButtons(activity, null, title, message, false, positive = posBtn to onPosClick, negative = negBtn to onNegClick)

/** Question with an icon, positive and negative button. */
fun <T : Any> T.showDialog(
    activity: Context,
    icon: Drawable?,
    title: String,
    message: String,
    cancelable: Boolean = false,
    onPosBtnText: String,
    onNegBtnText: String,
    onPosClick: ((DialogInterface, Int) -> Unit)? = null,
    onNegClick: ((DialogInterface, Int) -> Unit)? = null
) = showDialogWithButtons(activity, icon, title, message, cancelable, positive = onPosBtnText to onPosClick, negative = onNegBtnText to onNegClick)

/** Confirmation with confirm and cancel button. */
fun <T : Any> T.showDialog(
    activity: Activity,
    icon: Drawable?,
    title: String,
    message: String,
    confirmText: String,
    cancelText: String,
    onConfirm: (DialogInterface, Int) -> Unit,
    onCancel: ((DialogInterface, Int) -> Unit)? = null
) = showDialogWithButtons(activity, icon, title, message, false, positive = confirmText to onConfirm, negative = cancelText to onCancel)

/**
 * Builds and shows the dialog on the UI thread. A button is only added when its label is given; a button without
 * action just closes the dialog.
 */
private fun Any.showDialogWithButtons(
    context: Context,
    icon: Drawable?,
    title: String,
    message: String,
    cancelable: Boolean,
    positive: Pair<String, ((DialogInterface, Int) -> Unit)?>? = null,
    negative: Pair<String, ((DialogInterface, Int) -> Unit)?>? = null,
    neutral: Pair<String, ((DialogInterface, Int) -> Unit)?>? = null
) {
    // The log entry is written on the caller's thread before anything is posted, so title and
    // message are recorded even when building the dialog later fails.
    Bugfender.i(getTAG(), "Dialog - Title=$title; Nachricht=$message")
    // AlertDialog has to be built and shown on the UI thread, so the work always goes through the
    // main looper. This happens even when the caller is already on the main thread, so the dialog
    // appears only after the current message has finished.
    Handler(Looper.getMainLooper()).post {
        // An exception inside the posted block is caught here and only logged. The caller has
        // already returned and never learns that no dialog was shown.
        try {
            // A null icon shows no icon. With cancelable false, the back key and a touch outside
            // the dialog do not close it, so only a button can close it; most forms pass false.
            val builder = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(icon)
                .setCancelable(cancelable)
            // A null pair adds no button. A pair with a null action still adds the button, and a
            // click then only closes the dialog. For example, showErrorDialogJ(context, "Fehler",
            // "x") passes "OK" to null, which gives an OK button that just dismisses.
            positive?.let { (label, action) -> builder.setPositiveButton(label) { dialog, which -> action?.invoke(dialog, which) } }
            // The cancel button exists only when a form passes a pair. For example, the resource
            // form of showErrorDialogJ passes null when showCancelButton is false, so that dialog
            // has only OK.
            negative?.let { (label, action) -> builder.setNegativeButton(label) { dialog, which -> action?.invoke(dialog, which) } }
            // The resource form of showDialog gets a pair here only when neutralButtonText is not
            // null. With the default null, let yields null and no neutral button is added.
            neutral?.let { (label, action) -> builder.setNeutralButton(label) { dialog, which -> action?.invoke(dialog, which) } }
            // show() creates the dialog and displays it. The returned AlertDialog is not kept, so
            // nothing here can dismiss it from code later.
            builder.show()
        } catch (e: Exception) {
            // e.message can be null, and then the log line has no detail. The entry is written
            // under the receiver's tag.
            Bugfender.e(getTAG(), e.message)
        }
    }
}
