/*
 * The player's jobs, each through the app as MainActivity joins it, against the stand-in server.
 */
package com.eltavo.player

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.VideoView
import com.eltavo.player.data.SlidePageCache
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * Each test copies the sample data, optionally edits its sync.json, starts a CmsServer on that
 * copy and launches MainActivity at it. It then runs the main looper and checks the app's caches,
 * its views and the lines the server printed.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each test's copy of the sample data is made in a folder under this rule, which is deleted
     * after the test.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Only start assigns this, so tearDown checks isInitialized for tests that never start a
     * server.
     */
    private lateinit var server: CmsServer
    /**
     * Null until a test launches the app; tearDown takes down only an activity that was launched.
     */
    private var app: ActivityController<MainActivity>? = null
    /**
     * Widget "clock" at rev 2 with transparent_bg off, the same page as the render URL the player
     * loads: rev=2&transparent_bg=0.
     */
    private val page = SlidePageCache.Key("clock", 2, false)

    /**
     * The activity is taken down before the server process is destroyed.
     */
    @After fun tearDown() {
        app?.pause()?.stop()?.destroy()
        if (::server.isInitialized) server.close()
    }

    /**
     * [edit] runs on sync.json before the server starts, so the first sync already returns the
     * edited data.
     */
    private fun start(edit: (JSONObject) -> Unit = {}): MainActivity {
        server = CmsServer(sampleData(tmp.newFolder(), edit))
        return launch(server.url).also { app = it }.get()
    }

    /**
     * stage is the first view the app put in the content view; shown is the view inside the
     * stage's first child frame.
     */
    private val MainActivity.stage get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private val MainActivity.shown: View? get() = (stage.getChildAt(0) as ViewGroup).getChildAt(0)

    @Test fun startsAndSyncsWithItsServerAndDevice() {
        val host = start()
        // Exactly one sync request, answered 200, for the device id that launch passes.
        idleUntil("the sync") { server.count("GET /api/devices/screen-1/sync 200") == 1 }
        assertEquals(server.url, host.config.serverUrl)
        // The manifest that the build packages is the one Robolectric runs.
        assertEquals("com.eltavo.player", host.packageName)
        assertEquals(34, host.applicationInfo.targetSdkVersion)
        assertEquals("screen-1", host.config.deviceId)
    }

    /**
     * 61 s of looper time is more than a minute, long enough for a timed sync to have run if one
     * were scheduled.
     */
    @Test fun withoutServerUrlItLogsAndDoesNotSync() {
        app = launch(null)
        idleFor(61_000)
        val logs = ShadowLog.getLogsForTag("MainActivity").map { it.msg }
        assertTrue(logs.contains("no server URL set: not syncing"))
        assertTrue(logs.none { it.startsWith("synced") })
    }

    /**
     * Waits until every kind of cache is filled: content, video poster, variant, widget page, font
     * and bundle.
     */
    @Test fun prefetchFillsEveryCacheAndAcks() {
        val host = start()
        idleUntil("the caches and acks") {
            listOf("sky", "clip", "loop", "banner", "fallback").all { host.cache.isContentCached(it, 1) } &&
                host.cache.getCachedVideoPoster("loop", 1) != null &&
                host.cache.variantFile("banner", 1)!!.isFile &&
                host.slidePages.pageFile(page) != null &&
                host.slidePages.fontFile("DejaVuSansMono-Oblique.ttf") != null &&
                host.bundleCache.isCached("menu", 3) &&
                server.count("ack from screen-1: news ready") == 1 &&
                server.count("ack from screen-1: sky ready") == 1
        }
        assertTrue(host.slidePages.cspFor(page)!!.contains("default-src"))
        assertEquals("<!doctype html>", host.bundleCache.indexFile("menu")!!.readLines().first())
        // news has a remote_url, so it is acked but its file is never requested.
        assertEquals(0, server.count("/uploads/content/news"))
    }

    /**
     * Without a campaign the playlist advances every 5 s. The six samples wrap back to sky, so it
     * has five items. The last idleFor leaves clip on screen, which plays in a VideoView.
     */
    @Test fun playsThePlaylistInTurnWithoutACampaign() {
        val host = start { it.remove("campaign") }
        idleUntil("the playlist") { host.playlistController.currentContentId != null && host.cache.isContentCached("clip", 1) }
        val order = (1..6).map { host.playlistController.currentContentId.also { idleFor(5_000) } }
        assertEquals(listOf("sky", "clip", "clock-slide", "menu", "news", "sky"), order)
        assertTrue(host.shown is VideoView)
    }

    @Test fun playsTheDefaultContentWithoutAssignments() {
        // With no campaign and an empty assignment list, the default content "fallback" plays.
        val host = start { it.remove("campaign"); it.put("assignments", JSONArray()) }
        idleUntil("the default content") { host.playlistController.currentContentId == "fallback" }
    }

    @Test fun playsTheCampaignStepsInTurn() {
        val host = start()
        val player = host.wallZones!!
        idleUntil("the campaign's content") {
            player.isActive && host.cache.isContentCached("sky", 1) && host.cache.variantFile("banner", 1)!!.isFile
        }
        // Until its content is cached no step is allowed; the player looks again every 30 s.
        for (i in 0 until 130) if (player.currentIndex != 0 || host.stage.childCount != 3) idleFor(250)
        val (left, right) = listOf(1, 2).map { host.stage.getChildAt(it) }
        // The right zone's left edge equals its own width, so the two zones sit side by side and
        // split the stage width.
        assertEquals(right.layoutParams.width, (right.layoutParams as ViewGroup.MarginLayoutParams).leftMargin)
        assertTrue((left as ViewGroup).getChildAt(0) is ImageView)
        assertTrue((right as ViewGroup).getChildAt(0) is WebView)
        // While a campaign step is on stage, the playlist controller shows nothing.
        assertTrue(host.playlistController.currentContentId == null)

        // Each wait is a little over a whole number of seconds, which absorbs up to 250 ms of
        // overshoot from the polling loop above.
        idleFor(6_300)
        assertEquals(1, player.currentIndex)
        assertEquals(2, host.stage.childCount)
        assertTrue((host.stage.getChildAt(1) as ViewGroup).getChildAt(0) is VideoView)
        idleFor(4_300)
        assertEquals(0, player.currentIndex)
    }

    @Test fun slideWebViewIsAnsweredFromTheCaches() {
        val host = start { it.remove("campaign") }
        idleUntil("the widget's page, font, media and poster") {
            host.playlistController.currentContentId != null && host.slidePages.fontFile("DejaVuSansMono-Oblique.ttf") != null &&
                host.cache.isContentCached("loop", 1) && host.cache.getCachedVideoPoster("loop", 1) != null
        }
        // The widget plays third; each advance is timed from the one before.
        idleFor(5_000)
        idleFor(5_000)
        val web = host.shown as WebView
        val url = shadowOf(web).lastLoadedUrl
        assertEquals("${server.url}/api/widgets/clock/render?rev=2&transparent_bg=0&device_id=screen-1", url)
        val client = shadowOf(web).webViewClient
        // Relative paths get the server URL prepended; absolute ones, such as the render URL, are
        // passed as they are.
        fun answer(path: String, headers: Map<String, String> = emptyMap()) =
            client.shouldInterceptRequest(web, request(if (path.startsWith("http")) path else server.url + path, headers))

        val pageAnswer = answer(url)!!
        assertEquals("text/html", pageAnswer.mimeType)
        assertNotNull(pageAnswer.responseHeaders["Content-Security-Policy"])
        assertEquals("font/ttf", answer("/fonts/DejaVuSansMono-Oblique.ttf")!!.mimeType)
        // A Range of bytes=6- gets a 206 whose body is the sample file from its seventh byte on.
        val video = answer("/uploads/content/loop.mp4", mapOf("Range" to "bytes=6-"))!!
        assertEquals(206, video.statusCode)
        assertEquals(File(PROJECT_ROOT, "stubs/cms/content/loop.mp4").readText().substring(6), video.data.reader().readText())
        // The PNG poster is answered from the cache as image/jpeg, the scaled poster.
        assertEquals("image/jpeg", answer("/uploads/content/loop-poster.png")!!.mimeType)
        // sky.png is not widget media, so null leaves that request to the network.
        assertNull(answer("/uploads/content/sky.png"))
    }
}
