/*
 * Adds nothing to SanPhamImageView2: its three constructors pass straight to the parent's, so all
 * measuring and drawing come from that class.
 */
package com.cynelin.vivimass.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The product image: the square image of SanPhamImageView2.
 */
public class SanPhamImageView extends SanPhamImageView2 {

    public SanPhamImageView(Context context) {
        super(context);
    }

    public SanPhamImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SanPhamImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
