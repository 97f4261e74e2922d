package com.bralara.app

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.media3.ui.PlayerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The start command, not a test: it does the Android host's part. It starts PlayerActivity with
 * VIDEO_URL and PAGE_URL from the command line, runs the main looper for SECONDS (20 by default)
 * and prints each toast, the spinner, the player's state and the app's log lines.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerStart {
    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
        for (name in listOf("VIDEO_URL", "PAGE_URL")) System.getProperty(name)?.let { intent.putExtra(name, it) }
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        val spinner = activity.findViewById<View>(R.id.loadingProgressBar)!!
        val playerView = activity.findViewById<PlayerView>(R.id.playerView)!!
        var toasts = 0
        var logs = 0
        var shown = ""
        repeat(10 * (System.getProperty("SECONDS")?.toInt() ?: 20)) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            val all = ShadowLog.getLogs()
            all.drop(logs).forEach {
                if (it.tag == "UniplusExtractor" || it.tag == "BralaRaPlayer") println("log ${it.tag}: ${it.msg} ${it.throwable ?: ""}")
            }
            logs = all.size
            val state = playerView.player?.playbackState?.let { listOf("IDLE", "BUFFERING", "READY", "ENDED")[it - 1] } ?: "none"
            val now = "spinner ${if (spinner.visibility == View.VISIBLE) "shown" else "hidden"}, player $state"
            if (now != shown) println("${(it + 1) / 10.0} s: $now").also { shown = now }
        }
    }
}
