// Stand-in for bayern.kickner:barcode_scanner_library (BarcodeScannerDialogV2), written from the app's
// calls. The original decodes codes from the camera; no camera exists here, so the dialog
// (layout camera_dialog_layout_2) takes the code from a text field the user types into, and confirming
// it hands the value to onBarcodeResult as a scan would. Constructing the dialog shows it.
package bayern.kickner.barcode_scanner_library

import android.app.Dialog
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * @param codeOptions barcode formats to accept (0 = all, 256 = QR code); only shown to the user here.
 * @param closeOnResult close the dialog after a code; otherwise it stays open for the next one.
 * @param onCancel called when the user leaves the dialog without a code.
 * @param onError called when the dialog cannot be shown.
 */
class BarcodeScannerDialogV2(
    private val activity: ComponentActivity,
    private val codeOptions: List<Int> = listOf(FORMAT_ALL),
    private val titleLayout: TitleLayout = TitleLayout(),
    private val closeOnResult: Boolean = true,
    private val torch: Torch = Torch.Off,
    private val onCancel: (() -> Unit)? = null,
    private val onError: (String, Throwable) -> Unit = { msg, e -> Log.e("BarcodeScannerDialogV2", msg, e) },
    private val onBarcodeResult: (String) -> Unit,
) {

    constructor(activity: ComponentActivity, onValueFound: (String) -> Unit) :
        this(activity, onBarcodeResult = onValueFound)

    private val dialog = Dialog(activity)
    private var torchOn = false

    init {
        try {
            show()
        } catch (e: Exception) {
            onError("Scanner konnte nicht geöffnet werden", e)
        }
    }

    private fun show() {
        dialog.setContentView(R.layout.camera_dialog_layout_2)
        dialog.findViewById<TextView>(R.id.tvHeadline).text = titleLayout.headline
        dialog.findViewById<TextView>(R.id.tvMsg).text =
            if (codeOptions == listOf(FORMAT_QR_CODE)) "${titleLayout.message} (QR-Code)" else titleLayout.message

        val input = dialog.findViewById<EditText>(R.id.viewFinder)
        dialog.findViewById<Button>(R.id.btn).setOnClickListener {
            val value = input.text.toString().trim()
            if (value.isEmpty()) {
                input.error = "Kein Code"
                return@setOnClickListener
            }
            if (closeOnResult) dialog.dismiss() else input.text.clear()
            onBarcodeResult(value)
        }

        dialog.findViewById<ImageButton>(R.id.fabTorch).setOnClickListener { dialog.cancel() }
        dialog.setOnCancelListener { onCancel?.invoke() }

        val btnTorch = dialog.findViewById<ImageButton>(R.id.btnTorch)
        btnTorch.visibility = if (torch == Torch.Manual) View.VISIBLE else View.GONE
        // The stub only flips torchOn and swaps the icon; no flashlight is switched, as there is
        // no camera, unlike the library, where this button controls the camera's torch.
        btnTorch.setOnClickListener {
            torchOn = !torchOn
            btnTorch.setImageResource(if (torchOn) R.drawable.flashlight_on_24 else R.drawable.flashlight_off_24)
        }

        // The dialog must not outlive its activity's window.
        activity.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: androidx.lifecycle.LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    source.lifecycle.removeObserver(this)
                    if (dialog.isShowing) dialog.dismiss()
                }
            }
        })
        dialog.show()
    }

    companion object {
        private const val FORMAT_ALL = 0
        private const val FORMAT_QR_CODE = 256
    }
}
