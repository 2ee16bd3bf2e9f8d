/*
 * Checks the storage module's file calls under Robolectric: the reader cache kept in reader_cache
 * under the app's cache folder, the listing of standard folders, subfolders and files, reading
 * files and content URIs as Base64, and saving log files. Before each test, launch starts
 * MainActivity so that the React context and its module exist. The module is then called as the
 * JavaScript side would call it, and the test reads what the promise received. The five-byte array
 * and its Base64 text serve as the payload in both directions.
 */
package com.solterix.mobile

import android.net.Uri
import android.os.Environment
import android.util.Base64
import com.solterix.mobile.JsSide.app
import com.solterix.mobile.JsSide.call
import com.solterix.mobile.JsSide.launch
import com.solterix.mobile.JsSide.storage
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileJobsTest {
    private val bytes = byteArrayOf(1, 2, 3, 4, 5)
    /**
     * NO_WRAP gives one line with no trailing newline, which is the form the module's Base64
     * results are expected to match.
     */
    private val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private val readerCache get() = File(app.cacheDir, "reader_cache")

    private fun publicDir(type: String) = Environment.getExternalStoragePublicDirectory(type)

    @Suppress("UNCHECKED_CAST")
    private fun entries(promise: JsPromise) = promise.value as List<Map<String, Any?>>

    @Before
    fun start() {
        launch()
    }

    @Test
    fun savesFindsAndDeletesReaderCacheFiles() {
        val uri = call { storage.saveCacheFile("books/12/p1.jpg", "data:image/png;base64,$base64", it) }.value
        val file = File(readerCache, "books/12/p1.jpg")
        assertEquals("file://${file.absolutePath}", uri)
        assertArrayEquals(bytes, file.readBytes())
        assertEquals(uri, storage.getCacheFileUri("books/12/p1.jpg"))
        // The folder's URI ends in a slash, so a relative path can be appended to it directly.
        assertTrue(storage.getCacheDirUri().endsWith("reader_cache/"))
        assertEquals(true, call { storage.deleteCacheFile("books/12/p1.jpg", it) }.value)
        // After the delete, the lookup gives null rather than a URI to a missing file.
        assertNull(storage.getCacheFileUri("books/12/p1.jpg"))
    }

    @Test
    fun keepsReaderCachePathsInsideTheCache() {
        // Backslashes become slashes, . and .. segments are dropped rather than applied, and
        // spaces become underscores, so a\b/../c d/./e maps to a/b/c_d/e.
        assertEquals("file://${File(readerCache, "a/b/c_d/e")}", call { storage.saveCacheFile("a\\b/../c d/./e", base64, it) }.value)
        // A path that is empty, or has nothing left after that cleaning, falls back to the name
        // cache_item.
        for (subPath in listOf("", "../..")) {
            assertEquals("file://${File(readerCache, "cache_item")}", call { storage.saveCacheFile(subPath, base64, it) }.value)
        }
        // A file stored flat, with the slashes of its path turned into underscores, is still found
        // by the nested path.
        val flat = File(readerCache, "books_12_p1.jpg").apply { writeBytes(bytes) }
        assertEquals("file://${flat.absolutePath}", storage.getCacheFileUri("books/12/p1.jpg"))
        // A zero-length file counts as missing.
        File(readerCache, "empty.jpg").createNewFile()
        assertNull(storage.getCacheFileUri("empty.jpg"))
        // Text that does not decode as Base64 rejects with CACHE_ERROR.
        assertEquals("CACHE_ERROR", call { storage.saveCacheFile("bad.jpg", "not base64", it) }.code)
    }

    @Test
    fun listsTheStandardFoldersThatExist() {
        val dcim = publicDir(Environment.DIRECTORY_DCIM)
        // While DCIM has no Camera subfolder, the first entry is DCIM itself, and each entry
        // carries exactly name, path, category and exists.
        val before = entries(call { storage.getStandardFolders(it) })
        assertEquals(setOf("name", "path", "category", "exists"), before[0].keys)
        assertEquals(dcim.absolutePath, before[0]["path"])

        val camera = File(dcim, "Camera")
        val optional = listOf(
            File(publicDir(Environment.DIRECTORY_PICTURES), "Instagram"),
            File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Images"),
            File(publicDir(Environment.DIRECTORY_PICTURES), "Telegram"),
        )
        // Other apps' folders are left out of the list while they do not exist.
        assertFalse(before.map { it["path"] }.any { path -> optional.any { it.absolutePath == path } })
        (optional + camera).forEach { it.mkdirs() }
        val after = entries(call { storage.getStandardFolders(it) })
        // Once DCIM/Camera exists, it takes DCIM's place at the head of the list.
        assertEquals(camera.absolutePath, after[0]["path"])
        // Robolectric makes each public folder when it is asked for, so Movies and Music exist here.
        val media = listOf(Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC).map { publicDir(it) }
        // The three app folders appear as soon as they exist.
        assertTrue(after.map { it["path"] }.containsAll((optional + media).map { it.absolutePath }))
    }

    @Test
    fun listsSubFoldersSortedWithTheirEntryCounts() {
        val books = File(Environment.getExternalStorageDirectory(), "Books")
        File(books, "beta").mkdirs()
        File(books, "Alpha/x").mkdirs()
        File(books, "Alpha/y.txt").writeText("y")
        File(books, ".hidden").mkdirs()
        File(books, "notes.txt").writeText("n")

        val folders = entries(call { storage.listSubDirectories(books.path, it) })
        // Only visible folders are listed, sorted by name without regard to case, so Alpha comes
        // before beta; .hidden and the file notes.txt are skipped.
        assertEquals(listOf("Alpha", "beta"), folders.map { it["name"] })
        // itemCount counts every entry inside a folder, files and folders alike: Alpha holds x and
        // y.txt, so its count is 2.
        assertEquals(listOf(2, 0), folders.map { it["itemCount"] })
        // Both "/" and a blank path give a listing that includes Books, so each stands for the
        // external storage root.
        for (root in listOf("/", " ")) {
            assertTrue(entries(call { storage.listSubDirectories(root, it) }).any { it["path"] == books.absolutePath })
        }
    }

    @Test
    fun listsFolderFilesNewestFirst() {
        val folder = File(app.cacheDir, "photos").apply { mkdirs() }
        // The hidden .d.jpg is the newest file, yet it must never appear in the list.
        for ((name, modified) in listOf("a.jpg" to 1_000L, "b.jpg" to 3_000L, "c.jpg" to 2_000L, ".d.jpg" to 4_000L)) {
            File(folder, name).apply { writeBytes(bytes) }.setLastModified(modified)
        }
        // Files come newest first by last-modified time, and the count caps the list: 3000 comes
        // before 2000, and a.jpg at 1000 is cut off.
        assertEquals(listOf("b.jpg", "c.jpg"), entries(call { storage.listFolderFiles(folder.path, 2, it) }).map { it["name"] })
        // A limit of 0 means no cap, so all three visible files are returned.
        assertEquals(listOf("b.jpg", "c.jpg", "a.jpg"), entries(call { storage.listFolderFiles(folder.path, 0, it) }).map { it["name"] })

        val empty = File(app.cacheDir, "empty").apply { mkdirs() }
        // An empty folder resolves with a list, not with null or a rejection.
        assertTrue(call { storage.listFolderFiles(empty.path, 10, it) }.value is List<*>)
    }

    @Test
    fun readsFilesAsBase64UpToTheLimit() {
        val file = File(app.cacheDir, "book.pdf").apply { writeBytes(bytes) }
        assertEquals(base64, call { storage.readFileBase64(file.path, it) }.value)
        assertEquals("NOT_FOUND", call { storage.readFileBase64(File(app.cacheDir, "none.pdf").path, it) }.code)
        val large = File(app.cacheDir, "large.bin")
        // The limit is 50 MiB: a file of 52428801 bytes, one byte over, rejects with
        // FILE_TOO_LARGE.
        RandomAccessFile(large, "rw").use { it.setLength(50L * 1024 * 1024 + 1) }
        assertEquals("FILE_TOO_LARGE", call { storage.readFileBase64(large.path, it) }.code)
    }

    @Test
    fun savesLogsIntoDownloads() {
        val downloads = publicDir(Environment.DIRECTORY_DOWNLOADS)
        val log = File(downloads, "session.log")
        // A name without an extension gets .log added, and the call resolves with the absolute
        // path of the written file.
        assertEquals(log.absolutePath, call { storage.saveLogFileNative("session", "text", it) }.value)
        assertEquals("text", log.readText())
        // A name that already has an extension keeps it as given.
        assertEquals(File(downloads, "a.json").absolutePath, call { storage.saveLogFileNative("a.json", "{}", it) }.value)
        // A name carrying a path part is refused with SAVE_LOG_ERROR.
        assertEquals("SAVE_LOG_ERROR", call { storage.saveLogFileNative("../x.log", "text", it) }.code)
    }

    @Test
    fun savesLogsIntoTheAppFolderWhenDownloadsCannotBeWritten() {
        // Downloads is replaced by a plain file, so no log can be created under it.
        publicDir(Environment.DIRECTORY_DOWNLOADS).apply { parentFile!!.mkdirs(); deleteRecursively(); writeText("not a folder") }
        val log = File(app.getExternalFilesDir(null), "session.log")
        // The log then goes to the app's own external files folder, named by the same rule.
        assertEquals(log.absolutePath, call { storage.saveLogFileNative("session", "text", it) }.value)
        assertEquals("text", log.readText())
    }

    @Test
    fun readsUrisAsBase64() {
        val file = File(app.cacheDir, "shared.bin").apply { writeBytes(bytes) }
        assertEquals(base64, call { storage.readUriBase64(Uri.fromFile(file).toString(), it) }.value)
        // A URI whose file is missing rejects with READ_ERROR, unlike readFileBase64, which
        // answers NOT_FOUND.
        assertEquals("READ_ERROR", call { storage.readUriBase64(Uri.fromFile(File(app.cacheDir, "none")).toString(), it) }.code)
    }
}
