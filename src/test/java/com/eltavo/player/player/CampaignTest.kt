/*
 * Exercises how Campaign turns raw JSON into playable steps, and the helpers that work on those
 * steps. parse reads the campaign.steps array into typed steps. signature fingerprints a JSON
 * array. nextAllowed picks the next permitted step index. items and Layout.assignments flatten
 * zone contents. The campaign helper wraps raw step text in the envelope parse reads, so each test
 * lists only the steps.
 */
package com.eltavo.player.player

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CampaignTest {
    private fun campaign(steps: String) = Campaign.parse(JSONObject("""{"campaign": {"steps": [$steps]}}"""))

    @Test fun parseDropsUnusableStepsAndClampsDurations() {
        // Of these eight entries only two survive: the zero-duration layout and the final item.
        // Dropped are a layout declaring no zones, one flagged empty, an unknown type, a bare
        // number, and item or layout steps missing their body.
        val c = campaign("""
            {"type": "layout", "layout": {"id": "L", "zones": []}, "zones": {"z": [{"content_id": "a"}]}},
            {"type": "layout", "empty": true, "layout": {"id": "L", "zones": [{"id": "z"}]}},
            {"type": "video"}, 7, {"type": "item"}, {"type": "layout"},
            {"type": "layout", "duration_sec": 0, "layout": {"id": "L", "zones": [{"id": "z"}]},
             "zones": {"z": [{"content_id": "a"}], "y": []}},
            {"type": "item", "duration_sec": 5, "item": {"content_id": "b", "duration_sec": 999999}}""")!!
        assertEquals(2, c.steps.size)
        val layout = c.steps[0] as CampaignStep.Layout
        // A duration_sec of 0 is raised to a one-second floor, and the empty y list leaves no key
        // behind.
        assertEquals(1_000L, layout.durationMs)
        assertEquals(setOf("z"), layout.zoneItems.keys)
        // The item's own duration_sec of 999999, not the step's 5, is what gets capped at twelve
        // hours.
        assertEquals(12 * 3_600_000L, c.steps[1].durationMs)
        // A campaign whose every step is dropped parses to null, and so does a null campaign.
        assertNull(campaign("""{"type": "video"}"""))
        assertNull(Campaign.parse(JSONObject("""{"campaign": null}""")))
    }

    @Test fun signatureIgnoresFileUrlDsAndKeyOrder() {
        // file_url and _ds are stripped at every depth, even inside nested arrays, and key order
        // does not change the result, while changing d from 3 to 4 does.
        val a = Campaign.signature(JSONArray("""[{"b": 1, "a": {"file_url": "x", "_ds": 2, "c": [{"file_url": "y", "d": 3}]}}]"""))
        assertEquals(a, Campaign.signature(JSONArray("""[{"a": {"c": [{"d": 3}]}, "b": 1}]""")))
        assertNotEquals(a, Campaign.signature(JSONArray("""[{"a": {"c": [{"d": 4}]}, "b": 1}]""")))
    }

    @Test fun nextAllowedWrapsAndReportsAllBlocked() {
        // Each step's gate carries its index as n, which the predicates read through gate.
        val steps = (0..2).map { CampaignStep.Item(JSONObject().put("n", it), 1_000) }
        // From 2, with step 2 refused, the search wraps to 0, and a start of -1 with everything
        // allowed gives 2; -1 signals that nothing qualifies, including for an empty list.
        assertEquals(0, Campaign.nextAllowed(steps, 2) { it.gate.optInt("n") != 2 })
        assertEquals(2, Campaign.nextAllowed(steps, -1) { true })
        assertEquals(-1, Campaign.nextAllowed(steps, 0) { false })
        assertEquals(-1, Campaign.nextAllowed(emptyList(), 0) { true })
    }

    @Test fun itemsAndAssignmentsCoverEveryZone() {
        val c = campaign("""
            {"type": "layout", "layout": {"id": "L", "zones": [{"id": "right"}, {"id": "left"}]},
             "zones": {"left": [{"content_id": "a"}, {"content_id": "b"}], "right": [{"content_id": "c"}],
                       "gone": [{"content_id": "d"}]}},
            {"type": "item", "item": {"content_id": "e"}}""")!!
        // Entries from every zone are collected, including the gone zone that the layout does not
        // declare, together with item steps.
        assertEquals(setOf("a", "b", "c", "d", "e"), Campaign.items(c).map { it.getString("content_id") }.toSet())
        val layout = c.steps[0] as CampaignStep.Layout
        val out = layout.assignments()
        // Assignments follow the layout's zone order, right before left, and keep item order
        // within a zone. Each is tagged with zone_id, gone is skipped, and the zoneItems entries
        // themselves stay untagged.
        assertEquals(listOf("c@right", "a@left", "b@left"),
            (0 until out.length()).map { out.getJSONObject(it).let { a -> a["content_id"].toString() + "@" + a["zone_id"] } })
        assertNull(layout.zoneItems["left"]!!.getJSONObject(0).opt("zone_id"))
    }
}
