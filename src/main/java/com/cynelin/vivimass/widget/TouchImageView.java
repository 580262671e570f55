/*
 * Shows an image that a two-finger pinch zooms between 1x and 4x around the fingers, and that one
 * finger pans once zoomed. The view starts in FIT_CENTER. The first two-finger touch copies that
 * fitted matrix and switches to MATRIX, after which all zoom and pan changes go into the one
 * shared matrix, while scale tracks the zoom. Setting a new image resets both, and a lift at 1x is
 * passed on as a click.
 */
package com.cynelin.vivimass.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that zooms with two fingers (1x to 4x) and pans with one; a tap is still a click.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MIN_SCALE = 1f, MAX_SCALE = 4f;
    private final Matrix matrix = new Matrix();
    /**
     * Zoom relative to the fitted image, kept in step with the scaling applied to matrix.
     */
    private float scale = 1f;
    private final PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Clamps the total zoom, then rescales the step so the matrix lands exactly on the
                // bound. At 3.5x, a factor of 1.5 becomes 4 / 3.5, about 1.14.
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
                factor = newScale / scale;
                scale = newScale;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        scale = 1f;
        // The null check is needed because the parent constructor can set a drawable from XML
        // before this class's fields are initialised.
        if (matrix != null) matrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Copying the current fitted matrix first keeps the image where it is when the scale type
        // changes to MATRIX.
        if (getScaleType() != ScaleType.MATRIX && event.getPointerCount() > 1) {
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning waits for zoom above 1x and for any pinch to finish, so a pinch's finger
                // motion is not also applied as a pan.
                if (scale > 1f && !scaleDetector.isInProgress() && getScaleType() == ScaleType.MATRIX) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    setImageMatrix(matrix);
                }
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When one of two fingers lifts, the reference point follows the finger still
                // down, so the next move does not jump.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(keep), event.getY(keep));
                break;
            case MotionEvent.ACTION_UP:
                // A tap while zoomed only ends the gesture; clicks fire only at 1x.
                if (scale == 1f) performClick();
                break;
        }
        // Consumes every event, so the whole gesture, moves and lifts included, comes to this
        // view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
