/*
 * Turns a downloaded poster image into the JPEG that is served for a video: decoded, scaled down
 * with its aspect kept so that it fits the screen's long and short edges, never scaled up.
 */
package com.eltavo.player.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import kotlin.math.roundToInt

object PosterScaler {
    /**
     * Writes [src] to [out] as a JPEG whose long side is at most [longEdge] and short side at most
     * [shortEdge]. False when [src] can't be decoded or [out] can't be written.
     */
    fun scale(src: File, out: File, longEdge: Int, shortEdge: Int): Boolean {
        val bitmap = BitmapFactory.decodeFile(src.path) ?: return false
        val long = maxOf(bitmap.width, bitmap.height)
        val short = minOf(bitmap.width, bitmap.height)
        val factor = minOf(1.0, longEdge.toDouble() / long, shortEdge.toDouble() / short)
        val scaled = if (factor < 1.0) {
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * factor).roundToInt().coerceAtLeast(1),
                (bitmap.height * factor).roundToInt().coerceAtLeast(1),
                true,
            )
        } else {
            bitmap
        }
        return try {
            out.parentFile?.mkdirs()
            out.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        } catch (e: Exception) {
            false
        }
    }
}
