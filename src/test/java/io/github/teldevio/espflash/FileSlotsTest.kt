/*
 * Drives MainActivity's file picking through the bridge the WebView exposes as Android. pickFile
 * starts an ACTION_OPEN_DOCUMENT request, and the test answers it with a content URI whose name,
 * size and bytes come from a cursor and stream registered on Robolectric's content resolver. The
 * slot getters then report name, size and Base64 contents. The tests cover cancelled picks, slots
 * restored only while read permission is kept, results arriving after recreation, and bundled
 * assets.
 */
package io.github.teldevio.espflash

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.WebView
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.BaseCursor

@RunWith(RobolectricTestRunner::class)
class FileSlotsTest {
    /**
     * A var, because one test swaps in a rebuilt activity; the getters below re-read it on each
     * use, so they follow the swap.
     */
    private var controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()
    private val webView get() = shadowOf(activity.findViewById<WebView>(R.id.webView))
    private val android get() = webView.getJavascriptInterface("Android") as JsBridge

    /** A document served by Robolectric's content resolver, as the system picker's provider would. */
    private fun document(name: String, bytes: ByteArray): Uri {
        val uri = Uri.parse("content://documents/$name")
        val resolver = shadowOf(activity.contentResolver)
        resolver.setCursor(uri, object : BaseCursor() {
            override fun moveToFirst() = true
            // DISPLAY_NAME is column 0 and SIZE is column 1; getString and getLong ignore the
            // index, so they answer the name and the byte count.
            override fun getColumnIndex(column: String) = listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE).indexOf(column)
            override fun getString(column: Int) = name
            override fun getLong(column: Int) = bytes.size.toLong()
            override fun close() {}
        })
        // A supplier gives each open a fresh stream over the same bytes, so the document can be
        // read again later.
        resolver.registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        return uri
    }

    private fun pick(slot: Int, uri: Uri?) {
        android.pickFile(slot)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        // A null URI is sent as RESULT_CANCELED, as when the user backs out of the picker.
        shadowOf(activity).receiveResult(started.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(uri))
        // Runs work queued on the main looper so its effects are visible to the asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun slot(slot: Int) = listOf(android.pickedName(slot), android.pickedSize(slot), android.readPickedBase64(slot))

    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    @Test
    fun pickedFilesFillTheirSlots() {
        pick(0, document("boot.bin", "abc".toByteArray()))
        assertEquals("window.__filePicked && window.__filePicked({\"slot\":0,\"name\":\"boot.bin\",\"size\":3})", webView.lastEvaluatedJavascript)
        pick(2, document("app.bin", "firmware".toByteArray()))
        // Cancelling a pick leaves slot 0 holding boot.bin.
        pick(0, null)
        assertEquals(listOf("boot.bin", "3", b64("abc")), slot(0))
        assertEquals(listOf("app.bin", "8", b64("firmware")), slot(2))
        // A slot that was never picked reports an empty name, size "0" and no data.
        assertEquals(listOf("", "0", ""), slot(1))
    }

    @Test
    fun slotsComeBackAfterARestartWhilePermitted() {
        pick(0, document("boot.bin", "abc".toByteArray()))
        val gone = document("app.bin", "firmware".toByteArray())
        pick(2, gone)
        // Dropping app.bin's read permission before the rebuild means only slot 0 may come back.
        activity.contentResolver.releasePersistableUriPermission(gone, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(listOf("boot.bin", "3", b64("abc")), slot(0))
        assertEquals(listOf("", "0", ""), slot(2))
    }

    @Test
    fun aPickPendingAcrossRotationLandsInItsSlot() {
        val uri = document("part.bin", "table".toByteArray())
        android.pickFile(1)
        // The request code is taken before recreate, and the result is delivered to the new
        // activity, which must still map it to slot 1.
        val requestCode = shadowOf(activity).nextStartedActivityForResult.requestCode
        controller.recreate()
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(listOf("part.bin", "5", b64("table")), slot(1))
    }

    @Test
    fun bundledFirmware() {
        assertEquals("", android.embeddedManifest())
        // Reads the asset from the module directory to compare with what the bridge returns.
        assertEquals(Base64.encodeToString(File("src/main/assets/flash.html").readBytes(), Base64.NO_WRAP), android.readAssetBase64("flash.html"))
        assertEquals("", android.readAssetBase64("missing.bin"))
    }
}
