/*
 * Runs PlayerActivity under Robolectric against a local HTTP server that logs the path and headers
 * of each request. Each test starts the activity with a VIDEO_URL extra, then moves the main
 * looper clock forward. It checks the player, the spinner, toasts and the private hiddenWebView
 * field, which it reads by reflection. For page links, the test feeds requests to the page's
 * WebViewClient itself; the WebView fetches nothing.
 */
package com.bralara.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /**
     * One request as the server saw it; each header is the first value sent, or null if the header
     * is absent.
     */
    private class Hit(val path: String, val referer: String?, val origin: String?, val agent: String?, val cookie: String?)

    /**
     * The server's handler thread appends to this list while the test thread reads it, so the list
     * must be safe to use from both.
     */
    private val hits = java.util.concurrent.CopyOnWriteArrayList<Hit>()
    /**
     * The fixtures are read from test resources when the instance is built; a missing file fails
     * with a NullPointerException.
     */
    private val files = listOf("clip.mp4", "list.m3u8", "seg0.ts").associateWith {
        javaClass.getResourceAsStream("/media/$it")!!.readBytes()
    }
    // Serves the media with a short delay, so the player is seen buffering, and garbage for any
    // other path.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The context "/" matches every path, so every request is recorded here.
        createContext("/") { exchange ->
            val headers = exchange.requestHeaders
            hits += Hit(exchange.requestURI.path, headers.getFirst("Referer"), headers.getFirst("Origin"),
                headers.getFirst("User-Agent"), headers.getFirst("Cookie"))
            Thread.sleep(200)
            // The substring drops the leading slash; /list.txt gets the bytes of list.m3u8, so a
            // .txt URL gets playlist content.
            val name = exchange.requestURI.path.substring(1).replace("list.txt", "list.m3u8")
            // An unknown path such as /bad.mp4 still gets status 200, so any failure comes from
            // the content, not from the HTTP status.
            val body = files[name] ?: "not a video".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // Port 0 binds a free port, and the server is started before base reads that port.
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    /**
     * JUnit builds a fresh instance, and so a fresh server, for each test; stop(0) closes it with
     * no delay.
     */
    @After
    fun stopServer() = server.stop(0)

    /**
     * setup() takes the activity through create, start and resume; a null url still adds the
     * extra, with a null value.
     */
    private fun start(url: String?) = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).putExtra("VIDEO_URL", url)).setup()

    /**
     * idleFor moves the looper clock forward and runs the tasks that fall due; advance(0) runs
     * only those already due.
     */
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Lets the player's thread and the server work, 50 ms of real and of looper time a step. */
    private fun waitFor(condition: () -> Boolean) {
        // 100 steps of 50 ms allow up to 5 s of both real and looper time before the test fails.
        repeat(100) {
            if (condition()) return
            Thread.sleep(50)
            advance(50)
        }
        throw AssertionError("condition not met")
    }

    private fun PlayerActivity.player() = findViewById<PlayerView>(R.id.playerView)!!.player
    private fun PlayerActivity.spinner() = findViewById<View>(R.id.loadingProgressBar)!!.visibility
    private fun PlayerActivity.webView() =
        PlayerActivity::class.java.getDeclaredField("hiddenWebView").apply { isAccessible = true }.get(this) as WebView?

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Asks the page's WebViewClient about a request off the main thread, as the WebView does. */
    private fun WebView.requests(url: String) {
        // join waits until the interception call returns, so advance(0) then runs whatever it
        // posted to the main looper.
        thread { shadowOf(this).webViewClient.shouldInterceptRequest(this, request(url)) }.join()
        advance(0)
    }

    @Test
    fun directLinkPlaysWithItsOwnHeadersAndCookies() {
        val url = "$base/clip.mp4"
        CookieManager.getInstance().setCookie(url, "session=1")
        val activity = start(url).get()
        assertEquals(View.VISIBLE, activity.spinner())
        waitFor { activity.player()?.playbackState == Player.STATE_READY }
        assertEquals(View.GONE, activity.spinner())
        val hit = hits.first()
        assertEquals(listOf("/clip.mp4"), hits.map { it.path })
        assertEquals(url, hit.referer)
        assertEquals("http://127.0.0.1", hit.origin)
        assertTrue(hit.agent!!.contains("Chrome/124.0.0.0"))
        assertEquals("session=1", hit.cookie)
    }

    @Test
    fun txtLinkIsPlayedAsHlsWithoutCookieHeader() {
        val activity = start("$base/list.txt").get()
        waitFor { activity.player()?.playbackState == Player.STATE_READY }
        // The player may fetch the same path more than once, so only the distinct paths are
        // compared.
        assertEquals(listOf("/list.txt", "/seg0.ts"), hits.map { it.path }.distinct())
        assertNull(hits.first().cookie)
    }

    @Test
    fun pageLinkPlaysTheFirstMediaRequestWithThePageHeaders() {
        val page = "$base/watch?id=7"
        CookieManager.getInstance().setCookie(page, "page=1")
        val activity = start(page).get()
        val webView = activity.webView()!!
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.spinner())
        // None of these URLs may create the player.
        for (ignored in listOf("blank.mp4", "pixel.mp4", "player.js?v=a.mp4", "style.css?v=a.m3u8")) {
            webView.requests("$base/$ignored")
        }
        assertNull(activity.player())
        // The first media request creates the player and destroys the page. A later media request
        // must leave that player in place.
        webView.requests("$base/clip.mp4")
        val player = activity.player()!!
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertNull(activity.webView())
        webView.requests("$base/list.txt")
        assertSame(player, activity.player())
        waitFor { player.playbackState == Player.STATE_READY }
        assertEquals(listOf("/clip.mp4"), hits.map { it.path }.distinct())
        assertEquals(page, hits.first().referer)
        assertEquals("http://127.0.0.1", hits.first().origin)
        assertEquals("page=1", hits.first().cookie)
        // This runs past the 15 s timeout to show that no timeout toast follows once media has
        // been found.
        advance(16000)
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun pageWithoutMediaTimesOutAfter15Seconds() {
        val activity = start("$base/watch").get()
        val webView = activity.webView()!!
        // No toast appears at 14.9 s; it appears at exactly 15 s.
        advance(14900)
        assertEquals(0, ShadowToast.shownToastCount())
        advance(100)
        assertEquals("Error: Tiempo de espera agotado buscando el video.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.spinner())
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun playerErrorRetriesTheLinkAfter3SecondsUntilDestroyed() {
        // The garbage body makes the player fail. Within 2.9 s the failed player is kept; at 3 s
        // it is released and the link is fetched again. After destroy, no further request comes,
        // over 5 s of looper time and 0.6 s of real time.
        val controller = start("$base/bad.mp4")
        val activity = controller.get()
        waitFor { ShadowToast.shownToastCount() > 0 }
        assertEquals("Cargando enlace alternativo...", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.spinner())
        val first = activity.player()
        val requests = hits.size
        advance(2900)
        assertSame(first, activity.player())
        advance(100)
        assertTrue((first as ExoPlayer).isReleased)
        waitFor { hits.size > requests }
        waitFor { ShadowToast.shownToastCount() > 1 }
        controller.pause().stop().destroy()
        val after = hits.size
        Thread.sleep(300)
        advance(5000)
        Thread.sleep(300)
        assertEquals(after, hits.size)
    }

    @Test
    fun blankOrMissingLinkDoesNothing() {
        for (url in listOf(null, "   ")) {
            val activity = start(url).get()
            advance(20000)
            assertNull(activity.player())
            assertNull(activity.webView())
            assertEquals(0, ShadowToast.shownToastCount())
        }
        assertTrue(hits.isEmpty())
    }

    @Test
    fun systemBarsAreHiddenOnCreateAndAgainOnResume() {
        val controller = start(null)
        val activity = controller.get()
        val insets = activity.window.insetsController!!
        // The system bars must be hidden and return only transiently on swipe, the window must
        // draw into the cutout, and the action bar must be hidden.
        val check = {
            assertEquals(0, insets.requestedVisibleTypes and WindowInsets.Type.systemBars())
            assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.systemBarsBehavior)
            assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.window.attributes.layoutInDisplayCutoutMode)
            assertFalse(activity.supportActionBar!!.isShowing)
        }
        check()
        controller.pause()
        // The bars are shown again while paused, so resume must hide them once more.
        insets.show(WindowInsets.Type.systemBars())
        insets.systemBarsBehavior = WindowInsetsController.BEHAVIOR_DEFAULT
        controller.resume()
        check()
    }

    @Test
    fun stopReleasesThePlayerRestartBuildsItAgainAndDestroyCancelsTheRest() {
        val direct = start("$base/clip.mp4")
        val player = direct.get().player() as ExoPlayer
        direct.pause().stop()
        assertTrue(player.isReleased)
        val requests = hits.size
        direct.restart().resume()
        val again = direct.get().player()!!
        waitFor { again.playbackState == Player.STATE_READY }
        assertEquals("$base/clip.mp4", hits.drop(requests).first().referer)
        // Media found while stopped still creates a player, and destroy must release it.
        val found = start("$base/watch")
        found.pause().stop()
        found.get().webView()!!.requests("$base/clip.mp4")
        val late = found.get().player() as ExoPlayer
        found.destroy()
        assertTrue(late.isReleased)
        // Destroying the page after 1 s must cancel its timeout, so no toast appears in the next
        // 20 s.
        val page = start("$base/watch")
        advance(1000)
        page.pause().stop().destroy()
        advance(20000)
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
