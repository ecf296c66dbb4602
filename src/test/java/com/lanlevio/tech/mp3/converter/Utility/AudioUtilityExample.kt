/*
 * The media provider stub is pointed at a real folder, then getAudio lists every file,
 * extractProcess cuts the first listed file, and getAudio runs again with outputOnly set, so the
 * new file should show up in the second listing. Everything is printed and nothing is asserted, so
 * the test fails only when setup, listing or the cut throws. Each listing blocks until its
 * callback fires.
 */
package com.lanlevio.tech.mp3.converter.Utility

import androidx.appcompat.app.AppCompatActivity
import com.lanlevio.tech.mp3.converter.mInterface.OnAudioLoadListener
import com.lanlevio.tech.mp3.converter.model.AudioFolder
import com.lanlevio.tech.mp3.converter.model.ModelAudio
import com.video.operations.FFmpegCallBack
import com.video.operations.LogMessage
import com.video.operations.Statistics
import mediastore.FolderMediaStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch

/** Runs AudioUtility as the app does on the folder -Daudio.dir names: list, cut, list the output. */
@RunWith(RobolectricTestRunner::class)
class AudioUtilityExample {
    private val audio = AudioUtility()

    /**
     * Blocks on the latch until the listener fires, so it hangs if getAudio never calls back;
     * files is written in the callback and read only after await returns.
     */
    private fun list(outputOnly: Boolean): List<ModelAudio> {
        val done = CountDownLatch(1)
        var files = listOf<ModelAudio>()
        audio.getAudio(RuntimeEnvironment.getApplication(), outputOnly, object : OnAudioLoadListener {
            override fun onAudioDataLoadedCompleted(audioList: ArrayList<ModelAudio>, folderList: ArrayList<AudioFolder>) {
                println(if (outputOnly) "== Output files" else "== All files")
                audioList.forEach { println("${it.audioName}  folder ${it.folderName}  ${it.audioSize}  ${it.audioTime}") }
                folderList.forEach { println("folder ${it.folderName}: ${it.audioCount}") }
                files = audioList
                done.countDown()
            }
        })
        done.await()
        return files
    }

    @Test
    fun run() {
        // Without the property the test stops at once with this message.
        val dir = File(System.getProperty("audio.dir") ?: error("give -Daudio.dir=DIR"))
        // Registers the stub for the media authority; root must be set before the first query,
        // because reading an unset lateinit property throws.
        Robolectric.setupContentProvider(FolderMediaStore::class.java, "media").root = dir
        // first() throws when the folder holds no listed audio.
        val first = list(false).first()
        // For a.mp3 this gives AudioCutter/cut_a.mp3, a folder the outputOnly listing keeps, and
        // mkdirs creates it when it is missing.
        val output = dir.resolve("AudioCutter").apply { mkdirs() }.resolve("cut_${first.audioName}").path
        println("== Cutting the first two seconds of ${first.audioName} into $output")
        // The times are given in seconds, so this keeps 0 s to 2 s.
        audio.extractProcess(AppCompatActivity(), first.audioPath, output, "0", "2", object : FFmpegCallBack {
            override fun process(logMessage: LogMessage) = println(logMessage.text)
            override fun statisticsProcess(statistics: Statistics) = println("progress ${statistics.time} ${statistics.size}")
            override fun success() = println("success")
            override fun cancel() = println("cancel")
            override fun failed() = println("failed")
        })
        // Should now show the cut file, because it sits in AudioCutter.
        list(true)
    }
}
