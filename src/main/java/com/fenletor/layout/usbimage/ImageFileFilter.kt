package com.fenletor.layout.usbimage

import com.github.mjdev.libaums.fs.UsbFile

/**
 * Accepts the plain files on a USB drive that BitmapFactory can decode, by extension, ignoring
 * case and hidden files (names starting with '.', such as macOS "._x.jpg").
 */
class ImageFileFilter {
    fun accept(file: UsbFile): Boolean {
        if (file.isDirectory || file.name.startsWith(".")) {
            return false
        }
        return file.name.substringAfterLast('.', "").lowercase() in EXTENSIONS
    }

    companion object {
        private val EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp")
    }
}
