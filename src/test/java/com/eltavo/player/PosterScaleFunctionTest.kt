/*
 * PosterScaleFunction is built with a long and a short edge and is then called with a source and a
 * target file. It is checked against a 400×300 PNG: it must shrink the image to fit, write a JPEG,
 * never enlarge, and report failure when the target can't be written.
 */
package com.eltavo.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PosterScaleFunctionTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * inJustDecodeBounds reads only the width and height, without decoding pixels.
     */
    private fun size(file: File) = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.path, this)
    }.let { listOf(it.outWidth, it.outHeight) }

    @Test fun scalesAPosterDownToTheScreenKeepingItsAspect() {
        val src = tmp.newFile("poster.png")
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        src.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val out = File(tmp.root, "poster.jpg")
        assertTrue(PosterScaleFunction(100, 50)(src, out))
        // Factors are 100/400 = 0.25 and 50/300 ≈ 0.167, and the smaller wins: 400 × 0.167 rounds
        // to 67, and 300 becomes 50.
        assertEquals(listOf(67, 50), size(out))
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(listOf(0xFF, 0xD8), out.readBytes().take(2).map { it.toInt() and 0xFF })
        assertTrue(PosterScaleFunction(1920, 1080)(src, out))
        assertEquals(listOf(400, 300), size(out))
        // A directory can't be opened as the output file.
        assertFalse(PosterScaleFunction(100, 50)(src, tmp.newFolder()))
    }
}
