package de.norlerex.dev.wfc.gui.listeners.other;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.daimajia.swipe.SwipeLayout;

/**
 * Dims the swipe surface to 20 % opacity while the layout is open and restores it to full opacity
 * on close.
 */
public class OrderSwipeListener implements SwipeLayout.SwipeListener {

    @Override
    public void onStartOpen(SwipeLayout swipeLayout) {
        //Nothing to do here
    }

    @Override
    public void onOpen(SwipeLayout swipeLayout) {
        fade(swipeLayout, 1.0f, 0.2f);
    }

    @Override
    public void onStartClose(SwipeLayout swipeLayout) {
        //Nothing to do here
    }

    @Override
    public void onClose(SwipeLayout swipeLayout) {
        fade(swipeLayout, 0.2f, 1.0f);
    }

    @Override
    public void onUpdate(SwipeLayout swipeLayout, int i, int i1) {
        //Nothing to do here
    }

    @Override
    public void onHandRelease(SwipeLayout swipeLayout, float v, float v1) {
        //Nothing to do here
    }

    /**
     * Blendet die Oberfläche des SwipeLayouts über eine Animation von einem ALPHA-Wert zum anderen über
     *
     * @param swipeLayout Das SwipeLayout, dessen Oberfläche überblendet werden soll
     * @param start       Start-ALPHA-Wert
     * @param end         End-ALPHA-Wert
     */
    private void fade(SwipeLayout swipeLayout, float start, float end) {
        Animation animation = new AlphaAnimation(start, end);
        // Half-second fade. Fill-after keeps the end alpha once the animation stops, otherwise the
        // surface would snap back to full opacity.
        animation.setDuration(500);
        animation.setStartOffset(0);
        animation.setFillAfter(true);
        swipeLayout.getSurfaceView().startAnimation(animation);
    }
}
