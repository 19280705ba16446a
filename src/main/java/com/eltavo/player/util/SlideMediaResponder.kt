/*
 * Answers slide WebView resource requests from local caches: a cached item gets a
 * WebResourceResponse, and anything else gets null so the WebView fetches it the normal way.
 * respond tries four matchers in order: a captured slide page, a font, a media item and then a
 * video poster, each checked against the current server URL and the request method. The first
 * matcher that claims the URL decides the outcome, even when its file turns out to be absent.
 * serve turns a file and an optional Range header into a 200, 206 or 416 response, and both media
 * and posters use it. A concurrent set of logged keys keeps the info log to one line per item
 * across repeated and parallel requests.
 */
package com.eltavo.player.util

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.eltavo.player.data.ContentCache
import com.eltavo.player.data.SlideMedia
import com.eltavo.player.data.SlidePageCache
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves a slide's cached media, pages and fonts to the slide WebView out of the local caches.
 *
 * Every pass-through returns null: whatever is not cached yet falls through to the normal
 * network path.
 */
class SlideMediaResponder(
    private val cache: ContentCache,
    private val serverUrl: () -> String,
    /** When attached, slide pages and fonts are served from it. */
    private val pages: SlidePageCache? = null,
) {

    /** For the log: one cache-hit line per item, not one per range request. */
    private val announced = ConcurrentHashMap.newKeySet<String>()

    fun respond(request: WebResourceRequest): WebResourceResponse? {
        // A request without a URL is never intercepted.
        val url = request.url?.toString() ?: return null
        // The server URL is read again on every request, so a changed server applies to the next
        // request without rebuilding the responder.
        val server = serverUrl()
        // The captured page first, then its fonts, then media.
        pages?.let { pages ->
            SlidePageCache.renderKeyOf(server, url, request.method)?.let { key ->
                val file = pages.pageFile(key) ?: return null
                // add returns true only for a key not seen before, so each widget's page is logged
                // once per responder, whatever its revision.
                if (announced.add("page:${key.widgetId}")) {
                    DebugLog.i(TAG, "slide ${key.widgetId} rev ${key.rev}: page from cache")
                }
                // Served off the disk, with the captured Content-Security-Policy when there is one.
                val csp = pages.cspFor(key)
                // no-store stops the WebView from keeping its own copy, so every load reads the
                // page cache again.
                val headers =
                    if (csp != null) {
                        mapOf("Cache-Control" to "no-store", "Content-Security-Policy" to csp)
                    } else {
                        mapOf("Cache-Control" to "no-store")
                    }
                // If opening the stream fails, the null result hands the request to the network.
                return try {
                    WebResourceResponse(
                        /* mimeType = */ "text/html",
                        /* encoding = */ "utf-8",
                        /* statusCode = */ 200,
                        /* reasonPhrase = */ "OK",
                        /* responseHeaders = */ headers,
                        /* data = */ file.inputStream(),
                    )
                } catch (e: Exception) {
                    null
                }
            }
            // This runs only when the URL is not a page render. A font URL with no cached file
            // returns null without trying the media matchers.
            SlidePageCache.fontPathOf(server, url, request.method)?.let { path ->
                val file = pages.fontFile(path) ?: return null
                if (announced.add("font:$path")) {
                    DebugLog.i(TAG, "font $path from cache")
                }
                // Fonts carry Access-Control-Allow-Origin *, so pages loading them cross-origin
                // through CSS can still use them.
                return try {
                    WebResourceResponse(
                        /* mimeType = */ pages.fontMime(path),
                        /* encoding = */ null,
                        /* statusCode = */ 200,
                        /* reasonPhrase = */ "OK",
                        /* responseHeaders = */ mapOf(
                            "Cache-Control" to "no-store",
                            "Access-Control-Allow-Origin" to "*",
                        ),
                        /* data = */ file.inputStream(),
                    )
                } catch (e: Exception) {
                    null
                }
            }
        }
        // A URL that is not slide media is tried as a video poster. If neither matches, respond
        // returns null.
        val entry = SlideMedia.match(server, url, request.method) ?: return respondPoster(server, url, request)

        // The revision is checked before the file is taken, so a file cached for another revision
        // is not served and the request goes to the network.
        if (!cache.isContentCached(entry.contentId, entry.rev)) return null
        val file = cache.getCachedFile(entry.contentId) ?: return null

        // serve returns null for an empty or missing file or a failed open, and the request then
        // falls through to the network as well.
        val response = serve(file, SlideMedia.mimeOf(entry), rangeHeader(request.requestHeaders))
            ?: return null

        if (announced.add(entry.contentId)) {
            // Integer division truncates, so a 1536-byte file is logged as 1 KB.
            DebugLog.i(TAG, "playing ${entry.contentId} from cache (${file.length() / 1024} KB)")
        }
        // This line is logged for every request, range requests included, with - when no Range
        // header was sent.
        DebugLog.v(TAG, "local ${entry.contentId} ${response.statusCode} ${rangeHeader(request.requestHeaders) ?: "-"}")
        return response
    }

    /** The poster frame of a cached video. */
    private fun respondPoster(server: String, url: String, request: WebResourceRequest): WebResourceResponse? {
        val entry = SlideMedia.matchPoster(server, url, request.method) ?: return null
        // A matched entry without poster data has nothing to serve.
        val poster = entry.poster ?: return null
        val file = cache.getCachedVideoPoster(entry.contentId, poster.rev) ?: return null

        if (announced.add("poster:${entry.contentId}")) {
            DebugLog.i(TAG, "poster of ${entry.contentId} from cache (${file.length() / 1024} KB)")
        }
        // Posters are always sent as image/jpeg and go through the same range handling as media.
        return serve(file, "image/jpeg", rangeHeader(request.requestHeaders))
    }

    companion object {
        /** Header names are case-insensitive. */
        private fun rangeHeader(headers: Map<String, String>?): String? =
            headers?.entries?.firstOrNull { it.key.equals("Range", ignoreCase = true) }?.value

        /**
         * File → [WebResourceResponse], with a `206` for a satisfiable range and a `416` for one
         * that does not fit the file.
         */
        fun serve(file: File, mime: String, range: String?): WebResourceResponse? {
            val length = file.length()
            // File.length is 0 for a missing file, so this check covers both a missing file and an
            // empty one.
            if (length <= 0) return null
            // Each branch adds its own headers with +, which builds a new map and leaves this one
            // unchanged.
            val headers = linkedMapOf(
                "Accept-Ranges" to "bytes",
                "Cache-Control" to "no-store",
                "Access-Control-Allow-Origin" to "*",
            )
            // parseRange yields the UNSATISFIABLE sentinel, null when no range applies, or a
            // start, end and count.
            val asked = SlideMedia.parseRange(range, length)
            if (asked == SlideMedia.UNSATISFIABLE) {
                return WebResourceResponse(
                    mime,
                    null,
                    416,
                    "Range Not Satisfiable",
                    headers + ("Content-Range" to "bytes */$length"),
                    ByteArrayInputStream(ByteArray(0)),
                )
            }
            return runCatching {
                if (asked == null) {
                    WebResourceResponse(
                        mime,
                        null,
                        200,
                        "OK",
                        headers + ("Content-Length" to "$length"),
                        file.inputStream(),
                    )
                } else {
                    // For a 1000-byte file and a parsed start 200, end 499 and count 300, the
                    // headers read Content-Length 300 and Content-Range bytes 200-499/1000, and
                    // the body is those 300 bytes.
                    WebResourceResponse(
                        mime,
                        null,
                        206,
                        "Partial Content",
                        headers +
                            ("Content-Length" to "${asked.count}") +
                            ("Content-Range" to "bytes ${asked.start}-${asked.end}/$length"),
                        slice(file, asked),
                    )
                }
            }
                .getOrElse {
                    // A failure is logged and turned into null, so the caller falls back to the
                    // network.
                    DebugLog.w(TAG, "serve ${file.name} failed: ${it.message}")
                    null
                }
        }

        /** The bytes of [range] in [file], read as the WebView consumes them. */
        private fun slice(file: File, range: SlideMedia.Range): InputStream =
            object : FilterInputStream(file.inputStream().apply { channel.position(range.start) }) {
                private var left = range.count

                override fun read(): Int = if (left <= 0) -1 else super.read().also { if (it >= 0) left-- }

                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    if (left <= 0) return -1
                    return super.read(b, off, minOf(len.toLong(), left).toInt()).also { if (it > 0) left -= it }
                }
            }

        private const val TAG = "SlideMedia"
    }
}
