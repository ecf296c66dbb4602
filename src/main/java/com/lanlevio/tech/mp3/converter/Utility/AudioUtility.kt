/*
 * Runs audio edits through FFmpeg, and loads the device's audio files from MediaStore. Each
 * process method turns its arguments into a query string with FFmpegQueryExtension and hands it to
 * CallBackOfQuery.callQuery, so the outcome arrives later through callbacks rather than as a
 * return value. getAudio starts loadAudio in GlobalScope. loadAudio refills the two instance
 * collections from one MediaStore query and gives the listener a file list and a folder-count
 * list. Because both collections are instance state, the values seen between loads are those of
 * the most recent load.
 */
package com.lanlevio.tech.mp3.converter.Utility

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import com.lanlevio.tech.mp3.converter.mInterface.OnAudioLoadListener
import com.lanlevio.tech.mp3.converter.model.AudioFolder
import com.lanlevio.tech.mp3.converter.model.ModelAudio
import com.video.operations.CallBackOfQuery
import com.video.operations.FFmpegCallBack
import com.video.operations.FFmpegQueryExtension
import com.video.operations.LogMessage
import com.video.operations.Paths
import com.video.operations.Statistics
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class AudioUtility {
    /**
     * Builds one equalizer-plus-trim query and returns at once; the three int arrays and the time
     * strings go unchanged to FFmpegQueryExtension.trimAudioWithEqualizer, which decides how they
     * are paired and formatted.
     */
    fun trimAudioWithEqualizerProcess(
        context: AppCompatActivity,
        inputPath: String,
        outputPath: String,
        startTime: String,
        endTime: String,
        arrayFrequency: IntArray,
        arrayBandWidth: IntArray,
        arrayGainValue: IntArray,
        fFmpegCallBack: FFmpegCallBack
    ) {
        val query = FFmpegQueryExtension.trimAudioWithEqualizer(
            inputPath,
            outputPath,
            startTime,
            endTime,
            arrayFrequency,
            arrayBandWidth,
            arrayGainValue
        )

        // The anonymous FFmpegCallBack relays each event to the caller's callback, so the caller
        // sees the same sequence callQuery produces. The same relay is repeated in every process
        // method below.
        CallBackOfQuery.callQuery(context, query, object : FFmpegCallBack {
            override fun process(logMessage: LogMessage) {
                fFmpegCallBack.process(logMessage)
            }

            override fun statisticsProcess(statistics: Statistics) {
                // The interface's default statisticsProcess runs first, and only then is the
                // caller's statisticsProcess called with the same Statistics object.
                super.statisticsProcess(statistics)
                fFmpegCallBack.statisticsProcess(statistics)
            }

            override fun success() {
                fFmpegCallBack.success()
            }

            override fun cancel() {
                fFmpegCallBack.cancel()
            }

            override fun failed() {
                fFmpegCallBack.failed()
            }

        })

    }

    /**
     * Cuts the range from startTime to endTime out of inputPath through
     * FFmpegQueryExtension.cutAudio, with no other filtering; progress and results come through
     * fFmpegCallBack.
     */
    fun extractProcess(
        context: AppCompatActivity,
        inputPath: String,
        outputPath: String,
        startTime: String,
        endTime: String,
        fFmpegCallBack: FFmpegCallBack
    ) {
        val query = FFmpegQueryExtension.cutAudio(
            inputPath,
            outputPath,
            startTime,
            endTime
        )
        CallBackOfQuery.callQuery(context, query, object : FFmpegCallBack {
            override fun process(logMessage: LogMessage) {
                fFmpegCallBack.process(logMessage)
            }

            override fun statisticsProcess(statistics: Statistics) {
                super.statisticsProcess(statistics)
                fFmpegCallBack.statisticsProcess(statistics)
            }

            override fun success() {
                fFmpegCallBack.success()
            }

            override fun cancel() {
                fFmpegCallBack.cancel()
            }

            override fun failed() {
                fFmpegCallBack.failed()
            }

        })
    }

    /**
     * tone is a Float, but tempo and speed are strings; all three go as given to
     * FFmpegQueryExtension.changeAudioPitch together with the time range, so their valid values
     * are set there.
     */
    fun voiceChangerProcess(
        context: AppCompatActivity,
        inputPath: String,
        outputPath: String,
        startTime: String,
        endTime: String,
        tone: Float,
        tempo: String,
        speed: String,
        fFmpegCallBack: FFmpegCallBack
    ) {

        val query = FFmpegQueryExtension.changeAudioPitch(
            inputPath,
            outputPath,
            startTime,
            endTime,
            tone,
            tempo, speed,
        )
        CallBackOfQuery.callQuery(context, query, object : FFmpegCallBack {
            override fun process(logMessage: LogMessage) {
                fFmpegCallBack.process(logMessage)
            }

            override fun statisticsProcess(statistics: Statistics) {
                super.statisticsProcess(statistics)
                fFmpegCallBack.statisticsProcess(statistics)
            }

            override fun success() {
                fFmpegCallBack.success()
            }

            override fun cancel() {
                fFmpegCallBack.cancel()
            }

            override fun failed() {
                fFmpegCallBack.failed()
            }

        })
    }

    /**
     * Takes no time range, so the query covers the whole input; only the two paths reach
     * FFmpegQueryExtension.changeAudioFormat.
     */
    fun changeAudioFormatProcess(
        context: AppCompatActivity,
        inputPath: String,
        outputPath: String,
        fFmpegCallBack: FFmpegCallBack
    ) {
        val query = FFmpegQueryExtension.changeAudioFormat(inputPath, outputPath)
        CallBackOfQuery.callQuery(context, query, object : FFmpegCallBack {
            override fun process(logMessage: LogMessage) {
                fFmpegCallBack.process(logMessage)
            }

            override fun statisticsProcess(statistics: Statistics) {
                super.statisticsProcess(statistics)
                fFmpegCallBack.statisticsProcess(statistics)
            }

            override fun success() {
                fFmpegCallBack.success()
            }

            override fun cancel() {
                fFmpegCallBack.cancel()
            }

            override fun failed() {
                fFmpegCallBack.failed()
            }

        })
    }

    /**
     * Builds a videoToAudio query for the given range of the input video and writes the result to
     * outputPath.
     */
    fun extractVideoProcess(
        context: AppCompatActivity,
        inputPath: String,
        outputPath: String,
        startTime: String,
        endTime: String,
        fFmpegCallBack: FFmpegCallBack
    ) {
        val query = FFmpegQueryExtension.videoToAudio(inputPath, outputPath, startTime, endTime)
        CallBackOfQuery.callQuery(context, query, object : FFmpegCallBack {
            override fun process(logMessage: LogMessage) {
                fFmpegCallBack.process(logMessage)
            }

            override fun statisticsProcess(statistics: Statistics) {
                super.statisticsProcess(statistics)
                fFmpegCallBack.statisticsProcess(statistics)
            }

            override fun success() {
                fFmpegCallBack.success()
            }

            override fun cancel() {
                fFmpegCallBack.cancel()
            }

            override fun failed() {
                fFmpegCallBack.failed()
            }

        })
    }

    /**
     * The two volume strings and the duration string go as given to FFmpegQueryExtension.mixAudios
     * together with the list of input Paths.
     */
    fun mixProcess(
        context: AppCompatActivity,
        inputAudioList: ArrayList<Paths>,
        volumeFirst: String,
        volumeSecond: String,
        duration: String,
        outputPath: String,
        fFmpegCallBack: FFmpegCallBack
    ) {
        val query = FFmpegQueryExtension.mixAudios(
            inputAudioList,
            volumeFirst, volumeSecond,
            duration, outputPath
        )
        CallBackOfQuery.callQuery(context, query, object : FFmpegCallBack {
            override fun process(logMessage: LogMessage) {
                fFmpegCallBack.process(logMessage)
            }

            override fun statisticsProcess(statistics: Statistics) {
                super.statisticsProcess(statistics)
                fFmpegCallBack.statisticsProcess(statistics)
            }

            override fun success() {
                fFmpegCallBack.success()
            }

            override fun cancel() {
                fFmpegCallBack.cancel()
            }

            override fun failed() {
                fFmpegCallBack.failed()
            }

        })
    }

    /**
     * Same relay as mixProcess, but without per-input volumes; the inputs and duration go to
     * FFmpegQueryExtension.mergeAudios.
     */
    fun mergeProcess(
        context: AppCompatActivity,
        inputAudioList: ArrayList<Paths>,
        duration: String,
        outputPath: String,
        fFmpegCallBack: FFmpegCallBack
    ) {
        val query = FFmpegQueryExtension.mergeAudios(inputAudioList, duration, outputPath)
        CallBackOfQuery.callQuery(context, query, object : FFmpegCallBack {
            override fun process(logMessage: LogMessage) {
                fFmpegCallBack.process(logMessage)
            }

            override fun statisticsProcess(statistics: Statistics) {
                super.statisticsProcess(statistics)
                fFmpegCallBack.statisticsProcess(statistics)
            }

            override fun success() {
                fFmpegCallBack.success()
            }

            override fun cancel() {
                fFmpegCallBack.cancel()
            }

            override fun failed() {
                fFmpegCallBack.failed()
            }

        })
    }

    /**
     * Both collections live on the instance and hold the latest load; each load starts them empty.
     */
    var allAudioFilesList: ArrayList<ModelAudio> = ArrayList()
    /**
     * Keys are bucket folder names, plus Const.All_Audio holding the count of all counted rows;
     * values are file counts.
     */
    var folderNamesHasMap = HashMap<String, Int>()
    /**
     * Returns before any loading is done; the listener is later called from the coroutine on
     * GlobalScope's default dispatcher, not on the caller's thread.
     */
    fun getAudio(
        context: Context,
        isOutputFileOnly: Boolean,
        onAudioLoadListener: OnAudioLoadListener
    ) {

        // The Deferred from async is not kept, so nothing waits on or cancels the load.
        GlobalScope.async {
            loadAudio(context, isOutputFileOnly, onAudioLoadListener)//loading audio from disk
        }
    }

    @SuppressLint("Range")
    private suspend fun loadAudio(
        context: Context,
        isOutputFileOnly: Boolean,
        onAudioLoadListener: OnAudioLoadListener
    ) {
        Utility.logCatMsg("start...loading audio")
        // Fresh objects are assigned rather than the old ones being cleared, so lists already
        // handed to a listener by an earlier load are not changed by this one.
        allAudioFilesList = ArrayList()
        folderNamesHasMap = HashMap()
        val dataColumn: Int
        val externalUri: Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val cursor: Cursor?
        cursor = context.applicationContext.contentResolver.query(externalUri, null, null, null, null)
        // Counts every non-.ogg row, including rows that the output-only filter leaves out of
        // allAudioFilesList.
        var allCount = 0
        // A null cursor gives the listener empty lists.
        if (cursor == null) {
            onAudioLoadListener.onAudioDataLoadedCompleted(allAudioFilesList, ArrayList())
            return
        }
        // use closes the cursor after the listener has been called, including when an exception
        // is thrown.
        cursor.use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val titleIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val dateIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
            val bucketNameIndex =
                cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
            // The DATA column may be missing; 100 marks it as unavailable
            dataColumn = when (cursor.columnNames.contains(MediaStore.Audio.Media.DATA)) {
                true -> cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                else -> 100
            }

            while (cursor.moveToNext()) {
                val audioId = cursor.getLong(idIndex)
                // Null name, title or folder become empty strings; an empty folder name later
                // keeps the row out of the per-folder counts but not out of the list.
                var audioName = cursor.getString(nameIndex) ?: ""
                val audioTitle = cursor.getString(titleIndex) ?: ""
                val audioSize = cursor.getInt(sizeIndex)
                // DATE_ADDED is seconds since the epoch in MediaStore; it is widened to Long
                // before formatting.
                val audioTime = cursor.getInt(dateIndex)
                var folderName = cursor.getString(bucketNameIndex) ?: ""

                // The row id is appended to the external audio uri; for example, id 42 gives the
                // collection uri followed by /42.
                val uri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId
                )

                val audioTotalSize = Utility.getFileSize(audioSize)
                // Without a DATA column or value, the model gets an empty file path, and the
                // content uri is the only handle to the file.
                val audioPath: String = when (dataColumn) {
                    100 -> ""
                    else -> cursor.getString(dataColumn) ?: ""
                }
                // The match ignores case. Skipped .ogg files are neither listed nor counted in
                // any folder.
                if (!audioName.endsWith(".ogg", ignoreCase = true)) {
                    // Counting starts at 1 and rises per file, so three files in a folder named
                    // Music leave Music mapped to 3.
                    if (folderName.isNotEmpty()) {
                        if (folderNamesHasMap.containsKey(folderName)) {
                            val count = folderNamesHasMap[folderName]!!
                            folderNamesHasMap[folderName] = count + 1
                        } else {
                            folderNamesHasMap[folderName] = 1
                        }
                    }
                    // When true, a row is listed only if it sits in one of the named folders or is
                    // owned by this app; otherwise every non-.ogg row is listed.
                    if (isOutputFileOnly) {

                        var packageName = ""
                        // OWNER_PACKAGE_NAME is read only on Android Q and later; any exception
                        // while reading it leaves packageName empty.
                        if (SDK_INT >= Build.VERSION_CODES.Q) {
                            try {
                                packageName = cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                        MediaStore.MediaColumns.OWNER_PACKAGE_NAME))
                            } catch (e: Exception) {
                                packageName = ""
                            }
                        }
                        // Folder names match without regard to case, so a folder named audiomixer
                        // qualifies. Below Q, packageName stays empty and never equals the app's
                        // package name, so only the folder names can match.
                        if (folderName.equals(
                                "AudioCutter",
                                ignoreCase = true
                            ) || folderName.equals(
                                "AudioMerger",
                                ignoreCase = true
                            ) || folderName.equals(
                                "AudioMixer",
                                ignoreCase = true
                            ) || packageName.equals(context.packageName, ignoreCase = true)
                        ) {
                            // Both branches build the same ModelAudio with the boolean set to
                            // false; only the output-only check differs.
                            val newTime = Utility.getFileDateTime(audioTime.toLong())
                            var modelAudio = ModelAudio(
                                audioId,
                                audioPath,
                                audioTotalSize,
                                audioTitle,
                                audioName,
                                folderName,
                                newTime,
                                false,
                                uri
                            )
                            allAudioFilesList.add(modelAudio)
                        }
                    } else {
                        val newTime = Utility.getFileDateTime(audioTime.toLong())
                        var modelAudio = ModelAudio(
                            audioId,
                            audioPath,
                            audioTotalSize,
                            audioTitle,
                            audioName,
                            folderName,
                            newTime,
                            false,
                            uri
                        )
                        allAudioFilesList.add(modelAudio)
                    }

                    // The total is written back on each counted row, so the map ends with the
                    // final count, and Const.All_Audio is present only if at least one non-.ogg
                    // row was seen.
                    allCount++
                    folderNamesHasMap[Const.All_Audio] = allCount
                }
            }

            // HashMap iteration order is unspecified, so folder entries come out in no set order;
            // only the All_Audio entry has a fixed place.
            val iterator = folderNamesHasMap.entries.iterator()
            val modelFolderList = ArrayList<AudioFolder>()

            while (iterator.hasNext()) {
                val entry = iterator.next()
                val key = entry.key
                if (key == Const.All_Audio) {
                    val count = folderNamesHasMap[key]
                    // Inserting at index 0 puts the total first, whenever it is met during
                    // iteration. The non-null assertion holds because the key comes from the map
                    // itself.
                    modelFolderList.add(0, AudioFolder(key, count!!))

                } else {
                    val count = folderNamesHasMap[key]
                    modelFolderList.add(AudioFolder(key, count!!))
                }
            }
            Utility.logCatMsg("size ${allAudioFilesList.size}")
            // The listener is called inside use, still on the background coroutine, and receives
            // the same list object stored in allAudioFilesList.
            onAudioLoadListener.onAudioDataLoadedCompleted(allAudioFilesList, modelFolderList)

        }

    }
}
