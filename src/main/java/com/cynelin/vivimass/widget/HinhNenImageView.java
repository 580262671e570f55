package com.cynelin.vivimass.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A wallpaper thumbnail: as wide as its cell, in the 9:17 frame that wallpapers are cropped to
 * (ImageUtils.CropType.crBgr).
 */
public class HinhNenImageView extends AppCompatImageView {

    public HinhNenImageView(Context context) {
        super(context);
    }

    public HinhNenImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HinhNenImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, width * 17 / 9);
    }
}
