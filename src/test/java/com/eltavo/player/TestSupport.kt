/*
 * What the tests share: the stand-in CMS server on a free loopback port, a copy of its sample data
 * to edit, the app started as its launcher starts it, and waiting on the main looper.
 */
package com.eltavo.player

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import java.io.Closeable
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

val PROJECT_ROOT = File(System.getProperty("project.root", "."))

/** stubs/cms.py serving [data]; [lines] is what it printed (requests and acks). */
class CmsServer(data: File, echo: Boolean = false) : Closeable {
    private val process = ProcessBuilder(
        "python3", "-u", File(PROJECT_ROOT, "stubs/cms.py").path, "--port", "0", data.path,
    ).redirectErrorStream(true).start()
    val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val url: String

    init {
        val ready = CompletableFuture<String>()
        thread(isDaemon = true) {
            process.inputStream.bufferedReader().forEachLine { line ->
                if (echo) println("cms: $line")
                lines += line
                Regex("http://127\\.0\\.0\\.1:\\d+").find(line)?.let { ready.complete(it.value) }
            }
        }
        url = ready.get(20, TimeUnit.SECONDS)
    }

    fun count(text: String): Int = synchronized(lines) { lines.count { text in it } }

    /** Asserts that [text] was printed [times] times, giving the printing a moment. */
    fun assertCount(times: Int, text: String) {
        val end = System.currentTimeMillis() + 5_000
        while (count(text) != times && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(text, times, count(text))
    }

    override fun close() {
        process.destroy()
    }
}

/** A copy of the sample data in [dir], its sync.json changed by [edit]. */
fun sampleData(dir: File, edit: (JSONObject) -> Unit = {}): File {
    File(PROJECT_ROOT, "stubs/cms").copyRecursively(dir, overwrite = true)
    val sync = File(dir, "sync.json")
    sync.writeText(JSONObject(sync.readText()).also(edit).toString())
    return dir
}

/** Starts MainActivity as its launch intent does. */
fun launch(serverUrl: String?, deviceId: String = "screen-1"): ActivityController<MainActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        .putExtra(Config.DEVICE_ID, deviceId)
    serverUrl?.let { intent.putExtra(Config.SERVER_URL, it) }
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** Runs the main looper until [done] holds, while the app's own threads work. */
fun idleUntil(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    fail("timed out waiting for $what")
}

/** Runs the main looper [ms] of its time ahead. */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** A WebView's request for [url]. */
fun request(url: String, headers: Map<String, String> = emptyMap(), method: String = "GET") = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = method
    override fun getRequestHeaders() = headers
}
