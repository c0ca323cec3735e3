/*
 * Turns every display the DisplayManager reports into text: collectDisplays loops over the
 * displays and joins the blocks that collectDisplay builds, in the order getDisplays returns them.
 * collectDisplay reads the display's metrics, name, rotation and refresh rate, and rotationName
 * turns the rotation into a constant's name.
 */
package com.fenletor.collector;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Describes the device's displays as "key=value" lines, one block per display, with keys
 * prefixed by the display id (DeviceInfoField.display holds key/value pairs).
 */
public final class DisplayManagerCollector {

    private DisplayManagerCollector() {
    }

    public static String collectDisplays(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // With no display service the result is "", the same as when getDisplays returns an empty
        // array.
        if (displayManager == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (Display display : displayManager.getDisplays()) {
            result.append(collectDisplay(display));
        }
        return result.toString();
    }

    private static String collectDisplay(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the full size of the display, including areas such as system bars
        // that getMetrics leaves out.
        display.getRealMetrics(metrics);
        // Display 0 gives lines such as "0.width=1920" and "0.rotation=ROTATION_90".
        String prefix = display.getDisplayId() + ".";
        return prefix + "name=" + display.getName() + "\n"
                + prefix + "width=" + metrics.widthPixels + "\n"
                + prefix + "height=" + metrics.heightPixels + "\n"
                + prefix + "density=" + metrics.density + "\n"
                + prefix + "densityDpi=" + metrics.densityDpi + "\n"
                + prefix + "xdpi=" + metrics.xdpi + "\n"
                + prefix + "ydpi=" + metrics.ydpi + "\n"
                + prefix + "rotation=" + rotationName(display.getRotation()) + "\n"
                + prefix + "refreshRate=" + display.getRefreshRate() + "\n";
    }

    private static String rotationName(int rotation) {
        switch (rotation) {
            case android.view.Surface.ROTATION_90:
                return "ROTATION_90";
            case android.view.Surface.ROTATION_180:
                return "ROTATION_180";
            case android.view.Surface.ROTATION_270:
                return "ROTATION_270";
            // This covers ROTATION_0 and any value outside the four Surface constants.
            default:
                return "ROTATION_0";
        }
    }
}
