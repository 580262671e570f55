/*
 * An image view that always measures as a square whose side is the size given in the height spec.
 */
package com.cynelin.vivimass.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class SanPhamImageView2 extends androidx.appcompat.widget.AppCompatImageView {
    public SanPhamImageView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SanPhamImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SanPhamImageView2(Context context) {
        super(context);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken from the height spec on purpose, and the spec mode is not checked, so
        // the view follows the available height.
        int width = View.MeasureSpec.getSize(heightMeasureSpec);
        int height = width;
        setMeasuredDimension(width, height);
    }
}
