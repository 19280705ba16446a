/*
 * Plays a list of items in a container on the main looper: each item for its duration_sec
 * (10 s by default), then the next, looping. The list is read afresh at each advance, so a sync
 * that changes it takes effect at the next item.
 */
package com.eltavo.player.player

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.eltavo.player.data.SlideMedia
import org.json.JSONObject

class PlaylistController(
    private val container: ViewGroup,
    private val items: () -> List<JSONObject>,
    /** Builds the view that shows one item. */
    private val viewFor: (JSONObject) -> View,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var position = 0

    /** The pending advance; null while the playlist is not playing. */
    private var advance: Runnable? = null

    /** The content_id on screen. */
    @Volatile var currentContentId: String? = null
        private set

    /** Starts playing unless it is playing already. */
    fun startIfNeeded() {
        if (advance == null) showNext()
    }

    fun stop() {
        advance?.let(handler::removeCallbacks)
        advance = null
        container.removeAllViews()
        currentContentId = null
    }

    private fun showNext() {
        val list = items()
        val item = if (list.isEmpty()) null else list[position++ % list.size]
        container.removeAllViews()
        item?.let { container.addView(viewFor(it), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
        currentContentId = item?.let { SlideMedia.str(it, "content_id") }
        val next = Runnable { showNext() }
        advance = next
        // An empty list is looked at again after the default duration.
        handler.postDelayed(next, ((item?.optDouble("duration_sec", 10.0) ?: 10.0) * 1000).toLong().coerceAtLeast(1000L))
    }
}
