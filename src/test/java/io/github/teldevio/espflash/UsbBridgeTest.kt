/*
 * Runs MainActivity with FakeBoard shadowing each UsbDeviceConnection and checks the Android
 * bridge's USB calls end to end. It covers connection state and the permission flow, USB
 * broadcasts passed to the page as __usbEvent calls, and a serial session with line coding,
 * writes, reads, signal lines and baud changes. It also checks that the port closes on disconnect
 * or destroy. FakeBoard state is reset before each activity is set up, and board data reaches the
 * app through a read loop, so boardSends waits for it.
 */
package io.github.teldevio.espflash

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeBoard::class])
class UsbBridgeTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var activity: MainActivity
    private lateinit var android: JsBridge
    /**
     * Robolectric's USB manager shadow; the second argument of addOrUpdateUsbDevice says whether
     * the app holds permission.
     */
    private val usb get() = shadowOf(activity.getSystemService(Context.USB_SERVICE) as UsbManager)
    private val board = FakeBoard.device()

    @Before
    fun start() {
        // Reset comes first so static board state left by another test cannot leak in.
        FakeBoard.reset()
        activity = controller.setup().get()
        android = shadowOf(activity.findViewById<WebView>(R.id.webView)).getJavascriptInterface("Android") as JsBridge
    }

    private fun pageWasTold(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity.findViewById<WebView>(R.id.webView)).lastEvaluatedJavascript
    }

    private fun b64(data: ByteArray) = Base64.encodeToString(data, Base64.NO_WRAP)

    /** Queues bytes from the board and waits until the read loop has buffered them. */
    private fun boardSends(data: ByteArray) {
        FakeBoard.toApp.put(data)
        // An empty queue means the read loop took the chunk; the extra 100 ms gives it time to
        // buffer the bytes.
        while (FakeBoard.toApp.isNotEmpty()) Thread.sleep(5)
        Thread.sleep(100)
    }

    @Test
    fun checkConnectionAndDeviceInfo() {
        assertEquals("none", android.checkConnection())
        assertEquals(listOf("", 0, 0), listOf(android.deviceInfo(), android.deviceVendorId(), android.deviceProductId()))

        usb.addOrUpdateUsbDevice(board, false)
        assertEquals("pending", android.checkConnection())
        // FLAG_NO_CREATE fetches the permission PendingIntent the app already registered, and
        // sending it with the grant extras acts as the user approving.
        val asked = Intent(UsbSerialManager.ACTION_USB_PERMISSION).setPackage(activity.packageName)
        PendingIntent.getBroadcast(activity, 0, asked, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(activity, 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true).putExtra(UsbManager.EXTRA_DEVICE, board))
        assertTrue(pageWasTold().endsWith("('connected')"))

        // Once the manager also records permission, checkConnection reports connected.
        usb.addOrUpdateUsbDevice(board, true)
        assertEquals("connected", android.checkConnection())
        assertEquals(listOf("ESP32-S3 (0x303a:0x1001)", 0x303a, 0x1001),
            listOf(android.deviceInfo(), android.deviceVendorId(), android.deviceProductId()))
    }

    @Test
    fun usbBroadcastsReachThePage() {
        usb.addOrUpdateUsbDevice(board, true)
        activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        assertEquals("window.__usbEvent && window.__usbEvent('connected')", pageWasTold())
        activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        assertTrue(pageWasTold().endsWith("('disconnected')"))

        // Although permission is granted, an answer with no EXTRA_DEVICE is still reported as
        // permission_denied.
        val answer = Intent(UsbSerialManager.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
        activity.sendBroadcast(answer)
        assertTrue(pageWasTold().endsWith("('permission_denied')"))

        // Started by plugging the board in
        controller.newIntent(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        assertTrue(pageWasTold().endsWith("('connected')"))
    }

    @Test
    fun serialSession() {
        assertEquals("error: no USB serial device", android.connect())
        usb.addOrUpdateUsbDevice(board, false)
        assertEquals("error: no USB permission", android.connect())
        usb.addOrUpdateUsbDevice(board, true)
        assertEquals("error: port not open", android.setBaudRate(115200))

        assertEquals("ok", android.connect())
        // 115200 is 0x1C200, sent little-endian, followed by stop-bits code 0 for one stop bit,
        // parity 0 and 8 data bits.
        assertArrayEquals(byteArrayOf(0x00, 0xc2.toByte(), 0x01, 0x00, 0, 0, 8), FakeBoard.lineCoding)
        // 3 means DTR and RTS are both raised on connect.
        assertEquals(3, FakeBoard.lineState)

        val big = ByteArray(150_000) { (it * 7).toByte() }
        android.write(b64("sync".toByteArray()))
        // All 150000 bytes must arrive whole, in order and after "sync".
        android.write(b64(big))
        assertArrayEquals("sync".toByteArray() + big, FakeBoard.fromApp.toByteArray())

        boardSends(byteArrayOf(1, 2, 3))
        assertEquals(b64(byteArrayOf(1, 2, 3)), android.readData())
        assertEquals("", android.readData())

        // Starting from 3, these results fit the first argument driving RTS (bit 1) and the second
        // driving DTR (bit 0), with a negative value leaving a line as it was. So (-1,0) clears
        // DTR, giving 2, then (0,-1) clears RTS, giving 0, and (1,1) raises both again.
        android.setSignals(-1, 0)
        assertEquals(2, FakeBoard.lineState)
        android.setSignals(0, -1)
        assertEquals(0, FakeBoard.lineState)
        android.setSignals(1, 1)
        assertEquals(3, FakeBoard.lineState)

        assertEquals("error: invalid baud rate", android.setBaudRate(9599))
        // Bytes the board sent before a baud change are gone afterwards, as the empty read below
        // shows.
        boardSends(byteArrayOf(9, 9))
        assertEquals("ok", android.setBaudRate(921600))
        // 921600 is 0x0E1000, so the rate field reads 00 10 0E 00.
        assertArrayEquals(byteArrayOf(0x00, 0x10, 0x0e, 0x00), FakeBoard.lineCoding.copyOf(4))
        assertEquals("", android.readData())

        boardSends(byteArrayOf(5))
        // Data still buffered at disconnect is not returned afterwards.
        android.disconnect()
        assertTrue(FakeBoard.closed)
        assertEquals("", android.readData())
        assertEquals("window.__usbDisconnected && window.__usbDisconnected()", pageWasTold())
    }

    @Test
    fun destroyClosesThePort() {
        usb.addOrUpdateUsbDevice(board, true)
        assertEquals("ok", android.connect())
        controller.pause().stop().destroy()
        assertTrue(FakeBoard.closed)
        // Destroy also unregisters the USB receivers.
        assertTrue(shadowOf(activity.application).getReceiversForIntent(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)).isEmpty())
    }
}
