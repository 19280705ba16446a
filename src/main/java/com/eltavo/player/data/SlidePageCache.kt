/*
 * Offline widget pages: the rendered page of a widget at a revision and background, with the
 * Content-Security-Policy it was served with, and the /fonts/ files that the page names. The
 * companion tells which intercepted requests are such pages and fonts.
 */
package com.eltavo.player.data

import android.util.Log
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder

class SlidePageCache(filesDir: File) {

    /** One rendered page: a widget at a revision, with or without a transparent background. */
    data class Key(val widgetId: String, val rev: Long, val transparentBg: Boolean)

    private val pagesDir = File(filesDir, "slide_pages")
    private val fontsDir = File(filesDir, "slide_fonts")

    private fun baseName(key: Key): String = "${key.widgetId}_${key.rev}_${if (key.transparentBg) 1 else 0}"

    private fun stored(key: Key, ext: String): File? =
        if (safeId(key.widgetId)) File(pagesDir, baseName(key) + ext).takeIf { it.isFile } else null

    /**
     * Stores the page of [key], its CSP header and the fonts it names (those not stored yet).
     * True when the page is cached.
     */
    fun fetch(serverUrl: String, deviceId: String, key: Key): Boolean {
        if (!safeId(key.widgetId)) return false
        val page = File(pagesDir, baseName(key) + PAGE)
        if (!page.isFile) {
            pagesDir.mkdirs()
            val tmp = File.createTempFile("page", ".part", pagesDir)
            try {
                val headers = download(renderUrl(serverUrl, deviceId, key), tmp) ?: return false
                headers.entries.firstOrNull { it.key.equals(CSP_HEADER, ignoreCase = true) }?.value?.firstOrNull()
                    ?.let { File(pagesDir, baseName(key) + CSP).writeText(it) }
                if (!tmp.renameTo(page)) return false
            } finally {
                tmp.delete()
            }
            Log.i(TAG, "slide ${key.widgetId} rev ${key.rev}: page staged")
        }
        for (path in FONT_REF.findAll(page.readText()).map { it.groupValues[1] }.toSet()) {
            if (!safePath(path)) continue
            val font = File(fontsDir, path)
            if (font.isFile) continue
            if (download("$serverUrl/fonts/$path", font) != null) {
                Log.i(TAG, "font $path staged")
            } else {
                Log.w(TAG, "font $path: download failed")
            }
        }
        return true
    }

    /** Deletes the stored pages whose key is not in [keys]. */
    fun prune(keys: Set<Key>) {
        val keep = keys.map(::baseName).toSet()
        pagesDir.listFiles()
            ?.filter { (it.name.endsWith(PAGE) || it.name.endsWith(CSP)) && it.nameWithoutExtension !in keep }
            ?.forEach { it.delete() }
    }

    fun pageFile(key: Key): File? = stored(key, PAGE)

    fun cspFor(key: Key): String? = stored(key, CSP)?.readText()

    fun fontFile(path: String): File? = if (safePath(path)) File(fontsDir, path).takeIf { it.isFile } else null

    fun fontMime(path: String): String = when (path.substringAfterLast('.', "").lowercase()) {
        "woff2" -> "font/woff2"
        "woff" -> "font/woff"
        "ttf" -> "font/ttf"
        "otf" -> "font/otf"
        else -> "application/octet-stream"
    }

    companion object {
        private const val TAG = "SlidePageCache"
        private const val PAGE = ".html"
        private const val CSP = ".csp"
        private const val CSP_HEADER = "Content-Security-Policy"
        private val SAFE_ID = Regex("[A-Za-z0-9_-][A-Za-z0-9._-]*")
        private val RENDER_PATH = Regex("/api/widgets/([^/]+)/render")
        private val FONT_REF = Regex("/fonts/([A-Za-z0-9._/-]+)")
        private const val FONTS_PREFIX = "/fonts/"

        /** True for an id that is safe as a file name: no separators, no leading dot. */
        fun safeId(id: String): Boolean = SAFE_ID.matches(id)

        private fun safePath(path: String): Boolean = path.split('/').all(::safeId)

        /** The URL the server renders [key]'s page at, for [deviceId]. */
        fun renderUrl(serverUrl: String, deviceId: String, key: Key): String =
            "$serverUrl/api/widgets/${key.widgetId}/render?rev=${key.rev}" +
                "&transparent_bg=${if (key.transparentBg) 1 else 0}&device_id=${URLEncoder.encode(deviceId, "UTF-8")}"

        /** The page key of a render request, or null when [url] is not one. */
        fun renderKeyOf(serverUrl: String, url: String, method: String?): Key? {
            val uri = SlideMedia.sameOrigin(serverUrl, url, method) ?: return null
            val widgetId = RENDER_PATH.matchEntire(uri.path ?: return null)?.groupValues?.get(1) ?: return null
            if (!safeId(widgetId)) return null
            val query = uri.rawQuery.orEmpty().split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            return Key(widgetId, query["rev"]?.toLongOrNull() ?: 0L, query["transparent_bg"] == "1")
        }

        /** The font path of a /fonts/ request, or null when [url] is not one. */
        fun fontPathOf(serverUrl: String, url: String, method: String?): String? {
            val path = SlideMedia.sameOrigin(serverUrl, url, method)?.path ?: return null
            if (!path.startsWith(FONTS_PREFIX)) return null
            return path.substring(FONTS_PREFIX.length).takeIf(::safePath)
        }
    }
}
