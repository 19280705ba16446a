/*
 * The start command's host, not a test (the default test run leaves it out, see pom.xml): starts
 * the stand-in CMS server on a free loopback port, launches MainActivity under Robolectric with
 * server_url and device_id pointing at it, runs the app for player.seconds while printing its log
 * and the stand-in's output, then stops both.
 */
package com.eltavo.player

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PlayerLauncher {
    @Test fun run() {
        ShadowLog.stream = System.out
        val seconds = System.getProperty("player.seconds", "45").toLong()
        CmsServer(File(PROJECT_ROOT, "stubs/cms"), echo = true).use { server ->
            val app = launch(server.url)
            // The main looper's clock keeps pace with the wall clock.
            repeat((seconds * 10).toInt()) {
                Thread.sleep(100)
                idleFor(100)
            }
            app.pause().stop().destroy()
        }
    }
}
