/*
 * Connects a web page's JavaScript to USB serial access, app assets and user-picked files. Binary
 * data crosses the boundary as Base64 text without line wraps: it is decoded before being written
 * to the serial manager, and encoded after reading the serial buffer, assets or picked files.
 * Connection state comes from the serial manager, and checking it also requests permission when a
 * found device lacks it. Asset and picked-file reads return an empty string on failure rather than
 * throwing into the page.
 */
package io.github.teldevio.espflash

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface

/**
 * Methods exposed to the page's JavaScript.
 * Every @JavascriptInterface method runs on a WebView background thread.
 */
class JsBridge(
    private val context: Context,
    private val usbManager: UsbSerialManager,
    private val files: FileSlots,
) {
    /**
     * Each slot number keys one picked file; readPickedBase64 opens that slot's URI through the
     * content resolver.
     */
    interface FileSlots {
        fun pick(slot: Int)
        fun nameOf(slot: Int): String?
        fun sizeOf(slot: Int): Long
        fun uriOf(slot: Int): Uri?
    }

    @JavascriptInterface
    fun connect(): String = usbManager.connect()

    @JavascriptInterface
    fun disconnect() = usbManager.disconnect()

    /** "none" = no USB device · "pending" = permission requested · "connected" */
    @JavascriptInterface
    fun checkConnection(): String {
        val dev = usbManager.findDevice() ?: return "none"
        // Every call made while permission is missing issues another permission request and
        // returns "pending".
        return if (usbManager.hasPermission(dev)) "connected" else {
            usbManager.requestPermission(dev)
            "pending"
        }
    }

    @JavascriptInterface
    fun deviceInfo(): String = usbManager.findDevice()?.let { usbManager.describeDevice(it) } ?: ""

    @JavascriptInterface
    fun deviceVendorId(): Int = usbManager.findDevice()?.vendorId ?: 0

    @JavascriptInterface
    fun deviceProductId(): Int = usbManager.findDevice()?.productId ?: 0

    @JavascriptInterface
    fun write(b64: String) = usbManager.write(Base64.decode(b64, Base64.NO_WRAP))

    @JavascriptInterface
    fun readData(): String = usbManager.readBufferedBase64()

    @JavascriptInterface
    fun setSignals(rts: Int, dtr: Int) = usbManager.setSignals(rts, dtr)

    @JavascriptInterface
    fun setBaudRate(baudRate: Int): String = usbManager.setBaudRate(baudRate)

    @JavascriptInterface
    fun embeddedManifest(): String = try {
        // A missing or unreadable firmware.json yields "".
        context.assets.open("firmware.json").use { String(it.readBytes(), Charsets.UTF_8) }
    } catch (_: Exception) {
        ""
    }

    @JavascriptInterface
    fun readAssetBase64(name: String): String = try {
        Base64.encodeToString(context.assets.open(name).use { it.readBytes() }, Base64.NO_WRAP)
    } catch (e: Exception) {
        Log.e(TAG, "readAsset failed: $name", e)
        ""
    }

    @JavascriptInterface
    fun pickFile(slot: Int) = files.pick(slot)

    @JavascriptInterface
    fun pickedName(slot: Int): String? = files.nameOf(slot)

    /**
     * The size goes back as decimal text, so 1048576 becomes "1048576".
     */
    @JavascriptInterface
    fun pickedSize(slot: Int): String = files.sizeOf(slot).toString()

    @JavascriptInterface
    fun readPickedBase64(slot: Int): String {
        val uri = files.uriOf(slot) ?: return ""
        return try {
            // If the resolver returns null, the !! throws, and the catch turns that into "" like
            // any other read failure.
            val data = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            Base64.encodeToString(data, Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(TAG, "readPicked failed: slot $slot", e)
            ""
        }
    }

    companion object {
        private const val TAG = "JsBridge"
    }
}
