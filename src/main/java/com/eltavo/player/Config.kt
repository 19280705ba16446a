/*
 * The player's settings, kept in SharedPreferences: the CMS server's URL and this device's id.
 */
package com.eltavo.player

import android.content.Context

class Config(context: Context) {

    private val prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE)

    /** The CMS server's URL, without a trailing slash; empty when none is set. */
    var serverUrl: String
        get() = prefs.getString(SERVER_URL, "") ?: ""
        set(value) = prefs.edit().putString(SERVER_URL, value.trimEnd('/')).apply()

    var deviceId: String
        get() = prefs.getString(DEVICE_ID, "") ?: ""
        set(value) = prefs.edit().putString(DEVICE_ID, value).apply()

    companion object {
        /** Also the names of the launch intent's extras that set them. */
        const val SERVER_URL = "server_url"
        const val DEVICE_ID = "device_id"
    }
}
