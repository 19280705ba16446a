/*
 * Checks SlideMediaResponder.serve, which answers a request for a local file with the whole body,
 * an inclusive byte range, or a not-satisfiable reply, and returns null for an empty file.
 */
package com.eltavo.player.util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SlideMediaResponderTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun serveAnswersTheWholeFileASliceOrNotSatisfiable() {
        // Each byte equals its index mod 256, so any returned slice can be compared directly
        // against the source.
        val bytes = ByteArray(1000) { it.toByte() }
        val file = tmp.newFile().apply { writeBytes(bytes) }
        val whole = SlideMediaResponder.serve(file, "video/mp4", null)!!
        assertEquals(200, whole.statusCode)
        assertArrayEquals(bytes, whole.data.readBytes())
        // Ranges are inclusive at both ends, and an open end runs to the last byte, 999.
        for ((range, slice) in mapOf("bytes=200-499" to 200..499, "bytes=900-" to 900..999)) {
            val part = SlideMediaResponder.serve(file, "video/mp4", range)!!
            assertEquals(206, part.statusCode)
            assertEquals("bytes ${slice.first}-${slice.last}/1000", part.responseHeaders["Content-Range"])
            assertArrayEquals(bytes.sliceArray(slice), part.data.readBytes())
        }
        // A start equal to the 1000-byte length yields 416, with only the total in Content-Range.
        val none = SlideMediaResponder.serve(file, "video/mp4", "bytes=1000-")!!
        assertEquals(416, none.statusCode)
        assertEquals("bytes */1000", none.responseHeaders["Content-Range"])
        assertNull(SlideMediaResponder.serve(tmp.newFile(), "video/mp4", null))
    }
}
