/*
 * Runs each AudioUtility process method through the stub runner, which calls the system ffmpeg.
 * Each output is decoded back with ffmpeg into mono 8 kHz 16-bit samples: duration comes from the
 * sample count, pitch from zero crossings and loudness from RMS. Inputs are sine tones generated
 * with ffmpeg's lavfi source in a temporary folder. result() requires exactly one success event
 * plus at least one log line and one progress report. ffmpeg and ffprobe must be on the PATH.
 */
package com.lanlevio.tech.mp3.converter.Utility

import androidx.appcompat.app.AppCompatActivity
import com.video.operations.FFmpegCallBack
import com.video.operations.LogMessage
import com.video.operations.Paths
import com.video.operations.Statistics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class AudioUtilityProcessTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val audio = AudioUtility()
    private val activity = AppCompatActivity()
    /**
     * JUnit creates a new instance for each test method, so these lists and counters start empty
     * in each test.
     */
    private val callBack = object : FFmpegCallBack {
        val events = ArrayList<String>()
        var logs = 0
        var statistics = 0
        override fun process(logMessage: LogMessage) { logs++ }
        override fun statisticsProcess(statistics: Statistics) { this.statistics++ }
        override fun success() { events += "success" }
        override fun cancel() { events += "cancel" }
        override fun failed() { events += "failed" }
    }

    private fun run(vararg args: String): ByteArray {
        // Discarding stderr keeps a full pipe from blocking the process; stdout is read to the end
        // before waitFor, and a nonzero exit fails the test.
        val process = ProcessBuilder(*args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        return process.inputStream.readBytes().also { assertEquals(0, process.waitFor()) }
    }

    /**
     * For example, sine(440, 5) writes sine440-5.wav; the same arguments reuse the same name, and
     * -y overwrites it.
     */
    private fun sine(hz: Int, seconds: Int) = tmp.root.resolve("sine$hz-$seconds.wav").path.also {
        run("ffmpeg", "-nostdin", "-y", "-f", "lavfi", "-i", "sine=frequency=$hz:duration=$seconds", it)
    }

    private fun out(name: String) = tmp.root.resolve(name).path

    /** The job's output as samples, after checking that it reported logs, progress and success. */
    private fun result(path: String): ShortArray {
        assertEquals(listOf("success"), callBack.events)
        assertTrue(callBack.logs > 0 && callBack.statistics > 0)
        return samples(path)
    }

    /** The file as mono 8 kHz samples. */
    private fun samples(path: String): ShortArray {
        // "-" sends the raw samples to stdout, which run() returns as bytes.
        val bytes = run("ffmpeg", "-nostdin", "-i", path, "-f", "s16le", "-ac", "1", "-ar", "8000", "-")
        val shorts = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(shorts.remaining()).also { shorts.get(it) }
    }

    /**
     * 16000 samples give 2.0 s.
     */
    private fun seconds(s: ShortArray) = s.size / 8000.0

    /**
     * Counts upward zero crossings, one per cycle: a 440 Hz tone over 2 s gives about 880
     * crossings, and 880 / 2 = 440.
     */
    private fun hz(s: ShortArray) = (1 until s.size).count { s[it - 1] < 0 && s[it] >= 0 } / seconds(s)

    /**
     * Squares are taken as Double so Short values can't overflow; an empty array gives NaN.
     */
    private fun rms(s: ShortArray) = sqrt(s.sumOf { it.toDouble() * it } / s.size)

    /**
     * part(s, 0.5, 1.5) keeps samples 4000 up to 12000.
     */
    private fun part(s: ShortArray, from: Double, to: Double) = s.copyOfRange((from * 8000).toInt(), (to * 8000).toInt())

    private fun streams(path: String) = String(run("ffprobe", "-v", "error", "-show_entries",
        "stream=codec_type,codec_name", "-of", "csv=p=0", path)).trim()

    private fun near(expected: Double, actual: Double, tolerance: Double) =
        assertTrue("expected $expected, got $actual", abs(expected - actual) <= tolerance)

    @Test
    fun extractProcessCutsBetweenTwoTimes() {
        audio.extractProcess(activity, sine(440, 5), out("cut.wav"), "00:00:01", "00:00:03", callBack)
        val s = result(out("cut.wav"))
        near(2.0, seconds(s), 0.05)
        near(440.0, hz(s), 5.0)
    }

    @Test
    fun trimAudioWithEqualizerProcessLowersTheBand() {
        val input = sine(1000, 4)
        // The first band cuts 1000 Hz by 20 dB; the second, at 5000 Hz and 200 Hz wide, leaves a 1
        // kHz tone alone.
        audio.trimAudioWithEqualizerProcess(activity, input, out("eq.wav"), "0", "2",
            intArrayOf(1000, 5000), intArrayOf(200, 200), intArrayOf(-20, 10), callBack)
        val s = result(out("eq.wav"))
        near(2.0, seconds(s), 0.05)
        // A 20 dB cut scales amplitude by 10^(-20/20) = 0.1, so the RMS ratio should be about 0.1.
        near(0.1, rms(s) / rms(samples(input)), 0.03)
    }

    @Test
    fun voiceChangerProcessChangesToneTempoAndSpeed() {
        // With the stub's query, tempo becomes 2 × 1.25 = 2.5 and pitch becomes 1.5 × 1.25 =
        // 1.875.
        audio.voiceChangerProcess(activity, sine(440, 4), out("voice.wav"), "0", "2", 1.5f, "2", "1.25", callBack)
        val s = result(out("voice.wav"))
        // 2 s of input played 2.5 times as fast lasts 0.8 s.
        near(2.0 / 2.5, seconds(s), 0.08)
        // 440 × 1.875 = 825 Hz, measured between 0.2 s and 0.6 s to stay clear of the edges.
        near(440 * 1.5 * 1.25, hz(part(s, 0.2, 0.6)), 15.0)
    }

    @Test
    fun changeAudioFormatProcessReEncodes() {
        audio.changeAudioFormatProcess(activity, sine(440, 2), out("format.mp3"), callBack)
        near(2.0, seconds(result(out("format.mp3"))), 0.1)
        // The output must hold a single mp3 audio stream.
        assertEquals("mp3,audio", streams(out("format.mp3")))
    }

    @Test
    fun extractVideoProcessKeepsOnlyTheSound() {
        val video = out("video.mkv")
        run("ffmpeg", "-nostdin", "-f", "lavfi", "-i", "testsrc=duration=4:size=64x64", "-f", "lavfi",
            "-i", "sine=duration=4", "-c:v", "mpeg4", video)
        // The source holds two streams: one video and one audio.
        assertEquals(2, streams(video).lines().size)
        audio.extractVideoProcess(activity, video, out("sound.wav"), "1", "3", callBack)
        near(2.0, seconds(result(out("sound.wav"))), 0.05)
        // The video stream is gone, and only PCM audio is left.
        assertEquals("pcm_s16le,audio", streams(out("sound.wav")))
    }

    @Test
    fun mixProcessPlaysBothAtTheirVolumes() {
        // The RMS of a full-level 440 Hz tone, used as the unit for the mix.
        val level = rms(samples(sine(440, 4)))
        // Both tones start together at the same frequency, so while they overlap their amplitudes
        // add: 1.0 + 0.5 = 1.5 times the unit; "longest" runs on to 4 s.
        audio.mixProcess(activity, arrayListOf(Paths(sine(440, 2)), Paths(sine(440, 4))), "1.0", "0.5",
            "longest", out("mix.wav"), callBack)
        val s = result(out("mix.wav"))
        near(4.0, seconds(s), 0.05)
        near(1.5, rms(part(s, 0.5, 1.5)) / level, 0.05)
        // After 2 s only the second tone plays, at 0.5.
        near(0.5, rms(part(s, 2.5, 3.5)) / level, 0.05)
    }

    @Test
    fun mergeProcessPlaysFilesInOrderUpToTheDuration() {
        // 2 s of 440 Hz followed by 2 s of 1000 Hz, cut to 3 s by the duration.
        audio.mergeProcess(activity, arrayListOf(Paths(sine(440, 2)), Paths(sine(1000, 2))), "3", out("merge.wav"), callBack)
        val s = result(out("merge.wav"))
        near(3.0, seconds(s), 0.05)
        // The first window lies in the 440 Hz part, the second in the 1000 Hz part before the 3 s
        // cut.
        near(440.0, hz(part(s, 0.5, 1.5)), 5.0)
        near(1000.0, hz(part(s, 2.2, 2.9)), 10.0)
    }

    @Test
    fun missingInputReportsFailedOnly() {
        // ffmpeg exits nonzero on a missing input, so only failed must be reported, and no output
        // file may appear.
        audio.extractProcess(activity, out("missing.wav"), out("never.wav"), "0", "1", callBack)
        assertEquals(listOf("failed"), callBack.events)
        assertTrue(!tmp.root.resolve("never.wav").exists())
    }
}
