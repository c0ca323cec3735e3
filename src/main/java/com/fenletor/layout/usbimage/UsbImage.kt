/*
 * Shows the images from one folder on a USB mass storage stick as a full-screen slideshow, and
 * reacts to the stick being attached, detached or granted permission. start builds a hidden
 * flipper and calls detectUSB. detectUSB lists the storage devices, then either asks for
 * permission or calls usbDeviceConnect. usbDeviceConnect reads each image from the named folder on
 * the first partition, decodes a down-scaled bitmap and adds it to the flipper, then starts
 * flipping. mUsbManager is set only in detectUSB, so detectUSB must run before the permission,
 * connect and hasPermission callbacks use it; usbDeviceId links a later detach back to the stick
 * whose folder was shown.
 */
package com.fenletor.layout.usbimage

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.github.mjdev.libaums.UsbMassStorageDevice
import com.github.mjdev.libaums.fs.FileSystem
import com.github.mjdev.libaums.fs.UsbFileInputStream
import com.orhanobut.logger.Logger
import com.fenletor.common.BuildConfig
import com.fenletor.common.R
import com.fenletor.layout.BaseLayout
import com.fenletor.layout.data.LayoutType
import com.fenletor.layout.usbimage.listener.UsbActionListener
import com.fenletor.layout.usbimage.listener.UsbActionReceiver
import com.fenletor.utils.UILifecycleScope
import com.fenletor.view.SwipeViewFlipper

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.ref.SoftReference

class UsbImage(context: Context, type: LayoutType) : BaseLayout(context, type), UsbActionListener {
    private val TAG = UsbImage::class.java.simpleName
    /**
     * The same custom action is added to the receiver's filter and used for the permission
     * PendingIntent, so both must keep this exact string for permission answers to arrive.
     */
    private val ACTION_USB_PERMISSION = "com.fenletor.signage.USB_PERMISSION"
    /**
     * Held in seconds; getSlideDuration turns it into milliseconds.
     */
    private var slideDuration: Int = 0
    var mUsbActionReceiver: UsbActionReceiver? = null
    private lateinit var mUsbManager: UsbManager
    private var mUsbMassStorageDevice: UsbMassStorageDevice? = null
    /**
     * FIT_XY stretches every image to fill the flipper and ignores its aspect ratio.
     */
    private val imageScaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_XY//background image scale setting
    private lateinit var usbMassStorageDeviceArray: Array<UsbMassStorageDevice>
    private var currentFs: FileSystem? = null
    private lateinit var container: RelativeLayout
    private lateinit var errorMessageView: View
    private val UI = UILifecycleScope()
    private lateinit var viewFlipper:ViewFlipper
    /**
     * Device id of the stick whose image folder was last found, or -1 if none; usbDeviceDisconnect
     * clears the slideshow only when the detached device has this id.
     */
    private var usbDeviceId: Int= -1
    /**
     * Within this class testPath is read only in a log line.
     */
    var testPath:String =""
    fun setSlideDuration(slideDuration: Int) {
        this.slideDuration = slideDuration
    }

    /**
     * For example, a duration of 5 gives 5000 ms. createViewFlipper reads this once, so
     * setSlideDuration must be called before start to take effect.
     */
    fun getSlideDuration(): Int {
        return this.slideDuration * 1000
    }

    /**
     * The container fills the parent and holds both the flipper and any error message; UI.create
     * here is paired with UI.destroy in stop.
     */
    override fun init(): Boolean {
        super.init()
        container = RelativeLayout(context).apply {
            setBackgroundColor(bgColor)
        }
        parent.addView(container, RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT))

        UI.create()
        return true
    }

    /**
     * The flipper must exist before detectUSB, because usbDeviceConnect adds image views to it
     * straight away.
     */
    override fun start() {
        super.start()
        val filter = IntentFilter()
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(ACTION_USB_PERMISSION)

        mUsbActionReceiver = UsbActionReceiver(context, filter, this)
        createViewFlipper()
        detectUSB()
    }

    /**
     * Undoes start in reverse: drops the receiver, closes the enumerated devices, removes every
     * child view and destroys the UI scope.
     */
    override fun stop() {
        super.stop()
        Log.d(TAG, "unregister usb receiver")
        if (mUsbActionReceiver != null) {
            context.unregisterReceiver(mUsbActionReceiver)
            mUsbActionReceiver = null
        }
        try {
            // The catch also absorbs the exception thrown when the lateinit array was never
            // assigned, which happens when no USB device was present.
            if (usbMassStorageDeviceArray.isNotEmpty()) {
                for (massStorageDevice in usbMassStorageDeviceArray) {
                    massStorageDevice.close()
                }
            }
        } catch (e: Exception) {
            Logger.d("usbMassStorageDeviceArray close exception: $e")
        }
        removeEmptyImageMessage()
        container.removeAllViews()
        UI.destroy()
    }

    override fun usbDevicePermissionRequest(usbDevice: UsbDevice) {
        // setPackage keeps the broadcast inside this app. FLAG_MUTABLE lets the system add the
        // device and the granted result to the intent before delivering it.
        val permissionIntent =
            PendingIntent.getBroadcast(context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName), PendingIntent.FLAG_MUTABLE)
        mUsbManager.requestPermission(usbDevice, permissionIntent)
    }

    /**
     * Returns false if the device cannot be opened, no storage device matches it, or any step
     * throws. It returns true even when no image folder is found.
     */
    override fun usbDeviceConnect(mUsbDevice: UsbDevice): Boolean {
        removeEmptyImageMessage()

        // This raw connection only checks that the device can be opened; it is closed again before
        // the storage library works with the device.
        var usbDeviceConnection = mUsbManager.openDevice(mUsbDevice)
        if (usbDeviceConnection == null) {
            val message: String = context.getString(R.string.no_usb_device_connected_message)
            createEmptyImageMessage(message)
            return false
        }
        usbDeviceConnection.close()
        // Remembers the device that was initialised, so the catch block can close it on failure.
        var initialisedDevice: UsbMassStorageDevice? = null
        try {
            usbMassStorageDeviceArray = UsbMassStorageDevice.getMassStorageDevices(context)
            if (usbMassStorageDeviceArray.size <= 0) {
                return false
            }
            //access single folder from root folder
            val mUsbMassStorageDevice = usbMassStorageDeviceArray.firstOrNull { it.usbDevice.deviceId == mUsbDevice.deviceId }
                ?: return false
            mUsbMassStorageDevice!!.init()
            initialisedDevice = mUsbMassStorageDevice

            // Only uses the first partition on the device
            val partition = mUsbMassStorageDevice!!.partitions[0]
            val currentFs = partition.fileSystem
            val root = currentFs!!.rootDirectory
            val root_images = root.listFiles()
            Logger.d("$currentFs || $root || $root_images")
            for (file in root_images) {
                Log.d(TAG, "files " + file.name)
                // The folder name comes from a string resource and must match exactly, including
                // case.
                if (file.name == context.getString(R.string.usb_image_folder_name)) {
                    // Set only when the folder exists, so detaching a stick without the folder
                    // leaves the slideshow alone.
                    usbDeviceId = mUsbMassStorageDevice.usbDevice.deviceId
                    val images = file.listFiles()
                    // An empty folder shows the message but does not return, so the flipper below
                    // is still shown and started with no new children.
                    if (images.isNullOrEmpty()) {
                        val message: String =
                            String.format(
                                context.getString(R.string.empty_image_in_usb_device_message),
                                file.name
                            )
                        createEmptyImageMessage(message)
                    }
                    for (image in file.listFiles()) {
                        try {
                            val isImage = ImageFileFilter().accept(image)

                            Log.d(TAG, "result: $testPath || ${file.absolutePath} || ${file.name} || ${image.absolutePath} || ${image.name}")
                            if (isImage == false) {
                                continue
                            }
                            // Reads the whole file in chunks of the file system's chunk size until
                            // read returns -1, so each image is held fully in memory before
                            // decoding.
                            val buffer = ByteArray(currentFs!!.chunkSize)

                            val inputStream = UsbFileInputStream(image)
                            val outputStream = ByteArrayOutputStream()
                            var bytesRead: Int = -1

                            while (true) {
                                bytesRead = inputStream.read(buffer)
                                if (bytesRead == -1) break
                                outputStream.write(buffer,0,bytesRead)
                            }
                            val imageBytes = outputStream.toByteArray()
                            inputStream.close()
                            outputStream.close()

                            // The bytes are Base64-encoded here and decoded back to the same bytes
                            // just below, before bitmap decoding.
                            val base64Str: String =
                                android.util.Base64.encodeToString(
                                    imageBytes,
                                    android.util.Base64.DEFAULT
                                )
                            android.util.Base64.decode(base64Str, android.util.Base64.DEFAULT)
                            val options = BitmapFactory.Options()
                            options.inJustDecodeBounds = false
                            var bitmap: Bitmap? = null
                            var imageStream: ByteArrayInputStream? = null
                                try {
                                    val bytes: ByteArray = android.util.Base64.decode(base64Str, android.util.Base64.DEFAULT)
                                    imageStream = ByteArrayInputStream(bytes)
                                    // An OutOfMemoryError from one large image is caught here, so
                                    // that image is skipped and the rest still load.
                                    bitmap = SoftReference(decodeScaledBitmap(imageStream, options)).get()
                                } catch (error: OutOfMemoryError) {
                                    Logger.d("OutOfMemoryError $error")
                                    error.printStackTrace()
                                } finally {
                                    try {
                                        imageStream?.close()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                    // Runs after every decode attempt, whether or not it
                                    // succeeded.
                                    System.gc()
                                }
                            // Images that fail to decode or run out of memory add no view.
                            if (bitmap == null) continue
                            val bos = ByteArrayOutputStream()
                            bitmap?.compress(Bitmap.CompressFormat.JPEG, 80, bos)

                            // Each decoded image becomes one flipper child, in the order listFiles
                            // returns them.
                            viewFlipper.addView(addImageView(bitmap))
                        } catch (e: Exception) {
                            Log.d(TAG, "Exception $e")
                        }
                    }// end of for

                    // Shown and started after the loop even when no image was added.
                    viewFlipper.visibility = View.VISIBLE
                    viewFlipper.startFlipping()

                }
            }
            // The images are already decoded into memory, so the device can be closed before the
            // slideshow runs.
            mUsbMassStorageDevice.close()
        } catch (e: Exception) {
            Log.d(TAG, "Exception $e")
            initialisedDevice?.close()
            return false
        }
        return true
    }

    /**
     * Refreshes the device array and reruns detectUSB once for each storage device matching the
     * discovered id. detectUSB then handles every permitted device, not just this one. path is not
     * used.
     */
    override fun discoverUsbDevice(mUsbDevice: UsbDevice, path: String?) {
        val mUsbMassStorageDevices = UsbMassStorageDevice.getMassStorageDevices(context)
        usbMassStorageDeviceArray = mUsbMassStorageDevices
        for (massStorageDevice in mUsbMassStorageDevices) {
            if (mUsbDevice.deviceId == massStorageDevice.usbDevice.deviceId) {
                detectUSB()
            }
        }
    }

    override fun hasPermission(mUsbDevice: UsbDevice): Boolean {
        return mUsbManager.hasPermission(mUsbDevice)
    }

    override fun usbDeviceDisconnect(mUsbDevice: UsbDevice) {
        try {
            // Detaching any other device leaves the slideshow running; the isInitialized check
            // covers a detach that arrives before start has created the flipper.
            if (mUsbDevice.deviceId == usbDeviceId) {
                Logger.d("usbDeviceDisconnect:: ${this::viewFlipper.isInitialized}")
                if (this::viewFlipper.isInitialized) {
                    if (viewFlipper.isFlipping) {
                        viewFlipper.stopFlipping()
                    }
                    viewFlipper.removeAllViews()
                    viewFlipper.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "usbDeviceDisconnect exception ${e.toString()}")
        }
    }

    private fun detectUSB() {
        //check usb permission
        mUsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        if (mUsbManager == null) {
            return
        }
        // With no USB devices attached, the array is left unassigned and nothing is requested.
        if (mUsbManager.deviceList.size == 0) {
            return
        }

        usbMassStorageDeviceArray = UsbMassStorageDevice.getMassStorageDevices(context)
        for (massStorageDevice in usbMassStorageDeviceArray) {
            // A permitted device is initialised and passed to usbDeviceConnect, which enumerates
            // and initialises its own wrapper. A device without permission gets a request, and the
            // answer comes back later as an ACTION_USB_PERMISSION broadcast through the receiver.
            if (mUsbManager.hasPermission(massStorageDevice.usbDevice)) {
                Log.d(TAG, "PERMISSION GRANTED-")
                massStorageDevice.init()
                usbDeviceConnect(massStorageDevice.usbDevice)
                massStorageDevice.close()
            } else {
                Log.d(TAG, "PERMISSION NOT GRANTED-")
                usbDevicePermissionRequest(massStorageDevice.usbDevice)
            }
        }
    }

    private fun createViewFlipper() {
        try {
            viewFlipper = SwipeViewFlipper(context)
            viewFlipper.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            viewFlipper.setBackgroundColor(
                ContextCompat.getColor(
                    this.context,
                    android.R.color.background_dark
                )
            )
            // Kept hidden until usbDeviceConnect has loaded images.
            viewFlipper.visibility = View.GONE
            // The interval is fixed here, when the flipper is created.
            viewFlipper.flipInterval = getSlideDuration()
            // False makes the flipper measure only its shown child, since the hidden ones are
            // GONE.
            viewFlipper.measureAllChildren = false
            container.addView(viewFlipper)
        } catch (e: Exception) {
            Log.d(TAG, "createViewFlipper exception ${e.toString()}")
        }
    }

    private fun addImageView(buffer: Bitmap?): ImageView
    {
        val imageView = ImageView(context)
        imageView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        imageView.setScaleType(imageScaleType)
        imageView.setVisibility(View.VISIBLE)

        // Glide loads the already-decoded bitmap into the view; the view does not read the file
        // again.
        Glide.with(context).asBitmap().load(buffer).into(imageView)

        val buildType = BuildConfig.BUILD_TYPE
        Logger.d("buildType $buildType")
        // In debug builds this logs the bitmap's estimated size at 4 bytes per pixel, for example
        // 2048x1536 gives 12 MB. The "free" value is max heap minus total heap, so free space
        // inside the current heap counts as used.
        if (BuildConfig.BUILD_TYPE == "debug") {
            val runtime = Runtime.getRuntime()
            val usedMemInMB = (runtime.totalMemory()) / (1024f * 1024f)
            val maxHeapSizeInMB = runtime.maxMemory() / 1048576f
            val availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB
            Logger.d("TAG, bitmap size required: ${buffer?.width!! * buffer?.height!! * 4f / (1024f * 1024f)} MB")
            Logger.d("freeMemoryInMB: $availHeapSizeInMB ")
        }
        return imageView
    }
    /**
     * Each call adds a new stub and inflates it, and errorMessageView then points to the newest
     * view only. Inflating replaces the stub in the container, and an IllegalStateException from
     * inflating is caught and logged.
     */
    private fun createEmptyImageMessage(message: String) {
        try {
            val stub =  ViewStub(context)
            stub.layoutResource = R.layout.viewgroup_usb_image_error_message

            stub.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            container.addView(stub)

            errorMessageView = stub.inflate()

            if (errorMessageView != null) {
                val textView = errorMessageView.findViewById<TextView>(R.id.textview_usb_image_error_message_tc)
                textView.text = message
                errorMessageView.visibility = View.VISIBLE
            }
        } catch (e: IllegalStateException) {
            Log.d(TAG, "createErrorMessage exception ${e.toString()}")
        }
    }

    /**
     * Removes only the most recent error view; the isInitialized check makes this a no-op before
     * any message was shown.
     */
    private fun removeEmptyImageMessage() {
        try {
            if (this::errorMessageView.isInitialized) {
                Logger.d("removeEmptyImageMessage call this ${errorMessageView.isActivated} || ${errorMessageView.visibility == View.VISIBLE} || ${errorMessageView != null}")
                errorMessageView.visibility = View.GONE
                container.removeView(errorMessageView)
            }
        } catch (e: Exception) {
            Log.d(TAG, "removeErrorMessage exception ${e.toString()}")
        }
    }

    /**
     * The image is decoded at full size first and only then scaled, so the original must still fit
     * in memory. If either side exceeds 2048, the longer side becomes 2048 and the other follows
     * the ratio. For example, 4000x3000 has ratio 1.33, so the width stays 2048 and the height
     * becomes 2048/1.33 = 1536. A 3000x4000 image becomes 1536x2048 instead.
     */
    private fun decodeScaledBitmap(inputStream: ByteArrayInputStream, options: BitmapFactory.Options): Bitmap? {
        var bitmap = BitmapFactory.decodeStream(inputStream, null, options)
        try {
            // Aspect ratio of the decoded image
            val imageHeight: Int = options.outHeight
            val imageWidth: Int = options.outWidth
            val imageRatio = imageWidth.toFloat() / imageHeight.toFloat()

            val defaultSize = 2048
            var recommendWidth = defaultSize
            var recommendHeight = defaultSize
            // Always 1.0, so the branch below compares the image ratio against a square.
            val newSizeRatio = defaultSize.toFloat() / defaultSize.toFloat()

            if (imageWidth > recommendWidth || imageHeight > recommendHeight) {
                // Change the sizes by the same percentage for consistency
                if (newSizeRatio > imageRatio) {
                    recommendWidth = (defaultSize * imageRatio).toInt()
                } else {
                    recommendHeight = (defaultSize / imageRatio).toInt()
                }
                // Filtering is off, so scaling uses nearest-neighbour sampling. If decoding
                // returned null while the size test passed, the !! throws, and the caller's catch
                // for that file skips the image.
                bitmap = Bitmap.createScaledBitmap(bitmap!!, recommendWidth, recommendHeight, false)
            }
        } catch (e: IOException) {
            Logger.e("IOException $e")
        }
        return bitmap
    }
}
