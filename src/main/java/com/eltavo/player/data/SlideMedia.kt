/*
 * Parses slide items' widget_media manifests into entries keyed by bare filename, keeps them in
 * volatile maps, and matches intercepted request URLs against them so uploaded media can be
 * answered from the local content cache. indexItems is the entry point: it flattens the items
 * through entriesOf, publishes the filepath and poster maps via setIndex, and builds the
 * per-widget map. match, matchPoster and mediaOfWidget then read whichever maps were last
 * assigned. Each map is built in full and then swapped in whole, never changed in place.
 * parseRange and mimeOf give a cache hit its status, byte slice and content type.
 */
package com.eltavo.player.data

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * Slide-media interception — pure, Android-free, unit-testable.
 *
 * Maps a slide's `widget_media` manifest ({@code content_id, filepath, mime_type,
 * content_rev}) to the origin upload URLs the assets are served from, so asset
 * requests can be answered from the local content cache.
 *
 * Entries that carry a {@code remote_url} are skipped.
 */
object SlideMedia {

    /** The current slide's media, keyed by filepath. */
    @Volatile private var index: Map<String, Entry> = emptyMap()

    // Poster index: poster filepath -> the entry that carries the poster.
    @Volatile private var posterIndex: Map<String, Entry> = emptyMap()

    // Per-widget media manifests, keyed by widget_id.
    @Volatile private var byWidget: Map<String, WidgetMedia> = emptyMap()

    /**
     * One `widget_media` entry as used by the interceptor. [filepath] is the
     * reference key.
     */
    data class Entry(
        val contentId: String,
        val filepath: String,
        val rev: Long,
        val mimeType: String?,
        /** Slide poster/thumbnail, null when absent. */
        val poster: Poster? = null,
    )

    /** Slide poster/thumbnail — filename on the uploads host + its rev. */
    data class Poster(val filepath: String, val rev: Long)

    /** A widget's media manifest. */
    data class WidgetMedia(val entries: List<Entry>, val uncacheable: Boolean)

    /** Inclusive byte range requested by the WebView. */
    data class Range(val start: Long, val end: Long) {
        // Both ends are inclusive, so Range(0, 99) covers 100 bytes, and UNSATISFIABLE works out
        // to a count of 0.
        val count: Long get() = end - start + 1
    }

    /** Marker: a Range: header with no overlap with the resource (416). */
    val UNSATISFIABLE = Range(-1, -2)

    /** Origin path prefix uploaded media is served from; the filename after it
     *  is the {@code filepath} key. */
    const val UPLOAD_PREFIX = "/uploads/content/"

    /**
     * Treats a missing key, a JSON null, an empty string and the literal text "null" all as
     * absent, so callers only need one null check.
     */
    internal fun str(o: JSONObject, k: String): String? =
        if (o.isNull(k)) null else o.optString(k, "").ifEmpty { null }?.takeIf { it != "null" }

    /** Slide poster from a media object's optional `poster`
     *  ({filepath, rev}); null when absent or invalid. */
    internal fun posterOf(m: JSONObject): Poster? {
        val p = m.optJSONObject("poster") ?: return null
        val fp = str(p, "filepath") ?: return null
        val rev = p.optLong("rev", 0L)
        // Unlike an entry's content_rev, a poster needs a positive rev. Its filepath must be a
        // bare name, the same rule entriesOf applies to entry keys.
        if (rev <= 0L || fp.contains('/') || fp.contains('\\')) return null
        return Poster(fp, rev)
    }

    /**
     * Parse the items' widget_media into entries (pure, Android-free, testable).
     * Skips entries without content_id/filepath, entries with a remote_url and
     * entries whose filepath contains a path separator.
     */
    fun entriesOf(items: Iterable<JSONObject>): List<Entry> {
        // filepath is the key; first entry wins.
        val byFilepath = LinkedHashMap<String, Entry>()
        // Items are scanned in order, so when several items list the same filepath, the first one
        // seen across all items is kept.
        for (m in items) {
            val manifest = m.optJSONArray("widget_media") ?: continue
            for (i in 0 until manifest.length()) {
                val wm = manifest.optJSONObject(i) ?: continue
                val contentId = str(wm, "content_id") ?: continue
                val filepath = str(wm, "filepath") ?: continue
                if (str(wm, "remote_url") != null) continue // served from a remote URL
                // The filepath must be a bare file name.
                if (filepath.contains('/') || filepath.contains('\\')) continue
                // This check makes the later putIfAbsent never replace anything. An absent
                // content_rev is kept as 0 rather than rejecting the entry.
                if (byFilepath.containsKey(filepath)) continue
                // Carry the optional slide poster so poster URLs can be matched too.
                byFilepath.putIfAbsent(
                    filepath, Entry(
                        contentId, filepath, wm.optLong("content_rev", 0), str(wm, "mime_type"),
                        posterOf(wm),
                    ),
                )
            }
        }
        // LinkedHashMap keeps the order in which each filepath first appeared.
        return byFilepath.values.toList()
    }

    /**
     * Parse an array of items with the same entry rules as [entriesOf].
     */
    fun entriesOf(items: JSONArray): List<Entry> {
        val list = ArrayList<JSONObject>(items.length())
        // Elements that are not JSON objects are dropped without error.
        for (i in 0 until items.length()) items.optJSONObject(i)?.let { list.add(it) }
        return entriesOf(list)
    }

    /**
     * If the list repeats a filepath, the later entry wins here, unlike entriesOf. The same
     * applies when two entries share a poster filepath. Each map is filled before it is assigned,
     * so readers never see a half-built index.
     */
    fun setIndex(entries: List<Entry>) {
        val next = LinkedHashMap<String, Entry>()
        for (e in entries) next[e.filepath] = e
        index = next

        // Poster index (poster filepath -> Entry).
        val pidx = LinkedHashMap<String, Entry>()
        for (e in entries) e.poster?.let { pidx[it.filepath] = e }
        posterIndex = pidx
    }

    fun indexSize(): Int = index.size

    /**
     * PURE: build the per-widget media manifest map from items (each carries
     * `widget_id` + `widget_media`). The first item per widget wins.
     */
    fun widgetMediaOf(items: Iterable<JSONObject>): Map<String, WidgetMedia> {
        val map = HashMap<String, WidgetMedia>()
        for (m in items) {
            // Items without a widget_id add nothing to the widget map. They can still contribute
            // entries to the flat index via entriesOf.
            val wid = str(m, "widget_id") ?: continue
            if (map.containsKey(wid)) continue
            // Uncacheable = some manifest entry has a remote_url or no filepath.
            var uncacheable = false
            m.optJSONArray("widget_media")?.let { wms ->
                for (i in 0 until wms.length()) {
                    val wm = wms.optJSONObject(i) ?: continue
                    // An entry missing content_id but having a filepath does not set the flag. Its
                    // entries list may still hold other cacheable files even when the flag is
                    // true.
                    if (str(wm, "remote_url") != null || str(wm, "filepath") == null) {
                        uncacheable = true
                    }
                }
            }
            // Runs the shared entry rules on this one item, so the widget's entries are filtered
            // exactly like the flat index.
            map[wid] = WidgetMedia(entriesOf(listOf(m)), uncacheable)
        }
        return map
    }

    /**
     * Index the given items: populates the filepath and poster indexes and the
     * per-widget manifest map used by [mediaOfWidget].
     */
    fun indexItems(items: JSONArray): List<Entry> {
        val list = ArrayList<JSONObject>(items.length())
        for (i in 0 until items.length()) items.optJSONObject(i)?.let { list.add(it) }
        // The same object list feeds both the flat entries and the widget map, so both reflect the
        // same items.
        val flat = entriesOf(list)
        setIndex(flat)
        byWidget = widgetMediaOf(list)
        return flat
    }

    /**
     * The media manifest for one slide widget, or null if none was indexed
     * for it.
     */
    fun mediaOfWidget(widgetId: String): WidgetMedia? = byWidget[widgetId]

    /**
     * The indexed entry an intercepted request refers to, or null. Only GET
     * (or an unknown method) qualifies, and the request must have the server's
     * scheme, host and effective port.
     */
    fun match(serverUrl: String, requestUrl: String, method: String?): Entry? =
        lookup(index, serverUrl, requestUrl, method)

    /** The entry whose slide POSTER the URL refers to
     *  (uploads/content/<filepath>, resolved via [posterIndex]), or null. */
    fun matchPoster(serverUrl: String, requestUrl: String, method: String?): Entry? =
        lookup(posterIndex, serverUrl, requestUrl, method)

    private fun lookup(idx: Map<String, Entry>, serverUrl: String, requestUrl: String, method: String?): Entry? {
        if (idx.isEmpty()) return null
        val reqUri = sameOrigin(serverUrl, requestUrl, method) ?: return null
        // getPath is decoded and excludes the query. "/uploads/content/a%20b.mp4?v=2" therefore
        // looks up the key "a b.mp4".
        val path = reqUri.path ?: return null
        if (!path.startsWith(UPLOAD_PREFIX)) return null
        return idx[path.substring(UPLOAD_PREFIX.length)]
    }

    /**
     * [requestUrl] as a URI when it is a GET (or of unknown method) to the server's scheme, host
     * and effective port; null otherwise. Slide pages and fonts are matched by the same rule.
     */
    internal fun sameOrigin(serverUrl: String, requestUrl: String, method: String?): URI? {
        // A null method is allowed through, so callers that cannot tell the method still get
        // matches.
        if (method != null && !method.equals("GET", ignoreCase = true)) return null
        val reqUri = parse(requestUrl) ?: return null
        val srvUri = parse(serverUrl) ?: return null
        // Same origin: scheme + host + effective port (defaulted).
        if (!reqUri.scheme.equals(srvUri.scheme, true)) return null
        if (!reqUri.host.equals(srvUri.host, true)) return null
        if (port(reqUri) != port(srvUri)) return null
        return reqUri
    }

    /**
     * Parse a single-range Range: header against resource length. Returns:
     *  - a concrete [Range] for a satisfiable single range,
     *  - [UNSATISFIABLE] when it has no overlap (→ serve 416),
     *  - null when there is no range, it is malformed, or it is multi-range
     *    (→ serve the whole resource with 200).
     */
    fun parseRange(header: String?, length: Long): Range? {
        // Worked examples with length 1000: "bytes=0-499" gives Range(0,499), "bytes=-200" gives
        // Range(800,999), "bytes=-5000" gives Range(0,999), "bytes=1000-" gives UNSATISFIABLE, and
        // "bytes=600-100" gives null.
        if (header.isNullOrBlank() || length <= 0) return null
        val h = header.trim()
        if (!h.startsWith("bytes=", true)) return null
        // Skips the six characters of "bytes=". The prefix check above ignores case, so "BYTES="
        // is accepted too.
        val spec = h.substring(6).trim()
        if (spec.contains(',')) return null
        val dash = spec.indexOf('-')
        if (dash < 0) return null
        val rawStart = spec.substring(0, dash).trim()
        val rawEnd = spec.substring(dash + 1).trim()
        return try {
            if (rawStart.isEmpty()) {
                // bytes=-N : the last N bytes.
                val n = rawEnd.toLong()
                // "bytes=-0" asks for zero bytes and is treated as unsatisfiable. The return exits
                // the whole function from inside the try.
                if (n <= 0) return UNSATISFIABLE
                Range(maxOf(0L, length - n), length - 1)
            } else {
                val start = rawStart.toLong()
                if (start < 0) return null // invalid → whole 200
                if (start >= length) return UNSATISFIABLE
                // An end past the resource is clipped: "bytes=500-99999" with length 1000 becomes
                // Range(500,999).
                val end = if (rawEnd.isEmpty()) length - 1 else minOf(rawEnd.toLong(), length - 1)
                if (end < start) null else Range(start, end) // end < start → whole 200
            }
        } catch (_: NumberFormatException) {
            // Catches non-numeric or overflowing digits in either bound.
            null // malformed digits → serve whole
        }
    }

    /** The MIME a cache hit is served with: the stored mime if not blank,
     *  else derived from the filepath extension. */
    fun mimeOf(entry: Entry): String {
        // A blank stored mime counts as missing. Otherwise the lowercased extension decides, so
        // "Clip.MP4" gives video/mp4, and a name without a dot gives an empty extension and falls
        // to octet-stream.
        entry.mimeType?.takeIf { it.isNotBlank() }?.let { return it }
        return when (entry.filepath.substringAfterLast('.', "").lowercase()) {
            "mp4", "m4v" -> "video/mp4"
            "webm" -> "video/webm"
            "mov" -> "video/quicktime"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "avif" -> "image/avif"
            "svg" -> "image/svg+xml"
            else -> "application/octet-stream"
        }
    }

    /**
     * The URI constructor throws on malformed text such as unencoded spaces. Such a URL is then
     * simply treated as not matching.
     */
    private fun parse(u: String): URI? = try {
        URI(u)
    } catch (_: Exception) {
        null
    }

    /**
     * An explicit port always wins. Schemes other than http and https get -1, so two such URLs
     * without ports compare as equal.
     */
    private fun port(u: URI): Int = when {
        u.port >= 0 -> u.port
        u.scheme?.lowercase() == "https" -> 443
        u.scheme?.lowercase() == "http" -> 80
        else -> -1
    }
}
