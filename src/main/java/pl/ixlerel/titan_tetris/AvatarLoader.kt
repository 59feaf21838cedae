/*
 * Loads avatar bitmaps by URL through three layers: an in-memory LRU cache, a disk cache of at
 * most 16 files under filesDir, and an HTTP download. load answers from memory on the caller's
 * thread and otherwise hands work to a three-thread pool. There, loadInBackground tries disk, then
 * network, stores each decoded bitmap in both caches and posts the result to the main looper. Disk
 * writes and trimming share diskLock.
 */
package pl.ixlerel.titan_tetris

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

object AvatarLoader {
    /**
     * Upper size limit in bytes, checked against both disk files and downloaded bodies; anything
     * larger is rejected before decoding.
     */
    private const val MAX_AVATAR_BYTES = 1_100_000
    private const val MAX_DISK_AVATARS = 16

    /**
     * sizeOf counts kilobytes, so the 8192 limit is about 8 MiB of pixels; a 256x256 ARGB_8888
     * bitmap costs 262144 / 1024 = 256 units.
     */
    private val cache = object : LruCache<String, Bitmap>(8192) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }

    private val executor = Executors.newFixedThreadPool(3)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val diskLock = Any()

    fun load(context: Context, url: String?, callback: (Bitmap?) -> Unit) {
        if (url.isNullOrBlank()) {
            callback(null)
            return
        }
        // A cache hit calls back synchronously on the caller's thread, while a miss calls back
        // later on the main thread.
        val cached = synchronized(cache) { cache[url] }
        if (cached != null) {
            callback(cached)
            return
        }

        val appContext = context.applicationContext
        executor.execute {
            loadInBackground(appContext, url, callback)
        }
    }

    private fun loadInBackground(context: Context, url: String, callback: (Bitmap?) -> Unit) {
        val diskFile = cacheFile(context, url)
        var bitmap = readDisk(diskFile)
        var downloadedBytes: ByteArray? = null

        if (bitmap == null) {
            downloadedBytes = download(url)
            if (downloadedBytes != null) {
                // Only bytes that decode to a bitmap are written to disk, so undecodable responses
                // never enter the disk cache.
                bitmap = BitmapFactory.decodeByteArray(downloadedBytes, 0, downloadedBytes.size)
                if (bitmap != null) {
                    writeDisk(diskFile, downloadedBytes)
                    trimDiskCache(diskFile.parentFile)
                }
            }
        }
        // A null result is not cached in memory, so a later load tries disk and network again.
        if (bitmap != null) synchronized(cache) { cache.put(url, bitmap) }
        mainHandler.post { callback(bitmap) }
    }

    private fun cacheFile(context: Context, url: String): File {
        // The hex SHA-256 of the URL gives a fixed 64-character file name for any URL.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val dir = File(context.filesDir, "avatar-cache").apply { mkdirs() }
        return File(dir, "$digest.jpg")
    }

    private fun readDisk(file: File): Bitmap? {
        if (!file.isFile || file.length() <= 0L || file.length() > MAX_AVATAR_BYTES) return null
        // A file that fails to decode is deleted, while a successful read refreshes its
        // modification time, which trimDiskCache uses as the recency order.
        return runCatching { BitmapFactory.decodeFile(file.absolutePath) }
            .getOrNull()
            ?.also { file.setLastModified(System.currentTimeMillis()) }
            ?: file.delete().let { null }
    }

    private fun writeDisk(file: File, bytes: ByteArray) {
        synchronized(diskLock) {
            runCatching {
                // The bytes go to a .tmp file first and are then renamed onto the final name; if
                // the rename fails, they are written directly instead. Any error is swallowed.
                val temp = File(file.parentFile, "${file.name}.tmp")
                temp.writeBytes(bytes)
                if (!temp.renameTo(file)) {
                    file.writeBytes(bytes)
                    temp.delete()
                }
            }
        }
    }

    private fun trimDiskCache(directory: File?) {
        synchronized(diskLock) {
            val files = directory?.listFiles()?.filter {
                it.isFile && !it.name.endsWith(".tmp")
            }?.sortedByDescending { it.lastModified() } ?: return
            // Keeps the 16 most recently modified files; with 18 on disk, the two oldest are
            // deleted. Pending .tmp files are not counted.
            files.drop(MAX_DISK_AVATARS).forEach(File::delete)
        }
    }

    private fun download(url: String): ByteArray? {
        val connection = (URL(url).openConnection() as? HttpURLConnection) ?: return null
        return try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.useCaches = true
            connection.setRequestProperty("Accept", "image/jpeg")
            connection.setRequestProperty("User-Agent", "Titans-Tetris/${ReleaseUpdateChecker.CURRENT_VERSION}")
            if (connection.responseCode !in 200..299) return null
            // contentLength is -1 when the length is unknown, which passes this check; the size
            // check after reading still enforces the limit.
            if (connection.contentLength > MAX_AVATAR_BYTES) return null
            connection.inputStream.use { it.readBytes() }.takeIf { it.size <= MAX_AVATAR_BYTES }
        } catch (e: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }
}
