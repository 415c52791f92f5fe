/*
 * Hosts a local flashing page in a WebView and links it to USB serial access and per-slot file
 * picking. JsBridge asks this activity, through FileSlots, to pick a file for a numbered slot and
 * to read that slot's URI, name and size. Picked files are kept in three concurrent maps keyed by
 * slot and written to SharedPreferences, and pendingSlot is carried through the saved instance
 * state. USB attach, detach and permission broadcasts, plus an attach intent delivered to the
 * activity, become string events for window.__usbEvent, and file results go to window.__filePicked
 * as JSON.
 */
package io.github.teldevio.espflash

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class MainActivity : AppCompatActivity(), JsBridge.FileSlots {

    private lateinit var webView: WebView
    private lateinit var usbSerial: UsbSerialManager
    private lateinit var jsBridge: JsBridge

    // Слоты прошивки, сохраняемые в SharedPreferences и переживающие пересоздание
    // Activity (поворот экрана).
    private val slotUris = ConcurrentHashMap<Int, Uri>()
    private val slotNames = ConcurrentHashMap<Int, String>()
    private val slotSizes = ConcurrentHashMap<Int, Long>()
    /**
     * A value of -1 means no pick is in progress. pick() sets it and onFilePicked reads and resets
     * it, so only the slot from the latest pick() receives a result.
     */
    private var pendingSlot = -1

    /**
     * Registered as a field initializer, because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private val picker: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> onFilePicked(uri) }

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> onDeviceAttached()
                UsbManager.ACTION_USB_DEVICE_DETACHED ->
                    notifyJs("disconnected")
                // The device extra is read with the typed overload on API 33 and later. The page
                // gets "connected" only when permission was granted and a device came with the
                // intent; otherwise it gets "permission_denied".
                UsbSerialManager.ACTION_USB_PERMISSION -> {
                    val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    else @Suppress("DEPRECATION") intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    if (granted && device != null) notifyJs("connected")
                    else notifyJs("permission_denied")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Экран не гаснет, пока Activity на экране.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)

        // Both objects must exist before setupWebView exposes jsBridge and before
        // registerUsbReceiver lets broadcasts reach usbSerial.
        usbSerial = UsbSerialManager(this, webView)
        jsBridge = JsBridge(this, usbSerial, this)

        // A fresh start has no saved state, so pendingSlot falls back to -1.
        pendingSlot = savedInstanceState?.getInt(STATE_PENDING_SLOT, -1) ?: -1
        // Slots are restored before the page loads, so early uriOf, nameOf and sizeOf calls can
        // see them.
        loadSlots()

        setupWebView()
        registerUsbReceiver()
        webView.loadUrl("file:///android_asset/flash.html")

        // Handles the case where a USB attach intent is what launched the activity.
        intent?.let { handleUsbIntent(it) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleUsbIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_PENDING_SLOT, pendingSlot)
    }

    /** Восстанавливает URI слотов из SharedPreferences, проверяя, что persist-разрешение
     *  всё ещё активно (иначе слот считается пустым). */
    private fun loadSlots() {
        val sp = getSharedPreferences(PREFS_SLOTS, Context.MODE_PRIVATE)
        // Only URIs whose read grant is still persisted count as usable.
        val persisted = contentResolver.persistedUriPermissions
            .map { it.uri }.toSet()
        // Keys are slot numbers stored as strings. For example, key "2" reads "uri.2", "name.2"
        // and "size.2". Non-numeric keys and slots without a stored URI are skipped.
        sp.getStringSet(PREFS_KEYS, emptySet())?.forEach { key ->
            val slot = key.toIntOrNull() ?: return@forEach
            val uriStr = sp.getString("$STATE_URI$slot", null) ?: return@forEach
            val uri = Uri.parse(uriStr)
            // A slot whose grant has been revoked stays empty. The next saveSlots then drops it
            // from the key set.
            if (uri in persisted) {
                slotUris[slot] = uri
                slotNames[slot] = sp.getString("$STATE_NAME$slot", "") ?: ""
                slotSizes[slot] = sp.getLong("$STATE_SIZE$slot", 0)
            }
        }
    }

    private fun saveSlots() {
        val sp = getSharedPreferences(PREFS_SLOTS, Context.MODE_PRIVATE)
        val e = sp.edit()
        // The key set is rebuilt from slotUris alone, so loadSlots only looks up slots that are
        // currently held.
        e.putStringSet(PREFS_KEYS, slotUris.keys.map { it.toString() }.toSet())
        for ((slot, uri) in slotUris) {
            e.putString("$STATE_URI$slot", uri.toString())
            e.putString("$STATE_NAME$slot", slotNames[slot])
            e.putLong("$STATE_SIZE$slot", slotSizes[slot] ?: 0L)
        }
        // apply() writes to disk asynchronously and does not report failures.
        e.apply()
    }

    private fun handleUsbIntent(intent: Intent) {
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) onDeviceAttached()
    }

    /**
     * If no device is found, nothing is sent. If permission is already held, "connected" is sent
     * at once. Otherwise the answer arrives later as an ACTION_USB_PERMISSION broadcast that
     * usbReceiver handles.
     */
    private fun onDeviceAttached() {
        val device = usbSerial.findDevice() ?: return
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        if (usbManager.hasPermission(device)) {
            notifyJs("connected")
        } else {
            usbSerial.requestPermission(device)
        }
    }

    // ── FileSlots ───────────────────────────────────────────────────────

    override fun pick(slot: Int) {
        // The slot is stored before the picker opens, so the callback knows which slot the file is
        // for.
        pendingSlot = slot
        // pick() может вызываться не из UI-потока, поэтому запуск picker'а
        // переносим на UI-поток.
        runOnUiThread { picker.launch(arrayOf("*/*")) }
    }

    override fun uriOf(slot: Int): Uri? = slotUris[slot]
    override fun nameOf(slot: Int): String = slotNames[slot] ?: ""
    override fun sizeOf(slot: Int): Long = slotSizes[slot] ?: 0

    // ── File picker callback (UI thread) ────────────────────────────────

    private fun onFilePicked(uri: Uri?) {
        // The slot is read and cleared first, so a cancelled pick (null uri) or a repeated
        // callback cannot reuse it.
        val slot = pendingSlot
        pendingSlot = -1
        if (uri == null || slot < 0) return

        // Берём persistable-доступ, чтобы слот восстанавливался после перезапуска.
        // Provider не всегда поддерживает persist, тогда SecurityException — ловим,
        // и live-URI всё равно работает, пока жив процесс.
        try {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: SecurityException) {
            Log.w("EspFlash", "no persistable permission for $uri", e)
        }

        // These are fallbacks. The name comes from the URI's last path segment, or is "file.bin",
        // and the size stays 0 when the provider has no DISPLAY_NAME or SIZE column.
        var name = uri.lastPathSegment ?: "file.bin"
        var size = 0L
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (nameIdx >= 0) name = cursor.getString(nameIdx)
                if (sizeIdx >= 0) size = cursor.getLong(sizeIdx)
            }
        }

        slotUris[slot] = uri
        slotNames[slot] = name
        slotSizes[slot] = size
        // Rewrites every held slot, not just this one.
        saveSlots()

        // JSONObject escapes the name, so the result can be inserted directly as a JS object
        // literal, for example {"slot":0,"name":"app.bin","size":1024}.
        val json = JSONObject().apply {
            put("slot", slot)
            put("name", name)
            put("size", size)
        }.toString()
        // Posted to the WebView's thread. The window.__filePicked && guard avoids a script error
        // if the page has not defined the handler yet.
        webView.post {
            webView.evaluateJavascript("window.__filePicked && window.__filePicked($json)", null)
        }
    }

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            domStorageEnabled = true
        }
        webView.addJavascriptInterface(jsBridge, "Android")
        webView.webViewClient = object : WebViewClient() {
            // Null URLs and bundled asset URLs load inside the WebView. Every other URL makes
            // shouldOverrideUrlLoading return true, which cancels that navigation; an https page,
            // for example, is blocked.
            private fun isTrusted(url: String?) =
                url == null || url.startsWith("file:///android_asset/")
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) =
                !isTrusted(request?.url?.toString())
            // Legacy overload кэлится на API <24, где новый — нет; блокируем оба.
            @Suppress("OverridingDeprecatedMember", "DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?) = !isTrusted(url)
        }
        webView.webChromeClient = object : WebChromeClient() {
            // Page console output goes to logcat under the FlashLog tag. Returning true marks each
            // message as handled.
            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                Log.i("FlashLog", cm.message())
                return true
            }
        }
    }

    private fun registerUsbReceiver() {
        val filter = IntentFilter().apply {
            addAction(UsbSerialManager.ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // Not exported, so other apps cannot send to this receiver, while system USB broadcasts
        // and the app's own permission broadcast still arrive.
        ContextCompat.registerReceiver(this, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * The event is placed inside a JS string literal without escaping. Callers here pass only
     * fixed words: connected, disconnected and permission_denied.
     */
    private fun notifyJs(event: String) {
        webView.post {
            webView.evaluateJavascript("window.__usbEvent && window.__usbEvent('$event')", null)
        }
    }

    override fun onDestroy() {
        // Undoes the registration made in onCreate, then closes the serial connection before the
        // activity is torn down.
        unregisterReceiver(usbReceiver)
        usbSerial.disconnect()
        super.onDestroy()
    }

    /**
     * Preference keys are built by appending the slot number to these prefixes, for example
     * "size." plus 3 gives "size.3".
     */
    companion object {
        private const val PREFS_KEYS = "keys"
        private const val PREFS_SLOTS = "slots"
        private const val STATE_NAME = "name."
        private const val STATE_PENDING_SLOT = "pendingSlot"
        private const val STATE_SIZE = "size."
        private const val STATE_URI = "uri."
    }
}
