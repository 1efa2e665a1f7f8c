/*
 * Captures a handwritten signature as a Path and paints it over a guide line and labels.
 * onTouchEvent extends the path: a dot on down, smoothed curves on move and a straight end on up.
 * onDraw and getSignatureBitmap both go through drawPad, so the exported image holds exactly what
 * is shown. Line and labels are drawn in a canvas rotated by 90 degrees, while the strokes use
 * plain view coordinates. lastX and lastY carry the previous touch point from one event to the
 * next.
 */
package de.norlerex.dev.wfc.gui.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Signature pad: draws the finger's strokes on a white area with a signature line and up to three
 * label lines below it. The pad is meant to be signed with the device turned a quarter turn
 * anticlockwise (landscape): line and labels are drawn for that orientation, and the bitmap of
 * getSignatureBitmap() reads upright after a 270 degree rotation (as SignatureDialog saves it).
 */
public class SignatureView extends View {

    private static final float STROKE_WIDTH_DP = 3f;
    private static final float LABEL_TEXT_SP = 14f;
    private static final float LINE_MARGIN_DP = 24f;
    /**
     * Height of the signature line, as a share of the signer's page height from the top.
     */
    private static final float LINE_POSITION = 0.7f;

    private final Path path = new Path();
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Position, first name and last name, drawn under the line in that order.
     */
    private final String[] labels = new String[3];
    private float lastX;
    private float lastY;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(dp(STROKE_WIDTH_DP));

        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(dp(1f));

        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LABEL_TEXT_SP, getResources().getDisplayMetrics()));
    }

    /**
     * Texts shown below the signature line, one per line; null or blank texts are left out.
     */
    public void setLabels(String position, String firstname, String lastname) {
        labels[0] = position;
        labels[1] = firstname;
        labels[2] = lastname;
        invalidate();
    }

    /**
     * Removes all strokes; the labels stay.
     */
    public void clear() {
        path.reset();
        invalidate();
    }

    /**
     * The pad as it is shown (white background, line, labels and strokes) in the view's size.
     */
    public Bitmap getSignatureBitmap() {
        // At least 1 px each way, since createBitmap rejects a zero size, which the view has
        // before it is laid out.
        int width = Math.max(getWidth(), 1);
        int height = Math.max(getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawPad(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPad(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps parents such as a scroll view from taking over the drag in the middle of a
                // stroke; this is released again on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Each touch starts a new subpath, so earlier strokes stay on the pad.
                path.moveTo(x, y);
                // A tap without movement still leaves a dot.
                path.lineTo(x + 0.1f, y + 0.1f);
                break;
            case MotionEvent.ACTION_MOVE:
                // Historical points batched into this event are added first, so fast strokes keep
                // their shape instead of cutting corners.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addPoint(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the stroke with a straight segment to where the finger lifted, which the
                // midpoint curves had not reached yet.
                path.lineTo(x, y);
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                // Other actions, such as a second finger going down, are not consumed and draw
                // nothing.
                return false;
        }
        // Stored for every handled action, so the first move after a down curves away from the
        // down point.
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    private void addPoint(float x, float y) {
        // Smooths the stroke through the midpoint of the last two points.
        path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        lastX = x;
        lastY = y;
    }

    private void drawPad(Canvas canvas) {
        // White comes first, then the line and labels, then the strokes on top, so the bitmap has
        // no transparent areas.
        canvas.drawColor(Color.WHITE);
        drawLineAndLabels(canvas);
        canvas.drawPath(path, strokePaint);
    }

    /**
     * Draws in the signer's frame: its x axis runs down the view, its y axis from the view's right
     * edge to the left one.
     */
    private void drawLineAndLabels(Canvas canvas) {
        int viewWidth = getWidth();
        // The page swaps the view's sides, because the page is the view turned by a quarter.
        float pageWidth = getHeight();
        float pageHeight = viewWidth;
        float margin = dp(LINE_MARGIN_DP);

        canvas.save();
        // Translating and then rotating by 90 degrees maps page point (px, py) to view point
        // (viewWidth - py, px).
        canvas.translate(viewWidth, 0);
        canvas.rotate(90);

        // On a view 1000 px wide, the line lies at page y 700, which is view x 300.
        float lineY = pageHeight * LINE_POSITION;
        // The line runs along the view's height, inset by margin at both ends.
        canvas.drawLine(margin, lineY, pageWidth - margin, lineY, linePaint);

        // The first label sits 1.5 text sizes below the line and each further label 1.3 text sizes
        // lower; blank labels are skipped without leaving a gap.
        float textY = lineY + labelPaint.getTextSize() * 1.5f;
        for (String label : labels) {
            if (label == null || label.trim().isEmpty()) continue;
            canvas.drawText(label, margin, textY, labelPaint);
            textY += labelPaint.getTextSize() * 1.3f;
        }
        // restore undoes the rotation, so drawPad paints the strokes in plain view coordinates.
        canvas.restore();
    }

    private float dp(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
