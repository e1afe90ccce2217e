package com.midelor.panda

import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SiteServer

// The start: runs the app under Robolectric against the stand-in serving stubs/sites, taps the
// image and prints the address that the web-view screen loaded. Run: mvn -q test -Dtest=Start
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // The path is relative to the working directory, so run from the project root.
        val server = SiteServer(File("stubs/sites")).start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<ImageView>(R.id.imageView).performClick()
        var next = shadowOf(main).nextStartedActivity
        // No limit: the run hangs if no listed site ever answers.
        while (next == null) {
            Thread.sleep(100)
            // The sleep gives OkHttp threads time; idling runs main-looper tasks such as the
            // activity start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            next = shadowOf(main).nextStartedActivity
        }
        val screen = Robolectric.buildActivity(WebView::class.java, next).setup().get()
        // The WebView set as content is the only child of the content frame.
        val web_view = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as android.webkit.WebView
        println("opened " + shadowOf(web_view).lastLoadedUrl)
        server.shutdown()
    }
}
