// Stand-in for com.daimajia.swipe.SwipeLayout (daimajia AndroidSwipeLayout), written from the app's calls.
// A FrameLayout whose last child is the surface; the other children are bottom views registered per edge
// with addDrag. Dragging the surface away from an edge reveals that edge's bottom view; on release it
// snaps fully open (past half the bottom view's size) or closed. PullOut moves the bottom view in with
// the surface, LayDown leaves it in place underneath.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    public enum ShowMode { LayDown, PullOut }

    /** The side of the layout a bottom view sits on. Left is revealed by dragging the surface to the right. */
    public enum DragEdge { Left, Right, Top, Bottom }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        /** Called while dragging with the surface's offset from its closed position. */
        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final Map<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private boolean leftSwipeEnabled = true;
    private boolean rightSwipeEnabled = true;

    /** Edge being revealed (null when closed) and how far, in px, along that edge's axis. */
    private DragEdge currentEdge;
    private int offset;
    private boolean open;
    private int surfaceLeft;
    private int surfaceTop;

    private float downX;
    private float downY;
    private boolean dragging;
    private boolean gestureRejected;
    private int dragStartOffset;
    private VelocityTracker velocityTracker;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        placeChildren();
    }

    public ShowMode getShowMode() {
        return showMode;
    }

    /** Registers child as the bottom view revealed at the given edge. */
    public void addDrag(DragEdge dragEdge, View child) {
        dragViews.put(dragEdge, child);
        placeChildren();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    /** The surface is the last child; it lies over the bottom views. */
    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        leftSwipeEnabled = enabled;
    }

    public void setRightSwipeEnabled(boolean enabled) {
        rightSwipeEnabled = enabled;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View surface = getSurfaceView();
        if (surface == null) return;
        surfaceLeft = surface.getLeft();
        surfaceTop = surface.getTop();
        if (currentEdge != null) offset = Math.min(offset, bottomSize(currentEdge));
        placeChildren();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (!dragging && !gestureRejected) checkStartDrag(ev);
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return false;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) return super.onTouchEvent(ev);
        // Events that are no drag go on to the FrameLayout, so a click listener on this layout still works.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (!dragging && !gestureRejected) {
                    checkStartDrag(ev);
                    if (dragging) cancelPress(ev);
                }
                if (dragging) drag(ev);
                else super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackVelocity(ev);
                if (dragging) release(ev.getActionMasked() == MotionEvent.ACTION_CANCEL);
                else super.onTouchEvent(ev);
                dragging = false;
                return true;
            default:
                super.onTouchEvent(ev);
                return true;
        }
    }

    private void cancelPress(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void startGesture(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        dragging = false;
        gestureRejected = false;
        if (velocityTracker != null) velocityTracker.recycle();
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker != null) velocityTracker.addMovement(ev);
    }

    private void checkStartDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.max(Math.abs(dx), Math.abs(dy)) < touchSlop) return;
        boolean horizontal = Math.abs(dx) > Math.abs(dy);
        DragEdge edge;
        if (currentEdge != null) {
            // While (partly) open, only the revealed edge can be dragged, back or further.
            edge = currentEdge;
            if (horizontal != (edge == DragEdge.Left || edge == DragEdge.Right)) {
                gestureRejected = true;
                return;
            }
        } else if (horizontal) {
            edge = dx > 0 ? DragEdge.Left : DragEdge.Right;
        } else {
            edge = dy > 0 ? DragEdge.Top : DragEdge.Bottom;
        }
        if (!isEdgeEnabled(edge)) {
            gestureRejected = true;
            return;
        }
        dragging = true;
        downX = ev.getX();
        downY = ev.getY();
        dragStartOffset = edge == currentEdge ? offset : 0;
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
        boolean wasOpen = open;
        currentEdge = edge;
        for (SwipeListener l : new ArrayList<>(swipeListeners)) {
            if (wasOpen) l.onStartClose(this);
            else l.onStartOpen(this);
        }
    }

    private boolean isEdgeEnabled(DragEdge edge) {
        View view = dragViews.get(edge);
        if (view == null || view.getParent() != this || bottomSize(edge) <= 0) return false;
        if (edge == DragEdge.Left) return leftSwipeEnabled;
        if (edge == DragEdge.Right) return rightSwipeEnabled;
        return true;
    }

    private void drag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        float delta;
        switch (currentEdge) {
            case Left: delta = dx; break;
            case Right: delta = -dx; break;
            case Top: delta = dy; break;
            default: delta = -dy; break;
        }
        offset = Math.max(0, Math.min(bottomSize(currentEdge), Math.round(dragStartOffset + delta)));
        placeChildren();
        View surface = getSurfaceView();
        for (SwipeListener l : new ArrayList<>(swipeListeners)) {
            l.onUpdate(this, surface.getLeft() - surfaceLeft, surface.getTop() - surfaceTop);
        }
    }

    private void release(boolean cancelled) {
        float xvel = 0;
        float yvel = 0;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            xvel = velocityTracker.getXVelocity();
            yvel = velocityTracker.getYVelocity();
            velocityTracker.recycle();
            velocityTracker = null;
        }
        for (SwipeListener l : new ArrayList<>(swipeListeners)) l.onHandRelease(this, xvel, yvel);
        // The stub opens or closes only by whether the drag got past half the bottom view and
        // hands the velocity to onHandRelease alone; the library also opens or closes on a fast
        // enough fling in either direction, whatever the distance.
        boolean openIt = !cancelled ? offset * 2 > bottomSize(currentEdge) : open;
        settle(openIt);
    }

    /** Snaps to fully open at the current edge or to closed, and tells the listeners. */
    private void settle(boolean openIt) {
        if (openIt) {
            offset = bottomSize(currentEdge);
        } else {
            offset = 0;
            currentEdge = null;
        }
        open = openIt;
        // Here the views jump straight to the end position and onOpen or onClose follow at once,
        // unlike the library, which slides the surface there with an animation and reports the
        // state once it settles.
        placeChildren();
        for (SwipeListener l : new ArrayList<>(swipeListeners)) {
            if (openIt) l.onOpen(this);
            else l.onClose(this);
        }
    }

    private int bottomSize(DragEdge edge) {
        View view = dragViews.get(edge);
        if (view == null) return 0;
        return edge == DragEdge.Left || edge == DragEdge.Right ? view.getMeasuredWidth() : view.getMeasuredHeight();
    }

    /** Moves the surface by the current offset and places the bottom views for the show mode. */
    private void placeChildren() {
        View surface = getSurfaceView();
        if (surface == null) return;
        int sw = surface.getMeasuredWidth();
        int sh = surface.getMeasuredHeight();
        int dx = 0;
        int dy = 0;
        if (currentEdge != null) {
            switch (currentEdge) {
                case Left: dx = offset; break;
                case Right: dx = -offset; break;
                case Top: dy = offset; break;
                case Bottom: dy = -offset; break;
            }
        }
        surface.layout(surfaceLeft + dx, surfaceTop + dy, surfaceLeft + dx + sw, surfaceTop + dy + sh);

        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            boolean shown = currentEdge != null && offset > 0 && dragViews.get(currentEdge) == child;
            child.setVisibility(shown ? VISIBLE : INVISIBLE);
            if (!shown) continue;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int l;
            int t;
            boolean pullOut = showMode == ShowMode.PullOut;
            switch (currentEdge) {
                case Left:
                    l = pullOut ? surfaceLeft + dx - w : surfaceLeft;
                    t = surfaceTop;
                    break;
                case Right:
                    l = pullOut ? surfaceLeft + sw + dx : surfaceLeft + sw - w;
                    t = surfaceTop;
                    break;
                case Top:
                    l = surfaceLeft;
                    t = pullOut ? surfaceTop + dy - h : surfaceTop;
                    break;
                default:
                    l = surfaceLeft;
                    t = pullOut ? surfaceTop + sh + dy : surfaceTop + sh - h;
                    break;
            }
            child.layout(l, t, l + w, t + h);
        }
    }
}
