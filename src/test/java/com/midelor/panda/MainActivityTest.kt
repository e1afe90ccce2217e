package com.midelor.panda

import android.os.Looper
import android.widget.ImageView
import java.io.File
import java.time.Duration
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.SiteServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val root = TemporaryFolder()
    private lateinit var server: MockWebServer

    @Before fun startStandIn() { server = SiteServer(root.root).start() }
    @After fun stopStandIn() = server.shutdown()

    private fun serve(path: String, text: String) = File(root.root, path).apply { parentFile.mkdirs() }.writeText(text)

    // Waits up to 10 s for get_url to keep a site; a tap before that would spin on the main thread.
    private fun keptSite(main: MainActivity): String? {
        val mUrl = MainActivity::class.java.getDeclaredField("mUrl").apply { isAccessible = true }
        for (i in 1..500) if (mUrl.get(main) == null) Thread.sleep(20)
        return mUrl.get(main) as String?
    }

    @Test
    fun tapShowsLoadingThenOpensTheSiteThatAnswered() {
        serve("mirror-two.example/list.json", """{"sites":["https://panda.example/"]}""")
        serve("panda.example/index.html", "panda")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("https://panda.example/", keptSite(main))

        main.findViewById<ImageView>(R.id.imageView).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(WebView::class.java.name, intent.component!!.className)
        assertEquals("https://panda.example/", intent.getStringExtra("url"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertTrue(dialog.isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun firstListGetsHttpsAndSitesThatFailAreSkipped() {
        // mirror-two and mirror-three have no list: they answer 404 and add nothing.
        serve("mirror-one.example/list.json", """{"sites":["down.example","panda.example"]}""")
        serve("panda.example/index.html", "panda")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("https://panda.example", keptSite(main))
    }
}
