/*
 * Launches MainActivity as the launcher would and checks what it sets up: its title, the
 * keep-screen-on flag, the bundled page in the WebView with the Android bridge, navigation held to
 * that page, and page console output logged under FlashLog.
 */
package io.github.teldevio.espflash

import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A proxy WebResourceRequest whose getUrl returns the given URI and whose other methods all
     * return null.
     */
    private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
        if (m.name == "getUrl") Uri.parse(url) else null
    } as WebResourceRequest

    @Test
    fun startsFromTheLauncherAndLoadsThePage() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals("ESP Flash", activity.supportActionBar!!.title)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        val webView = activity.findViewById<WebView>(R.id.webView)
        val page = shadowOf(webView)
        assertEquals("file:///android_asset/flash.html", page.lastLoadedUrl)
        assertTrue(page.getJavascriptInterface("Android") is JsBridge)
        // True keeps the WebView from loading an outside page; false lets the bundled page load.
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(webView, request("https://example.com/")))
        assertFalse(page.webViewClient.shouldOverrideUrlLoading(webView, request("file:///android_asset/flash.html")))

        page.webChromeClient!!.onConsoleMessage(ConsoleMessage("flashing", "flash.js", 1, ConsoleMessage.MessageLevel.LOG))
        // The console text becomes the message of the last FlashLog entry.
        assertEquals("flashing", ShadowLog.getLogsForTag("FlashLog").last().msg)
    }
}
