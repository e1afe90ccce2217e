/*
 * Runs MainActivity under Robolectric against SiteServer, which serves files that each test writes
 * into a fresh temporary folder. The site lookup runs off the main thread, so the tests poll the
 * private mUrl field for its result. They then idle the main looper to run what the lookup posted:
 * the launch of WebView and the later dismissal of the loading dialog.
 */
package com.midelor.panda

import android.os.Looper
import android.widget.ImageView
import java.io.File
import java.time.Duration
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

    /**
     * Writes a file at <root>/<host>/<path>, the layout SiteServer reads, creating the host folder
     * first.
     */
    private fun serve(path: String, text: String) = File(root.root, path).apply { parentFile.mkdirs() }.writeText(text)

    // Waits up to 10 s for get_url to keep a site.
    private fun keptSite(main: MainActivity): String? {
        val mUrl = MainActivity::class.java.getDeclaredField("mUrl").apply { isAccessible = true }
        // Once mUrl is set the loop only spins without sleeping; if it stays null through all 500
        // tries, null is returned.
        for (i in 1..500) if (mUrl.get(main) == null) Thread.sleep(20)
        return mUrl.get(main) as String?
    }

    @Test
    fun tapShowsLoadingThenOpensTheSiteThatAnswered() {
        serve("mirror-two.example/list.json", """{"sites":["https://panda.example/"]}""")
        serve("panda.example/index.html", "panda")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The tap returns at once, before the site has been found, and leaves the dialog showing.
        main.findViewById<ImageView>(R.id.imageView).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals("https://panda.example/", keptSite(main))
        // The launch of WebView is posted to the main thread, so it appears only once the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(WebView::class.java.name, intent.component!!.className)
        assertEquals("https://panda.example/", intent.getStringExtra("url"))
        // The dialog is still showing at 999 ms and gone at 1000 ms, so it is dismissed one second
        // after the launch work ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertTrue(dialog.isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun firstListGetsHttpsAndSitesThatFailAreSkippedAndBadListsCrashNothing() {
        val crashes = java.util.concurrent.ConcurrentLinkedQueue<Throwable>()
        // Exceptions from background threads are collected here instead of ending the run, and the
        // queue must be empty at the end.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // down.example answers 404, offline.example has no address, 5 is no string, "bad host" no URL.
        serve("mirror-one.example/list.json", """{"sites":["down.example","offline.example",5,"bad host","panda.example"]}""")
        serve("mirror-two.example/list.json", "not json")
        serve("mirror-three.example/list.json", """{"hosts":["panda.example"]}""")
        serve("panda.example/index.html", "panda")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("https://panda.example", keptSite(main))
        // OkHttp names the thread of a call after its URL until the callback has returned.
        for (i in 1..500) if (server.requestCount < 5 || Thread.getAllStackTraces().keys.any { it.name.startsWith("OkHttp https://mirror-") }) Thread.sleep(20)
        // Setting the handler back to null stops later tests from reporting into this queue.
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(listOf<Throwable>(), crashes.toList())
    }
}
