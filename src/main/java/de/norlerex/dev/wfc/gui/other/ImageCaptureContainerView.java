/*
 * Lays out images in rows of three using ImageCaptureRowView, starting a new row whenever the
 * current one is full. It keeps its own list of the images shown and rebuilds every row from that
 * list after a delete. It serves as the GalleryCallback of its rows and forwards each call to the
 * callback given to setGalleryCallback, which must be set before any row is tapped or swiped.
 */
package de.norlerex.dev.wfc.gui.other;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import de.norlerex.dev.wfc.interfaces.callbacks.GalleryCallback;
import de.norlerex.dev.wfc.model.persistance.ImageData;

import java.util.ArrayList;
import java.util.List;

public class ImageCaptureContainerView extends LinearLayout implements GalleryCallback {

    /**
     * Row that takes the next image. Null means the next addImage starts a new row.
     */
    private ImageCaptureRowView currentRow;

    private List<ImageData> imageDatas = new ArrayList<>();

    private GalleryCallback galleryCallback;


    public ImageCaptureContainerView(Context context) {
        super(context);
    }

    public ImageCaptureContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageCaptureContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addImage(ImageData imageData) {
        if (currentRow == null) {
            currentRow = new ImageCaptureRowView(getContext(), this);
            this.addView(currentRow);
        }
        imageDatas.add(imageData);
        // The view's context is cast to Activity, so this view must be created inside an Activity.
        currentRow.addImage(imageData, (Activity) this.getContext());

        if(currentRow.rowFull()){
            currentRow = null;
        }
    }

    public void setImageDatas(List<ImageData> imageDatas) {
        this.removeAllViews();
        // Clearing the current row together with the child views makes the first image start a
        // fresh row.
        currentRow = null;
        // A new list is assigned before the loop. When deleteFromView passes the old list in, the
        // loop reads the old list while addImage fills the new one.
        this.imageDatas = new ArrayList<>();
        for(ImageData imageData : imageDatas){
            addImage(imageData);
        }
    }

    public void deleteFromView(ImageData imageData){
        imageDatas.remove(imageData);
        setImageDatas(imageDatas);
    }

    @Override
    public void openGallery(List<ImageData> imageDatas, ImageData startImage) {
        // Rows pass null for the list, so the container sends its own full list along with the
        // tapped image.
        galleryCallback.openGallery(this.imageDatas, startImage);
    }

    @Override
    public void replace(ImageData imageData, boolean async) {
        galleryCallback.replace(imageData, async);
    }

    @Override
    public void delete(ImageData imageData, boolean async) {
        galleryCallback.delete(imageData, async);
    }

    public void setGalleryCallback(GalleryCallback galleryCallback) {
        this.galleryCallback = galleryCallback;
    }

    public List<ImageData> getImageDatas() {
        return imageDatas;
    }
}
