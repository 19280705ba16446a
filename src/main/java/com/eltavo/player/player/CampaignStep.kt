/*
 * Models one playback step: a Layout with zone geometry and items per zone, or a single Item. Both
 * expose a duration and the gate JSON the player checks. Layout's stageSig lets the player skip
 * repainting an identical layout, and assignments flattens it for zone rendering.
 */
package com.eltavo.player.player

import org.json.JSONArray
import org.json.JSONObject

/**
 * A campaign step: a layout (carrying items per zone) or a single item,
 * displayed for [durationMs].
 */
sealed class CampaignStep {
    /**
     * Campaign.parse clamps it to 1 s .. 12 h.
     */
    abstract val durationMs: Long

    /** The JSON passed to [ZoneManager.allows] to decide whether the step may play. */
    abstract val gate: JSONObject

    data class Layout(
        val layoutId: String,
        val layoutName: String,
        val zones: JSONArray,                       // the step's layout zone refs
        val zoneItems: Map<String, JSONArray>,      // zone_id → assigned items
        override val durationMs: Long,
        override val gate: JSONObject
    ) : CampaignStep() {
        // Identity of what this step puts on stage: layout id, zone geometry and
        // each zone's items (zones in sorted order).
        val stageSig: String by lazy {
            // Computed once on first use, so later mutation of the JSON arrays is not reflected.
            // Sorting zone keys keeps it independent of map order.
            layoutId + "#" + zones.toString() + "#" +
                zoneItems.keys.sorted().joinToString("|") { z -> z + "=" + (zoneItems[z]?.toString() ?: "") }
        }

        /**
         * The step flattened to an assignments array — a copy of each zone's
         * items tagged with that zone's id, in zone order.
         */
        fun assignments(): JSONArray {
            val out = JSONArray()
            for (i in 0 until zones.length()) {
                // Zones without a matching item list add nothing. Items under ids not present in
                // zones are never emitted.
                val zid = zones.getJSONObject(i).optString("id")
                val items = zoneItems[zid] ?: continue
                for (j in 0 until items.length()) {
                    // A copy made by a string round-trip, so adding zone_id leaves the step's own
                    // items and stageSig unchanged.
                    val a = JSONObject(items.getJSONObject(j).toString())
                    a.put("zone_id", zid)
                    out.put(a)
                }
            }
            return out
        }
    }

    data class Item(val item: JSONObject, override val durationMs: Long) : CampaignStep() {
        /**
         * An item step is gated by the item object itself.
         */
        override val gate: JSONObject get() = item
    }
}
