/*
 * Checks ZoneManager.allows, which decides whether a gate can be shown now. Widgets and remote
 * URLs pass outright, and cached content passes only at the cached revision. A layout passes only
 * when every item in every zone does. Robolectric supplies the FrameLayout stage, and the view
 * factory returns plain Views because only the decision is under test.
 */
package com.eltavo.player.player

import android.view.View
import android.widget.FrameLayout
import com.eltavo.player.data.ContentCache
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ZoneManagerTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun allowsWhatIsReadyToShow() {
        val cache = ContentCache(tmp.newFolder())
        // Only revision 2 of a is cached, so revision 3 and the uncached b must be refused.
        cache.put("a", 2, tmp.newFile())
        val stage = FrameLayout(RuntimeEnvironment.getApplication())
        val zones = ZoneManager(stage, cache) { View(stage.context) }
        val gates = mapOf(
            """{"widget_id": "w"}""" to true,
            """{"remote_url": "https://news.example/"}""" to true,
            """{"content_id": "a", "content_rev": 2}""" to true,
            """{"content_id": "a", "content_rev": 3}""" to false,
            """{"content_id": "b"}""" to false,
            """{"widget_id": null, "content_id": ""}""" to false,
            """{"type": "layout", "zones": {"l": [{"content_id": "a", "content_rev": 2}], "r": [{"widget_id": "w"}]}}""" to true,
            """{"type": "layout", "zones": {"l": [{"content_id": "a", "content_rev": 2}], "r": [{"content_id": "b"}]}}""" to false,
        )
        for ((gate, ready) in gates) assertEquals(gate, ready, zones.allows(JSONObject(gate)))
    }
}
