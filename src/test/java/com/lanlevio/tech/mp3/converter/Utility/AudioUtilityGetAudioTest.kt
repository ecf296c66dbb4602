/*
 * Checks getAudio's listing against a stub media provider. files() writes small files under a
 * temporary folder and points the stub at it; serve() swaps in a provider that returns a
 * hand-built cursor for cases disk files can't give, such as an owner package or missing columns.
 * load() waits up to ten seconds for the listener. The tests cover ordering and exclusions, the
 * outputOnly filter, owner-based rows, and null or absent columns.
 */
package com.lanlevio.tech.mp3.converter.Utility

import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore.Audio.Media
import com.lanlevio.tech.mp3.converter.mInterface.OnAudioLoadListener
import com.lanlevio.tech.mp3.converter.model.AudioFolder
import com.lanlevio.tech.mp3.converter.model.ModelAudio
import mediastore.FolderMediaStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowContentResolver
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AudioUtilityGetAudioTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val audio = AudioUtility()

    /**
     * The future lets the callback fire on any thread; the lists are copied so later changes to
     * the ArrayLists don't alter the result, and get throws TimeoutException after ten seconds.
     */
    private fun load(outputOnly: Boolean): Pair<List<ModelAudio>, List<AudioFolder>> {
        val result = CompletableFuture<Pair<List<ModelAudio>, List<AudioFolder>>>()
        audio.getAudio(RuntimeEnvironment.getApplication(), outputOnly, object : OnAudioLoadListener {
            override fun onAudioDataLoadedCompleted(audioList: ArrayList<ModelAudio>, folderList: ArrayList<AudioFolder>) {
                result.complete(audioList.toList() to folderList.toList())
            }
        })
        return result.get(10, TimeUnit.SECONDS)
    }

    /**
     * Each file is 1536 bytes, which getFileSize shows as "1.5 KB"; the parent folders are made
     * first.
     */
    private fun files(vararg paths: String) {
        Robolectric.setupContentProvider(FolderMediaStore::class.java, "media").root = tmp.root
        paths.forEach { tmp.root.resolve(it).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(1536)) }
    }

    /** Serves what rows gives in place of the files' table. */
    private fun serve(rows: () -> Cursor?) = ShadowContentResolver.registerProviderInternal("media",
        object : FolderMediaStore() {
            // Every query gets rows() whatever its arguments, including a null cursor.
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                               sortOrder: String?) = rows()
        })

    @Test
    fun listsEveryFileExceptOggWithTheAllFolderFirstAndTheSameOnEachCall() {
        files("Music/a.mp3", "Music/b.wav", "AudioCutter/c.mp3", "Ringtones/d.ogg", "Ringtones/E.OGG")
        val first = load(false)
        val (list, folders) = first
        // The stub returns files in path order (AudioCutter, Music, Ringtones); both d.ogg and
        // E.OGG are missing here, so the ogg exclusion ignores case.
        assertEquals(listOf("c.mp3", "a.mp3", "b.wav"), list.map { it.audioName })
        val a = list[1]
        // The title is the name without its extension, and the path is the provider's DATA column.
        assertEquals(listOf("Music", "1.5 KB", "a", tmp.root.resolve("Music/a.mp3").path), listOf(a.folderName, a.audioSize, a.audioTitle, a.audioPath))
        // The Uri is the external audio content Uri with the row id appended.
        assertEquals(Uri.parse("${Media.EXTERNAL_CONTENT_URI}/${a.audioId}"), a.audioUri)
        // The first folder entry counts all three listed files.
        assertEquals(AudioFolder(Const.All_Audio, 3), folders[0])
        // The remaining folders are compared as a set because their order isn't fixed; Ringtones
        // is absent because all its files were excluded.
        assertEquals(setOf(AudioFolder("Music", 2), AudioFolder("AudioCutter", 1)), folders.drop(1).toSet())
        // A second call must give an equal result, so nothing carries over between calls.
        assertEquals(first, load(false))
    }

    @Test
    fun outputOnlyKeepsTheAppFoldersInAnyCaseButCountsEveryFolder() {
        files("audiocutter/x.mp3", "AudioMerger/y.mp3", "AUDIOMIXER/z.mp3", "Music/a.mp3")
        val (list, folders) = load(true)
        // Only the three files in app folders are listed, whatever the folder name's case;
        // Music/a.mp3 is dropped.
        assertEquals(listOf("x.mp3", "y.mp3", "z.mp3"), list.map { it.audioName }.sorted())
        // The first entry still counts all four files, including the Music one that isn't listed.
        assertEquals(AudioFolder(Const.All_Audio, 4), folders[0])
        // Five entries: the all-files entry plus audiocutter, AudioMerger, AUDIOMIXER and Music.
        assertEquals(5, folders.size)
    }

    @Test
    fun outputOnlyKeepsRowsOwnedByTheAppAndListsRowsWithoutFolderOrDataUncounted() {
        // This cursor has no DATA column and includes an owner package, which the folder stub
        // always leaves null.
        val rows = MatrixCursor(arrayOf(Media._ID, Media.DISPLAY_NAME, Media.TITLE, Media.SIZE, Media.DATE_ADDED,
            Media.BUCKET_DISPLAY_NAME, Media.OWNER_PACKAGE_NAME))
        // This row has no folder, but its owner package is the app's, so outputOnly keeps it.
        rows.addRow(arrayOf<Any?>(1L, "mine.mp3", "mine", 10, 0, null, "com.lanlevio.tech.mp3.converter"))
        rows.addRow(arrayOf<Any?>(2L, "other.mp3", "other", 10, 0, "Music", "other.app"))
        serve { rows }
        val (list, folders) = load(true)
        // The missing DATA column leaves the path empty.
        assertEquals(listOf("mine.mp3" to ""), list.map { it.audioName to it.audioPath })
        // The folder-less row counts toward the all-files total of 2 but gets no folder entry of
        // its own.
        assertEquals(listOf(AudioFolder(Const.All_Audio, 2), AudioFolder("Music", 1)), folders)
    }

    @Test
    fun aNullCursorOrRowsWithoutNameTitleOrDataStillReachTheListener() {
        // A null cursor still calls the listener, with two empty lists.
        serve { null }
        assertEquals(emptyList<ModelAudio>() to emptyList<AudioFolder>(), load(false))
        val rows = MatrixCursor(arrayOf(Media._ID, Media.DISPLAY_NAME, Media.TITLE, Media.SIZE, Media.DATE_ADDED,
            Media.BUCKET_DISPLAY_NAME, Media.DATA)).apply { addRow(arrayOf<Any?>(1L, null, null, 10, 0, "Music", null)) }
        serve { rows }
        val (list, folders) = load(false)
        // Null name, title and data each become an empty string instead of dropping the row.
        assertEquals(listOf(listOf("", "", "")), list.map { listOf(it.audioName, it.audioTitle, it.audioPath) })
        assertEquals(listOf(AudioFolder(Const.All_Audio, 1), AudioFolder("Music", 1)), folders)
    }
}
