/*
 * Bridges a USB serial adapter to a WebView. It finds the first attached device that the
 * usb-serial-for-android prober recognises, opens that device's first port at 115200 8N1 with DTR
 * and RTS raised, and starts a reader thread that appends incoming bytes to a shared buffer.
 * Callers drain that buffer as Base64, send bytes with write, and change the control lines or the
 * baud rate on the open port. Permission must already be granted through requestPermission before
 * connect can succeed. readLock guards readBuf between the reader thread and callers.
 */
package io.github.teldevio.espflash

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.ByteArrayOutputStream

class UsbSerialManager(private val context: Context, private val webView: WebView) {

    companion object {
        private const val TAG = "UsbSerial"
        private const val BAUD_RATE = 115200
        const val ACTION_USB_PERMISSION = "io.github.teldevio.espflash.USB_PERMISSION"
    }

    private var port: UsbSerialPort? = null
    private var readThread: Thread? = null
    /**
     * Volatile because disconnect writes it on the caller's thread while readLoop polls it on the
     * reader thread.
     */
    @Volatile private var running = false
    private val readBuf = ByteArrayOutputStream()
    private val readLock = Object()

    // Delay between chunked writes.
    // 0 = send chunks back-to-back.
    private var WRITE_PACING_MS = 0L
    // Max bytes per USB write; also controls how often the WRITE_PACING_MS sleep is applied.
    private val WRITE_CHUNK = 65536
    /**
     * Takes the first match in UsbManager's device map. Returns null when no attached device has a
     * driver.
     */
    fun findDevice(): UsbDevice? {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val prober = UsbSerialProber.getDefaultProber()
        return usbManager.deviceList.values.firstOrNull { prober.probeDevice(it) != null }
    }

    /**
     * Example: vendorId 255, productId 10 and no product name give "USB serial (0x00ff:0x000a)".
     */
    fun describeDevice(device: UsbDevice): String {
        val vid = "0x%04x".format(device.vendorId)
        val pid = "0x%04x".format(device.productId)
        val name = device.productName ?: "USB serial"
        return "$name ($vid:$pid)"
    }

    /**
     * Reports failure as an "error: ..." string instead of throwing. Returns "ok" once the reader
     * thread is running.
     */
    fun connect(): String {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = findDevice() ?: return "error: no USB serial device"

        if (!usbManager.hasPermission(device)) {
            return "error: no USB permission"
        }

        val driver = UsbSerialProber.getDefaultProber().probeDevice(device)
            ?: return "error: no driver for device"

        val connection = usbManager.openDevice(driver.device)
            ?: return "error: cannot open device"

        // On multi-port adapters only the first port is used.
        port = driver.ports[0]

        try {
            port!!.open(connection)
            port!!.setParameters(BAUD_RATE, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            // Raise both control lines ourselves instead of relying on the driver's
            // default, and log the resulting state so it's verifiable via logcat.
            port!!.dtr = true
            port!!.rts = true
            Log.i(TAG, "initial signals dtr=${port!!.dtr} rts=${port!!.rts}")
        } catch (e: Exception) {
            Log.e(TAG, "open failed", e)
            // Releases both the port and the raw connection, so a later connect starts from
            // nothing open.
            try { port?.close() } catch (_: Exception) {}
            port = null
            connection.close()
            return "error: ${e.message}"
        }

        // Must be set before the thread starts, or readLoop would exit on its first check.
        running = true
        readThread = Thread { readLoop() }.also { it.start() }

        Log.i(TAG, "Connected to ${describeDevice(device)}")
        return "ok"
    }

    fun disconnect() {
        running = false
        // The reader also stops when its 50 ms read times out or when close makes read throw; its
        // catch stays silent because running is already false.
        readThread?.interrupt()
        readThread = null
        try { port?.close() } catch (_: Exception) {}
        port = null
        // Drops unread bytes so they are not returned after a reconnect.
        synchronized(readLock) { readBuf.reset() }

        // evaluateJavascript has to run on the WebView's thread, hence post; the && guard skips
        // the call when the page defines no handler.
        webView.post {
            webView.evaluateJavascript("window.__usbDisconnected && window.__usbDisconnected()", null)
        }
    }

    /**
     * Does nothing when no port is open. Failures are only logged, so callers get no error back.
     */
    fun write(data: ByteArray) {
        try {
            val p = port ?: return
            // Example: 150000 bytes go out as 65536, 65536 and 18928, each with a 2000 ms timeout.
            if (data.size <= WRITE_CHUNK) { p.write(data, 2000); return }
            var off = 0
            while (off < data.size) {
                val n = minOf(WRITE_CHUNK, data.size - off)
                p.write(data.copyOfRange(off, off + n), 2000)
                off += n
                if (WRITE_PACING_MS > 0) Thread.sleep(WRITE_PACING_MS)
            }
        } catch (e: Exception) {
            Log.e(TAG, "write error", e)
        }
    }

    /**
     * -1 leaves a line unchanged, 0 lowers it, and any other value raises it; setSignals(1, -1)
     * raises RTS only.
     */
    fun setSignals(rts: Int, dtr: Int) {
        try {
            if (rts != -1) port?.setRTS(rts != 0)
            if (dtr != -1) port?.setDTR(dtr != 0)
        } catch (e: Exception) {
            Log.e(TAG, "setSignals error", e)
        }
    }

    @Synchronized
    fun setBaudRate(baudRate: Int): String {
        if (baudRate !in 9600..921600) return "error: invalid baud rate"
        val p = port ?: return "error: port not open"
        return try {
            p.setParameters(baudRate, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            // Discards bytes buffered before the switch, so later reads hold only data that
            // arrived after the change.
            synchronized(readLock) { readBuf.reset() }
            Log.i(TAG, "baud rate changed to $baudRate")
            "ok"
        } catch (e: Exception) {
            Log.e(TAG, "setBaudRate error", e)
            "error: ${e.message}"
        }
    }

    fun hasPermission(device: UsbDevice): Boolean {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        return usbManager.hasPermission(device)
    }

    fun requestPermission(device: UsbDevice) {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Mutable, so the USB service can fill in its extras.
        val flags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or
            PendingIntent.FLAG_UPDATE_CURRENT
        val intent = PendingIntent.getBroadcast(
            context, 0,
            Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
            flags
        )
        usbManager.requestPermission(device, intent)
    }

    /**
     * Copies and resets under a single lock, so no byte arriving in between is lost. Returns ""
     * when nothing is pending.
     */
    fun readBufferedBase64(): String {
        synchronized(readLock) {
            if (readBuf.size() == 0) return ""
            val data = readBuf.toByteArray()
            readBuf.reset()
            return Base64.encodeToString(data, Base64.NO_WRAP)
        }
    }

    /**
     * The 50 ms timeout makes read return 0 often, so the running flag is rechecked; a null port
     * ends the loop.
     */
    private fun readLoop() {
        val buf = ByteArray(16384)
        while (running) {
            try {
                val n = port?.read(buf, 50) ?: break
                if (n > 0) {
                    synchronized(readLock) { readBuf.write(buf, 0, n) }
                }
            } catch (e: Exception) {
                if (running) Log.e(TAG, "read error", e)
                break
            }
        }
    }
}
