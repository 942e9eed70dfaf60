/*
 * Finds a playable stream address for an embed page by loading it in a WebView and watching two
 * sources at once: each network request the page makes, and a script injected after page load that
 * checks player objects and the video element every 500 ms. Whichever source first reports an
 * address containing .m3u8 or .mp4 wins. The shared finish routine accepts only that first report,
 * destroys the WebView on the main thread and resumes the suspended caller. A 35 second timer, a
 * renderer crash or a setup exception resumes with null instead, and coroutine cancellation also
 * destroys the WebView.
 */
package com.caldano.app.data.extractors

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Has no fields, so each call builds and owns its own WebView.
 */
class UniversalJsExtractor : VideoExtractor {

    /**
     * A null from extractRaw, after a timeout, crash or setup failure, passes through as null.
     */
    override suspend fun extractStreamUrl(context: Context, embedUrl: String): ExtractedStream? {
        return extractRaw(context, embedUrl)?.let { ExtractedStream(it) }
    }

    /**
     * WebView work is posted through mainHandler because a WebView must be created and used on the
     * main thread.
     */
    private suspend fun extractRaw(context: Context, embedUrl: String): String? = suspendCancellableCoroutine { continuation ->
        val mainHandler = Handler(Looper.getMainLooper())
        // Set only inside finish under the lock; other readers use it as an early-out, and the
        // locked check is what limits resuming to once.
        var isFinished = false
        // Lets the finish path and the cancellation path destroy the WebView at most once; it is
        // only touched on the main thread.
        var isDestroyed = false
        // Null until setup runs on the main thread, hence the safe calls around destroy.
        var webView: WebView? = null

        // Can be called from any thread: the JavaScript bridge and shouldInterceptRequest run off
        // the main thread, while the timer and renderer callbacks run on it.
        fun finish(url: String?) {
            // Later hits, such as repeated reports from the 500 ms poll, are dropped here. The check
            // and the set are one step, so two threads reporting at once cannot both pass.
            synchronized(mainHandler) {
                if (isFinished) return
                isFinished = true
            }
            
            // Destroy and resume are posted because the caller may be on a background thread.
            mainHandler.post {
                if (!isDestroyed) {
                    isDestroyed = true
                    webView?.apply {
                        destroy()
                    }
                }
                continuation.resume(url)
            }
        }

        // If the coroutine is already cancelled, the handler below runs at once on registration,
        // but its destroy is posted, so it runs after this task has created the WebView.
        mainHandler.post {
            continuation.invokeOnCancellation {
                mainHandler.post { 
                    if (!isDestroyed) {
                        isDestroyed = true
                        webView?.destroy()
                    }
                }
            }

            try {
                webView = WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // The WebView is never attached to a window here, so nothing could tap it to
                    // start playback.
                    settings.mediaPlaybackRequiresUserGesture = false
                    settings.userAgentString = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Mobile Safari/537.36"
                }

                webView!!.apply {
                    // Exposed to page scripts as AndroidExtractor; the injected poller calls
                    // onVideoFound on it.
                    addJavascriptInterface(object {
                        @JavascriptInterface
                        fun onVideoFound(url: String) {
                            // A jwplayer or videojs source without .m3u8 or .mp4 is ignored and
                            // the polling continues.
                            if (!isFinished && (url.contains(".m3u8") || url.contains(".mp4"))) {
                                Log.d("UniversalJsExtractor", "DOM Injection Found Stream: $url")
                                finish(url)
                            }
                        }
                    }, "AndroidExtractor")

                    webViewClient = object : WebViewClient() {
                        // A dead renderer ends the extraction instead of crashing the app.
                        override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                            Log.e("UniversalJsExtractor", "WebView renderer process gone, aborting extraction gracefully")
                            finish(null) // Destroys the WebView and resumes with no result
                            return true
                        }
                        // Can run more than once if the page navigates, injecting another poller
                        // each time until a result exists.
                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            if (isFinished || isDestroyed || view == null) return

                            try {
                                // Each tick checks the first jwplayer playlist item, the first
                                // videojs player's source, then the first video element and its
                                // first source child, which report only .m3u8. Errors are
                                // swallowed so the loop keeps running.
                                val injectScript = """
                                    setInterval(function() {
                                        try {
                                            if (typeof jwplayer !== 'undefined') {
                                                var pl = jwplayer().getPlaylist();
                                                if (pl && pl.length > 0 && pl[0].file) {
                                                    AndroidExtractor.onVideoFound(pl[0].file);
                                                }
                                            }
                                            if (typeof videojs !== 'undefined') {
                                                var players = videojs.getPlayers();
                                                var keys = Object.keys(players);
                                                if (keys.length > 0) {
                                                    var src = players[keys[0]].src();
                                                    if (src) AndroidExtractor.onVideoFound(src);
                                                }
                                            }
                                            var vid = document.querySelector('video');
                                            if (vid) {
                                                if (vid.src && vid.src.includes('.m3u8')) AndroidExtractor.onVideoFound(vid.src);
                                                var srcTag = vid.querySelector('source');
                                                if (srcTag && srcTag.src && srcTag.src.includes('.m3u8')) AndroidExtractor.onVideoFound(srcTag.src);
                                            }
                                        } catch(e) {}
                                    }, 500);
                                """.trimIndent()
                                view.evaluateJavascript(injectScript, null)
                            } catch (e: Exception) {
                                // The WebView may already be gone; ignore
                            }
                        }

                        // Only observes each request; returning the default response lets the page
                        // load normally.
                        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                            // A null request or URL becomes an empty string, which matches
                            // nothing.
                            val urlStr = request?.url?.toString() ?: ""
                            // Substring match: an address containing googleads and .mp4 is
                            // skipped, while any .m3u8 or .mp4 anywhere, even in the query, ends
                            // extraction.
                            if (!isFinished && (urlStr.contains(".m3u8") || urlStr.contains(".mp4")) && !urlStr.contains("googleads")) {
                                Log.d("UniversalJsExtractor", "Sniffer Found Stream: $urlStr")
                                finish(urlStr)
                            }
                            return super.shouldInterceptRequest(view, request)
                        }
                    }
                    
                    val headers = mapOf("Referer" to "https://anikototv.to/")
                    loadUrl(embedUrl, headers)
                }

                // After 35 s with no result this resumes with null; if a stream was found first,
                // the check skips it.
                mainHandler.postDelayed({
                    if (!isFinished) {
                        Log.e("UniversalJsExtractor", "Extraction timed out after 35s")
                        finish(null)
                    }
                }, 35000)
            } catch (e: Exception) {
                // A failure while building or loading the WebView resumes with null instead of
                // throwing into the caller.
                finish(null)
            }
        }
    }
}
