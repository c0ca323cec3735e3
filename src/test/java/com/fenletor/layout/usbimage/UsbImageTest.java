package com.fenletor.layout.usbimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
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

/**
 * Layout 21 as version 1 builds it (no PanelLayout): a hidden slide flipper with the default
 * duration; an attached mass-storage device without permission gets the permission asked for.
 * Reading the stick (libaums over SCSI) needs a device Robolectric's USB connection cannot answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UsbImageTest {
    private static UsbDevice massStorage() {
        UsbInterface usbInterface = new UsbInterface(0, 0, "msc", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0781, 0x5567, 0, 0, 0, "maker", "stick", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    @Test
    public void version1BuildsAndAnAttachedStickWithoutPermissionGetsItAsked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.layout_usb_image);

        UsbImage usbImage = UIManager.buildUsbImageDisplay(activity, R.id.image1Layout, null);

        ViewGroup container = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.image1Layout)).getChildAt(0);
        ViewFlipper flipper = (ViewFlipper) container.getChildAt(0);
        assertEquals(View.GONE, flipper.getVisibility());
        assertEquals(Integer.parseInt(activity.getString(R.string.usb_slide_duration)) * 1000, flipper.getFlipInterval());

        Intent permission = new Intent(UsbActionReceiver.ACTION_USB_PERMISSION).setPackage(activity.getPackageName());
        int noCreate = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE;
        assertNull(PendingIntent.getBroadcast(activity, 0, permission, noCreate));
        UsbDevice stick = massStorage();
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(stick, false);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(PendingIntent.getBroadcast(activity, 0, permission, noCreate));
        assertEquals(0, flipper.getChildCount());

        usbImage.stop();
        assertEquals(0, container.getChildCount());
    }
}
