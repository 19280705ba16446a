/*
 * Bundles: zips with an index.html that a WebView shows. Each is unpacked into its own folder
 * under the app's files dir, with the revision it was fetched at.
 */
package com.eltavo.player.data

import android.util.Log
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

class BundleCache(filesDir: File) {

    private val root = File(filesDir, "bundles")

    private fun dirOf(id: String): File? = if (SlidePageCache.safeId(id)) File(root, id) else null

    /** True when bundle [id] is unpacked at exactly [rev]. */
    fun isCached(id: String, rev: Long): Boolean {
        val dir = dirOf(id) ?: return false
        return File(dir, INDEX).isFile && File(dir, REV).takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull() == rev
    }

    /** The unpacked index.html of bundle [id], or null. */
    fun indexFile(id: String): File? = dirOf(id)?.let { File(it, INDEX) }?.takeIf { it.isFile }

    /** Downloads bundle [id] at [rev] and unpacks it in place of the old one; false on failure. */
    fun fetch(serverUrl: String, id: String, rev: Long): Boolean {
        val dir = dirOf(id) ?: return false
        root.mkdirs()
        val zip = File.createTempFile("bundle", ".zip", root)
        // A leading dot can't start a safe id, so the staging folder never stands for a bundle.
        val staging = File(root, ".$id")
        try {
            if (download("$serverUrl/api/content/$id/bundle?rev=$rev", zip) == null) {
                Log.w(TAG, "bundle $id rev $rev: download failed")
                return false
            }
            staging.deleteRecursively()
            unzip(zip, staging)
            File(staging, REV).writeText(rev.toString())
            dir.deleteRecursively()
            if (!staging.renameTo(dir)) return false
            Log.i(TAG, "bundle $id rev $rev unpacked")
            return true
        } catch (e: IOException) {
            Log.w(TAG, "bundle $id rev $rev: ${e.message}")
            return false
        } finally {
            zip.delete()
            staging.deleteRecursively()
        }
    }

    /** Deletes every bundle whose id is not in [ids]. */
    fun pruneToPlaylist(ids: Set<String>) {
        root.listFiles()?.filter { it.isDirectory && it.name !in ids }?.forEach { it.deleteRecursively() }
    }

    private fun unzip(zip: File, dest: File) {
        val base = dest.canonicalPath + File.separator
        ZipInputStream(zip.inputStream()).use { zin ->
            for (entry in generateSequence { zin.nextEntry }) {
                val file = File(dest, entry.name)
                // An entry that would land outside the bundle's folder is skipped.
                if (!file.canonicalPath.startsWith(base)) continue
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile?.mkdirs()
                    file.outputStream().use { zin.copyTo(it) }
                }
            }
        }
    }

    private companion object {
        const val TAG = "BundleCache"
        const val INDEX = "index.html"
        const val REV = ".rev"
    }
}
