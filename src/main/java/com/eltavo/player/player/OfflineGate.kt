/*
 * Decides which items have a page that is staged for offline play.
 */
package com.eltavo.player.player

object OfflineGate {
    /** True for a widget item (its type is not empty) that the server flags widget_offline. */
    fun holdsPage(widgetType: String, widgetOffline: Boolean): Boolean = widgetType.isNotEmpty() && widgetOffline
}
