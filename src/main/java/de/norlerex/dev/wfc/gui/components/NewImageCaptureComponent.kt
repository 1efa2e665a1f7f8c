/*
 * Attaches photos to the current order inside a process form, using an in-app CameraX viewfinder,
 * a file picker run by the activity, or a replacement capture started from the gallery.
 * refreshData runs once during construction, before any click, and sets documentType and
 * identifier; these then name new files and select which stored ImageData records the container
 * shows. A capture ends in onImageCaptureSuccess or onImageCaptureFailure. When replace has set
 * imageDataToReplace and showDialog just before, those handlers consume and clear both fields.
 * rebindCamera must assign camera before setTorchState can run, and cameraProvider stays null
 * until its future completes.
 */
package de.norlerex.dev.wfc.gui.components

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.util.Range
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.bugfender.sdk.Bugfender
import de.norlerex.R
import de.norlerex.dev.wfc.enums.DocumentType
import de.norlerex.dev.wfc.gui.dialogs.GalleryDialog
import de.norlerex.dev.wfc.gui.dialogs.LoadingDialog
import de.norlerex.dev.wfc.gui.other.ImageCaptureContainerView
import de.norlerex.dev.wfc.interfaces.callbacks.GalleryCallback
import de.norlerex.dev.wfc.interfaces.callbacks.ImageCapturedCallback
import de.norlerex.dev.wfc.kotlin.default_
import de.norlerex.dev.wfc.kotlin.getScaledImage
import de.norlerex.dev.wfc.kotlin.hasCameraPermission
import de.norlerex.dev.wfc.kotlin.hideKeyboard
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.kotlin.makeGone
import de.norlerex.dev.wfc.kotlin.makeVisible
import de.norlerex.dev.wfc.kotlin.showToastOnMainThread
import de.norlerex.dev.wfc.kotlin.toStringOrDefault
import de.norlerex.dev.wfc.managers.NewFlashlightService
import de.norlerex.dev.wfc.managers.SharedPrefsSettings
import de.norlerex.dev.wfc.model.Device
import de.norlerex.dev.wfc.model.persistance.ImageData
import de.norlerex.dev.wfc.other.getTAG
import de.norlerex.dev.wfc.processconfig.DatabindingException
import de.norlerex.dev.wfc.processconfig.component.IBaseComponent
import de.norlerex.dev.wfc.processconfig.component.ValidationResult
import de.norlerex.dev.wfc.processconfig.component.toValidationResult
import de.norlerex.dev.wfc.processconfig.component.databinding.DatabindingMap
import de.norlerex.dev.wfc.processconfig.model.PcObjStack
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2
import de.norlerex.dev.wfc.services.ImageDataService
import de.norlerex.dev.wfc.services.SettingsService
import de.norlerex.dev.wfc.services.showErrorDialogJ
import de.norlerex.dev.wfc.settings.Validationator
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * stack supplies the order and the objects that databinding expressions are resolved against, and
 * databinding maps this component's keys to those expressions.
 */
class NewImageCaptureComponent(
    private val activityV2: ProcessConfigurationActivityV2,
    private val stack: PcObjStack,
    private val databinding: DatabindingMap
) : IBaseComponent, ImageCapturedCallback, GalleryCallback {

    /**
     * Set only by replace and cleared by either result handler; while it is non-null, a successful
     * capture deletes this record and takes its place.
     */
    private var imageDataToReplace: ImageData? = null
    /**
     * Tells the result handlers whether to reopen the gallery after a replacement finishes, either
     * at the new image on success or at the kept image on failure.
     */
    private var showDialog = false
    private var initialZoomLevel: Float = 0F

    // Databinding - declarations
    private val DATABINDING_KEY_LABEL = "label"
    private val DATABINDING_KEY_FILE_NAME = "file_name"
    private val DATABINDING_KEY_IDENTIFIER = "identifier"
    /**
     * The bound value must equal a DocumentType constant name, because DocumentType.valueOf throws
     * IllegalArgumentException for anything else.
     */
    private val DATABINDING_KEY_DOCUMENT_TYPE = "document_type"
    private val DATABINDING_KEY_BUTTON_LABEL = "button_label"
    /**
     * Read in validate through getAsBooleanOrDatabinding, so it can be a literal flag or an
     * expression resolved against the stack.
     */
    private val DATABINDING_KEY_VALIDATION = "validation"

    // Components
    private val rootView: View = activityV2.inflate(R.layout.component_imagecapture)
    private val captureButton = rootView.findViewById<Button>(R.id.button_image_capture)
    private val pickFileButton = rootView.findViewById<Button>(R.id.button_pick_file)
    /**
     * cameraRoot holds the viewfinder and camera buttons, and componentRoot holds the form part;
     * every path here shows one and hides the other.
     */
    private val cameraRoot = rootView.findViewById<ConstraintLayout>(R.id.cameraRoot)
    private val componentRoot = rootView.findViewById<ConstraintLayout>(R.id.componentRoot)
    private val btnCancel = rootView.findViewById<AppCompatImageButton>(R.id.btnCancel)
    private val text = rootView.findViewById<TextView>(R.id.tv_label)
    /**
     * The container reports gallery actions (delete, replace, openGallery) back to this component
     * through GalleryCallback.
     */
    private val imageCaptureContainerView =
        rootView.findViewById<ImageCaptureContainerView>(R.id.image_container).apply { setGalleryCallback(this@NewImageCaptureComponent) }

    /**
     * Both defaults are overwritten by refreshData during init, so clicks always see bound values.
     */
    private var documentType: DocumentType = DocumentType.IMAGE_ORDER
    private var identifier = ""

    private val galleryDialog = GalleryDialog(activityV2)

    /**
     * Built once and reused on every rebind; its initial AUTO flash mode is overwritten by
     * setTorchState each time the camera is bound.
     */
    private val imageCapture = ImageCapture.Builder()
        .setTargetRotation(Surface.ROTATION_0)
        .setFlashMode(FlashlightMode.AUTO.mode)
        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
        .build()

    private val preview = Preview.Builder().build()

    private val btnTorch: ImageButton

    /**
     * Assigned only in rebindCamera, so setTorchState, which calls camera.cameraControl, must not
     * run before a successful bind.
     */
    private lateinit var camera: Camera

    /**
     * Stays null until the provider future completes on the main thread; until then rebindCamera
     * and the unbindAll calls do nothing.
     */
    private var cameraProvider: ProcessCameraProvider? = null

    init {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(activityV2)
        // The single Preview is wired to the viewfinder surface here, and each rebind reuses it
        // together with imageCapture.
        preview.setSurfaceProvider(cameraRoot.findViewById<PreviewView>(R.id.viewFinder).surfaceProvider)
        btnTorch = cameraRoot.findViewById<ImageButton>(R.id.btnTorch).apply { makeVisible() }
        val btnCameraImageCapture = cameraRoot.findViewById<ImageButton>(R.id.btn)

        // The listener runs on the main executor, so cameraProvider is written on the UI thread
        // that also reads it.
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
        }, ContextCompat.getMainExecutor(activityV2))

        btnCameraImageCapture.setOnClickListener {
            // The dialog stays up until the error or saved callback hides it.
            val loadingDialog = LoadingDialog(activityV2).show("Bitte stillhalten. Bild wird verarbeitet.")

            val orderNo = stack.order.no
            // Local copies fix the document type and identifier used in the file name at the time
            // of the click.
            val documentType = documentType
            val identifier = identifier
            val timeStamp = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.GERMANY).format(Date())
            val fileName = "${orderNo}_${documentType}_${identifier}_$timeStamp"
            // getExternalFilesDir returns null when shared storage is unavailable; the click then
            // throws instead of capturing.
            val path = activityV2.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: throw IllegalArgumentException("Required value was null.")
            val file = File(path, "$fileName.jpg")

            // On error the form view comes back and the failure handler runs, so a pending
            // replacement keeps its old image.
            takePicture(file, { exc ->
                Bugfender.e(getTAG(), "Fehler beim Aufnehmen eines Bildes." + "\nException: ${exc.message}")
                onImageCaptureFailure()
                cameraRoot.makeGone()
                componentRoot.makeVisible()
                loadingDialog.hide()
            }) {
                // The saved file is processed before its ImageData record is created and inserted.
                file.getScaledImage(activityV2, path, fileName)
                val created = ImageData(
                    stack.order.id,
                    this.identifier,
                    file.absolutePath,
                    this.documentType,
                )
                // The record is stored before the container is updated, so later queries from
                // refreshData return it too.
                ImageDataService.getInstance().insert(created)
                onImageCaptureSuccess(created)
                cameraRoot.makeGone()
                componentRoot.makeVisible()
                loadingDialog.hide()
                // The camera is released only after the UI is switched back and the dialog is
                // hidden.
                unbindAndRestoreTorch()
            }
        }

        btnTorch.setImageResource(R.drawable.baseline_flash_auto_24)

        btnTorch.setOnClickListener {
            // The tag holds the last mode applied by setTorchState; before the first apply, the
            // stored preference is used, falling back to AUTO.
            val currentFlashMode = (btnTorch.tag as? FlashlightMode)
                ?: SharedPrefsSettings.getCameraFlashOrDefault(activityV2, FlashlightMode.AUTO)

            // Each press moves one step through the cycle OFF, ON, AUTO, Flashlight and back to
            // OFF.
            val newFlashMode = when (currentFlashMode) {
                FlashlightMode.OFF -> FlashlightMode.ON
                FlashlightMode.ON -> FlashlightMode.AUTO
                FlashlightMode.AUTO -> FlashlightMode.Flashlight
                FlashlightMode.Flashlight -> FlashlightMode.OFF
            }

            setTorchState(newFlashMode)
        }

        val btnCancelClickListener = View.OnClickListener {
            cameraRoot.makeGone()
            componentRoot.makeVisible()
            unbindAndRestoreTorch()
        }

        btnCancel.setOnClickListener(btnCancelClickListener)

        captureButton.setOnClickListener {

            // Without camera permission a dialog offers to open the app settings, and the
            // viewfinder is never shown.
            if (!activityV2.hasCameraPermission()) {
                showErrorDialogJ(
                    activityV2,
                    "Berechtigung",
                    "Um ein Foto aufnehmen zu können, wird die Kamera-Berechtigung benötigt. Bitte geben Sie unter Berechtigungen den Zugriff auf die Kamera frei.",
                    false,
                    { _, _ ->
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        // The "package:" URI makes the settings screen open this app's own details
                        // page.
                        intent.data = Uri.parse("package:${activityV2.packageName}")
                        activityV2.startActivity(intent)
                    },
                    { _, _ ->
                        // Handle the case where the user does not grant permission
                        activityV2.showToastOnMainThread("Kamera nicht verfügbar wegen fehlender Berechtigung.", Toast.LENGTH_SHORT)
                    }
                )
                return@setOnClickListener
            }

            // The camera is bound before the viewfinder becomes visible.
            rebindCamera()
            componentRoot.makeGone()
            cameraRoot.makeVisible()
        }

        pickFileButton.setOnClickListener {
            // The activity runs the picker with this component's order, identifier and document
            // type; a null result is treated as a failed capture.
            activityV2.selectFileAndGetResult(stack.order, identifier, documentType, true, 0) { imageData ->
                if (imageData != null) {
                    onImageCaptureSuccess(imageData)
                } else {
                    onImageCaptureFailure()
                }
            }
        }

        // Running refreshData here fills identifier and documentType before the first button can
        // be pressed.
        refreshData()
    }

    override val view: View get() {
        return rootView
    }

    override fun refreshData() {
        // Each refresh returns to the form view, even if the viewfinder was open.
        cameraRoot.makeGone()
        componentRoot.makeVisible()

        // Bind the text label
        text.text = stack.getWithDatabindingMap<Any>(databinding, DATABINDING_KEY_LABEL).toStringOrDefault()

        // Bind the button label
        captureButton.text = default_(
            databinding[DATABINDING_KEY_BUTTON_LABEL],
            activityV2.getString(R.string.imagecapture_label_default)
        )

        // Bind the document type
        documentType = databinding[DATABINDING_KEY_DOCUMENT_TYPE]
            ?.let { DocumentType.valueOf(it) }
            ?: DocumentType.IMAGE_ORDER

        // The identifier is computed after the document type because the query below needs both.
        setIdentifier()

        // Loads the already stored images for this order, type and identifier, so earlier photos
        // reappear after a refresh.
        imageCaptureContainerView.imageDatas = ImageDataService.getInstance()
            .getByUnique(stack.order, documentType, identifier)

        // Device photos need a Device somewhere in the stack; otherwise refreshData throws, and
        // because init calls it, so does construction.
        if (documentType == DocumentType.IMAGE_DEVICE) {
            val device = stack.stack.find { it is Device }

            if (device == null) {
                throw DatabindingException("Foto - PC-Fehler: Gerät ist nicht vorhanden.")
            }
        }
    }

    /**
     * Binds the back camera with preview and capture for the activity's lifecycle, then applies
     * exposure, gestures and the stored flash mode; any exception is only logged.
     */
    private fun rebindCamera() {
        try {
            cameraProvider?.let { pProvider ->
                activityV2.hideKeyboard()
                // unbindAll first, so only these two use cases are bound after the call.
                pProvider.unbindAll()
                val pCamera = pProvider.bindToLifecycle(
                    activityV2,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    imageCapture
                )

                camera = pCamera

                setExposure(pCamera)
                setupZoomAndTapToFocus(pCamera, cameraRoot.findViewById(R.id.viewFinder))
                initialZoomLevel = pCamera.cameraInfo.zoomState.value?.linearZoom ?: 0f

                setTorchState(SharedPrefsSettings.getCameraFlashOrDefault(activityV2, FlashlightMode.AUTO))
            }
        } catch (e: Exception) {
            Bugfender.e(getTAG(), "Use case binding failed" + "\nException: ${e.message}")
        }
    }

    /**
     * unbindAll is called even when cameraProvider is null; the torch restore is skipped only if
     * the activity lifecycle ends within the delay.
     */
    private fun unbindAndRestoreTorch() {
        cameraProvider?.unbindAll()
        activityV2.lifecycleScope.launch {
            // lifecycleScope cancels this coroutine when the activity is destroyed, so the restore
            // may not run.
            delay(500)
            NewFlashlightService.restoreTorchState(activityV2)
        }
    }

    /**
     * For "a|b" resolving to "X-1" and "Y 2", the fold gives "X-1_Y 2", and removing every \W
     * character gives "X1_Y2"; a missing key gives "".
     */
    private fun setIdentifier() {
        identifier = databinding[DATABINDING_KEY_IDENTIFIER]?.let {
            val result = if (it.contains("|")) {
                it.split("|").fold(StringBuilder()) { acc, str ->
                    val value = stack.getWithDatabindingMap<Any>(databinding, str)

                    // Null parts are skipped, and the first non-null part starts the builder, so
                    // the result never begins with "_".
                    if (value == null) acc else if (acc.isNotEmpty()) acc.append("_").append(value.toString()) else StringBuilder(value.toString())
                }
            } else {
                // A single key is resolved as a raw databinding, unlike the pipe-separated form,
                // which resolves each part through the map.
                val name = stack.getWithRawDatabinding<Any>(it)?.toString() ?: ""
                StringBuilder(name)
            }

            result.replace("""\W""".toRegex(), "")
        } ?: ""
    }

    /**
     * Only releases the camera, and it reports true even when unbindAll throws.
     */
    override fun retrieveData(): Boolean {
        return try {
            cameraProvider?.unbindAll()
            true
        } catch (ex: Throwable) {
            true
        }
    }

    /**
     * Checks run in order: clear the label error, the global switch, the optical-reading
     * exemption, reading devices, then the databinding flag.
     */
    override fun validate(): ValidationResult {
        text.error = null

        if (!Validationator.enableImageCaptureValidation(stack)) {
            return ValidationResult.Success
        }

        if (SettingsService.getSettings().isCbIgnoreImageValidationWithOpto) {
            // Skips validation when the order has an image whose type contains "opto" or "device"
            // (ignoring case), and the order also has a device with this identifier that is
            // neither an installation nor no-action.
            ImageDataService.getInstance().getByOrder(stack.order).forEach { data ->
                stack.order.devices.forEach { device ->
                    if (!device.isInstalltion && !device.isOptionNoAction && device.no.equals(identifier, true)) {
                        when {
                            data.type.contains("opto", true) || data.type.contains("device", true) -> {
                                Bugfender.i(getTAG(), "ImageCaptureComponent#validate - Validierung wird ausgesetzt, da eine Opoto-Auslesung vorhanden ist.")
                                return ValidationResult.Success
                            }
                        }
                    }
                }
            }
        }

        // peek reads the innermost stack object without removing it.
        val peek = stack.stack.peek()

        return if (peek is Device && peek.isOptionAblesung) {
            validateDeviceCodes().toValidationResult()
        } else if (databinding.getAsBooleanOrDatabinding(DATABINDING_KEY_VALIDATION, stack)) {
            // Requires at least one image; the empty string marks the label with an error but
            // shows no message text.
            if (imageCaptureContainerView.imageDatas.size <= 0) {
                text.error = ""
                ValidationResult.Failed()
            } else {
                ValidationResult.Success
            }
        } else {
            ValidationResult.Success
        }
    }

    /**
     * Fails if the device's codes are not all plausible and no image has been taken
     */
    private fun validateDeviceCodes(): Boolean {
        // Returns true when the top of the stack is not a Device or has no option, so only reading
        // devices can fail here.
        val peek = (stack.stack.peek() as? Device)

        if (peek?.option != null && peek.isOptionAblesung) {
            val allCodesValid = peek.areAllCodesPlausible()
            if (!allCodesValid && imageCaptureContainerView.imageDatas.isEmpty()) {
                text.error = ""
                return false
            }
            return true
        }
        return true
    }

    /**
     * The new image is added first; if a replacement is pending, the old record is then removed
     * from the service and from the view.
     */
    override fun onImageCaptureSuccess(imageData: ImageData) {
        text.error = null

        imageCaptureContainerView.addImage(imageData)

        imageDataToReplace?.also {
            ImageDataService.getInstance().delete(it)
            imageCaptureContainerView.deleteFromView(it)
            if (showDialog) {
                openGallery(imageCaptureContainerView.imageDatas, imageData)
            }
            imageDataToReplace = null
            showDialog = false
        }
    }

    override fun onImageCaptureFailure() {
        // A failed capture keeps the old image and, if asked, reopens the gallery at that old
        // image.
        imageDataToReplace?.also {
            if (showDialog) {
                openGallery(imageCaptureContainerView.imageDatas, it)
            }
            imageDataToReplace = null
            showDialog = false
        }
    }

    override fun delete(imageData: ImageData, showDialog: Boolean) {
        ImageDataService.getInstance().delete(imageData)

        // Chooses the image before the deleted one: for [A, B, C], deleting C (index 2) gives 1
        // and opens B, while deleting A (index 0) keeps 0, which becomes B once A is gone.
        val index = imageCaptureContainerView.imageDatas.indexOf(imageData)
            .let { if (it != 0) it - 1 else it }

        imageCaptureContainerView.deleteFromView(imageData)

        // The gallery reopens only while images remain, so deleting the last image closes it.
        if (showDialog && imageCaptureContainerView.imageDatas.size > 0) {
            openGallery(imageCaptureContainerView.imageDatas, imageCaptureContainerView.imageDatas[index])
        }
    }

    override fun openGallery(imageDatas: List<ImageData>, imageData: ImageData) {
        galleryDialog.show(imageDatas, imageData, this)
    }

    override fun replace(imageData: ImageData, showDialog: Boolean) {
        val order = stack.order
        // The replacement state is stored before the activity capture starts, because its result
        // handlers read that state.
        this@NewImageCaptureComponent.imageDataToReplace = imageData
        this@NewImageCaptureComponent.showDialog = showDialog
        activityV2.takePictureAndGetResult(order, identifier, documentType) { success, data ->
            if (success && data != null) {
                onImageCaptureSuccess(data)
            } else {
                onImageCaptureFailure()
            }
        }
    }

    /**
     * Saves the photo straight to file; both callbacks run on the main executor, so they may touch
     * views.
     */
    private fun takePicture(
        file: File,
        onError: (ex: ImageCaptureException) -> Unit,
        onImageTaken: () -> Unit,
    ) {
        // Create output options object which contains file + metadata
        val outputOptions = ImageCapture.OutputFileOptions.Builder(file).build()

        // Set up image capture listener, which is triggered after photo has
        // been taken
        imageCapture.takePicture(
            outputOptions, ContextCompat.getMainExecutor(activityV2), object : ImageCapture.OnImageSavedCallback {
                override fun onError(exc: ImageCaptureException) {
                    onError(exc)
                }

                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    onImageTaken()
                }
            })
    }

    private fun setupZoomAndTapToFocus(camera: Camera, viewFinder: PreviewView) {
        var clickIconHider: Job? = null
        val clickIcon = rootView.findViewById<ImageView>(R.id.clickIcon)

        // Initialize ScaleGestureDetector for pinch-to-zoom
        val scaleGestureDetector = ScaleGestureDetector(viewFinder.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // The new ratio is the current ratio times the pinch factor, for example 2.0 × 1.1
                // = 2.2.
                val currentZoomRatio = camera.cameraInfo.zoomState.value?.zoomRatio ?: 1f
                val scaleFactor = detector.scaleFactor
                camera.cameraControl.setZoomRatio(currentZoomRatio * scaleFactor)
                clickIcon.makeGone()
                return true
            }
        })

        // Every event goes to the scale detector; on ACTION_DOWN autofocus also starts at the
        // touch point, and returning true consumes all events.
        viewFinder.setOnTouchListener { _, event ->
            scaleGestureDetector.onTouchEvent(event)
            if (event.action == MotionEvent.ACTION_DOWN) {
                val factory = viewFinder.meteringPointFactory
                val point = factory.createPoint(event.x, event.y)
                // The focus point is cancelled automatically after 5 seconds, so the camera goes
                // back to its own focusing.
                val action = FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF)
                    .setAutoCancelDuration(5, TimeUnit.SECONDS)
                    .build()
                camera.cameraControl.startFocusAndMetering(action)

                // Center the clickIcon at the touch point's X-Coordinate
                clickIcon.x = event.x - clickIcon.width / 2
                // Center the clickIcon at the touch point's Y-Coordinate
                clickIcon.y = event.y - clickIcon.height / 2
                clickIcon.visibility = View.VISIBLE

                // Hide the clickIcon after a delay and reset the clickIconHider
                clickIconHider?.cancel()
                clickIconHider = activityV2.lifecycleScope.launch {
                    delay(1500)
                    clickIcon.makeGone()
                }
            }
            true
        }
    }

    /**
     * For the range [-12, 12] and current 0, index -4 is set; for current -10 the target -14 is
     * out of range and nothing changes; at the lower bound the index stays where it is.
     */
    private fun setExposure(camera: Camera, reduceBy: Int = 4) {
        val exposureState = camera.cameraInfo.exposureState

        val currentExposureIndex: Int = exposureState.exposureCompensationIndex
        val exposureRange: Range<Int> = exposureState.exposureCompensationRange

        // Calculate desired exposure index by reducing current index by reduceBy
        val desiredExposureIndex = if (currentExposureIndex > exposureRange.lower) {
            currentExposureIndex - reduceBy
        } else {
            currentExposureIndex
        }

        // Check if the desired exposure index is within the device's range
        if (exposureRange.contains(desiredExposureIndex)) {
            camera.cameraControl.setExposureCompensationIndex(desiredExposureIndex)
        }
    }

    /**
     * Sets the icon, switches the torch or the capture flash, then keeps the mode in the tag for
     * the next press and persists it.
     */
    private fun setTorchState(flashlightMode: FlashlightMode) {
        when (flashlightMode) {
            FlashlightMode.AUTO -> btnTorch.setImageResource(R.drawable.baseline_flash_auto_24)
            FlashlightMode.OFF -> btnTorch.setImageResource(R.drawable.baseline_flash_off_24)
            FlashlightMode.ON -> btnTorch.setImageResource(R.drawable.baseline_flash_on_24)
            FlashlightMode.Flashlight -> btnTorch.setImageResource(R.drawable.flashlight_on_24)
        }

        if (flashlightMode == FlashlightMode.Flashlight) {
            // In Flashlight mode imageCapture.flashMode keeps its previous value, so -1 is never
            // passed to CameraX.
            camera.cameraControl.enableTorch(true)
        } else {
            camera.cameraControl.enableTorch(false)
            imageCapture.flashMode = flashlightMode.mode
        }

        btnTorch.tag = flashlightMode

        SharedPrefsSettings.storeCameraFlash(activityV2, flashlightMode)
    }

    /**
     * mode holds the ImageCapture flash constant; Flashlight uses -1 because it turns on the torch
     * and has no flash constant.
     */
    enum class FlashlightMode(val mode: Int) {
        OFF(ImageCapture.FLASH_MODE_OFF),
        ON(ImageCapture.FLASH_MODE_ON),
        AUTO(ImageCapture.FLASH_MODE_AUTO),
        Flashlight(-1),
    }
}
