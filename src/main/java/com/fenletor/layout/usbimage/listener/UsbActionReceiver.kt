package com.fenletor.layout.usbimage.listener

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log

/**
 * Registers itself on the context with the given filter at construction; the owner unregisters
 * it. Attach, detach and the app's USB permission answer become listener calls.
 */
class UsbActionReceiver(context: Context, filter: IntentFilter, private val listener: UsbActionListener) :
    BroadcastReceiver() {
    private val TAG = UsbActionReceiver::class.java.simpleName

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The system's attach/detach broadcasts and the app's own permission answer still
            // reach a receiver that is not exported.
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(this, filter)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
        Log.d(TAG, "${intent.action} ${device.deviceName}")
        when (intent.action) {
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> listener.discoverUsbDevice(device, device.deviceName)
            UsbManager.ACTION_USB_DEVICE_DETACHED -> listener.usbDeviceDisconnect(device)
            ACTION_USB_PERMISSION -> {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    || listener.hasPermission(device)) {
                    listener.usbDeviceConnect(device)
                } else {
                    Log.d(TAG, "permission denied for ${device.deviceName}")
                }
            }
        }
    }

    companion object {
        const val ACTION_USB_PERMISSION = "com.fenletor.signage.USB_PERMISSION"
    }
}
