/*
 * Checks key-value storage, the clipboard and the Fresco memory cache through the storage module.
 * Items live in the private SharedPreferences file irbis_mobile_storage, so the test reads and
 * seeds that file directly, and the sync and promise calls see each other's writes. Creating the
 * module drops reader page and cover keys, which is why one test writes them before launch.
 */
package com.solterix.mobile

import android.content.Context
import com.facebook.drawee.backends.pipeline.Fresco
import com.solterix.mobile.JsSide.app
import com.solterix.mobile.JsSide.call
import com.solterix.mobile.JsSide.launch
import com.solterix.mobile.JsSide.storage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val prefs get() = app.getSharedPreferences("irbis_mobile_storage", Context.MODE_PRIVATE)

    @Test
    fun storesReadsAndRemovesItemsOnBothSides() {
        launch()
        assertTrue(storage.setItemSync("k", "v"))
        assertEquals("v", prefs.getString("k", null))
        assertEquals("v", call { storage.getItem("k", it) }.value)
        assertEquals(true, call { storage.setItem("a", "b", it) }.value)
        assertEquals("b", storage.getItemSync("a"))
        assertEquals(true, call { storage.removeItem("a", it) }.value)
        assertNull(storage.getItemSync("a"))
        assertTrue(storage.removeItemSync("k"))
        assertNull(storage.getItemSync("k"))
    }

    @Test
    fun refusesLongReaderValuesAndImageDataOnly() {
        launch()
        // 65537 characters is one more than the 65536 allowed.
        val tooLong = "x".repeat(65537)
        // A reader key such as irbis_reader_book is capped, and a value over the cap is refused
        // with nothing stored.
        assertFalse(storage.setItemSync("irbis_reader_book", tooLong))
        // A value starting with data:image/ is held to the same cap under any key.
        assertFalse(storage.setItemSync("cover", "data:image/$tooLong"))
        assertNull(storage.getItemSync("irbis_reader_book"))
        assertNull(storage.getItemSync("cover"))
        assertTrue(storage.setItemSync("irbis_reader_book", "x".repeat(65536)))
        // An ordinary key with an ordinary value has no cap.
        assertTrue(storage.setItemSync("notes", tooLong))
    }

    @Test
    fun dropsReaderPagesAndCoversWhenTheModuleIsCreated() {
        // commit writes at once, so the values are in place before launch creates the module.
        prefs.edit().putString("irbis_reader_page_1", "p").putString("irbis_reader_cover_1", "c")
            .putString("irbis_reader_position", "3").commit()
        launch()
        assertNull(storage.getItemSync("irbis_reader_page_1"))
        assertNull(storage.getItemSync("irbis_reader_cover_1"))
        // irbis_reader_position survives; only keys such as irbis_reader_page_1 and
        // irbis_reader_cover_1 are dropped.
        assertEquals("3", storage.getItemSync("irbis_reader_position"))
    }

    @Test
    fun copiesTextToAndFromTheClipboard() {
        launch()
        val empty = call { storage.getClipboardText(it) }
        // An empty clipboard still settles the promise, with null.
        assertTrue(empty.settled)
        assertNull(empty.value)
        assertEquals(true, call { storage.setClipboardText("first", it) }.value)
        assertEquals("first", call { storage.getClipboardText(it) }.value)
        // A second set replaces the first.
        call { storage.setClipboardText("second", it) }
        assertEquals("second", call { storage.getClipboardText(it) }.value)
    }

    @Test
    fun clearsTheImageMemoryCache() {
        launch()
        val pipeline = Fresco.getImagePipeline()
        val limits = pipeline.config.bitmapMemoryCacheParamsSupplier!!.get()
        // The pipeline is built with these limits: 64 MiB and 256 entries for the cache, 32 MiB
        // and 128 entries for the eviction queue, and at most 8 MiB per entry.
        assertEquals(
            listOf(67_108_864, 256, 33_554_432, 128, 8_388_608),
            listOf(limits.maxCacheSize, limits.maxCacheEntries, limits.maxEvictionQueueSize,
                limits.maxEvictionQueueEntries, limits.maxCacheEntrySize),
        )
        // bitmapMemoryCache is a plain map here, so any entry can be planted to show the clear
        // taking effect.
        pipeline.bitmapMemoryCache["cover"] = Any()
        assertEquals(true, call { storage.clearFrescoMemoryCache(it) }.value)
        assertTrue(pipeline.bitmapMemoryCache.isEmpty())
        pipeline.bitmapMemoryCache["cover"] = Any()
        // purgeFrescoMemory clears the cache directly, with no promise involved.
        storage.purgeFrescoMemory()
        assertTrue(pipeline.bitmapMemoryCache.isEmpty())
    }
}
