/*
 * Checks how files shared by other apps reach the JavaScript side. MainActivity is launched with
 * an ACTION_SEND or ACTION_SEND_MULTIPLE intent, and getInitialSharedFiles reads it back as a list
 * of maps holding uri, type and name. NamingProvider plays a sharing app's content provider and
 * answers any query with the URI's last segment as the display name.
 */
package com.solterix.mobile

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import com.solterix.mobile.JsSide.call
import com.solterix.mobile.JsSide.launch
import com.solterix.mobile.JsSide.storage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedFilesTest {
    /** Another app's provider that names its files. */
    class NamingProvider : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

        override fun getType(uri: Uri): String? = null

        override fun insert(uri: Uri, values: ContentValues?): Uri? = null

        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val book = Uri.parse("content://shared.files.test/book.pdf")
    private val unnamed = listOf(Uri.parse("file:///sdcard/a.jpg"), Uri.parse("file:///sdcard/b.jpg"))

    /**
     * Attaches the book URI as EXTRA_STREAM under the given MIME type, which may be null.
     */
    private fun send(type: String?) = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, book)

    /**
     * The manifest must route the intent to MainActivity and to no other activity.
     */
    private fun assertReceivedByMainActivity(intent: Intent) = assertEquals(
        listOf(MainActivity::class.java.name),
        JsSide.app.packageManager.queryIntentActivities(intent, 0).map { it.activityInfo.name },
    )

    private fun sharedFiles() = call { storage.getInitialSharedFiles(it) }.value

    @Test
    fun passesAFileSharedByAnotherApp() {
        Robolectric.setupContentProvider(NamingProvider::class.java, "shared.files.test")
        assertReceivedByMainActivity(send("application/pdf"))
        launch(send("application/pdf"))
        // The name comes from the provider's display name and the type from the intent.
        assertEquals(listOf(mapOf("uri" to book.toString(), "type" to "application/pdf", "name" to "book.pdf")), sharedFiles())
    }

    @Test
    fun passesSeveralFilesAndNamesTheUnnamed() {
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(unnamed))
        assertReceivedByMainActivity(intent)
        launch(intent)
        // File URIs have no provider to ask, so each gets the fallback name shared_file, and every
        // entry takes the intent's single type.
        assertEquals(unnamed.map { mapOf("uri" to it.toString(), "type" to "image/*", "name" to "shared_file") }, sharedFiles())
    }

    @Test
    fun passesNothingOnceClearedOrWhenNothingWasShared() {
        launch(send("application/pdf"))
        // After clearSharedIntent, the same share reports an empty list.
        assertEquals(true, call { storage.clearSharedIntent(it) }.value)
        assertEquals(emptyList<Any>(), sharedFiles())
        launch()
        assertEquals(emptyList<Any>(), sharedFiles())
        // A share with no MIME type yields nothing either.
        launch(send(null))
        assertEquals(emptyList<Any>(), sharedFiles())
    }
}
