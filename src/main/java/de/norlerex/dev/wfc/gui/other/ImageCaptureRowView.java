/*
 * Shows up to three images side by side, each in a card inside a swipe layout. addImage fills the
 * slots in order: it loads the file with Picasso, shows the card and enables the swipe actions for
 * that slot. rowFull tells the container when to begin a new row. Tapping an image opens the
 * gallery at it. The swipe layout reveals a delete action at its bottom edge and a replace action
 * at its top edge, and after a yes in a confirmation dialog these are passed to the
 * GalleryCallback.
 */
package de.norlerex.dev.wfc.gui.other;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Picasso;

import de.norlerex.R;
import de.norlerex.dev.wfc.interfaces.callbacks.DialogTwoButtonsCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.GalleryCallback;
import de.norlerex.dev.wfc.model.persistance.ImageData;
import de.norlerex.dev.wfc.other.WfcApplicationKt;
import de.norlerex.dev.wfc.services.MessageServiceV2Kt;

import java.io.File;

public class ImageCaptureRowView extends ConstraintLayout {

    private final CardView[] cards;
    private final ImageView[] imageViews;
    private final SwipeLayout[] swipeLayouts;
    /**
     * Image held by each slot, null while the slot is empty. The click and dialog handlers read it
     * at the moment they fire.
     */
    private final ImageData[] imageData;
    private final GalleryCallback galleryCallback;
    /**
     * Index of the next free slot, from 0 to 3. A value of 3 means all slots are filled.
     */
    private int next;

    public ImageCaptureRowView(Context context, GalleryCallback galleryCallback) {
        super(context);
        inflate(context, R.layout.component_imagecapture_row, this);

        this.galleryCallback = galleryCallback;

        CardView card0 = this.findViewById(R.id.cardView0);
        CardView card1 = this.findViewById(R.id.cardView1);
        CardView card2 = this.findViewById(R.id.cardView2);

        ImageView image0 = this.findViewById(R.id.imageView0);
        ImageView image1 = this.findViewById(R.id.imageView1);
        ImageView image2 = this.findViewById(R.id.imageView2);

        SwipeLayout swipe0 = this.findViewById(R.id.gallery_swipe_0);
        SwipeLayout swipe1 = this.findViewById(R.id.gallery_swipe_1);
        SwipeLayout swipe2 = this.findViewById(R.id.gallery_swipe_2);

        this.cards = new CardView[]{card0 , card1, card2};
        this.imageViews = new ImageView[]{image0, image1, image2};
        this.swipeLayouts = new SwipeLayout[]{swipe0, swipe1, swipe2};
        this.imageData = new ImageData[]{null, null, null};
        next = 0;

        // Invisible cards keep their space, so a partly filled row leaves gaps for the empty slots
        // instead of stretching the filled ones.
        card0.setVisibility(View.INVISIBLE);
        card1.setVisibility(View.INVISIBLE);
        card2.setVisibility(View.INVISIBLE);

        // The listener reads the slot when tapped, so it opens whatever image the slot holds at
        // that time. The null list is replaced by the container's full list.
        image0.setOnClickListener(v -> galleryCallback.openGallery(null, imageData[0]));
        image1.setOnClickListener(v -> galleryCallback.openGallery(null, imageData[1]));
        image2.setOnClickListener(v -> galleryCallback.openGallery(null, imageData[2]));
    }

    public void addImage(ImageData imageData, Activity activity) {
        // Calls after the third image do nothing. The container starts a new row once rowFull is
        // true.
        if (next < 3) {
            try {
                // fit() scales the image to the view's size. A placeholder shows while loading,
                // and an error icon shows if loading fails.
                Picasso.get().load(new File(imageData.getFile()))
                        .fit()
                        .placeholder(R.drawable.baseline_downloading_24)
                        .error(R.drawable.ic_baseline_error_outline_24)
                        .into(imageViews[next]);
                cards[next].setVisibility(View.VISIBLE);
                this.imageData[next] = imageData;
                initSwipeLayout(next, activity);
                // next advances only after the slot is fully set up. After an OutOfMemoryError the
                // same slot is reused by the next image, with its card still invisible and no data
                // stored.
                next++;
            } catch (OutOfMemoryError e) {
                imageViews[next].setImageResource(R.drawable.ic_broken_image_black_24dp);
                WfcApplicationKt.errorLogJava(this, e);
            }
        }
    }

    public boolean rowFull() {
        // True once all three slots are filled, that is when next is 3.
        return next > 2;
    }

    public boolean contains(ImageData imageData) {
        boolean contains = false;

        for (int i = 0; i < 3; i++) {
            // Compares the argument with each slot by equals. Empty slots hold null and never
            // match.
            if (imageData.equals(this.imageData[i])) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    private void initSwipeLayout(final int position, Activity activity) {
        View delete = swipeLayouts[position].findViewById(R.id.bottom_wrapper_delete);
        View replace = swipeLayouts[position].findViewById(R.id.bottom_wrapper_replace);

        // In pull-out mode the image moves aside to reveal the actions. Only the top and bottom
        // edges can be dragged, because left and right swipes are turned off.
        swipeLayouts[position].setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayouts[position].addDrag(SwipeLayout.DragEdge.Bottom, delete);
        swipeLayouts[position].addDrag(SwipeLayout.DragEdge.Top, replace);

        swipeLayouts[position].setLeftSwipeEnabled(false);
        swipeLayouts[position].setRightSwipeEnabled(false);

        // Deleting asks for confirmation first. On yes the slot's image is forwarded with async
        // false; on no nothing happens.
        delete.setOnClickListener(v -> MessageServiceV2Kt.showDialog(this, activity, R.string.delete_pic_header, R.string.delete_pic_message, R.string.yes, R.string.no, new DialogTwoButtonsCallback() {
            @Override
            public void successDialogCallback() {
                galleryCallback.delete(imageData[position], false);
            }

            @Override
            public void errorDialogCallback() {

            }
        }));

        // Replacing follows the same confirm-then-forward steps as deleting, for the image in this
        // slot.
        replace.setOnClickListener(v -> MessageServiceV2Kt.showDialog(this, activity, R.string.replace_pic_header, R.string.replace_pic_message, R.string.yes, R.string.no, new DialogTwoButtonsCallback() {
            @Override
            public void successDialogCallback() {
                galleryCallback.replace(imageData[position], false);
            }

            @Override
            public void errorDialogCallback() {

            }
        }));
    }
}
