/*
 * Drives UIManager.buildUsbImageDisplay in a Robolectric activity and inspects the view it adds
 * under image1Layout, whose first child holds the slide flipper. The first test attaches a stick
 * without permission, checks through a PendingIntent lookup that a permission request was made,
 * then checks that stop empties the container. The second test loads UsbStick's connection with a
 * FAT32 image and grants permission before building, then checks that the images appear and that a
 * detach broadcast removes them.
 */
package com.fenletor.layout.usbimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.fenletor.layout.usbimage.listener.UsbActionReceiver;
import com.fenletor.signage.R;
import com.fenletor.signage.core.UIManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

/**
 * Layout 21 as version 1 builds it (no PanelLayout): a hidden slide flipper with the default
 * duration; an attached mass-storage device without permission gets the permission asked for.
 * A stick with permission is read through libaums from UsbStick, the stand-in of the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = UsbStick.Connection.class)
public class UsbImageTest {
    /**
     * Encodes a 16x9 PNG filled with one 0xRRGGBB colour, so each file on the disk image holds
     * distinct bytes that decode as an image.
     */
    private static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 9; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void version1BuildsAndAnAttachedStickWithoutPermissionGetsItAsked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.layout_usb_image);

        UsbImage usbImage = UIManager.buildUsbImageDisplay(activity, R.id.image1Layout, null);

        // Both tests rely on this nesting: image1Layout's first child is the container, and the
        // container's first child is the flipper.
        ViewGroup container = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.image1Layout)).getChildAt(0);
        ViewFlipper flipper = (ViewFlipper) container.getChildAt(0);
        assertEquals(View.GONE, flipper.getVisibility());
        // The duration resource is in seconds and the flip interval is in milliseconds, so a
        // resource value of 10 expects 10000.
        assertEquals(Integer.parseInt(activity.getString(R.string.usb_slide_duration)) * 1000, flipper.getFlipInterval());

        Intent permission = new Intent(UsbActionReceiver.ACTION_USB_PERMISSION).setPackage(activity.getPackageName());
        // FLAG_NO_CREATE turns getBroadcast into a lookup that returns null unless a matching
        // PendingIntent already exists, so the test can detect a permission request without
        // creating one.
        int noCreate = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE;
        assertNull(PendingIntent.getBroadcast(activity, 0, permission, noCreate));
        UsbDevice stick = UsbStick.device();
        // The false flag lists the device without granting permission.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(stick, false);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
        // Runs the receiver work that the broadcast queued on the main looper before the
        // assertions read its effects.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(PendingIntent.getBroadcast(activity, 0, permission, noCreate));
        // Without permission the stick is not read, so no slides are added.
        assertEquals(0, flipper.getChildCount());

        usbImage.stop();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void aStickWithPermissionShowsTheImagesOfItsFolderAndDetachingClearsThem() throws Exception {
        // The disk is a static field that every connection shadow reads, so it must be set before
        // the display is built. The text file is there so the test can expect 2 slides from 3
        // files.
        UsbStick.Connection.disk = UsbStick.fat32("signage", new String[] {"red.png", "blue.png", "notes.txt"},
                new byte[][] {png(0xFF0000), png(0x0000FF), "not an image".getBytes(StandardCharsets.US_ASCII)});
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.layout_usb_image);
        UsbDevice stick = UsbStick.device();
        // Permission is granted before building, so the display reads the stick at build time
        // without an attach broadcast.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(stick, true);

        UIManager.buildUsbImageDisplay(activity, R.id.image1Layout, null);

        ViewGroup container = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.image1Layout)).getChildAt(0);
        ViewFlipper flipper = (ViewFlipper) container.getChildAt(0);
        assertEquals(2, flipper.getChildCount());
        assertEquals(View.VISIBLE, flipper.getVisibility());
        assertEquals(true, flipper.isFlipping());

        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, flipper.getChildCount());
        assertEquals(View.GONE, flipper.getVisibility());
    }
}
