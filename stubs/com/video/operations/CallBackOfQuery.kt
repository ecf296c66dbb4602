// Stand-in for the FFmpeg wrapper library's runner: runs Debian's ffmpeg with the query.
package com.video.operations

import android.content.Context
import java.io.IOException

object CallBackOfQuery {
    private val progress = Regex("""size=\s*(\S+).*time=(\S+)""")

    /** Runs ffmpeg until it ends, reporting on the calling thread. */
    fun callQuery(context: Context, query: Array<String>, fFmpegCallBack: FFmpegCallBack) {
        val exitCode = try {
            val process = ProcessBuilder(listOf("ffmpeg", "-hide_banner", "-nostdin") + query)
                .redirectErrorStream(true).start()
            process.inputStream.bufferedReader().forEachLine { line ->
                val match = progress.find(line)
                if (match == null) fFmpegCallBack.process(LogMessage(line))
                else fFmpegCallBack.statisticsProcess(Statistics(match.groupValues[2], match.groupValues[1]))
            }
            process.waitFor()
        } catch (e: IOException) {
            -1
        }
        when (exitCode) {
            0 -> fFmpegCallBack.success()
            255 -> fFmpegCallBack.cancel()
            else -> fFmpegCallBack.failed()
        }
    }
}
