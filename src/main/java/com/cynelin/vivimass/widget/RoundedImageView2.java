/*
 * Clips the image to an oval that fills the view, set up the same way by all three constructors.
 * The outline follows the current width and height, so a square view shows a circle and a 100 by
 * 60 view shows an ellipse.
 */
package com.cynelin.vivimass.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A round avatar: the image clipped to an oval.
 */
public class RoundedImageView2 extends AppCompatImageView {

    public RoundedImageView2(Context context) {
        super(context);
        init();
    }

    public RoundedImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        // Without this, the outline would only shape shadows and would not cut the drawing.
        setClipToOutline(true);
    }
}
