/*
 * One Robolectric test opens a camera through UIManager.buildCamera and fires the preview
 * surface's callbacks by hand. It then checks that stop releases the camera and empties the
 * container. ShadowCamera supplies two camera ids, and the preference is written before the layout
 * is built so that the build reads it.
 */
package com.fenletor.layout.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera.CameraInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.fenletor.signage.R;
import com.fenletor.signage.core.UIManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Layout 22: the camera named by the selectedCameraNumber preference (1-based) previews in its
 * container once the surface exists, and is released when the panel stops it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CameraTest {
    @Test
    public void previewsTheSelectedCameraAndReleasesItOnStop() {
        // Two cameras are registered so that the preference value "2" can resolve to the second
        // id: 2 minus 1 gives id 1, as asserted below.
        ShadowCamera.addCameraInfo(0, new CameraInfo());
        ShadowCamera.addCameraInfo(1, new CameraInfo());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.layout_camera);
        // commit stores the value synchronously, so it is in place before buildCamera reads it.
        activity.getSharedPreferences("GoSignage", Context.MODE_PRIVATE).edit()
                .putString("selectedCameraNumber", "2").commit();

        Camera layout = UIManager.buildCamera(activity, R.id.layout_camera_scanner);

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        RelativeLayout container = activity.findViewById(R.id.layout_camera_scanner);
        SurfaceView preview = (SurfaceView) container.getChildAt(0);
        SurfaceHolder holder = preview.getHolder();
        // Each registered callback is told that the surface exists; the assertions then show the
        // preview running on this holder.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The layout has no getter for its camera, so the field is read by reflection.
        android.hardware.Camera camera = ReflectionHelpers.getField(layout, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).getPreviewDisplay() == holder);

        layout.stop();

        assertTrue(shadowOf(camera).isReleased());
        assertFalse(shadowOf(camera).isPreviewing());
        // stop also removes the preview SurfaceView from the container.
        assertEquals(0, container.getChildCount());
    }
}
