/*
 * Tests SlidePageCache's URL readers, renderKeyOf and fontPathOf, which accept only requests on
 * the given server origin. They also test prune, which drops cached pages outside a given set
 * together with their CSP.
 */
package com.eltavo.player.data

import com.eltavo.player.CmsServer
import com.eltavo.player.data.SlidePageCache.Key
import com.eltavo.player.sampleData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SlidePageCacheTest {
    @get:Rule val tmp = TemporaryFolder()
    private val s = "http://cms.local:8080"

    @Test fun renderKeyOfReadsOnlyTheServersRenderRequests() {
        // rev and transparent_bg come from the query; without them the key has rev 0 and false. A
        // null method is accepted.
        assertEquals(Key("w1", 7, true), SlidePageCache.renderKeyOf(s, "$s/api/widgets/w1/render?rev=7&transparent_bg=1&device_id=d", "GET"))
        assertEquals(Key("w1", 0, false), SlidePageCache.renderKeyOf(s, "$s/api/widgets/w1/render", null))
        // Another host, a widget id starting with a dot, or a path other than render gives null.
        for (url in listOf("http://other:8080/api/widgets/w1/render?rev=7", "$s/api/widgets/.w1/render", "$s/api/widgets/w1/preview")) {
            assertNull(url, SlidePageCache.renderKeyOf(s, url, "GET"))
        }
        assertNull(SlidePageCache.renderKeyOf(s, "$s/api/widgets/w1/render?rev=7", "POST"))
    }

    @Test fun fontPathOfKeepsToTheFontsFolder() {
        // The query is dropped and subfolders are kept. A ".." path, a path outside /fonts/ and a
        // scheme that differs from the origin are all refused.
        assertEquals("brand/a.woff2", SlidePageCache.fontPathOf(s, "$s/fonts/brand/a.woff2?v=1", "GET"))
        assertNull(SlidePageCache.fontPathOf(s, "$s/fonts/../secret", "GET"))
        assertNull(SlidePageCache.fontPathOf(s, "$s/static/a.woff2", "GET"))
        assertNull(SlidePageCache.fontPathOf("https://cms.local", "http://cms.local/fonts/a.woff2", "GET"))
    }

    @Test fun pruneKeepsOnlyTheGivenPages() {
        CmsServer(sampleData(tmp.newFolder())).use { server ->
            val pages = SlidePageCache(tmp.newFolder())
            // Two pages of the same widget that differ in rev and transparency.
            val (kept, dropped) = listOf(Key("clock", 2, false), Key("clock", 3, true))
            assertTrue(pages.fetch(server.url, "d", kept) && pages.fetch(server.url, "d", dropped))
            pages.prune(setOf(kept))
            assertNotNull(pages.pageFile(kept))
            assertNotNull(pages.cspFor(kept))
            assertNull(pages.pageFile(dropped))
            assertNull(pages.cspFor(dropped))
        }
    }
}
