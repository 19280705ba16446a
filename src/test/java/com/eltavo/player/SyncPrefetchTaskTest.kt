/*
 * SyncPrefetchTask is invoked directly against a MainActivity launched without a server URL. Its
 * config is then pointed at CmsServer, so a prefetch happens only when a test calls it. The tests
 * check cache sweeps, acks for remote_url items, bundle fetches by rev, and pruning of pages and
 * bundles.
 */
package com.eltavo.player

import com.eltavo.player.data.SlidePageCache
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SyncPrefetchTaskTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: CmsServer
    private lateinit var app: ActivityController<MainActivity>
    private val host get() = app.get()
    /**
     * news carries a remote_url. menu(rev) is a bundle item, marked by its mime type, at the given
     * content_rev.
     */
    private val news = """{"content_id": "news", "filename": "news.html", "remote_url": "https://news.example/"}"""
    private fun menu(rev: Int) = """{"content_id": "menu", "filename": "menu.zip", "content_rev": $rev,
        "mime_type": "application/vnd.remotedisplay.bundle+zip"}"""

    @Before fun setUp() {
        server = CmsServer(sampleData(tmp.newFolder()))
        // Started without a server URL, the app doesn't sync by itself: the tests run each prefetch.
        app = launch(null)
        host.config.serverUrl = server.url
    }

    @After fun tearDown() {
        app.pause().stop().destroy()
        server.close()
    }

    /**
     * The same array is passed both as the assignments and as the sync data's "assignments".
     * contentChanged defaults to true.
     */
    private fun prefetch(vararg items: String, contentChanged: Boolean = true) {
        val assignments = JSONArray("[${items.joinToString(",")}]")
        SyncPrefetchTask(assignments, contentChanged, host, JSONObject().put("assignments", assignments)).invoke()
    }

    /**
     * "stale" is not assigned. It survives while the last sweep is recent and contentChanged is
     * false. It is removed once the last sweep is moved 31 minutes back, and also at once when
     * contentChanged is true.
     */
    @Test fun sweepsOnlyWhenContentChangedOrHalfAnHourPassed() {
        host.cache.put("stale", 1, tmp.newFile())
        host.lastCacheSweepMs = System.currentTimeMillis()
        prefetch(news, contentChanged = false)
        assertTrue(host.cache.isContentCached("stale", 1))
        host.lastCacheSweepMs -= 31 * 60_000L
        prefetch(news, contentChanged = false)
        assertNull(host.cache.getCachedFile("stale"))
        host.cache.put("stale", 1, tmp.newFile())
        prefetch(news, contentChanged = true)
        assertNull(host.cache.getCachedFile("stale"))
    }

    @Test fun acksRemoteUrlItemsWithoutDownloadingThem() {
        prefetch(news)
        server.assertCount(1, "ack from screen-1: news ready")
        assertEquals(0, server.count("news.html"))
    }

    /**
     * The trailing space in each count string keeps "rev=3 " from also matching a longer rev such
     * as rev=30.
     */
    @Test fun fetchesABundleOnlyWhenItIsNotCachedAtThatRev() {
        prefetch(menu(3))
        prefetch(menu(3))
        server.assertCount(1, "GET /api/content/menu/bundle?rev=3 ")
        prefetch(menu(4))
        server.assertCount(1, "GET /api/content/menu/bundle?rev=4 ")
        assertTrue(host.bundleCache.isCached("menu", 4))
    }

    /**
     * menu appears only in a campaign step, yet it is fetched once over two runs and stays cached.
     */
    @Test fun keepsABundleThatOnlyTheCampaignNames() {
        val assignments = JSONArray("[$news]")
        val data = JSONObject().put("assignments", assignments)
            .put("campaign", JSONObject("""{"steps": [{"type": "item", "item": ${menu(3)}}]}"""))
        repeat(2) { SyncPrefetchTask(assignments, true, host, data).invoke() }
        server.assertCount(1, "GET /api/content/menu/bundle?rev=3 ")
        assertTrue(host.bundleCache.isCached("menu", 3))
    }

    /**
     * An empty assignment list keeps the menu bundle and the clock page. A list holding only news
     * removes both.
     */
    @Test fun anEmptyPlaylistPrunesNoPagesOrBundles() {
        val page = SlidePageCache.Key("clock", 2, false)
        prefetch(menu(3))
        assertTrue(host.slidePages.fetch(server.url, "screen-1", page))
        prefetch()
        assertTrue(host.bundleCache.isCached("menu", 3))
        assertNotNull(host.slidePages.pageFile(page))
        prefetch(news)
        assertNull(host.bundleCache.indexFile("menu"))
        assertNull(host.slidePages.pageFile(page))
    }
}
