/*
 * Shadows UsbDeviceConnection under Robolectric so a test can act as the board: bulk OUT transfers
 * append to fromApp, bulk IN transfers hand over the next array queued in toApp, and requests 0x20
 * and 0x22 are kept in lineCoding and lineState. This state sits in the companion, so every
 * shadowed connection and the test thread share it, and reset clears it between tests. device
 * builds the matching CDC-ACM device to register with the USB manager.
 */
package io.github.teldevio.espflash

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for an ESP board's USB serial device (CDC-ACM): the app's connection to it answers reads with
 * what a test queues in [toApp], and records what the app writes and its control requests.
 */
@Implements(UsbDeviceConnection::class)
class FakeBoard {
    companion object {
        /**
         * Writes and reset lock the stream itself, the same monitor its own synchronized methods
         * use.
         */
        val fromApp = ByteArrayOutputStream()
        /**
         * Each array goes whole to one IN read, so it must fit the app's buffer after the offset.
         */
        val toApp = LinkedBlockingQueue<ByteArray>()
        /** The last SET_LINE_CODING data and SET_CONTROL_LINE_STATE value. */
        @Volatile var lineCoding = ByteArray(0)
        /**
         * -1 until a line-state request arrives; after that, bit 0 is DTR and bit 1 is RTS.
         */
        @Volatile var lineState = -1
        @Volatile var closed = false

        fun device(): UsbDevice {
            val comm = UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1)
            val data = UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
            // 0x81 is an IN endpoint and 0x02 an OUT one, both bulk (type 2), and the driver's
            // open tells them apart by direction.
            data.setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x02, 2, 64, 0)))
            val config = UsbConfiguration(1, "cdc", 0, 50).apply { setInterfaces(arrayOf(comm, data)) }
            return UsbDevice.Builder("/dev/bus/usb/001/002", 0x303a, 0x1001, 0xef, 2, 1, "Espressif", "ESP32-S3",
                "1.0", arrayOf(config), "0", false, false, false, false, false).build(IUsbSerialReader.Default())
        }

        fun reset() {
            synchronized(fromApp) { fromApp.reset() }
            toApp.clear()
            lineCoding = ByteArray(0)
            lineState = -1
            closed = false
        }
    }

    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean) = true

    @Implementation
    fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        if (request == 0x20) lineCoding = buffer!!.copyOf(length)
        if (request == 0x22) lineState = value
        // Returning the length reports success, since the driver fails a request only on a
        // negative result.
        return length
    }

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            synchronized(fromApp) { fromApp.write(buffer, offset, length) }
            return length
        }
        // With no chunk within the timeout this gives -1, which the driver's read turns into 0
        // bytes.
        val data = toApp.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        data.copyInto(buffer, offset)
        return data.size
    }

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    fun close() {
        closed = true
    }
}
