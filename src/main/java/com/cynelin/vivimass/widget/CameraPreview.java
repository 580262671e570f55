/*
 * Holds a full-size SurfaceView and runs the camera preview on it once both a camera and a ready
 * surface exist. The camera may come through setCamera before or after the surface is created, and
 * whichever arrives last starts the preview. Starting sets portrait orientation, attaches the
 * owner's frame callback and makes one autofocus request. surfaceChanged restarts the preview and
 * surfaceDestroyed stops it, with mSurfaceReady tracking the surface between these callbacks.
 */
package com.cynelin.vivimass.widget;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The camera's live picture for the QR scanner: a SurfaceView that starts the preview of the
 * camera it is given, with the frame and autofocus callbacks of its owner.
 */
public class CameraPreview extends FrameLayout implements SurfaceHolder.Callback {

    private final SurfaceView mSurfaceView;
    private final Camera.PreviewCallback mPreviewCallback;
    private final Camera.AutoFocusCallback mAutoFocusCallback;
    /**
     * Supplied by the caller; this class only starts and stops its preview.
     */
    private Camera mCamera;
    private boolean mSurfaceReady = false;

    public CameraPreview(Context context, Camera.PreviewCallback previewCallback,
                         Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        mPreviewCallback = previewCallback;
        mAutoFocusCallback = autoFocusCallback;
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(this);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
        // Before the surface exists, the camera waits for surfaceCreated to start it.
        if (mCamera != null && mSurfaceReady) startPreview();
    }

    /**
     * Hiding the view lets its surface go, which runs surfaceDestroyed. Showing it again brings
     * surfaceCreated, which restarts the preview when a camera is set.
     */
    public void showSurfaceView() {
        mSurfaceView.setVisibility(View.VISIBLE);
    }

    public void hideSurfaceView() {
        mSurfaceView.setVisibility(View.GONE);
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            // Turns the on-screen picture 90 degrees for portrait use; the frames given to the
            // preview callback are not turned.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewCallback(mPreviewCallback);
            mCamera.startPreview();
            // Focus is requested once per start, and mAutoFocusCallback receives the result.
            mCamera.autoFocus(mAutoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null || holder.getSurface() == null) return;
        try {
            // The running preview is stopped before restarting for the new surface size. A failure
            // to stop, such as when none was running, is ignored.
            mCamera.stopPreview();
        } catch (Exception ignored) {
        }
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            try {
                // The frame callback is removed first, so no frame arrives for a surface that is
                // going away.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
            } catch (Exception ignored) {
            }
        }
    }
}
