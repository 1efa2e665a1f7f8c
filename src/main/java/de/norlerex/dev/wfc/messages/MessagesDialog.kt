package de.norlerex.dev.wfc.messages

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import de.norlerex.dev.wfc.kotlin.isNotNullOrBlank

class MessagesDialog(private val message: MessageApp) : DialogFragment() {

    // For the FragmentManager when it recreates the screen; such a dialog removes itself in onCreate.
    constructor() : this(MessageApp(0, "", "", "", null, null, MessageRule.ShowAlways))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated (rotation, process restore): the recreated orders screen requests and shows its
        // messages again, so a restored one would show twice; it goes without being built.
        if (savedInstanceState != null) { showsDialog = false; dismissAllowingStateLoss() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireActivity())
        .setTitle(message.title)
        .setMessage(message.message)
        .setPositiveButton(message.positiveButtonText) { di, _ ->
            if (message.positiveButtonUrl.isNotNullOrBlank()) {
                // The browser is opened only for a non-blank URL, and the block rule still applies
                // when no URL is set.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(message.positiveButtonUrl)
                startActivity(intent)
            }
            // Only these two rules block the message after a positive tap; ShowAlways and
            // DoNotShowAgainOnNegative leave it showing again.
            if (message.showOnlyOnce == MessageRule.DoNotShowAgainOnPositive || message.showOnlyOnce == MessageRule.DoNotShowAgain) MessageHandler.storeIdToBlock(message.id, requireContext())
            di.dismiss()
        }
        .apply {
            // The negative button is added only when its text is non-null, so a message without it
            // offers just the positive choice.
            if (message.negativeButtonText != null) setNegativeButton(message.negativeButtonText) { di: DialogInterface, _ ->
                if (message.showOnlyOnce == MessageRule.DoNotShowAgainOnNegative || message.showOnlyOnce == MessageRule.DoNotShowAgain) MessageHandler.storeIdToBlock(message.id, requireContext())
                di.dismiss()
            }
        }
        .apply { isCancelable = false }
        .create()
}
