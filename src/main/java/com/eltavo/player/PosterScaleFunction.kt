/*
 * Hands a source and output file, plus the long and short edge sizes fixed at construction, to
 * PosterScaler and returns its Boolean result.
 */
package com.eltavo.player

import com.eltavo.player.util.PosterScaler
import java.io.File

/**
 * Scales a poster source file into [out] using the captured long and short edge sizes.
 */
internal class PosterScaleFunction(
    private val longEdge: Int,
    private val shortEdge: Int,
) : (File, File) -> Boolean {
    override fun invoke(src: File, out: File): Boolean = PosterScaler.scale(src, out, longEdge, shortEdge)
}
