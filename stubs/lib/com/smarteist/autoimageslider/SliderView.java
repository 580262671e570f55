// Stand-in for the image slider library (com.smarteist.autoimageslider, not served by Maven Central):
// a ViewPager of the adapter's pages that, once started, moves to the next page every few seconds.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

public class SliderView extends FrameLayout {

    /** Time a page stays before the next one, in ms. */
    private static final long AUTO_CYCLE_DELAY = 3000;

    private final ViewPager pager;
    private SliderViewAdapter<?> adapter;
    private boolean cycling = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (!cycling) return;
            if (adapter != null && adapter.getCount() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % adapter.getCount(), true);
            }
            handler.postDelayed(this, AUTO_CYCLE_DELAY);
        }
    };

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setId(generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public SliderViewAdapter<?> getSliderAdapter() {
        return adapter;
    }

    public void setSliderAdapter(SliderViewAdapter<?> adapter) {
        this.adapter = adapter;
        pager.setAdapter(adapter);
    }

    /** SIMPLETRANSFORMATION, the only animation callers name, is the pager's own slide. */
    public void setSliderTransformAnimation(SliderAnimations animation) {
    }

    public void startAutoCycle() {
        if (cycling) return;
        cycling = true;
        handler.postDelayed(next, AUTO_CYCLE_DELAY);
    }

    @Override
    protected void onDetachedFromWindow() {
        cycling = false;
        handler.removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
