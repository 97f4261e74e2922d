/*
 * Plays a video link from the launching intent full screen with ExoPlayer. A link whose text names
 * a media or playlist extension is played directly. Any other link is loaded in an off-screen
 * WebView whose requests are scanned for the first media-looking URL, and a 15-second timeout ends
 * the search. The found URL is played with the page's cookies, Referer and Origin and a fixed user
 * agent. The activity listens to its own player to toggle the spinner, and on error it releases
 * the player and reruns the whole lookup after three seconds.
 */
package com.bralara.app

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy

import com.bralara.app.databinding.ActivityPlayerBinding

import java.util.Locale

class PlayerActivity : AppCompatActivity(), Player.Listener {

    private lateinit var binding: ActivityPlayerBinding
    /**
     * Null whenever no player is live; releasePlayer resets it, and onStart relies on that null to
     * decide whether to rebuild.
     */
    private var exoPlayer: ExoPlayer? = null
    
    private var videoUrl: String? = null
    private var pageUrl: String = ""
    private var hiddenWebView: WebView? = null
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Lets only the first intercepted hit, or the timeout, act; it is read and written only inside
     * runnables on the main thread.
     */
    private var isExtractingDone = false
    // The link and page of the last player, so onStart can build it again after onStop.
    private var playedUrls: Pair<String, String>? = null
    
    /**
     * Sent by the WebView and by the HTTP data source alike, so the stream is fetched with the
     * same identity the page saw.
     */
    private val globalUserAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // MODO INMERSIVO: Oculta barras del sistema
        hideSystemUI()

        videoUrl = intent.getStringExtra("VIDEO_URL")
        pageUrl = intent.getStringExtra("PAGE_URL") ?: "https://player-site.example/"
        
        binding.playerView.requestFocus()
        // Runs after setContentView because both paths touch loadingProgressBar or playerView.
        processUrl()
    }

    private fun processUrl() {
        // A null or whitespace-only link leaves the screen with no player and no spinner.
        val url = videoUrl?.trim() ?: return
        if (url.isBlank()) return
        
        val lowerUrl = url.lowercase()
        // Matching is by case-insensitive substring anywhere in the link, so "v.MP4?t=1" plays
        // directly and a plain watch page goes to the WebView; a direct link also serves as its
        // own page for the headers.
        if (lowerUrl.contains(".m3u8") || lowerUrl.contains(".mp4") || lowerUrl.contains(".mkv") || lowerUrl.contains(".txt")) {
            startExoPlayer(url, url)
        } else {
            extractUrlFromWebView(url)
        }
    }

    private fun extractUrlFromWebView(webUrl: String) {
        binding.loadingProgressBar.visibility = View.VISIBLE
        // Reset so that a rerun from onPlayerError can accept a new hit.
        isExtractingDone = false
        
        // The WebView is never added to a layout; it only loads the page so that the page's
        // scripts issue the request that reveals the stream.
        hiddenWebView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets a page that starts its video on load issue the media request without a tap.
            settings.mediaPlaybackRequiresUserGesture = false
            settings.userAgentString = globalUserAgent
            
            webViewClient = object : WebViewClient() {
                // Called on a WebView background thread for every request; it never alters loading
                // and always returns the default response, so the page keeps running.
                override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                    val requestUrl = request?.url.toString()
                    val lowerRequestUrl = requestUrl.lowercase()
                    
                    // For example "seg/blank.mp4" and "player.js?x.m3u8" are skipped, while
                    // "live/index.m3u8" matches.
                    if ((lowerRequestUrl.contains(".m3u8") || lowerRequestUrl.contains(".mp4") || lowerRequestUrl.contains(".txt") || lowerRequestUrl.contains(".mkv")) && 
                        !lowerRequestUrl.contains("blank.mp4") && !lowerRequestUrl.contains("pixel") && !lowerRequestUrl.contains(".js") && !lowerRequestUrl.contains(".css")) {
                        // Posts to the main thread so the flag, the timeout and the player are
                        // touched from one thread; several matches can queue here, but the flag
                        // lets only the first through.
                        runOnUiThread {
                            if (!isExtractingDone) {
                                isExtractingDone = true
                                uiHandler.removeCallbacks(extractionTimeoutTask)
                                android.util.Log.d("UniplusExtractor", "Video encontrado: $requestUrl")
                                // webUrl, not the media URL, becomes the page used for Referer,
                                // Origin and cookies.
                                startExoPlayer(requestUrl, webUrl)
                                destroyWebView()
                            }
                        }
                    }
                    return super.shouldInterceptRequest(view, request)
                }
            }
        }
        hiddenWebView?.loadUrl(webUrl)
        // If no match has removed this task within 15000 ms, extractionTimeoutTask ends the
        // search.
        uiHandler.postDelayed(extractionTimeoutTask, 15000)
    }

    /**
     * Held as a property so that removeCallbacks can cancel this same instance once a hit arrives.
     */
    private val extractionTimeoutTask = Runnable {
        if (!isExtractingDone) {
            isExtractingDone = true
            destroyWebView()
            binding.loadingProgressBar.visibility = View.GONE
            // The search is not retried after a timeout, so only the message remains.
            Toast.makeText(this, "Error: Tiempo de espera agotado buscando el video.", Toast.LENGTH_LONG).show()
        }
    }

    @OptIn(UnstableApi::class)
    private fun startExoPlayer(finalVideoUrl: String, originalPageUrl: String) {
        // Saved before the build, so onStart can try again when a build threw and left exoPlayer
        // null.
        playedUrls = finalVideoUrl to originalPageUrl
        try {
            // 1. Selector de pistas: audio en español, sin pistas de texto, máxima tasa de bits soportada
            val trackSelector = DefaultTrackSelector(this)
            trackSelector.setParameters(
                trackSelector.buildUponParameters()
                    .setPreferredAudioLanguage("es")
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .setForceHighestSupportedBitrate(true)
                    .build()
            )

            // 2. Búfer de carga personalizado
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    32000,  // Buffer mínimo
                    65000,  // Buffer máximo
                    1500,   // Buffer antes de reproducir (Playback)
                    3000    // Buffer antes de reproducir tras interrupción (Rebuffer)
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()

            // 3. Preferir los renderizadores de extensión
            val renderersFactory = DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

            // Inicializamos el reproductor
            exoPlayer = ExoPlayer.Builder(this)
                .setRenderersFactory(renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setSeekBackIncrementMs(10000)
                .setSeekForwardIncrementMs(10000)
                .build()

            binding.playerView.player = exoPlayer
            binding.playerView.useController = true
            binding.playerView.setShowSubtitleButton(true)
            binding.playerView.setShowNextButton(false)
            binding.playerView.setShowPreviousButton(false)
            binding.playerView.setShowFastForwardButton(true)
            binding.playerView.setShowRewindButton(true)
            
            // Cookies y cabeceras de la página de origen
            val cookieManager = CookieManager.getInstance()
            // This is the same cookie store the hidden WebView wrote to, so cookies set while
            // extracting go out with the stream requests; it returns null when there are none.
            val cookies = cookieManager.getCookie(originalPageUrl)

            val parsedUrl = try { Uri.parse(originalPageUrl) } catch (e: Exception) { Uri.EMPTY }
            val originDomain = if (parsedUrl.scheme != null && parsedUrl.host != null) {
                "${parsedUrl.scheme}://${parsedUrl.host}"
            } else {
                ""
            }

            val requestHeaders = mutableMapOf<String, String>()
            requestHeaders["Referer"] = originalPageUrl
            requestHeaders["Origin"] = originDomain
            requestHeaders["Accept"] = "*/*"

            // The header is omitted rather than sent empty when the page has no cookies.
            if (!cookies.isNullOrEmpty()) {
                requestHeaders["Cookie"] = cookies
            }

            // These headers go on every request this data source makes, playlists and segments
            // alike.
            val dataSourceFactory = DefaultHttpDataSource.Factory()
                .setUserAgent(globalUserAgent)
                .setDefaultRequestProperties(requestHeaders)
                .setAllowCrossProtocolRedirects(true)

            // Política de errores: mínimo 10 reintentos por carga
            val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
                .setLoadErrorHandlingPolicy(object : DefaultLoadErrorHandlingPolicy() {
                    // dataType is ignored, so every kind of load is retried at least 10 times
                    // before the error reaches onPlayerError.
                    override fun getMinimumLoadableRetryCount(dataType: Int): Int {
                        return 10
                    }
                })

            val mediaItemBuilder = MediaItem.Builder().setUri(finalVideoUrl)

            // Forzado activo de mimeType si la extensión de la señal es M3U8 o TXT
            if (finalVideoUrl.lowercase().contains(".m3u8") || finalVideoUrl.lowercase().contains(".txt")) {
                // A playlist served under a ".txt" path would not be recognised as HLS from its
                // extension, so the type is set explicitly; ".mp4" and ".mkv" links are left to
                // inference.
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
            }

            exoPlayer?.apply {
                setMediaSource(mediaSourceFactory.createMediaSource(mediaItemBuilder.build()))
                // The listener is attached to each new player, and releasing that player drops it
                // along with the instance.
                addListener(this@PlayerActivity)
                prepare()
                playWhenReady = true
            }
        } catch (e: Exception) {
            // Only the message is logged, and the spinner keeps whatever state it had.
            android.util.Log.e("BralaRaPlayer", "Error iniciando reproductor: ${e.message}")
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            // STATE_ENDED and STATE_IDLE leave the spinner as it was.
            Player.STATE_BUFFERING -> binding.loadingProgressBar.visibility = View.VISIBLE
            Player.STATE_READY -> binding.loadingProgressBar.visibility = View.GONE
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Reintento automático: libera el reproductor y vuelve a cargar tras 3 segundos
        android.util.Log.e("BralaRaPlayer", "Error de ExoPlayer", error)
        Toast.makeText(this, "Cargando enlace alternativo...", Toast.LENGTH_SHORT).show() 
        binding.loadingProgressBar.visibility = View.VISIBLE
        
        // Posting on uiHandler lets onDestroy's removeCallbacksAndMessages cancel a pending retry.
        // processUrl starts again from the intent link, so a URL found by the WebView is searched
        // for afresh rather than reused.
        uiHandler.postDelayed({
            releasePlayer()
            processUrl()
        }, 3000)
    }

    private fun destroyWebView() {
        // Halts the page's in-flight loads before the instance is destroyed and the reference
        // cleared.
        hiddenWebView?.stopLoading()
        hiddenWebView?.destroy()
        hiddenWebView = null
    }

    // Oculta las barras del sistema (modo inmersivo)
    private fun hideSystemUI() {
        supportActionBar?.hide()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // Lets content draw behind the system bars, so the video can fill the cutout area allowed
        // above.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // From R onward the platform insets controller hides the bars; older versions use sticky
        // immersive flags, so a swipe shows the bars only briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let { controller ->
                controller.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                controller.hide(WindowInsets.Type.systemBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // A player released in onStop is built again for the same link and page.
        if (exoPlayer == null) playedUrls?.let { startExoPlayer(it.first, it.second) }
    }

    override fun onResume() {
        super.onResume()
        // Hidden again on every resume, since the bars can come back while the activity is away.
        hideSystemUI()
    }

    /**
     * The player keeps running while the activity is only paused, as under a dialog or in
     * multi-window, until onStop releases it.
     */
    override fun onPause() {
        super.onPause()
        // No se pausa el reproductor aquí
    }

    /**
     * The player is released when the activity leaves the screen, and onStart builds it again.
     */
    override fun onStop() {
        super.onStop()
        // The playback position is not saved, so the player rebuilt in onStart plays the stream
        // from the beginning.
        releasePlayer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a pending extraction timeout and any queued player-error retry.
        uiHandler.removeCallbacksAndMessages(null)
        destroyWebView()
        // A link found or retried after onStop starts a player that onStop never saw.
        releasePlayer()
    }

    /**
     * With no player, each null-safe call does nothing, so this can run from onStop, onDestroy and
     * the retry in any order.
     */
    private fun releasePlayer() {
        exoPlayer?.stop()
        exoPlayer?.release()
        exoPlayer = null
    }
}
