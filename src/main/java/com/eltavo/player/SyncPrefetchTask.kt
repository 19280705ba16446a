/*
 * After a sync, this brings local caches in line with the new assignments and restarts playback.
 * First it runs a throttled cache sweep. It then builds one media list from the assignments plus
 * any campaign items and uses that list to start slide-media downloads, stage offline widget
 * pages, download plain content and bundles, and fetch the default content. Next it prunes bundles
 * that neither an assignment nor a campaign item references. Last, it posts the playlist start to
 * the UI thread. The state it shares lives on the host: the sweep timestamp, the download
 * coordinator and the page and bundle caches.
 */
package com.eltavo.player

import android.util.Log
import com.eltavo.player.data.CacheJanitor
import com.eltavo.player.data.SlideMedia
import com.eltavo.player.data.SlidePageCache
import com.eltavo.player.player.Campaign
import com.eltavo.player.player.OfflineGate
import com.eltavo.player.player.OfflinePlan
import org.json.JSONArray
import org.json.JSONObject

/**
 * Log lines from this task appear under the same tag as the activity.
 */
private const val TAG = "MainActivity"

/** Content/bundle prefetch and playlist restart after a sync. */
internal class SyncPrefetchTask(
    private val assignments: JSONArray,
    private val contentChanged: Boolean,
    private val host: MainActivity,
    private val data: JSONObject,
) : () -> Unit {

    override fun invoke() {
        // Remove media no longer referenced by the playlist, throttled to once per 30 minutes
        // unless the content changed.
        if (assignments.length() > 0 &&
            (contentChanged || System.currentTimeMillis() - host.lastCacheSweepMs > 30L * 60 * 1000)
        ) {
            // The timestamp is stored before the sweep, so a sweep that throws still waits out the
            // full 1,800,000 ms unless the content changes.
            host.lastCacheSweepMs = System.currentTimeMillis()
            try {
                // This is a mutable copy, so the current item and the offline-plan IDs can be
                // added to it.
                val referenced = CacheJanitor.referencedIds(data).toMutableSet()
                // Also keep the currently showing item and the offline plan's dependencies.
                host.playlistController.currentContentId?.takeIf { it.isNotEmpty() }?.let(referenced::add)
                host.offlinePlanJson?.let { plan ->
                    for (e in OfflinePlan.dependencies(plan)) {
                        // The isNull check keeps a JSON null from being read by optString as the
                        // literal text "null" and kept in the cache.
                        if (!e.isNull("content_id")) {
                            e.optString("content_id", "").takeIf { it.isNotEmpty() }?.let(referenced::add)
                        }
                    }
                }
                val sweep = host.cacheJanitor.sweep(referenced)
                // The coordinator drops its record of each ID whose files the sweep deleted.
                for (id in sweep.deletedIds) host.downloadCoordinator.forget(id)
            } catch (e: Exception) {
                Log.w(TAG, "cache sweep failed: ${e.message}")
            }
        }

        // Collect the assignments plus any campaign items for prefetching.
        val mediaItems = JSONArray().apply {
            // Assignments come first and campaign items are appended after them. If the campaign
            // fails to parse, the list holds only the assignments.
            for (i in 0 until assignments.length()) put(assignments.getJSONObject(i))
            try {
                for (item in Campaign.items(Campaign.parse(data))) put(item)
            } catch (_: Exception) {}
        }

        try {
            // When contentChanged is true, every slide-media entry has its backoff reset, not only
            // the entries that changed.
            for (entry in SlideMedia.indexItems(mediaItems)) {
                // Changed media gets a fresh retry.
                if (contentChanged) host.downloadCoordinator.resetBackoff(entry.contentId)
                host.downloadCoordinator.ensure(entry.contentId, entry.filepath, entry.rev)
                entry.poster?.let { host.requestVideoPoster(entry.contentId, it) }
            }
        } catch (e: Exception) {
            Log.w(TAG, "slide media: ${e.message}")
        }

        // Stage the pages of widgets that can be held offline, pruning stale ones.
        try {
            // The set removes duplicate widget/rev/background keys while keeping their first-seen
            // order.
            val keys = LinkedHashSet<SlidePageCache.Key>()
            for (i in 0 until mediaItems.length()) {
                val item = mediaItems.optJSONObject(i) ?: continue
                if (!OfflineGate.holdsPage(item.optString("widget_type", ""),
                        item.optBoolean("widget_offline", false))) continue
                if (item.isNull("widget_id")) continue
                val widgetId = item.optString("widget_id", "")
                if (!SlidePageCache.safeId(widgetId)) continue
                // The background flag is true only when transparent_bg is exactly 1, and a missing
                // revision counts as 0.
                keys.add(SlidePageCache.Key(
                    widgetId,
                    item.optLong("widget_rev", 0L),
                    item.optInt("transparent_bg", 0) == 1))
            }
            // Pruning is skipped when there are no assignments, so an empty playlist leaves the
            // staged pages in place.
            if (assignments.length() > 0) host.slidePages.prune(keys)
            // Both values are read once, before any task is queued, so every queued fetch uses the
            // same server and device.
            val serverUrl = host.config.serverUrl
            val deviceId = host.config.deviceId
            for (key in keys) {
                host.slidePageExecutor.execute {
                    // The fetch runs on slidePageExecutor, not on this thread, and a false result
                    // is only logged.
                    if (!host.slidePages.fetch(serverUrl, deviceId, key)) {
                        Log.w(TAG, "slide page ${key.widgetId} rev ${key.rev}: not cached yet")
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "slide pages: ${e.message}")
        }

        // This pass handles plain content only. Widget items were already handled above and are
        // skipped.
        for (i in 0 until mediaItems.length()) {
            val item = mediaItems.getJSONObject(i)
            val widgetId = if (item.isNull("widget_id")) "" else item.optString("widget_id", "")
            if (widgetId.isNotEmpty()) continue
            val contentId = if (item.isNull("content_id")) "" else item.optString("content_id", "")
            if (contentId.isEmpty()) continue
            val filename = item.optString("filename", "content")
            val revision = item.optLong("content_rev", 0L)
            // The isNull guard stops a JSON null from becoming the URL "null". An item with a
            // non-empty remote URL gets a "ready" acknowledgment and no download.
            val remoteUrl = if (item.isNull("remote_url")) null else item.optString("remote_url", null)
            if (!remoteUrl.isNullOrEmpty()) {
                // Remote-URL items are not downloaded; acknowledge them as ready.
                host.ackContentOnce(contentId, "ready")
                continue
            }

            // Changed content gets a fresh retry.
            if (contentChanged) host.downloadCoordinator.resetBackoff(contentId)
            // If the item has no filename, it falls back to "content", and a missing revision is
            // 0.
            host.downloadCoordinator.ensure(contentId, filename, revision)
            // Image slides with a pre-encoded video variant fetch that variant too.
            val mediaType = item.optString("mime_type", "")
            val variantRev = item.optLong("image_as_video_revision", 0L)
            // An item with image_as_video_revision 3 and mime_type "image/png" requests the
            // variant. A revision of 0, or a type such as "video/mp4", does not.
            if (variantRev > 0 && mediaType.startsWith("image/")) host.requestImageAsVideoVariant(contentId, variantRev)
            // A bundle is fetched only when the cache lacks this content at this exact revision.
            if (mediaType == "application/vnd.remotedisplay.bundle+zip" && !host.bundleCache.isCached(contentId, revision)) {
                host.bundleCache.fetch(host.config.serverUrl, contentId, revision)
            }
        }

        // Prefetch the default content too.
        try {
            // This is null when default_content is missing or its content_id is JSON null.
            val defaultContentId = data.optJSONObject("default_content")
                ?.takeIf { !it.isNull("content_id") }
                ?.optString("content_id", "")
            // Skip network assets: only local files belong in the download cache.
            val defaultUrl = data.optJSONObject("default_content")
                ?.takeIf { !it.isNull("remote_url") }
                ?.optString("remote_url", null)
            // An empty remote_url counts as no URL, so that content still gets downloaded.
            if (defaultContentId != null && defaultContentId.isNotEmpty() &&
                (defaultUrl == null || defaultUrl.isEmpty())) {
                // default_content must be present here, because defaultContentId was read from it.
                // If it has no filename, it falls back to "default".
                host.downloadCoordinator.ensure(defaultContentId,
                    data.optJSONObject("default_content")!!.optString("filename", "default"),
                    data.optJSONObject("default_content")!!.optLong("content_rev", 0L))
            }
        } catch (_: Exception) {}

        try {
            // Keep only bundles referenced by a current assignment or campaign item.
            val referenced = LinkedHashSet<String>()
            for (i in 0 until mediaItems.length()) {
                val a = mediaItems.getJSONObject(i)
                if (!a.isNull("content_id")) referenced.add(a.optString("content_id", ""))
            }
            // When nothing is referenced, pruning is skipped, so an empty playlist leaves every
            // bundle cached.
            if (referenced.isNotEmpty()) host.bundleCache.pruneToPlaylist(referenced)
        } catch (_: Exception) {}

        // Start the PlaylistController on the UI thread unless the zone manager or wall
        // renderer is in charge.
        host.handler.post {
            // The `!= true` test treats a null zone manager or wall renderer as not in charge.
            if (host.zoneManager?.hasZones() != true && host.wallZones?.isActive != true) {
                host.playlistController.startIfNeeded()
            }
        }
    }
}
