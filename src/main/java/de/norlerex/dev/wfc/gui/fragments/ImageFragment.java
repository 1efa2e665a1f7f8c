/*
 * Shows one gallery image at full size inside a swipe layout. Swiping from the bottom or top
 * reveals delete or replace actions, each asking for yes/no confirmation before calling the
 * gallery callback with the current image. Image data and callback must be set through the setters
 * before the view is created. The image is loaded with Picasso after the first layout, scaled to
 * the view's size.
 */
package de.norlerex.dev.wfc.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Picasso;

import de.norlerex.R;
import de.norlerex.dev.wfc.interfaces.callbacks.DialogTwoButtonsCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.GalleryCallback;
import de.norlerex.dev.wfc.model.persistance.ImageData;
import de.norlerex.dev.wfc.other.WfcApplicationKt;
import de.norlerex.dev.wfc.services.MessageServiceV2Kt;

import java.io.File;

public class ImageFragment extends Fragment {

    private ImageData imageData;
    private GalleryCallback galleryCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gallery_image, container, false);

        ImageView imageView = rootView.findViewById(R.id.imageView_fragment);
        View bottom_wrapper_delete = rootView.findViewById(R.id.bottom_wrapper_delete);
        View bottom_wrapper_replace = rootView.findViewById(R.id.bottom_wrapper_replace);

        SwipeLayout swipeLayout = rootView.findViewById(R.id.gallery_swipe);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Bottom, bottom_wrapper_delete);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Top, bottom_wrapper_replace);
        // Only the top and bottom edges reveal actions; horizontal swipes are off.
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(false);

        bottom_wrapper_delete.setOnClickListener(v ->
                MessageServiceV2Kt.showDialog(this, requireActivity(), R.string.delete_pic_header, R.string.delete_pic_message, R.string.yes, R.string.no, new DialogTwoButtonsCallback() {
                    @Override
                    public void successDialogCallback() {
                        // Only the yes answer acts; no does nothing. galleryCallback and imageData
                        // must already be set when the user confirms.
                        galleryCallback.delete(imageData, true);
                    }

                    @Override
                    public void errorDialogCallback() {
                    }
                })
        );

        bottom_wrapper_replace.setOnClickListener(v ->
                MessageServiceV2Kt.showDialog(this, requireActivity(), R.string.replace_pic_header, R.string.replace_pic_message, R.string.yes, R.string.no, new DialogTwoButtonsCallback() {
                    @Override
                    public void successDialogCallback() {
                        galleryCallback.replace(imageData, true);
                    }

                    @Override
                    public void errorDialogCallback() {
                    }
                }));

        try {
            // Posting waits until the root view is measured, so getWidth and getHeight return its
            // real size rather than 0.
            rootView.post(() -> {
                // Skaliere die Bitgröße herunter
                try {
                    double width = rootView.getWidth();
                    double height = rootView.getHeight();

                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                    // The ImageView takes the full root size, and the bitmap is resized into that
                    // box with centerInside. For example, a 4000x3000 photo in a 1080x1920 view
                    // becomes 1080x810, keeping its aspect ratio.
                    layoutParams.width = (int) width;
                    layoutParams.height = (int) height;
                    imageView.setLayoutParams(layoutParams);

                    // The placeholder shows while the image loads and the error drawable shows on
                    // a failed load. The catch below covers failures thrown while building the
                    // request, such as a null imageData.
                    Picasso.get()
                            .load(new File(imageData.getFile()))
                            .centerInside()
                            .resize((int) width, (int) height)
                            .placeholder(R.drawable.baseline_downloading_24)
                            .error(R.drawable.ic_baseline_error_outline_24)
                            .into(imageView);

                } catch (OutOfMemoryError | Exception error) {
                    imageView.setImageResource(R.drawable.ic_broken_image_black_24dp);
                    WfcApplicationKt.errorLogJava(this, error);
                }
            });
        } catch (OutOfMemoryError | Exception error) {
            // This outer catch handles failures from posting itself, using the same broken-image
            // icon and logging.
            imageView.setImageResource(R.drawable.ic_broken_image_black_24dp);
            WfcApplicationKt.errorLogJava(this, error);
        }

        return rootView;
    }

    public void setImageData(ImageData imageData) {
        this.imageData = imageData;
    }

    public void setGalleryCallback(GalleryCallback galleryCallback) {
        this.galleryCallback = galleryCallback;
    }

    public ImageData getImageData() {
        return imageData;
    }
}
