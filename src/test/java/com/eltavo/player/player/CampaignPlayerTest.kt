/*
 * CampaignPlayer runs on a bare FrameLayout with a real ZoneManager and ContentCache. The render
 * callback records each step's first content id, and another callback counts how often nothing is
 * allowed. Content is ready only after cached() puts it at rev 1, the content_rev every step here
 * uses.
 */
package com.eltavo.player.player

import android.view.View
import android.widget.FrameLayout
import com.eltavo.player.data.ContentCache
import com.eltavo.player.idleFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CampaignPlayerTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var cache: ContentCache
    private lateinit var player: CampaignPlayer
    private val rendered = mutableListOf<String>()
    private var nothingAllowed = 0

    @Before fun setUp() {
        cache = ContentCache(tmp.newFolder())
        val stage = FrameLayout(RuntimeEnvironment.getApplication())
        val zones = ZoneManager(stage, cache) { View(stage.context) }
        // The fourth and fifth callbacks are left empty; only the render callback and the last one
        // are observed.
        player = CampaignPlayer(stage, { zones }, { step ->
            rendered += when (step) {
                is CampaignStep.Layout -> "layout " + step.zoneItems.getValue("z").getJSONObject(0).getString("content_id")
                is CampaignStep.Item -> step.item.getString("content_id")
            }
        }, {}, {}, { nothingAllowed++ })
    }

    private fun cached(id: String) = assertTrue(cache.put(id, 1, tmp.newFile()))

    private fun item(id: String) = """{"type": "item", "item": {"content_id": "$id", "content_rev": 1, "duration_sec": 2}}"""

    private fun layout(id: String) = """{"type": "layout", "duration_sec": 2, "layout": {"id": "L", "zones": [{"id": "z"}]},
        "zones": {"z": [{"content_id": "$id", "content_rev": 1}]}}"""

    private fun campaign(vararg steps: String) =
        Campaign.parse(JSONObject("""{"campaign": {"steps": [${steps.joinToString(",")}]}}"""))!!

    /**
     * Advancing in 250 ms slices lets timers posted along the way fire in order.
     */
    private fun run(ms: Long) = repeat((ms / 250).toInt()) { idleFor(250) }

    /**
     * x is not cached and the empty layout has no zones map, so both are skipped. The two steps
     * for layout a are adjacent once those are skipped, and the second draws nothing. Over 7 s of
     * 2 s steps, renders happen at 0 s (a), at 4 s (b) and at 6 s (a again).
     */
    @Test fun skipsBlockedStepsAndKeepsTheSameLayoutOnStage() {
        cached("a")
        cached("b")
        val empty = """{"type": "layout", "layout": {"id": "E", "zones": [{"id": "z"}]}}"""
        player.apply(campaign(layout("a"), item("x"), empty, layout("a"), item("b")))
        run(7_000)
        assertEquals(listOf("layout a", "b", "layout a"), rendered)
    }

    /**
     * With nothing cached the callback fires once, the index stays -1 and the player stays active.
     * Within 30 s it looks again and plays a.
     */
    @Test fun retriesWhenEveryStepIsBlocked() {
        player.apply(campaign(item("a")))
        run(500)
        assertEquals(1, nothingAllowed)
        assertEquals(-1, player.currentIndex)
        assertTrue(player.isActive)
        cached("a")
        run(30_000)
        assertEquals(listOf("a"), rendered)
    }

    /**
     * Applying an equal campaign keeps index 1 on b. A reordered campaign restarts at its first
     * step, so b is rendered again.
     */
    @Test fun theSameCampaignAgainIsNotRestarted() {
        cached("a")
        cached("b")
        player.apply(campaign(item("a"), item("b")))
        run(2_500)
        player.apply(campaign(item("a"), item("b")))
        run(500)
        assertEquals(1, player.currentIndex)
        player.apply(campaign(item("b"), item("a")))
        run(500)
        assertEquals(listOf("a", "b", "b"), rendered)
    }
}
