/*
 * A title-less dialog with a transparent background that shows a loading message and ignores
 * touches and the back key, so the user cannot dismiss it.
 */
package com.cynelin.vivimass.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import com.cynelin.vivimass.R;

public class LoadingScreen extends Dialog {

    public LoadingScreen(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, or the dialog throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_screen);
        TextView tv = findViewById(R.id.loadingScreen_Content);
        tv.setText(getContext().getText(R.string.text_loading));

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false skips the dialog's default handling, so touches outside do not cancel
        // it.
        return false;
    }

    @Override
    public void onBackPressed() {
        return;
    }
}
