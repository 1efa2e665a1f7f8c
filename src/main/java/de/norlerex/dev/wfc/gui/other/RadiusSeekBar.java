/*
 * Deprecated slider for choosing a radius from a fixed list of steps, with a separate floating
 * thumb view that shows the chosen value as a label. The SeekBar's progress is the index into
 * seekBarValues, and value holds that entry, where -1 means "all". Dragging the floating thumb
 * turns its x position into a step and sets the progress. Touching the bar itself moves the
 * floating thumb to the step's position. init sets the value, syncs the progress and label, and
 * positions the thumb after layout.
 */
package de.norlerex.dev.wfc.gui.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.norlerex.R;
import de.norlerex.dev.wfc.other.PixelUtil;

@Deprecated
public class RadiusSeekBar extends LinearLayout {

    /**
     * Radius steps in metres indexed by progress; the steps are not evenly spaced, and the final
     * -1 is labelled with the "all" string.
     */
    private final int[] seekBarValues = { 100, 200, 300, 400, 500, 600, 800, 900, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000, -1 };
    private final TextView tvThumb;
    private final SeekBar seekBar;
    private final View thumb;

    private final Drawable inactive;
    private final Drawable active;

    /**
     * Screen density, used to turn the 24dp drag offset into pixels.
     */
    private final float des;
    private static final String LABEL_M = "m";

    private static final String LABEL_KM = "km";
    /**
     * Current radius; it only takes entries of seekBarValues, apart from init, which stores
     * whatever it is given.
     */
    private int value;

    public RadiusSeekBar(Context context) {
        super(context);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        des = metrics.density;
        inflate(context, R.layout.custom_view_seekbar_bar, this);

        // Inflated without a parent and added to seekbar_container below, so it can be moved
        // freely over the bar.
        thumb = inflate(context, R.layout.custom_view_seekbar_thumb, null);
        seekBar = findViewById(R.id.seekBar3);
        // Max is 17, so progress 0..17 maps one-to-one onto the indices of seekBarValues.
        seekBar.setMax(seekBarValues.length - 1);

        tvThumb = thumb.findViewById(R.id.textView_thumb);
        thumb.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Both thumb bitmaps are scaled to the same square size, so swapping pressed and normal
        // states doesn't resize the thumb.
        int size = (int) (PixelUtil.dpToPx(context, 32) * des);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.my_seek_thumb_pressed);
        active = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, size, size, false));
        Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.my_seek_thumb_normal);
        inactive = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap2, size, size, false));
        seekBar.setThumb(inactive);
        LinearLayout ll = findViewById(R.id.seekbar_container);
        ll.addView(thumb);

        thumb.setOnTouchListener(new View.OnTouchListener() {
            float dX;
            int lastAction;
            int lastProgress;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isEnabled()) {
                    // Stops parent views from taking over the gesture while the thumb is dragged.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getActionMasked()) {

                        case MotionEvent.ACTION_DOWN:
                            // Offset between the thumb's left edge and the finger, so the thumb
                            // keeps the point where it was grabbed.
                            dX = v.getX() - event.getRawX();
                            lastAction = MotionEvent.ACTION_DOWN;
                            seekBar.setThumb(active);
                            break;

                        case MotionEvent.ACTION_UP:
                            // Centres the thumb on the current step: the progress fraction times
                            // the track width, plus the track's start, minus half the thumb width.
                            // Example: progress 17 of 17 gives fraction 1, the right end of the
                            // track.
                            float newX = (seekBar.getProgress() / (float) (seekBarValues.length - 1)) * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) + seekBar.getX() + seekBar.getPaddingLeft() - thumb.getWidth() / 2;
                            thumb.animate().translationX(newX).setStartDelay(0);
                            seekBar.setThumb(inactive);
                            // A tap with no move falls through to the final return true; the end
                            // of a drag returns false.
                            if (lastAction == MotionEvent.ACTION_DOWN) {
                                break;
                            }
                            return false;

                        case MotionEvent.ACTION_MOVE:
                            newX = event.getRawX() + dX;
                            // Keeps the thumb within the track, offset by 24dp, which the progress
                            // formula below adds back.
                            if (newX < seekBar.getX() - 24 * des + seekBar.getPaddingLeft()) { // 24dp -> positioning accurately
                                newX = seekBar.getX() - 24 * des + seekBar.getPaddingLeft();
                            } else if (newX > seekBar.getX() + seekBar.getWidth() - 24 * des - seekBar.getPaddingRight()) {
                                newX = seekBar.getX() + seekBar.getWidth() - 24 * des - seekBar.getPaddingRight();
                            }

                            v.setX(newX);
                            // Maps the clamped position back to a fraction of 0..1 of the track,
                            // times 17, rounded. Example: the track midpoint gives 8.5, which
                            // rounds to 9, and value becomes 1500.
                            int newProgress = Math.round((newX + 24 * des - seekBar.getX() - seekBar.getPaddingLeft()) / (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * seekBar.getMax());
                            // value and label are only touched when the step actually changes.
                            if (lastProgress != newProgress) {
                                lastProgress = newProgress;
                                value = seekBarValues[newProgress];
                                setThumbLabel();
                            }
                            // After the value, as the bar's listener pulls a change not made by the
                            // user back to the value's step.
                            seekBar.setProgress(newProgress); // set progress in direct relation to thumb position
                            lastAction = MotionEvent.ACTION_MOVE;
                            return true;

                        default:
                            return false;
                    }
                }
                // When the view is disabled, the touch is consumed and the thumb does not move.
                return true;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (isEnabled()) {
                    if (fromUser) {
                        if (progress < seekBarValues.length) {
                            value = seekBarValues[progress];
                        } else {
                            value = 25000;
                        }
                        // Same centring formula as on ACTION_UP, so tapping the bar places the
                        // floating thumb on the chosen step.
                        float newX = (progress / (float) (seekBarValues.length - 1)) * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) + seekBar.getX() + seekBar.getPaddingLeft() - thumb.getWidth() / 2;
                        thumb.setX(newX);
                        setThumbLabel();
                    } else {
                        setProgressByValue();
                    }
                } else {
                    // While disabled, any progress change is reverted to value's step.
                    setProgressByValue();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (isEnabled()) {
                    seekBar.setThumb(active);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isEnabled()) {
                    seekBar.setThumb(inactive);
                }
            }
        });
    }

    /**
     * Call after construction. A value that is not in seekBarValues leaves the progress unchanged.
     * The thumb is placed in a posted runnable because the bar and thumb widths are still 0 before
     * layout.
     */
    public void init(int radiusValue) {
        this.value = radiusValue;
        setProgressByValue();
        setThumbLabel();
        this.post(() -> {
            float newX = (seekBar.getProgress() / (float) (seekBarValues.length - 1)) * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) + seekBar.getX() + seekBar.getPaddingLeft() - thumb.getWidth() / 2;
            thumb.setX(newX);
        });
    }

    private void setThumbLabel() {
        // -1 shows the "all" string; anything else is shown in metres. Example: 1500 becomes
        // "1500m".
        if (value == -1) {
            tvThumb.setText(getContext().getString(R.string.all));
        } else {
            tvThumb.setText(value + LABEL_M);
        }
    }

    /**
     * Does nothing if the current step already holds value. Otherwise it sets the progress to the
     * first matching index, and leaves it as it is when value has no match.
     */
    private void setProgressByValue() {
        if (value != seekBarValues[seekBar.getProgress()]) {
            for (int i = 0; i < seekBarValues.length; i++) {
                if (seekBarValues[i] == value) {
                    seekBar.setProgress(i);
                    return;
                }
            }
        }
    }

    public int getValue() {
        return value;
    }

}
