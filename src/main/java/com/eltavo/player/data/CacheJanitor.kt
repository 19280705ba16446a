/*
 * Deletes cached content that the current sync no longer references.
 */
package com.eltavo.player.data

import android.util.Log
import com.eltavo.player.player.Campaign
import org.json.JSONObject

class CacheJanitor(private val cache: ContentCache) {

    /** What a sweep deleted. */
    data class Result(val deletedIds: List<String>)

    /** Deletes every cached content id (with its posters and variants) not in [referenced]. */
    fun sweep(referenced: Set<String>): Result {
        val deleted = cache.ids().filter { it !in referenced }
        deleted.forEach(cache::delete)
        if (deleted.isNotEmpty()) Log.i(TAG, "swept ${deleted.size} unreferenced item(s): $deleted")
        return Result(deleted)
    }

    companion object {
        private const val TAG = "CacheJanitor"

        /**
         * Every content_id the sync JSON references: the assignments, the campaign's items, the
         * default content, and the widget_media of each of them.
         */
        fun referencedIds(data: JSONObject): Set<String> {
            val items = ArrayList<JSONObject>()
            data.optJSONArray("assignments")?.let { a ->
                for (i in 0 until a.length()) a.optJSONObject(i)?.let(items::add)
            }
            items += Campaign.items(Campaign.parse(data))
            data.optJSONObject("default_content")?.let(items::add)
            val ids = LinkedHashSet<String>()
            for (item in items) {
                SlideMedia.str(item, "content_id")?.let(ids::add)
                item.optJSONArray("widget_media")?.let { media ->
                    for (i in 0 until media.length()) media.optJSONObject(i)?.let { SlideMedia.str(it, "content_id") }?.let(ids::add)
                }
            }
            return ids
        }
    }
}
