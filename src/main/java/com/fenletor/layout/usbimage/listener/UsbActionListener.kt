package com.fenletor.layout.usbimage.listener

import android.hardware.usb.UsbDevice

/**
 * What UsbActionReceiver reports from the USB broadcasts.
 */
interface UsbActionListener {
    fun usbDevicePermissionRequest(usbDevice: UsbDevice)

    /**
     * Called once the user allowed the app to use the device. Returns whether it could be read.
     */
    fun usbDeviceConnect(mUsbDevice: UsbDevice): Boolean

    /**
     * A device was attached; path is its device name (for example /dev/bus/usb/001/002).
     */
    fun discoverUsbDevice(mUsbDevice: UsbDevice, path: String?)

    fun hasPermission(mUsbDevice: UsbDevice): Boolean

    fun usbDeviceDisconnect(mUsbDevice: UsbDevice)
}
