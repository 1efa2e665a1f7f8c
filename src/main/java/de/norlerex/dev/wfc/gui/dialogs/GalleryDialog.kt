/*
 * Shows a list of ImageData in a full-screen, swipeable pager dialog bound to a
 * ProcessConfigurationActivityV2. The dialog and its layout are built once per instance. Each
 * show() call stores the list, the selected image and the callback, installs a new
 * GalleryPagerAdapter and jumps to the selected image before showing. Callers can then query
 * isShowing, dismiss the dialog or fetch the pager view.
 */
package de.norlerex.dev.wfc.gui.dialogs

import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager

import androidx.viewpager2.widget.ViewPager2

import de.norlerex.R
import de.norlerex.dev.wfc.gui.other.GalleryPagerAdapter
import de.norlerex.dev.wfc.interfaces.callbacks.GalleryCallback
import de.norlerex.dev.wfc.kotlin.inflate
import de.norlerex.dev.wfc.model.persistance.ImageData
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

class GalleryDialog(private val activity: ProcessConfigurationActivityV2) {
    private val dialog: Dialog = Dialog(activity)
    private val rootView: View = activity.inflate(R.layout.dialog_gallery)
    private val viewPager: ViewPager2 = rootView.findViewById(R.id.gallery_pager)

    /**
     * These hold the last values passed to show(). They are readable from outside, set only there,
     * and null until the first call.
     */
    var galleryCallback: GalleryCallback? = null
        private set
    var imageData: ImageData? = null
        private set
    var imageDatas: List<ImageData>? = null
        private set

    constructor(activity: Activity) : this(activity as ProcessConfigurationActivityV2) {
        throw java.lang.IllegalStateException("Aus alter PC. Löschen, sobald der alte schmarn komplett entfernt wurde.")
    }

    init {
        dialog.setContentView(rootView)
        // The window background colour comes from resources, replacing the default dialog
        // background.
        dialog.window?.setBackgroundDrawable(ColorDrawable(activity.resources.getColor(R.color.gallery_background)))

        rootView.findViewById<View>(R.id.btn_gallery_close).setOnClickListener { dialog.dismiss() }
    }

    fun show(imageDatas: List<ImageData>, imageData: ImageData, galleryCallback: GalleryCallback) {
        this.imageDatas = imageDatas
        this.imageData = imageData
        this.galleryCallback = galleryCallback

        val adapter = GalleryPagerAdapter(activity, imageDatas, galleryCallback)
        viewPager.adapter = adapter
        // Jumps to the index the adapter reports for the selected image, and does so before the
        // dialog is shown.
        viewPager.setCurrentItem(adapter.getItemPosition(imageData))

        dialog.show()
        // The size is set after show(), once the window is in use, so the dialog fills the screen
        // in both directions.
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    /**
     * Looks the pager up through the dialog with an unchecked generic type. The caller chooses T
     * and gets null if the id is absent.
     */
    fun <T : View> getPager() : T? {
        return dialog.findViewById(R.id.gallery_pager)
    }

    val isShowing: Boolean get() {
        return dialog.isShowing
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
