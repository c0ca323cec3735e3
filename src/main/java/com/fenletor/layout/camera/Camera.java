/*
 * Shows a live preview from one of the device's cameras. initialize opens the chosen camera and
 * only then adds a SurfaceView that registers this class as its SurfaceHolder callback. The
 * surface callbacks then start, restart and stop the preview on the open camera. stop releases the
 * camera and removes the preview, and each callback checks for a null camera so nothing runs on a
 * released one.
 */
package com.fenletor.layout.camera;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletor.common.R;
import com.fenletor.layout.BaseLayout;
import com.fenletor.layout.data.LayoutType;

/**
 * Live preview of one of the device's cameras, filling its parent. The camera number is
 * 1-based (pref selectedCameraNumber, "1" = the first camera); one beyond the cameras present
 * falls back to the first. Without a usable camera a notice is shown instead.
 */
@SuppressWarnings("deprecation")
public class Camera extends BaseLayout implements SurfaceHolder.Callback {
    private static final String TAG = Camera.class.getSimpleName();

    /**
     * This starts at the first camera until setCameraNumber is called, and it must be set before
     * initialize to take effect.
     */
    private int cameraNumber = 1;
    private int cameraId;
    private android.hardware.Camera camera;
    private SurfaceView preview;

    public Camera(Context context, LayoutType type) {
        super(context, type);
    }

    public void setCameraNumber(int cameraNumber) {
        this.cameraNumber = cameraNumber;
    }

    /**
     * Sets the background, adds the preview surface and opens the camera; the preview starts
     * once the surface exists. Returns false when there is no camera or it cannot be opened.
     */
    public boolean initialize() {
        init();

        int count = android.hardware.Camera.getNumberOfCameras();
        if (count == 0) {
            Log.w(TAG, "no camera");
            showMessage();
            return false;
        }
        // The number is mapped to a 0-based id; any number outside 1..count, including 0 or a
        // negative one, gives 0. With 2 cameras, number 2 gives id 1 and number 3 gives id 0.
        cameraId = cameraNumber >= 1 && cameraNumber <= count ? cameraNumber - 1 : 0;

        try {
            // Camera.open throws a RuntimeException when the camera is in use or cannot be
            // reached; in that case no preview surface is added.
            camera = android.hardware.Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "open camera " + cameraId + " failed", e);
            showMessage();
            return false;
        }

        // The surface is made only after the camera opened, so its callbacks find a camera unless
        // stop has released it.
        preview = new SurfaceView(getContext());
        preview.getHolder().addCallback(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The preview goes into the parent view, not into this object, so stop removes it from the
        // parent.
        getParent().addView(preview, lp);
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The orientation is set before the preview starts, because setDisplayOrientation is
        // applied to the preview that runs next.
        if (camera == null) return;
        try {
            camera.setDisplayOrientation(displayOrientation());
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "start preview failed", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview is stopped before it is pointed at the holder again, then restarted, so a
        // change in surface size gets a fresh preview.
        if (camera == null || holder.getSurface() == null) return;
        try {
            camera.stopPreview();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "restart preview failed", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // This only stops the preview; the camera stays open so that a new surface can start it
        // again, and only stop releases it.
        if (camera != null) camera.stopPreview();
    }

    @Override
    public void stop() {
        super.stop();
        // The preview is stopped before the camera is released, and the field is set to null so
        // that any later surface callback does nothing.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (preview != null && getParent() != null) {
            getParent().removeView(preview);
        }
        preview = null;
    }

    private void showMessage() {
        TextView message = new TextView(getContext());
        message.setText(R.string.camera_not_available);
        message.setTextColor(Color.WHITE);
        // getFontSize is used as a pixel size, not as sp.
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSize());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        getParent().addView(message, lp);
    }

    /**
     * The rotation that shows the sensor image upright on the current display rotation
     * (front cameras are mirrored).
     */
    private int displayOrientation() {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        // ROTATION_0, and any value not listed, leaves degrees at 0.
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: sensor orientation 270 on a display at 90 gives (270+90)%360 = 0,
            // then (360-0)%360 = 0; the outer %360 turns 360 into 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back example: sensor orientation 90 on a display at 270 gives (90-270+360)%360 = 180;
        // adding 360 keeps the value from going negative.
        return (info.orientation - degrees + 360) % 360;
    }
}
