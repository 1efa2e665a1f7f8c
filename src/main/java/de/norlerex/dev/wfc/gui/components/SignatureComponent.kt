/*
 * Shows a signature field on a process configuration screen: a label, a button and an image of the
 * stored signature, with its texts read from the object stack through the data binding map.
 * Tapping the button or the image opens a signature dialog. When a signature already exists, a
 * yes/no dialog must be confirmed first. After each signature the dialog calls back into the
 * component, which looks up the stored image for the order and signature type and updates both the
 * image and the signatureSet flag.
 */
package de.norlerex.dev.wfc.gui.components

import android.graphics.BitmapFactory
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import de.norlerex.R
import de.norlerex.dev.wfc.enums.DocumentType
import de.norlerex.dev.wfc.gui.dialogs.SignatureDialog
import de.norlerex.dev.wfc.interfaces.callbacks.DialogTwoButtonsCallback
import de.norlerex.dev.wfc.interfaces.callbacks.SignatureFinishedCallback
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.kotlin.toStringOrDefault
import de.norlerex.dev.wfc.processconfig.ProcessConfigException
import de.norlerex.dev.wfc.processconfig.component.IBaseComponent
import de.norlerex.dev.wfc.processconfig.component.ValidationResult
import de.norlerex.dev.wfc.processconfig.component.toValidationResult
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.services.ImageDataService
import de.norlerex.dev.wfc.services.showDialog as showTwoButtonDialog

/**
 * The constructor is declared to throw ProcessConfigException, so code that builds components from
 * configuration has to handle that exception.
 */
class SignatureComponent @Throws(ProcessConfigException::class) constructor(
        private val activityV2: ProcessConfigurationActivityV2,
        private val stack: PcObjStack,
        private val databinding: DatabindingMap) : IBaseComponent, SignatureFinishedCallback {
    private val DATABINDING_KEY_LABEL = "label"
    private val DATABINDING_KEY_BUTTON_LABEL = "button_label"
    private val DATABINDING_KEY_SIGNATURE_LABEL = "signature_label"
    private val DATABINDING_KEY_SIGNATURE_LABEL_LINE_0 = "signature_label_line_0"
    private val DATABINDING_KEY_SIGNATURE_LABEL_LINE_1 = "signature_label_line_1"
    private val DATABINDING_KEY_SIGNATURE_TYPE = "signature_type"
    private val DATABINDING_KEY_SIGNATURE_REQUIRED = "signature_required"

    private val rootView: View
    override val view: View
        get() = rootView
    private val button: Button
    private val tvLabel: TextView
    private val imageViewSignature: ImageView
    /**
     * This value is passed to the dialog and is also the key for the image lookup in
     * onSignatureFinished, so the two always refer to the same signature type.
     */
    private val signatureType: String

    /**
     * Only onSignatureFinished updates this flag. It decides whether showDialog asks for
     * confirmation and whether validate passes.
     */
    private var signatureSet = false

    private lateinit var signatureDialog: SignatureDialog

    init {
        this.rootView = this.activityV2.inflate(R.layout.component_signature)
        this.button = this.rootView.findViewById(R.id.button_signature)
        this.tvLabel = this.rootView.findViewById(R.id.tv_label)
        this.imageViewSignature = this.rootView.findViewById(R.id.imageView_signature)

        val label = this.stack.getWithDatabindingMap<Any>(this.databinding, DATABINDING_KEY_LABEL).toStringOrDefault()
        this.tvLabel.text = label

        val signatureLabel = this.stack.getWithDatabindingMap<Any>(this.databinding, DATABINDING_KEY_SIGNATURE_LABEL).toStringOrDefault()
        val signatureLabelLine0 = this.stack.getWithDatabindingMap<Any>(this.databinding, DATABINDING_KEY_SIGNATURE_LABEL_LINE_0).toStringOrDefault()
        val signatureLabelLine1 = this.stack.getWithDatabindingMap<Any>(this.databinding, DATABINDING_KEY_SIGNATURE_LABEL_LINE_1).toStringOrDefault()
        // When the binding yields no value, the type falls back to "Technician". That fallback
        // then also drives the image lookup.
        this.signatureType = this.stack.getWithDatabindingMap<Any>(this.databinding, DATABINDING_KEY_SIGNATURE_TYPE).toStringOrDefault("Technician")

        this.signatureDialog = SignatureDialog(
                this.activityV2,
                this.stack,
                signatureLabel,
                signatureLabelLine0,
                signatureLabelLine1,
                this.signatureType,
                this)

        this.button.text = this.stack.getWithDatabindingMap<Any>(this.databinding, DATABINDING_KEY_BUTTON_LABEL).toStringOrDefault("Hier unterschreiben")

        this.button.setOnClickListener { _ -> showDialog() }
        this.imageViewSignature.setOnClickListener { _ -> showDialog() }

        // Running the lookup here shows a signature that was stored earlier as soon as the
        // component is built.
        this.refreshData()
    }

    override fun refreshData() {
        // Refreshing reuses the dialog callback, so the state is always read again from
        // ImageDataService rather than cached here.
        this.onSignatureFinished()
    }

    override fun retrieveData(): Boolean {
        // Nothing is copied back from the views, because the component only reads the signature
        // image.
        return true
    }

    override fun validate(): ValidationResult {
        // Clears any error from an earlier run so that a passing validation leaves no stale
        // marker.
        this.tvLabel.error = null

        // For example, if required is true and no signature is stored, validation fails with the
        // German message. If required is false, it succeeds even without a signature.
        return if (this.databinding.getAsBoolean(DATABINDING_KEY_SIGNATURE_REQUIRED)) {
            this.signatureSet.toValidationResult("Eine Unterschrift ist für die weitere Bearbeitung notwendig.")
        } else {
            ValidationResult.Success
        }
    }

    private fun showDialog() {
        // An existing signature is only replaced after the user confirms in the yes/no dialog.
        if (this.signatureSet) {
            this.showTwoButtonDialog(
                    this.activityV2,
                    R.string.dialog_signature_header,
                    R.string.dialog_signature_message,
                    R.string.yes,
                    R.string.no,
                    object : DialogTwoButtonsCallback {
                        override fun successDialogCallback() {
                            this@SignatureComponent.signatureDialog.show()
                        }

                        // Choosing "no" closes the prompt and keeps the current signature.
                        override fun errorDialogCallback() {

                        }
                    }
            )
        } else {
            this.signatureDialog.show()
        }
    }

    override fun onSignatureFinished() {
        // The lookup is keyed by order, the SIGNATURE document type and signatureType. A null
        // result means no signature is stored yet.
        val imageData = ImageDataService.getInstance().getUnique(this.stack.order, DocumentType.SIGNATURE, this.signatureType)

        if (imageData != null) {
            this.imageViewSignature.visibility = View.VISIBLE
            // The bitmap is decoded from the file path stored in the image data.
            this.imageViewSignature.setImageBitmap(BitmapFactory.decodeFile(imageData.file))
            this.signatureSet = true
        } else {
            // GONE hides the image and also frees its layout space until a signature exists.
            this.imageViewSignature.visibility = View.GONE
            this.signatureSet = false
        }
    }
}
