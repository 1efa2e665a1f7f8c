/*
 * Shows an order's sync state as two images: a status image that may rotate and an icon for the
 * kind of data being synced. setOrder stores the order and a done flag, then calls
 * updateSyncState. updateSyncState reads the order's current SyncState, picks drawables for it and
 * compares it with the last state it drew (the syncState field) to decide whether to start or stop
 * the rotation and whether to hide or show the icon. A click asks SyncService for a manual sync of
 * the order unless the last drawn state is DISABLED.
 */
package de.norlerex.dev.wfc.gui.other;

import static de.norlerex.dev.wfc.enums.SyncState.DISABLED;
import static de.norlerex.dev.wfc.enums.SyncState.IMAGE_DATA_SYNC_RUNNING;
import static de.norlerex.dev.wfc.enums.SyncState.ORDER_DATA_SYNC_RUNNING;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.norlerex.R;
import de.norlerex.dev.wfc.enums.SyncState;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.processconfig.manager.ActiveOrderManager;
import de.norlerex.dev.wfc.services.SyncService;

/**
 * Simplifies syncstate display.
 */
public class SyncView extends ConstraintLayout implements View.OnClickListener {

    /**
     * Last state drawn by updateSyncState. It starts as DISABLED, so the first non-disabled update
     * makes the icon visible. It is also what onClick checks.
     */
    private SyncState syncState;

    private final ImageView imgSync;

    private final ImageView imgSyncIcon;

    private Order order;

    /**
     * Only read in the DISABLED case, where true picks the done image instead of the active-order
     * or disabled image.
     */
    private boolean done;

    /**
     * All three constructors do the same setup: inflate the layout into this view, look up both
     * images, start at DISABLED and register this view as its own click listener.
     */
    public SyncView(Context context) {
        super(context);

        inflate(context, R.layout.custom_view_syncview, this);
        imgSync = findViewById(R.id.img_sync);
        imgSyncIcon = findViewById(R.id.img_sync_icon);
        syncState = DISABLED;

        setOnClickListener(this);
    }

    public SyncView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        inflate(context, R.layout.custom_view_syncview, this);
        imgSync = findViewById(R.id.img_sync);
        imgSyncIcon = findViewById(R.id.img_sync_icon);
        syncState = DISABLED;

        setOnClickListener(this);
    }

    public SyncView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);

        inflate(context, R.layout.custom_view_syncview, this);
        imgSync = findViewById(R.id.img_sync);
        imgSyncIcon = findViewById(R.id.img_sync_icon);
        syncState = DISABLED;

        setOnClickListener(this);
    }

    public void setOrder(Order order, boolean done) {
        this.order = order;
        this.done = done;
        updateSyncState();

    }

    /**
     * Does nothing while no order is set. The state is read from the order on each call, so
     * callers must call this again after the order's state changes.
     */
    public void updateSyncState() {
        if (order != null) {
            SyncState currentSyncState = order.getSyncState();
            switch (currentSyncState) {

                case ORDER_DATA_SYNC_RUNNING:
                    imgSync.setImageResource(R.drawable.ic_sync_primary_24dp);
                    imgSync.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_sync));
                    imgSyncIcon.setImageResource(R.drawable.ic_assignment_priamry_24dp);
                    break;

                case IMAGE_DATA_SYNC_RUNNING:
                    // If the previous state was ORDER_DATA_SYNC_RUNNING, the rotation is already
                    // running, so the switch from order sync to image sync only swaps the icon and
                    // does not restart the animation.
                    if (this.syncState != ORDER_DATA_SYNC_RUNNING) {
                        imgSync.setImageResource(R.drawable.ic_sync_primary_24dp);
                        imgSync.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_sync));
                    }
                    imgSyncIcon.setImageResource(R.drawable.ic_photo_primary_24dp);
                    break;

                case ORDER_DATA_SYNC_FAILED:
                    imgSync.setImageResource(R.drawable.ic_sync_problem_accent_24dp);
                    imgSyncIcon.setImageResource(R.drawable.ic_assignment_accent_24dp);
                    break;

                case IMAGE_DATA_SYNC_FAILED:
                    imgSync.setImageResource(R.drawable.ic_sync_problem_accent_24dp);
                    imgSyncIcon.setImageResource(R.drawable.ic_photo_accent_24dp);
                    break;

                case DISABLED:
                    // The icon is hidden only on the change from a non-disabled state into
                    // DISABLED.
                    if (this.syncState != DISABLED) {
                        imgSyncIcon.setVisibility(INVISIBLE);
                    }
                    if (done) {
                        imgSync.setImageResource(R.drawable.ic_done_all_green_24dp);
                    } else {
                        // Null when no order is active. Otherwise the active order's id is widened
                        // to long so it can be compared with this order's id.
                        Long activeOrderId = ActiveOrderManager.INSTANCE.getActiveOrder() != null
                                ? (long) ActiveOrderManager.INSTANCE.getActiveOrder().getId()
                                : null;
                        // A non-done order that is the active order gets the content-paste image.
                        // Any other non-done order gets the grey disabled image.
                        if (activeOrderId != null && activeOrderId.longValue() == order.getId()) {
                            imgSync.setImageResource(R.drawable.ic_content_paste_primary_24dp);
                        } else {
                            imgSync.setImageResource(R.drawable.ic_sync_disabled_grey_24dp);
                        }
                    }
                    break;

                // Any SyncState value not handled above falls back to the grey disabled image.
                default:
                    imgSync.setImageResource(R.drawable.ic_sync_disabled_grey_24dp);
            }

            // The rotation is cleared only when going from a running state to a non-running one.
            // For example, ORDER_DATA_SYNC_RUNNING to ORDER_DATA_SYNC_FAILED stops it, while
            // ORDER_DATA_SYNC_RUNNING to IMAGE_DATA_SYNC_RUNNING keeps it.
            if ((this.syncState == ORDER_DATA_SYNC_RUNNING || this.syncState == IMAGE_DATA_SYNC_RUNNING) &&
                    (currentSyncState != ORDER_DATA_SYNC_RUNNING && currentSyncState != IMAGE_DATA_SYNC_RUNNING)) {
                imgSync.clearAnimation();
            }

            // Undoes the hiding done in the DISABLED case once the order leaves DISABLED.
            if (currentSyncState != DISABLED && this.syncState == DISABLED) {
                imgSyncIcon.setVisibility(VISIBLE);
            }
            // Stored last so that every check above compares against the previously drawn state.
            this.syncState = currentSyncState;
        }
    }

    @Override
    public void onClick(View v) {
        // Uses the last drawn state rather than rereading the order. A view that has never been
        // updated stays DISABLED and ignores clicks.
        if (syncState != DISABLED) {
            SyncService.getInstance().syncOrderManually(order);
        }
    }
}
