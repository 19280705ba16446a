/*
 * The local store of downloaded content: one folder per content id under the app's files dir,
 * holding the file, the revision it was stored at, and the video posters and image-as-video
 * variants of that content, each under its own revision.
 */
package com.eltavo.player.data

import java.io.File

class ContentCache(filesDir: File) {

    private val root = File(filesDir, "content")

    /** The folder of one content id, or null for an id that is not safe as a file name. */
    private fun dirOf(id: String): File? = if (SlidePageCache.safeId(id)) File(root, id) else null

    private fun revOf(dir: File): Long? = File(dir, REV).takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull()

    /** True when the content is stored at exactly [rev]. */
    fun isContentCached(id: String, rev: Long): Boolean {
        val dir = dirOf(id) ?: return false
        return File(dir, FILE).isFile && revOf(dir) == rev
    }

    /** The stored file of [id], whatever its revision, or null. */
    fun getCachedFile(id: String): File? = dirOf(id)?.let { File(it, FILE) }?.takeIf { it.isFile }

    /** The stored poster of video [id] at poster revision [rev], or null. */
    fun getCachedVideoPoster(id: String, rev: Long): File? = posterFile(id, rev)?.takeIf { it.isFile }

    /** Where the poster of [id] at poster revision [rev] is stored. */
    fun posterFile(id: String, rev: Long): File? = dirOf(id)?.let { File(it, "poster-$rev.jpg") }

    /** Where the video variant of image [id] at variant revision [rev] is stored. */
    fun variantFile(id: String, rev: Long): File? = dirOf(id)?.let { File(it, "video-$rev") }

    /** A new file to download into, on the same file system as the store. */
    fun tempFile(): File {
        root.mkdirs()
        return File.createTempFile("download", ".part", root)
    }

    /** Moves [src] in as the file of [id] at [rev]. */
    fun put(id: String, rev: Long, src: File): Boolean {
        val dir = dirOf(id) ?: return false
        dir.mkdirs()
        val file = File(dir, FILE)
        file.delete()
        if (!src.renameTo(file)) return false
        File(dir, REV).writeText(rev.toString())
        return true
    }

    /** Every content id that has a folder in the store. */
    fun ids(): List<String> = root.listFiles()?.filter { it.isDirectory }?.map { it.name } ?: emptyList()

    /** Deletes [id] with its posters and variants. */
    fun delete(id: String) {
        dirOf(id)?.deleteRecursively()
    }

    private companion object {
        const val FILE = "file"
        const val REV = "rev"
    }
}
