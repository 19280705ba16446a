/*
 * The player's start. Its stage, a full-screen FrameLayout, is where everything plays: the
 * playlist of assignments, or a campaign's steps laid out in zones. It syncs with the CMS server
 * now and every minute, applies the campaign it gets, and runs SyncPrefetchTask to fill the caches
 * off the UI thread. Every slide WebView's requests are answered through one SlideMediaResponder.
 */
package com.eltavo.player

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView
import com.eltavo.player.data.BundleCache
import com.eltavo.player.data.CacheJanitor
import com.eltavo.player.data.ContentCache
import com.eltavo.player.data.DownloadCoordinator
import com.eltavo.player.data.SlideMedia
import com.eltavo.player.data.SlidePageCache
import com.eltavo.player.data.download
import com.eltavo.player.player.Campaign
import com.eltavo.player.player.CampaignPlayer
import com.eltavo.player.player.CampaignStep
import com.eltavo.player.player.PlaylistController
import com.eltavo.player.player.ZoneManager
import com.eltavo.player.util.SlideMediaResponder
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hosts the player's stage, syncs with the server every SYNC_MS, and builds the view for each item
 * that the playlist or the campaign shows.
 */
class MainActivity : Activity() {

    internal lateinit var config: Config
    internal lateinit var cache: ContentCache
    internal lateinit var downloadCoordinator: DownloadCoordinator
    internal lateinit var cacheJanitor: CacheJanitor
    internal lateinit var slidePages: SlidePageCache
    internal lateinit var bundleCache: BundleCache
    internal lateinit var slidePageExecutor: ExecutorService
    internal lateinit var handler: Handler
    /**
     * Nullable, and read by CampaignPlayer through the lambda { zoneManager }, so the player
     * always sees the current instance.
     */
    internal var zoneManager: ZoneManager? = null
    internal lateinit var playlistController: PlaylistController
    internal var wallZones: CampaignPlayer? = null

    /** When SyncPrefetchTask last swept the cache (ms). */
    @Volatile internal var lastCacheSweepMs = 0L
    @Volatile internal var offlinePlanJson: JSONObject? = null
    @Volatile private var defaultContent: JSONObject? = null
    /**
     * Each sync swaps in a whole new array rather than changing this one, so a reader holding the
     * old reference sees a consistent list.
     */
    @Volatile private var assignments = JSONArray()

    /** Campaign.signature of the last sync's assignments and campaign steps. */
    private var lastSignature: String? = null

    private lateinit var stage: FrameLayout
    private lateinit var responder: SlideMediaResponder
    private lateinit var syncExecutor: ExecutorService
    private lateinit var downloadExecutor: ExecutorService
    /**
     * Keys of the form "contentId:status" for acks that have succeeded or are under way;
     * concurrent because DownloadCoordinator calls ackContentOnce from its download threads.
     */
    private val acked = ConcurrentHashMap.newKeySet<String>()

    /**
     * Shared by every WebView from webView(), so each slide's requests pass through the one
     * responder; a null answer lets the WebView load the request itself.
     */
    private val webClient = object : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            responder.respond(request)
    }

    /**
     * Runs on the main looper and reschedules itself whether or not the sync succeeds, so a failed
     * or skipped sync is retried a minute later.
     */
    private val syncTick = object : Runnable {
        override fun run() {
            sync()
            handler.postDelayed(this, SYNC_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = Config(this)
        // Launch extras override the stored settings and are persisted through Config, so later
        // launches without extras keep them.
        intent?.getStringExtra(Config.SERVER_URL)?.let { config.serverUrl = it }
        intent?.getStringExtra(Config.DEVICE_ID)?.let { config.deviceId = it }

        stage = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        setContentView(stage)
        val playlistFrame = FrameLayout(this)
        // As the stage's first child, playlistFrame is drawn beneath any view added to the stage
        // later.
        stage.addView(playlistFrame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        cache = ContentCache(filesDir)
        downloadExecutor = Executors.newFixedThreadPool(2)
        // The server URL is passed as a lambda, so every download reads the current setting.
        downloadCoordinator = DownloadCoordinator(cache, { config.serverUrl }, ::ackContentOnce, downloadExecutor)
        cacheJanitor = CacheJanitor(cache)
        slidePages = SlidePageCache(filesDir)
        bundleCache = BundleCache(filesDir)
        slidePageExecutor = Executors.newSingleThreadExecutor()
        syncExecutor = Executors.newSingleThreadExecutor()
        handler = Handler(Looper.getMainLooper())
        responder = SlideMediaResponder(cache, { config.serverUrl }, slidePages)
        zoneManager = ZoneManager(stage, cache, ::viewFor)
        playlistController = PlaylistController(playlistFrame, ::playlistItems, ::viewFor)
        wallZones = CampaignPlayer(
            stage,
            { zoneManager },
            ::renderStep,
            onLayoutStart = { Log.i(TAG, "campaign step: layout ${it.layoutName.ifEmpty { it.layoutId }}") },
            onItemStart = { Log.i(TAG, "campaign step: item ${it.item.optString("content_id")}") },
            onNothingAllowed = ::showDefaultContent,
        )
        // Posted last, so the first sync runs only after every field above is set.
        handler.post(syncTick)
    }

    override fun onDestroy() {
        // The tick is removed first so no new sync is queued while the executors shut down;
        // shutdownNow drops queued tasks and interrupts running ones.
        handler.removeCallbacks(syncTick)
        wallZones?.stop()
        zoneManager?.clear()
        playlistController.stop()
        for (executor in listOf(syncExecutor, downloadExecutor, slidePageExecutor)) executor.shutdownNow()
        super.onDestroy()
    }

    /** GETs the sync JSON, applies it and runs SyncPrefetchTask, off the UI thread. */
    private fun sync() {
        val server = config.serverUrl
        // Without a URL this tick does nothing, but syncTick still schedules the next one.
        if (server.isEmpty()) {
            Log.w(TAG, "no server URL set: not syncing")
            return
        }
        syncExecutor.execute {
            try {
                val data = JSONObject(URL("$server/api/devices/${config.deviceId}/sync").readText())
                val list = data.optJSONArray("assignments") ?: JSONArray()
                val campaign = Campaign.parse(data)
                val steps = data.optJSONObject("campaign")?.optJSONArray("steps") ?: JSONArray()
                // Hashes the two-element array [assignments, steps]. On the first sync
                // lastSignature is null, so contentChanged is true.
                val signature = Campaign.signature(JSONArray().put(list).put(steps))
                val contentChanged = signature != lastSignature
                // Only the single sync thread touches lastSignature, so it needs no @Volatile.
                lastSignature = signature
                assignments = list
                offlinePlanJson = data.optJSONObject("offline_plan")
                defaultContent = data.optJSONObject("default_content")
                Log.i(TAG, "synced: ${list.length()} assignment(s), " +
                    (campaign?.let { "a campaign of ${it.steps.size} step(s)" } ?: "no campaign") +
                    if (contentChanged) ", content changed" else "")
                // View changes must happen on the main thread. Posting before the prefetch means a
                // slow prefetch never delays the switch.
                handler.post { applyCampaign(campaign) }
                // Runs on the sync thread, so the next sync queues behind it on the single-thread
                // executor.
                SyncPrefetchTask(list, contentChanged, this, data).invoke()
            } catch (e: Exception) {
                // A failure while fetching or parsing leaves the previous assignments and campaign
                // in place. A failure inside SyncPrefetchTask comes after the fields are already
                // set.
                Log.w(TAG, "sync failed: ${e.message}")
            }
        }
    }

    private fun applyCampaign(campaign: Campaign?) {
        if (campaign != null) {
            // The playlist and a campaign never play together: applying a campaign first empties
            // the playlist frame.
            playlistController.stop()
            wallZones?.apply(campaign)
        } else {
            wallZones?.stop()
            zoneManager?.clear()
            // A campaign stopped mid-fade would leave the stage faded out.
            stage.animate().cancel()
            stage.alpha = 1f
        }
    }

    /** The assignments, or the default content when there are none. */
    private fun playlistItems(): List<JSONObject> {
        // Takes one snapshot of the @Volatile reference, so the length and the items come from the
        // same array.
        val list = assignments
        // Empty when there is no default content either; PlaylistController then looks again after
        // its 10 s default.
        if (list.length() == 0) return listOfNotNull(defaultContent)
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }
    }

    private fun renderStep(step: CampaignStep) {
        when (step) {
            is CampaignStep.Layout -> zoneManager?.show(step.zones, step.assignments())
            is CampaignStep.Item -> showFullScreen(step.item)
        }
    }

    private fun showFullScreen(item: JSONObject) {
        // Round-trips the item through toString, so adding zone_id leaves the synced object
        // untouched.
        val placed = JSONObject(item.toString()).put("zone_id", Campaign.FULL_ZONE_ID)
        zoneManager?.show(Campaign.fullScreenZones(), JSONArray().put(placed))
    }

    private fun showDefaultContent() {
        Log.i(TAG, "no campaign step is ready: showing the default content")
        // With no default content, the zones are cleared and the stage stays black.
        defaultContent?.let(::showFullScreen) ?: zoneManager?.clear()
    }

    /** The view that shows [item]; an empty one when its content is not cached yet. */
    private fun viewFor(item: JSONObject): View {
        val contentId = SlideMedia.str(item, "content_id") ?: ""
        val mime = item.optString("mime_type", "")
        val widgetId = SlideMedia.str(item, "widget_id")
        val remoteUrl = SlideMedia.str(item, "remote_url")
        // Precedence is widget_id, then remote_url, then bundle, then video, then image. For
        // example, an item with both a widget_id and a video mime type gets a widget WebView.
        val view: View? = when {
            widgetId != null -> webView().apply {
                val transparent = item.optInt("transparent_bg", 0) == 1
                if (transparent) setBackgroundColor(Color.TRANSPARENT)
                // transparent_bg is part of the key, so transparent and opaque renders of one
                // widget revision are separate pages.
                val key = SlidePageCache.Key(widgetId, item.optLong("widget_rev", 0L), transparent)
                // SlidePageCache.renderKeyOf parses this same URL back into the key when the
                // request is intercepted.
                loadUrl(SlidePageCache.renderUrl(config.serverUrl, config.deviceId, key))
            }
            remoteUrl != null -> webView().apply { loadUrl(remoteUrl) }
            // If the bundle is not unpacked yet, the branch yields null and the item gets an empty
            // View.
            mime == BUNDLE_MIME -> bundleCache.indexFile(contentId)?.let { index ->
                webView().apply {
                    // Needed to load the file: URI of the unpacked index.html.
                    settings.allowFileAccess = true
                    loadUrl(Uri.fromFile(index).toString())
                }
            }
            // Plays whichever revision of the file is cached, not necessarily the latest.
            mime.startsWith("video/") -> cache.getCachedFile(contentId)?.let(::videoView)
            else -> cache.variantFile(contentId, item.optLong("image_as_video_revision", 0L))
                ?.takeIf { it.isFile }?.let(::videoView)
                ?: cache.getCachedFile(contentId)?.let { file ->
                    ImageView(this).apply {
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        // BitmapFactory.decodeFile returns null for an undecodable file, which
                        // leaves the ImageView blank.
                        setImageBitmap(BitmapFactory.decodeFile(file.path))
                    }
                }
        }
        return view ?: View(this)
    }

    private fun webView(): WebView = WebView(this).apply {
        settings.javaScriptEnabled = true
        // Lets slide media autoplay on a screen that no one touches.
        settings.mediaPlaybackRequiresUserGesture = false
        webViewClient = webClient
    }

    private fun videoView(file: File): VideoView = VideoView(this).apply {
        setVideoPath(file.path)
        start()
    }

    /** Downloads the poster of video [contentId] and stores it scaled to the screen. */
    internal fun requestVideoPoster(contentId: String, poster: SlideMedia.Poster) {
        if (cache.getCachedVideoPoster(contentId, poster.rev) != null) return
        val out = cache.posterFile(contentId, poster.rev) ?: return
        val tmp = cache.tempFile()
        try {
            val metrics = resources.displayMetrics
            // Passes the long side, then the short side, so a 1080x1920 portrait screen and a
            // 1920x1080 landscape screen both give (1920, 1080).
            val scale = PosterScaleFunction(
                maxOf(metrics.widthPixels, metrics.heightPixels),
                minOf(metrics.widthPixels, metrics.heightPixels),
            )
            val url = "${config.serverUrl}${SlideMedia.UPLOAD_PREFIX}${poster.filepath}"
            if (download(url, tmp) != null && scale(tmp, out)) {
                Log.i(TAG, "poster of $contentId rev ${poster.rev} stored")
            } else {
                // Removes any partly written poster, so a later call does not find it and skip.
                out.delete()
                Log.w(TAG, "poster of $contentId rev ${poster.rev}: failed")
            }
        } finally {
            tmp.delete()
        }
    }

    /** Downloads the video variant of image [contentId] at variant revision [rev]. */
    internal fun requestImageAsVideoVariant(contentId: String, rev: Long) {
        val out = cache.variantFile(contentId, rev) ?: return
        // The stored file is the done marker; download writes through a .part file, so out exists
        // only once it is complete.
        if (out.isFile) return
        if (download("${config.serverUrl}/api/content/$contentId/video?rev=$rev", out) != null) {
            Log.i(TAG, "video variant of $contentId rev $rev stored")
        } else {
            Log.w(TAG, "video variant of $contentId rev $rev: failed")
        }
    }

    /** POSTs {content_id, status} to the server once per id and status. */
    internal fun ackContentOnce(contentId: String, status: String) {
        val key = "$contentId:$status"
        // The key is claimed before the POST, so two concurrent calls for the same id and status
        // send only one.
        if (!acked.add(key)) return
        try {
            val conn = URL("${config.serverUrl}/api/devices/${config.deviceId}/ack").openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                val body = JSONObject().put("content_id", contentId).put("status", status).toString()
                conn.outputStream.use { it.write(body.toByteArray()) }
                // A non-200 answer is thrown as IOException so it takes the same retry path as a
                // network failure.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode}")
            } finally {
                conn.disconnect()
            }
            Log.i(TAG, "acked $contentId $status")
        } catch (e: IOException) {
            // Not acknowledged: a later call tries again.
            acked.remove(key)
            Log.w(TAG, "ack $contentId $status failed: ${e.message}")
        }
    }

    private companion object {
        const val TAG = "MainActivity"
        const val SYNC_MS = 60_000L
        /**
         * Compared exactly with the item's mime_type in viewFor.
         */
        const val BUNDLE_MIME = "application/vnd.remotedisplay.bundle+zip"
    }
}
