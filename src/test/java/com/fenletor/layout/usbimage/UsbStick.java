/*
 * Builds a mass-storage UsbDevice and a Robolectric shadow of UsbDeviceConnection that answers
 * libaums's bulk-only SCSI traffic from a byte array, plus a builder that lays out that array as a
 * small FAT32 volume. Tests set Connection.disk to a fat32 result before the code under test opens
 * the device. Each command written to the OUT endpoint queues a data reply and a status reply, and
 * later reads from the IN endpoint drain them in order. The FAT builder puts the root at cluster 2
 * and the folder's directory right after it, followed by each file's clusters in the order given.
 */
package com.fenletor.layout.usbimage;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stand-in for a USB stick, a device this machine lacks (tests and the start runner): a
 * mass-storage UsbDevice whose connection answers libaums's SCSI commands from a FAT32 image.
 */
public final class UsbStick {
    /** A mass-storage device (SCSI over bulk-only transport) as the USB host lists it. */
    public static UsbDevice device() {
        UsbInterface usbInterface = new UsbInterface(0, 0, "msc", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
        // Address 0x81 has the direction bit set, so it is the IN endpoint, and 0x02 is OUT;
        // bulkTransfer uses that direction to tell commands from reads.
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

    /**
     * Stand-in for the USB stick, a device this machine lacks: its bulk-only transport answers
     * libaums's SCSI commands (inquiry, test unit ready, read capacity, read) from a disk image.
     */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        /**
         * Shared by every connection. With the empty default, read capacity reports a last block
         * of -1.
         */
        public static byte[] disk = new byte[0];
        private final java.util.ArrayDeque<byte[]> replies = new java.util.ArrayDeque<>(); // data phase, then status
        /**
         * Counts the bytes of the head reply already handed out, so one reply can be read across
         * several IN transfers.
         */
        private int read;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return true;
        }

        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface usbInterface) {
            return true;
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        @Override
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            if (buffer != null && length > 0) buffer[0] = 0; // one logical unit
            // Every control request reports that all of its bytes were transferred.
            return length;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                // An IN transfer copies at most length bytes of the head reply, starting at read.
                // For example, a 36-byte inquiry reply read with length 64 returns 36 and dequeues
                // it; with nothing queued, the result is -1.
                byte[] reply = replies.peek();
                if (reply == null) return -1;
                int n = Math.min(length, reply.length - read);
                System.arraycopy(reply, read, buffer, offset, n);
                read += n;
                if (read == reply.length) {
                    replies.poll();
                    read = 0;
                }
                return n;
            }
            ByteBuffer cbw = ByteBuffer.wrap(buffer, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN);
            // Anything other than a 31-byte wrapper carrying the expected signature, such as a
            // data-out phase, is accepted and ignored.
            if (length != 31 || cbw.getInt(0) != 0x43425355) return length;
            // The 16-byte command block starts at byte 15 of the wrapper. This buffer keeps Java's
            // default big-endian order, which matches SCSI fields, unlike the little-endian
            // wrapper.
            ByteBuffer cb = ByteBuffer.wrap(buffer, offset + 15, 16).slice();
            byte[] data = new byte[0];
            switch (cb.get(0) & 0xff) {
                case 0x12: data = new byte[36]; data[1] = (byte) 0x80; break; // inquiry: removable disk
                case 0x03: data = new byte[18]; data[0] = 0x70; break; // request sense: no sense
                // For a 38-sector disk this answers 37 as the last block address and 512 as the
                // block size.
                case 0x25: data = ByteBuffer.allocate(8).putInt(disk.length / 512 - 1).putInt(512).array(); break;
                case 0x28: {
                    // READ(10) takes the block address from bytes 2 to 5 and the count from bytes
                    // 7 and 8, so lba 33 with 1 block copies bytes 16896 up to 17408.
                    int lba = cb.getInt(2);
                    int blocks = cb.getShort(7) & 0xffff;
                    data = Arrays.copyOfRange(disk, lba * 512, (lba + blocks) * 512);
                    break;
                }
            }
            // Other opcodes, such as test unit ready, get no data and only this status. The status
            // echoes the tag from byte 4 and gives the residue as the requested length (byte 8)
            // minus the bytes returned, with status 0 for every command.
            ByteBuffer csw = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(0x53425355).putInt(cbw.getInt(4)).putInt(cbw.getInt(8) - data.length).put((byte) 0);
            // The data reply is queued ahead of the status, in the order libaums reads the phases.
            if (data.length > 0) replies.add(data);
            replies.add(csw.array());
            return length;
        }
    }

    /**
     * A FAT32 volume (no partition table, 512-byte clusters) with one folder holding the files,
     * each stored under its 8.3 name (see shortName).
     */
    public static byte[] fat32(String folder, String[] names, byte[][] files) {
        // One 512-byte directory cluster holds 16 entries of 32 bytes, so 3 files need 1 cluster.
        // The extra 1 in clusters is the root.
        int dirClusters = Math.max(1, (names.length * 32 + 511) / 512), clusters = 1 + dirClusters;
        for (byte[] file : files) clusters += Math.max(1, (file.length + 511) / 512);
        // The FAT follows 32 reserved sectors and takes 4 bytes per entry, counting the two
        // reserved entries. With 5 clusters it needs (7*4+511)/512 = 1 sector, which makes
        // dataStart 33 and total 38.
        int fatStart = 32, fatSectors = ((clusters + 2) * 4 + 511) / 512, dataStart = fatStart + fatSectors;
        int total = dataStart + clusters;
        ByteBuffer d = ByteBuffer.allocate(total * 512).order(ByteOrder.LITTLE_ENDIAN);
        // Boot sector: 512 bytes per sector, 1 sector per cluster, 32 reserved sectors and one
        // FAT. The next line adds the sector count, FAT size, root cluster 2, FSInfo at sector 1
        // and the boot signature.
        d.put(0, (byte) 0xEB).putShort(11, (short) 512).put(13, (byte) 1).putShort(14, (short) fatStart).put(16, (byte) 1);
        d.putInt(32, total).putInt(36, fatSectors).putInt(44, 2).putShort(48, (short) 1).putShort(510, (short) 0xAA55);
        d.position(71); d.put("STICK      FAT32   ".getBytes(StandardCharsets.US_ASCII));
        // Sector 1 holds the FSInfo signatures, with the free count and next-free hint left at -1
        // (unknown).
        d.putInt(512, 0x41615252).putInt(512 + 484, 0x61417272).putInt(512 + 488, -1).putInt(512 + 492, -1).putInt(512 + 508, 0xAA550000);
        int fat = fatStart * 512;
        d.putInt(fat, 0x0FFFFFF8).putInt(fat + 4, 0x0FFFFFFF).putInt(fat + 8, 0x0FFFFFFF); // cluster 2: the root
        // The root holds the folder: its long name, then its 8.3 entry starting at cluster 3.
        byte[] shortName = shortName(folder).getBytes(StandardCharsets.US_ASCII);
        int root = dataStart * 512, checksum = 0;
        // The long-name checksum over the 11-byte short name: for each byte, rotate right by one
        // bit, then add the byte, keeping 8 bits. It ties the long-name entry to the 8.3 entry
        // that follows it.
        for (byte b : shortName) checksum = (((checksum & 1) << 7) + ((checksum & 0xff) >> 1) + (b & 0xff)) & 0xff;
        // 0x41 marks this as the first and also the last long-name entry; 0x0F is the long-name
        // attribute.
        d.put(root, (byte) 0x41).put(root + 11, (byte) 0x0F).put(root + 13, (byte) checksum);
        // Byte offsets of the 13 UTF-16 characters in one long-name entry. After the name come one
        // 0 and then 0xFFFF padding, so only folder names of up to 13 characters fit.
        int[] slots = {1, 3, 5, 7, 9, 14, 16, 18, 20, 22, 24, 28, 30};
        for (int i = 0; i < slots.length; i++) {
            d.putShort(root + slots[i], (short) (i < folder.length() ? folder.charAt(i) : i == folder.length() ? 0 : 0xFFFF));
        }
        // 0x10 is the directory attribute. The folder's first cluster goes at offset 26, and its
        // high word stays 0.
        d.position(root + 32); d.put(shortName).put((byte) 0x10);
        d.putShort(root + 32 + 26, (short) 3);
        int cluster = chain(d, fat, 3, dirClusters);
        // Cluster n sits at sector dataStart + n - 2, so cluster 3 is at dataStart + 1.
        int dir = (dataStart + 1) * 512;
        for (int i = 0; i < files.length; i++) {
            // Each file gets a 32-byte entry with attribute 0x20, followed by its first cluster
            // and its byte size.
            d.position(dir + i * 32); d.put(shortName(names[i]).getBytes(StandardCharsets.US_ASCII)).put((byte) 0x20);
            d.putShort(dir + i * 32 + 26, (short) cluster).putInt(dir + i * 32 + 28, files[i].length);
            d.position((dataStart + cluster - 2) * 512); d.put(files[i]);
            // An empty file still takes one cluster, which keeps every file's chain non-empty.
            cluster = chain(d, fat, cluster, Math.max(1, (files[i].length + 511) / 512));
        }
        return d.array();
    }

    /** Links count clusters from first in the FAT, the last one ending the chain; returns the next free one. */
    private static int chain(ByteBuffer d, int fat, int first, int count) {
        // chain(d, fat, 3, 1) marks entry 3 as the end and returns 4; chain(d, fat, 5, 2) links 5
        // to 6, ends at 6 and returns 7.
        for (int c = 0; c < count; c++) d.putInt(fat + (first + c) * 4, c == count - 1 ? 0x0FFFFFFF : first + c + 1);
        return first + count;
    }

    /** "red.png" as its 8.3 directory name "RED     PNG". */
    private static String shortName(String name) {
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot), ext = dot < 0 ? "" : name.substring(dot + 1);
        // The base is padded or cut to 8 characters and the extension to 3, so "notes.txt" becomes
        // "NOTES   TXT" and a name without a dot gets three trailing spaces.
        return String.format(Locale.US, "%-8.8s%-3.3s", base, ext).toUpperCase(Locale.US);
    }
}
