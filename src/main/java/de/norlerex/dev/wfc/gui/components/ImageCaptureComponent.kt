/*
 * Shows a form block that lets the user take a photo or pick a file, lists the images already
 * stored for this order, and checks whether an image is required. The constructor inflates the
 * layout, wires both buttons to the activity's capture and file-selection calls, and ends by
 * calling refreshData. refreshData resolves the label, document type and identifier from the
 * databinding map and the object stack, then loads matching images through ImageDataService. The
 * activity reports results back to onImageCaptureSuccess or onImageCaptureFailure. replace sets
 * imageDataToReplace and showDialog before starting a capture, and those handlers use that state
 * and then clear it.
 */
package de.norlerex.dev.wfc.gui.components

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.bugfender.sdk.Bugfender

import de.norlerex.R
import de.norlerex.dev.wfc.enums.DocumentType
import de.norlerex.dev.wfc.gui.dialogs.GalleryDialog
import de.norlerex.dev.wfc.gui.other.ImageCaptureContainerView
import de.norlerex.dev.wfc.interfaces.callbacks.GalleryCallback
import de.norlerex.dev.wfc.interfaces.callbacks.ImageCapturedCallback
import de.norlerex.dev.wfc.kotlin.hasCameraPermission
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.kotlin.showToastOnMainThread
import de.norlerex.dev.wfc.kotlin.default_
import de.norlerex.dev.wfc.kotlin.toStringOrDefault
import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.model.persistance.ImageData
import de.norlerex.dev.wfc.other.TAG
import de.norlerex.dev.wfc.processconfig.DatabindingException
import de.norlerex.dev.wfc.processconfig.component.IBaseComponent
import de.norlerex.dev.wfc.processconfig.component.ValidationResult
import de.norlerex.dev.wfc.processconfig.component.toValidationResult
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.services.ImageDataService
import de.norlerex.dev.wfc.services.showErrorDialogJ
import de.norlerex.dev.wfc.services.SettingsService
import de.norlerex.dev.wfc.settings.Validationator

/**
 * Implements both the capture and gallery callbacks, so capture results and the gallery's delete,
 * replace and open actions all return to this one instance.
 */
@Deprecated("Use NewImageCaptureComponent")
class ImageCaptureComponent(
    private val activityV2: ProcessConfigurationActivityV2,
    private val stack: PcObjStack,
    private val databinding: DatabindingMap
) : IBaseComponent,
    ImageCapturedCallback
    ,
    GalleryCallback {


    private val rootView: View
    private val captureButton: Button
    private val pickFileButton: Button
    private val text: TextView
    private val imageCaptureContainerView: ImageCaptureContainerView
    // Both start with placeholder values and are overwritten by refreshData. The button listeners
    // read them only when clicked, so a capture always uses the values from the latest refresh.
    private var documentType: DocumentType
    private var identifier: String


    // The label key is resolved through the stack, while button_label and document_type are used
    // as the literal strings stored under their keys.
    private val DATABINDING_KEY_LABEL = "label"
    private val DATABINDING_KEY_FILE_NAME = "file_name"
    private val DATABINDING_KEY_IDENTIFIER = "identifier"
    private val DATABINDING_KEY_DOCUMENT_TYPE = "document_type"
    private val DATABINDING_KEY_BUTTON_LABEL = "button_label"
    private val DATABINDING_KEY_VALIDATION = "validation"
    // A single dialog instance is reused for every openGallery call.
    private val galleryDialog = GalleryDialog(activityV2)
    // Holds a pending replacement from replace. When null, a capture result only adds the new
    // image.
    private var imageDataToReplace : ImageData? = null
    private var showDialog : Boolean = false

    init {
        rootView = activityV2.inflate(R.layout.component_imagecapture)
        captureButton = rootView.findViewById(R.id.button_image_capture)
        pickFileButton = rootView.findViewById(R.id.button_pick_file)
        text = rootView.findViewById(R.id.tv_label)
        imageCaptureContainerView = rootView.findViewById(R.id.image_container)
        // Without this registration, delete, replace and openGallery requests from the image
        // container would not reach this component.
        imageCaptureContainerView.setGalleryCallback(this)
        documentType = DocumentType.IMAGE_ORDER
        identifier = ""

        Bugfender.d(TAG, "Alte Kamera wird verwendet. Nicht die neue :(")

        val component = this
        captureButton.setOnClickListener {
            // Without camera permission the capture never starts. The dialog either opens this
            // app's system settings page or shows a toast.
            if (!activityV2.hasCameraPermission()) {
                component.showErrorDialogJ(
                    component.activityV2,
                    "Berechtigung",
                    "Um ein Foto aufnehmen zu können, wird die Kamera-Berechtigung benötigt. Bitte geben Sie unter Berechtigungen den Zugriff auf die Kamera frei.",
                    false, { _, _ ->
                        // Codeblock für Positiver Button. Führt Nutzer zu den App-Einstellungen.
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        // A "package:" URI with the app's own package name selects this app's
                        // details page for ACTION_APPLICATION_DETAILS_SETTINGS.
                        intent.data = Uri.parse("package:" + component.activityV2.packageName)
                        component.activityV2.startActivity(intent)
                    }, { _, _ ->
                        // Codeblock für Negativen Button.
                        component.activityV2.showToastOnMainThread("Kamera nicht verfügbar wegen fehlender Berechtigung.", Toast.LENGTH_SHORT)
                    }
                )
                return@setOnClickListener
            }

            // Counts as success only if the activity reports success and returns non-null data.
            // Anything else goes to the failure handler, which does nothing unless a replacement
            // is pending.
            component.activityV2.takePictureAndGetResult(
                stack.order, identifier, documentType, identifier
            ) { success, imageData ->
                if (success && imageData != null) {
                    component.onImageCaptureSuccess(imageData)
                } else {
                    component.onImageCaptureFailure()
                }
            }
        }
        pickFileButton.setOnClickListener {
            // A null result from file selection is handled like a failed capture.
            component.activityV2.selectFileAndGetResult(stack.order, identifier, documentType, true, 0) { imageData ->
                if (imageData != null) {
                    component.onImageCaptureSuccess(imageData)
                    } else {
                        component.onImageCaptureFailure()
                    }
                }
            }


        // Runs last so that every view and key is set up first. Because refreshData can throw
        // DatabindingException, a bad configuration makes the constructor itself fail.
        refreshData()
    }

    override val view: View get() {
        return rootView
    }

    override fun refreshData() {
        text.text =
            stack.getWithDatabindingMap<Any>(databinding, DATABINDING_KEY_LABEL).toStringOrDefault()
        captureButton.text = default_(
            databinding[DATABINDING_KEY_BUTTON_LABEL],
            activityV2.getString(R.string.imagecapture_label_default)
        )
        // The configured value must exactly match an enum constant name, because valueOf throws
        // for any other text. A missing key falls back to IMAGE_ORDER.
        documentType = databinding[DATABINDING_KEY_DOCUMENT_TYPE]?.let { DocumentType.valueOf(it) } ?: DocumentType.IMAGE_ORDER

        // Must run before the image lookup, because stored images are matched by order, document
        // type and identifier together.
        setIdentifier()
        imageCaptureContainerView.setImageDatas(
            ImageDataService.getInstance()
                .getByUnique(stack.order, documentType, identifier)
        )


        // Checked after the images are loaded. An IMAGE_DEVICE component requires a Device
        // somewhere on the stack and otherwise throws.
        if (documentType == DocumentType.IMAGE_DEVICE) {
            if (!stack.stack
                    .any { o -> o is Device })
            {
                throw DatabindingException("Foto - PC-Fehler: Gerät ist nicht vorhanden (alt).")
            }
        }
    }

    // Sets the identifier acording to values definied in the databinding_key
    private fun setIdentifier(){
        // If the key is absent, the identifier stays empty and images are looked up with an empty
        // identifier.
        val databindingIdentifier = databinding[DATABINDING_KEY_IDENTIFIER]
        var id = ""
        if (databindingIdentifier != null) {
            val identifierBuilder = StringBuilder()
            // With a "|" each part is looked up as a further databinding key and resolved through
            // getWithDatabindingMap. Without a "|" the value itself is resolved as a path on the
            // stack.
            if(databindingIdentifier.contains("|")){
                // Parts that resolve to null are skipped and the rest are joined with "_". For
                // example, "a|b" resolving to "12-3" and "A B" gives "12-3_A B" before cleanup.
                databindingIdentifier.split("|").forEach {
                    val substDatabinding =
                        stack.getWithDatabindingMap<Any>(databinding, it)
                    if (substDatabinding != null) {
                        if (identifierBuilder.isNotEmpty()) {
                            identifierBuilder.append("_")
                                .append(substDatabinding.toString())
                        } else {
                            identifierBuilder.append(substDatabinding.toString())
                        }
                    }
                }
            } else {
                val substDatabinding =
                    resolveDatabinding(databindingIdentifier)
                if (substDatabinding != null) {
                    identifierBuilder.append(substDatabinding.toString())
                }
            }
            // Removes every character outside letters, digits and underscore, so "12-3_A B"
            // becomes "123_AB". The joining underscores are kept.
            id = identifierBuilder.toString().replace(Regex("\\W"), "")
        }
        identifier = id
    }

    // Resolves a databinding path against the objects on the stack (".path", "ClassName" or "ClassName.path")
    private fun resolveDatabinding(databindingPath: String): Any? {
        // A leading dot means the path is resolved by the stack itself, with no explicit source
        // object.
        if (databindingPath.startsWith(".")) {
            return stack.getFromObject(databindingPath)
        }
        // A capitalised name with no dot returns the matching object itself, compared by simple
        // class name ignoring case. An empty path would make first() throw.
        if (databindingPath.first().isUpperCase() && !databindingPath.contains(".")) {
            val found = stack.stack.findLast { it.javaClass.simpleName.equals(databindingPath, true) }
            if (found == null) {
                Bugfender.e(stack.TAG, "Gesuchtes Objekt (this) nicht gefunden. Databinding in PC richtig? Databinding = $databindingPath. Stack = $stack")
                throw DatabindingException("Databinding falsch. #1")
            }
            return found
        }
        // For "Device.no" the class part is "Device". The last matching stack element is used, and
        // the remaining ".no" is read from it.
        val className = databindingPath.substringBefore(".")
        val source = stack.stack.asReversed().firstOrNull { it.javaClass.simpleName.equals(className, true) }
        if (source == null) {
            Bugfender.e(stack.TAG, "#1 Gesuchtes Objekt nicht gefunden. Databinding in PC richtig? Databinding = $databindingPath. Stack = $stack")
            throw DatabindingException("Databinding falsch. $className nicht gefunden.  #2")
        }
        // replaceFirst removes only the leading class name, so the rest of the path is resolved
        // against the found object.
        return stack.getFromObject(databindingPath.replaceFirst(className, ""), source)
    }

    // Clears any earlier error marker first, so a successful validation also removes a previous
    // failure mark.
    override fun validate(): ValidationResult {
        text.error = null
        if (!Validationator.enableImageCaptureValidation(stack)) {
            return ValidationResult.Success
        }
        // With this setting on, validation passes if any stored image of the order has a type
        // containing "opto" or "device", and the order has a device (not installation, not
        // no-action) whose number matches the identifier, ignoring case.
        if (SettingsService.settings.isCbIgnoreImageValidationWithOpto) {
            val imageDatas = ImageDataService.getInstance().getByOrder(stack.order)
            for (imageData in imageDatas) {
                for (device in stack.order.devices) {
                    if ((!device.isInstalltion && !device.isOptionNoAction && device.no.equals(identifier, true))){
                        if(imageData.type.contains("opto", true) || imageData.type.contains("device", true)){
                            Bugfender.i(TAG, "ImageCaptureComponent#validate - Validierung wird ausgesetzt, da eine Opoto-Auslesung vorhanden ist.")
                            return ValidationResult.Success
                        }
                    }
                }
            }
        }
        // A reading device on top of the stack uses the plausibility rule instead of the
        // configured validation flag.
        val peek = stack.stack.peek()
        if (peek is Device && peek.isOptionAblesung) {
            return validateDeviceCodes().toValidationResult()
        } else if (databinding.getAsBooleanOrDatabinding(DATABINDING_KEY_VALIDATION, stack)) {
            val imageDatas = imageCaptureContainerView.imageDatas
            if (imageDatas.size <= 0) {
                // An empty error string shows the error indicator on the label without any message
                // text.
                text.error = ""
                return ValidationResult.Failed()
            }
            return ValidationResult.Success
        }
        return ValidationResult.Success
    }

    // Returns false only when the top Device has an option, is a reading, has an implausible code
    // and has no images. Every other case passes.
    private fun validateDeviceCodes(): Boolean {
        val peek = stack.stack.peek()
        if (peek is Device && peek.option != null) {
            val device: Device = peek
            if (device.isOptionAblesung) {
                if (!device.areAllCodesPlausible()) {
                    val imageDatas = imageCaptureContainerView.imageDatas
                    if (imageDatas.isEmpty()) {
                        text.error = ""
                        return false
                    }
                }
            }
        }
        return true
    }

    // The new image is added before the old one is removed, so a replaced image is swapped in
    // place. The gallery then reopens on the new image.
    override fun onImageCaptureSuccess(imageData: ImageData) {
        text.error = null
        imageCaptureContainerView.addImage(imageData)

        if (imageDataToReplace != null) {
            ImageDataService.getInstance().delete(imageDataToReplace)
            imageCaptureContainerView.deleteFromView(imageDataToReplace)

            if (showDialog) {
                openGallery(
                    imageCaptureContainerView.imageDatas,
                    imageData
                )
            }

            imageDataToReplace = null
            showDialog = false
        }
    }

    override fun onImageCaptureFailure() {
        // On failure the old image is kept, and the gallery reopens on it if the replacement came
        // from the dialog. The pending state is cleared either way.
        if (imageDataToReplace != null) {
            if (showDialog) {
                openGallery(
                    imageCaptureContainerView.imageDatas,
                    imageDataToReplace!!
                )
            }

            imageDataToReplace = null
            showDialog = false
        }
    }

    // Reports success without collecting anything.
    override fun retrieveData(): Boolean {
        return true
    }

    override fun delete(
        imageData: ImageData,
        showDialog: Boolean
    ) {
        // Storage deletion happens before the view lookup, so an image missing from the view is
        // still deleted from storage.
        ImageDataService.getInstance().delete(imageData)

        val index = imageCaptureContainerView.imageDatas.indexOf(imageData)

        if (index == -1) {
            Bugfender.i(TAG, "ImageCaptureComponent#delete - ImageData not found in imageCaptureContainerView.imageDatas")
            return
        }

        // Selects the neighbour to show next. Deleting index 3 of 5 opens the gallery at index 2
        // of the remaining 4. Deleting index 0 stays at 0, which is now the former second image.
        var correctedIndex = index
        if (correctedIndex > 0) {
            correctedIndex -= 1
        }

        imageCaptureContainerView.deleteFromView(imageData)

        if (showDialog) {
            // If the last image was deleted, no gallery opens.
            if (imageCaptureContainerView.imageDatas.size > 0) {
                openGallery(
                    imageCaptureContainerView.imageDatas,
                    imageCaptureContainerView.imageDatas[correctedIndex]
                )
            }
        }
    }

    override fun openGallery(imageDatas : List<ImageData>, imageData: ImageData) {
        galleryDialog.show(imageDatas, imageData, this)
    }

    // Only records the replacement and starts a capture. The old image is deleted later, in
    // onImageCaptureSuccess.
    override fun replace(imageData: ImageData, showDialog: Boolean) {
        val order = stack.order

        imageDataToReplace = imageData
        this.showDialog = showDialog

        val component = this
        activityV2.takePictureAndGetResult(order, identifier, documentType) { isSuccess, capturedImageData ->
            if (isSuccess && capturedImageData != null) {
                component.onImageCaptureSuccess(capturedImageData)
            } else {
                component.onImageCaptureFailure()
            }
        }
    }
}
