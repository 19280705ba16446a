/*
 * Turns a server payload into an ordered, looping list of playable steps, and holds the pure
 * helpers that CampaignPlayer uses while cycling. parse walks the payload's "steps" array and
 * builds a Layout or an Item for each usable entry. Malformed, empty or unknown entries are
 * dropped without error. The Campaign is stamped with a signature of the raw array, so the player
 * can tell re-delivered content from new content. nextAllowed and keepsStage are consulted on
 * every advance, and items gathers everything the schedule can show.
 */
package com.eltavo.player.player

import org.json.JSONArray
import org.json.JSONObject

class Campaign (
    val steps: List<CampaignStep>,
    // Change detector: apply() restarts playback only when this differs.
    val sig: String
) {

    companion object {

        /** Id of the full-screen zone built by [fullScreenZones]. */
        const val FULL_ZONE_ID = "__campaign_full__"

        /** Step duration (seconds → ms), clamped so a bad value can't stall or spin. */
        private const val MIN_MS = 1_000L
        /**
         * 12 h; durations are bounded to 1 s .. 12 h in ms.
         */
        private const val MAX_MS = 12 * 60 * 60_000L

        /**
         * Whether advancing INTO [next] can hold the layout already on stage — i.e.
         * repaint nothing, just restart the timer.
         */
        fun keepsStage(shownSig: String?, next: CampaignStep): Boolean =
            shownSig != null && next is CampaignStep.Layout && next.stageSig == shownSig

        /**
         * A single full-screen `content` zone, as a zones array.
         */
        fun fullScreenZones(): JSONArray {
            // The zone spans the whole stage in percent units (0,0 to 100,100) at the bottom
            // z-index.
            val z = JSONObject()
            z.put("id", FULL_ZONE_ID)
            z.put("name", "Full screen")
            z.put("x_percent", 0)
            z.put("y_percent", 0)
            z.put("width_percent", 100)
            z.put("height_percent", 100)
            z.put("z_index", 0)
            z.put("zone_type", "content")
            z.put("fit_mode", "contain")
            return JSONArray().put(z)
        }

        /** Seconds → ms, clamped so a zero/garbage duration can't spin the loop. */
        private fun ms(sec: Double): Long = (sec * 1000).toLong().coerceIn(MIN_MS, MAX_MS)

        /**
         * Returns null when the payload is null, "campaign" is null or missing, "steps" is not an
         * array, or no step survives parsing. So a non-null result always has at least one step.
         */
        fun parse(payload: JSONObject?): Campaign? {
            // isNull is true both for a missing key and for an explicit JSON null.
            if (payload == null || payload.isNull("campaign")) return null
            val c = payload.optJSONObject("campaign") ?: return null
            val array = c.optJSONArray("steps") ?: return null

            val steps = mutableListOf<CampaignStep>()
            for (i in 0 until array.length()) {
                val s = array.optJSONObject(i) ?: continue
                // A missing "type" reads as "", so untyped and unknown types fall through and are
                // ignored.
                when (s.optString("type")) {
                    "layout" -> {
                        val layout = s.optJSONObject("layout") ?: continue
                        val zones = layout.optJSONArray("zones") ?: continue
                        // Skip layouts with no zones or flagged empty — nothing to show.
                        if (zones.length() == 0 || s.optBoolean("empty", false)) continue
                        // Zones whose item list is empty or not an array are left out of the map.
                        // A layout whose lists are all empty therefore gets an empty map, which
                        // the player treats as blocked.
                        val zsObj = s.optJSONObject("zones") ?: JSONObject()
                        val zoneItems = HashMap<String, JSONArray>()
                        val keys = zsObj.keys()
                        while (keys.hasNext()) {
                            val k = keys.next()
                            zsObj.optJSONArray(k)?.takeIf { it.length() > 0 }?.let { zoneItems[k] = it }
                        }
                        steps += CampaignStep.Layout(
                            layoutId = layout.optString("id", s.optString("layout_id")),
                            layoutName = layout.optString("name", ""),
                            zones = zones,
                            zoneItems = zoneItems,
                            durationMs = ms(s.optDouble("duration_sec", 10.0)),
                            gate = s
                        )
                    }

                    "item" -> {
                        val item = s.optJSONObject("item") ?: continue
                        // An item step takes its duration from the item object, not from the
                        // surrounding step.
                        steps += CampaignStep.Item(item, ms(item.optDouble("duration_sec", 10.0)))
                    }
                }
            }
            if (steps.isEmpty()) return null
            // The signature covers the raw array, including steps that were skipped. A change to a
            // dropped step still counts as new content.
            return Campaign(steps, signature(array))
        }

        /**
         * Stable string form of the steps: a deep copy with keys sorted and
         * `file_url` / `_ds` dropped, so those fields don't count as a change.
         */
        fun signature(steps: JSONArray): String {
            // Rebuilds objects with keys inserted in sorted order, so two payloads differing only
            // in key order give the same string. The two dropped keys are removed at every depth.
            fun strip(o: Any?): Any? = when (o) {
                is JSONObject -> JSONObject().also { out ->
                    for (k in o.keys().asSequence().sorted()) if (k != "file_url" && k != "_ds") out.put(k, strip(o.opt(k)))
                }
                is JSONArray -> JSONArray().also { for (i in 0 until o.length()) it.put(strip(o.opt(i))) }
                else -> o
            }
            return strip(steps).toString()
        }

        /**
         * Index of the first step starting at [from] (wrapping) for which
         * [allowed] holds, or -1 if none does.
         */
        fun nextAllowed(steps: List<CampaignStep>, from: Int, allowed: (CampaignStep) -> Boolean): Int {
            if (steps.isEmpty()) return -1
            // Normalises any int into range, e.g. size 3: from -1 gives 2, from 4 gives 1.
            val start = ((from % steps.size) + steps.size) % steps.size
            // Each step is tested at most once, one full lap from start, so a fully blocked list
            // ends in -1 rather than looping.
            for (off in 0 until steps.size) {
                val i = (start + off) % steps.size
                if (allowed(steps[i])) return i
            }
            return -1
        }

        /**
         * Every item the campaign can show: flat item steps AND every item bound
         * inside a layout's zones.
         */
        fun items(c: Campaign?): List<JSONObject> {
            if (c == null) return emptyList()
            val out = mutableListOf<JSONObject>()
            // Order follows the steps. Within a layout it follows the map's iteration order, not
            // the zones array.
            for (s in c.steps) when (s) {
                is CampaignStep.Item -> out += s.item
                is CampaignStep.Layout -> s.zoneItems.values.forEach { arr ->
                    for (i in 0 until arr.length()) out += arr.getJSONObject(i)
                }
            }
            return out
        }

    }
}
