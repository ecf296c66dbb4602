// Stand-in for Android's MediaStore provider, which Robolectric lacks: it serves the audio table
// from the files below a folder on disk, read afresh at each query.
package mediastore

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore.Audio.Media
import java.io.File

open class FolderMediaStore : ContentProvider() {
    lateinit var root: File

    /**
     * Ignores projection, selection and sort order, which MediaStore applies.
     */
    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor? {
        val cursor = MatrixCursor(arrayOf(Media._ID, Media.DISPLAY_NAME, Media.TITLE, Media.SIZE, Media.DATE_ADDED,
            Media.BUCKET_DISPLAY_NAME, Media.DATA, Media.OWNER_PACKAGE_NAME))
        root.walk().filter { it.isFile }.sorted().forEachIndexed { index, file ->
            // A folder cannot tell a file's owner.
            cursor.addRow(arrayOf<Any?>(index + 1L, file.name, file.nameWithoutExtension, file.length(),
                file.lastModified() / 1000, file.parentFile?.name, file.absolutePath, null))
        }
        return cursor
    }

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    /**
     * Stores nothing and gives null; MediaStore adds a row and returns its Uri.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
