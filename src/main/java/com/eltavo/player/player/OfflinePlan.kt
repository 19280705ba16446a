/*
 * Reads the server's offline plan: the content that must stay cached for offline play.
 */
package com.eltavo.player.player

import org.json.JSONObject

object OfflinePlan {
    /** The plan's `dependencies` objects; entries that are not objects are skipped. */
    fun dependencies(plan: JSONObject): List<JSONObject> {
        val array = plan.optJSONArray("dependencies") ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }
}
