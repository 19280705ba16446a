/*
 * DownloadCoordinator runs with an Executor that runs each task on the calling thread, so every
 * ensure has finished before it returns. It downloads from a server whose data folder starts
 * empty.
 */
package com.eltavo.player.data

import com.eltavo.player.CmsServer
import java.io.File
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadCoordinatorTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun backsOffAfterAFailureAndForgets() {
        val data = tmp.newFolder()
        CmsServer(data).use { server ->
            val cache = ContentCache(tmp.newFolder())
            val acks = mutableListOf<String>()
            val downloads = DownloadCoordinator(cache, { server.url }, { id, status -> acks += "$id $status" }, Executor { it.run() })
            val get = "GET /uploads/content/x.bin "

            // The file is missing, so the first request gets a 404. The second ensure, made after
            // the file exists, sends nothing because of the backoff: the count stays at 1.
            downloads.ensure("x", "x.bin", 1)
            server.assertCount(1, "${get}404")
            File(data, "content").mkdirs()
            File(data, "content/x.bin").writeText("x")
            downloads.ensure("x", "x.bin", 1)
            server.assertCount(1, get)

            // After resetBackoff one ensure downloads and acks. The next one finds x cached at rev
            // 1 and requests nothing, so the total is 2.
            downloads.resetBackoff("x")
            downloads.ensure("x", "x.bin", 1)
            downloads.ensure("x", "x.bin", 1)
            server.assertCount(2, get)
            assertTrue(cache.isContentCached("x", 1))
            assertEquals(listOf("x ready"), acks)

            // After forget, ensure acks again without a request (the count is still 2 before rev
            // 2). Only rev 2 downloads again.
            downloads.forget("x")
            downloads.ensure("x", "x.bin", 1)
            assertEquals(listOf("x ready", "x ready"), acks)
            downloads.ensure("x", "x.bin", 2)
            server.assertCount(3, get)
        }
    }
}
