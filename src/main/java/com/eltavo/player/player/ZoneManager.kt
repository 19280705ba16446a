/*
 * Lays zones out on the stage, each at its x/y/width/height_percent, stacked in z_index order,
 * and plays in each zone the items whose zone_id is that zone's, through one PlaylistController
 * per zone. It also tells whether what a campaign step would show is ready to be shown.
 */
package com.eltavo.player.player

import android.view.View
import android.widget.FrameLayout
import com.eltavo.player.data.ContentCache
import com.eltavo.player.data.SlideMedia
import org.json.JSONArray
import org.json.JSONObject

class ZoneManager(
    private val stage: FrameLayout,
    private val cache: ContentCache,
    private val viewFor: (JSONObject) -> View,
) {
    private val zones = mutableListOf<Pair<View, PlaylistController>>()

    /** True while zones are laid out. */
    fun hasZones(): Boolean = zones.isNotEmpty()

    /** Replaces the zones on stage with [layoutZones], playing [assignments] by their zone_id. */
    fun show(layoutZones: JSONArray, assignments: JSONArray) {
        clear()
        val width = stage.width.takeIf { it > 0 } ?: stage.resources.displayMetrics.widthPixels
        val height = stage.height.takeIf { it > 0 } ?: stage.resources.displayMetrics.heightPixels
        val items = (0 until assignments.length()).mapNotNull { assignments.optJSONObject(it) }
        val sorted = (0 until layoutZones.length()).mapNotNull { layoutZones.optJSONObject(it) }
            .sortedBy { it.optInt("z_index", 0) }
        for (zone in sorted) {
            val id = zone.optString("id")
            fun part(total: Int, key: String) = (total * zone.optDouble(key, 0.0) / 100).toInt()
            val frame = FrameLayout(stage.context)
            stage.addView(frame, FrameLayout.LayoutParams(part(width, "width_percent"), part(height, "height_percent")).apply {
                leftMargin = part(width, "x_percent")
                topMargin = part(height, "y_percent")
            })
            val zoneItems = items.filter { it.optString("zone_id") == id }
            val controller = PlaylistController(frame, { zoneItems }, viewFor)
            zones += frame to controller
            controller.startIfNeeded()
        }
    }

    /** Stops every zone and takes it off the stage. */
    fun clear() {
        for ((frame, controller) in zones) {
            controller.stop()
            stage.removeView(frame)
        }
        zones.clear()
    }

    /**
     * True when what [gate] would show is ready: a widget or remote_url item, or content cached
     * at its content_rev. A layout step's gate is ready when every item of its zones map is.
     */
    fun allows(gate: JSONObject): Boolean {
        val byZone = gate.optJSONObject("zones") ?: return ready(gate)
        for (zone in byZone.keys()) {
            val items = byZone.optJSONArray(zone) ?: continue
            for (i in 0 until items.length()) {
                if (!ready(items.optJSONObject(i) ?: continue)) return false
            }
        }
        return true
    }

    private fun ready(item: JSONObject): Boolean {
        if (SlideMedia.str(item, "widget_id") != null || SlideMedia.str(item, "remote_url") != null) return true
        val id = SlideMedia.str(item, "content_id") ?: return false
        return cache.isContentCached(id, item.optLong("content_rev", 0L))
    }
}
