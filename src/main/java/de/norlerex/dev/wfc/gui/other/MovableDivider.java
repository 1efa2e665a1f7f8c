/*
 * Turns a layout into a handle that the user drags up and down to move a ConstraintLayout
 * guideline, then reports the final position as a fraction of the parent's height. init must be
 * called first: it stores the guideline and parent, turns the fractions into screen bounds and
 * installs the touch listener. onTouch records the grab offset on down, moves and clamps the
 * guideline on each move, and calls the callback on up.
 */
package de.norlerex.dev.wfc.gui.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import de.norlerex.dev.wfc.interfaces.callbacks.DividerMovedCallback;

/**
 * Ziehbarer Trenner, der beim Verschieben die Position einer Guideline anpasst
 */
public class MovableDivider extends ConstraintLayout implements View.OnTouchListener {

    /**
     * Distance from the finger to the divider's bottom edge, taken on ACTION_DOWN so the divider
     * keeps its offset instead of jumping to the finger.
     */
    private float deltaY;

    /**
     * Last handled action. It lets ACTION_UP tell a drag from a plain tap.
     */
    private int lastAction;
    private Guideline guideline;
    private View parent;
    private DividerMovedCallback dividerMovedCallback;
    private float maxY;
    private float minY;
    private float newY;
    private float lowerLimit;

    public MovableDivider(Context context) {
        super(context);
    }

    public MovableDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovableDivider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * MUSS aufgerufen werden, sonst machts nichts
     **/
    public void init(Guideline guideline, View parent, float maxPercent, float minPercent, DividerMovedCallback onDividerMoveFinished) {
        this.parent = parent;
        this.guideline = guideline;
        // Bounds are fixed from the parent's height and position at call time. For example, height
        // 1000, y 0, maxPercent 0.2 and minPercent 0.7 give maxY 800, minY 300 and lowerLimit 950.
        // The clamps expect minY not above maxY, so minPercent should not be below maxPercent.
        maxY = (1 - maxPercent) * parent.getHeight() + parent.getY();
        minY = (1 - minPercent) * parent.getHeight() + parent.getY();
        lowerLimit = 0.95f * parent.getHeight() + parent.getY();
        dividerMovedCallback = onDividerMoveFinished;
        this.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Keeps scrolling parents from taking over the gesture while the divider is being dragged.
        view.getParent().requestDisallowInterceptTouchEvent(true);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                deltaY = view.getY() + view.getHeight() - event.getRawY();
                lastAction = MotionEvent.ACTION_DOWN;
                break;

            case MotionEvent.ACTION_UP:
                // A tap without movement is not reported. A drag reports the same fraction last
                // applied to the guideline.
                if (lastAction != MotionEvent.ACTION_DOWN && dividerMovedCallback != null) {
                    dividerMovedCallback.onDividerMoveFinished((newY - parent.getY()) / parent.getHeight());
                }

                break;

            case MotionEvent.ACTION_MOVE:
                // With the example bounds, newY 900 is clamped to 800 and newY 100 to 300.
                newY = event.getRawY() + deltaY;
                if (newY < minY) {
                    newY = minY;
                }
                if (newY > maxY) {
                    newY = maxY;
                }

                // Only has an effect when maxPercent is below 0.05, which puts maxY past
                // lowerLimit. Any position beyond lowerLimit then snaps to maxY.
                if (newY > lowerLimit) {
                    newY = maxY;
                }

                LayoutParams guiLayoutParams = (LayoutParams) guideline.getLayoutParams();
                // Converts back to a fraction of the parent, e.g. newY 500 with y 0 and height
                // 1000 gives guidePercent 0.5.
                guiLayoutParams.guidePercent = (newY - parent.getY()) / parent.getHeight();
                guideline.setLayoutParams(guiLayoutParams);

                lastAction = MotionEvent.ACTION_MOVE;

                break;

            default:
                // Other actions, such as cancel, are reported as not handled.
                return false;

        }
        return true;
    }
}
