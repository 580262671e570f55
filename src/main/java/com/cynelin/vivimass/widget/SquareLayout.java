/*
 * A LinearLayout measured with its width spec in both directions. An exact width of 300 px
 * therefore also fixes the height at 300 px.
 */
package com.cynelin.vivimass.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout as tall as it is wide.
 */
public class SquareLayout extends LinearLayout {

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec stands in for the height spec, so children are also measured against the
        // width's limit.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
