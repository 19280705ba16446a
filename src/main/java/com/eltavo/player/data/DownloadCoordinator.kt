/*
 * Downloads content files into the ContentCache on its own threads. It keeps a record of the
 * revision that each content id is downloaded or being downloaded at, so repeated syncs don't
 * start the same download twice, and it backs an id off for a while after a failed download.
 */
package com.eltavo.player.data

import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

class DownloadCoordinator(
    private val cache: ContentCache,
    private val serverUrl: () -> String,
    /** Acknowledges a content id with a status, once (the host's ackContentOnce). */
    private val ack: (String, String) -> Unit,
    private val executor: Executor,
) {
    /** Content id -> the revision that is downloaded or under way. */
    private val records = ConcurrentHashMap<String, Long>()

    /** Content id -> when its back-off after a failed download ends (ms). */
    private val backoffUntil = ConcurrentHashMap<String, Long>()

    /** Downloads uploads/content/[filename] as [contentId] at [rev], unless it is recorded or backed off. */
    fun ensure(contentId: String, filename: String, rev: Long) {
        if ((backoffUntil[contentId] ?: 0L) > System.currentTimeMillis()) return
        if (records.put(contentId, rev) == rev) return
        executor.execute { fetch(contentId, filename, rev) }
    }

    fun resetBackoff(contentId: String) {
        backoffUntil.remove(contentId)
    }

    fun forget(contentId: String) {
        records.remove(contentId)
    }

    private fun fetch(contentId: String, filename: String, rev: Long) {
        if (!cache.isContentCached(contentId, rev)) {
            val tmp = cache.tempFile()
            val ok = download("${serverUrl()}${SlideMedia.UPLOAD_PREFIX}$filename", tmp) != null &&
                cache.put(contentId, rev, tmp)
            tmp.delete()
            if (!ok) {
                Log.w(TAG, "download of $contentId ($filename) failed: retried in ${BACKOFF_MS / 1000} s")
                records.remove(contentId, rev)
                backoffUntil[contentId] = System.currentTimeMillis() + BACKOFF_MS
                return
            }
            Log.i(TAG, "downloaded $contentId rev $rev ($filename)")
        }
        ack(contentId, "ready")
    }

    private companion object {
        const val TAG = "Downloads"
        const val BACKOFF_MS = 5 * 60_000L
    }
}

/**
 * GETs [url] into [dest], which appears only once the whole answer is in. Returns the answer's
 * headers, or null when the answer is not 200 or the transfer fails.
 */
internal fun download(url: String, dest: File): Map<String?, List<String>>? {
    val part = File(dest.path + ".part")
    return try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            dest.parentFile?.mkdirs()
            conn.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
            if (part.renameTo(dest)) conn.headerFields else null
        } finally {
            conn.disconnect()
        }
    } catch (e: IOException) {
        null
    } finally {
        part.delete()
    }
}
