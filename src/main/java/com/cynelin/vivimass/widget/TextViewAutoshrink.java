/*
 * A one-line text view whose font shrinks in 1 sp steps, from the size set at creation down to 8
 * sp, until the text fits its width.
 */
package com.cynelin.vivimass.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * A one-line text that shrinks its font (down to 8sp) to fit its width.
 */
public class TextViewAutoshrink extends AppCompatTextView {

    public TextViewAutoshrink(Context context) {
        super(context);
        init();
    }

    public TextViewAutoshrink(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewAutoshrink(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setMaxLines(1);
        // The size from XML is read here in sp and used as the top of the range. It is never below
        // 9, so it stays above the 8 sp floor: 14 sp stays 14, and 6 sp becomes 9.
        int max = Math.max(9, (int) (getTextSize() / getResources().getDisplayMetrics().scaledDensity));
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 8, max, 1, TypedValue.COMPLEX_UNIT_SP);
    }
}
