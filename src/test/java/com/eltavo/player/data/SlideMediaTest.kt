/*
 * Plain JVM tests of SlideMedia. They cover how widget_media entries are read, how media and
 * poster URLs are matched to the server's origin, how a Range header is read against a length, and
 * how a MIME type is chosen.
 */
package com.eltavo.player.data

import com.eltavo.player.data.SlideMedia.Range
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SlideMediaTest {
    private val server = "http://cms.local:8080"

    /**
     * indexItems both returns the entries and makes them the index that match, matchPoster and
     * mediaOfWidget read. r1 carries a remote_url and is not among the entries.
     */
    @Test fun indexesItemsForTheResponder() {
        val entries = SlideMedia.indexItems(JSONArray("""[{"widget_id": "w1", "widget_media": [
            {"content_id": "v1", "filepath": "a.mp4", "content_rev": 2, "poster": {"filepath": "a.jpg", "rev": 1}},
            {"content_id": "r1", "filepath": "r.mp4", "remote_url": "https://cdn.example/r.mp4"}]}]"""))
        assertEquals(listOf("v1"), entries.map { it.contentId })
        // The ?v=2 query does not stop the match, and the entry's rev of 2 comes back.
        assertEquals(2L, SlideMedia.match(server, "$server/uploads/content/a.mp4?v=2", "GET")?.rev)
        assertEquals("v1", SlideMedia.matchPoster(server, "$server/uploads/content/a.jpg", null)?.contentId)
        val media = SlideMedia.mediaOfWidget("w1")!!
        assertTrue(media.uncacheable)
        assertEquals(entries, media.entries)
        // Both ends are inclusive: bytes 200 through 499.
        assertEquals(Range(200, 499), SlideMedia.parseRange("bytes=200-499", 1000))
        assertEquals("video/mp4", SlideMedia.mimeOf(entries[0]))
    }

    /**
     * These entries are skipped: one without an id, one without a path, one with a null id, one
     * whose path has a / or \ in it. When a filepath repeats, the first entry wins. A poster at
     * rev 0 is dropped.
     */
    @Test fun entriesOfSkipsUnusableEntriesAndKeepsTheFirst() {
        val entries = SlideMedia.entriesOf(JSONArray("""[{"widget_media": [
            {"filepath": "no-id.mp4"}, {"content_id": "no-path"}, {"content_id": null, "filepath": "n.mp4"},
            {"content_id": "sub", "filepath": "d/s.mp4"}, {"content_id": "win", "filepath": "d\\s.mp4"},
            {"content_id": "first", "filepath": "a.mp4", "poster": {"filepath": "p.jpg", "rev": 0}}]},
            {"widget_media": [{"content_id": "second", "filepath": "a.mp4"}]}]"""))
        assertEquals(listOf("first"), entries.map { it.contentId })
        assertNull(entries[0].poster)
    }

    @Test fun matchNeedsTheServersOriginAGetAndTheUploadPrefix() {
        SlideMedia.setIndex(listOf(SlideMedia.Entry("c", "a b.mp4", 1, null)))
        // The host is compared without case, :80 equals no port for http, and the method is
        // compared without case.
        assertNotNull(SlideMedia.match("http://cms.local", "http://CMS.local:80/uploads/content/a%20b.mp4", "get"))
        assertNull(SlideMedia.match(server, "$server/uploads/content/a%20b.mp4", "POST"))
        // Each of these is rejected: a different scheme, host or port, a path outside
        // /uploads/content/, or a space left unencoded.
        for (url in listOf(
            "https://cms.local:8080/uploads/content/a%20b.mp4",
            "http://other.local:8080/uploads/content/a%20b.mp4",
            "http://cms.local/uploads/content/a%20b.mp4",
            "$server/files/a%20b.mp4",
            "$server/uploads/content/a b.mp4",
        )) assertNull(url, SlideMedia.match(server, url, "GET"))
    }

    /**
     * Against a length of 1000: "-200" is the last 200 bytes, 800–999. A suffix longer than the
     * file, or an end past it, is clamped. A start at or past 1000, or "-0", is UNSATISFIABLE.
     * Reversed, multiple, non-bytes or malformed ranges give null, and so does a zero length.
     */
    @Test fun parseRangeReadsOneRangeAgainstTheLength() {
        val cases = mapOf(
            "bytes=0-499" to Range(0, 499), "BYTES=-200" to Range(800, 999), "bytes=-5000" to Range(0, 999),
            "bytes=500-99999" to Range(500, 999), "bytes=900-" to Range(900, 999),
            "bytes=1000-" to SlideMedia.UNSATISFIABLE, "bytes=-0" to SlideMedia.UNSATISFIABLE,
            "bytes=600-100" to null, "bytes=0-1,5-6" to null, "items=0-1" to null, "bytes=x-1" to null, "bytes=5" to null,
        )
        for ((header, range) in cases) assertEquals(header, range, SlideMedia.parseRange(header, 1000))
        assertNull(SlideMedia.parseRange(null, 1000))
        assertNull(SlideMedia.parseRange("bytes=0-1", 0))
    }

    /**
     * A blank stored type is ignored. The extension is matched without case, and with no known
     * extension the type is application/octet-stream.
     */
    @Test fun mimeOfPrefersTheStoredTypeThenTheExtension() {
        fun mime(path: String, stored: String?) = SlideMedia.mimeOf(SlideMedia.Entry("c", path, 1, stored))
        assertEquals("image/webp", mime("a.mp4", "image/webp"))
        assertEquals("video/mp4", mime("Clip.MP4", " "))
        assertEquals("image/svg+xml", mime("logo.svg", null))
        assertEquals("application/octet-stream", mime("noext", null))
    }
}
