/*
 * Starts WebView with an Intent carrying an address under "url" and checks, through Robolectric's
 * shadow, that this address was loaded and a WebViewClient was set.
 */
package com.midelor.panda

import android.content.Intent
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    @Test
    fun showsTheAddressGivenUnderUrlInsideTheApp() {
        val intent = Intent().putExtra("url", "https://panda.example/")
        val screen = Robolectric.buildActivity(WebView::class.java, intent).setup().get()
        // WebView's onCreate sets a bare android.webkit.WebView as the content view, so it is the
        // first child of android.R.id.content.
        val web_view = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as android.webkit.WebView
        assertEquals("https://panda.example/", shadowOf(web_view).lastLoadedUrl)
        assertNotNull(shadowOf(web_view).webViewClient)
    }
}
