// Stand-in for the FFmpeg wrapper library's callback types, which no registry here serves.
package com.video.operations

/** One line of ffmpeg's log. */
class LogMessage(val text: String)

/** One progress report: ffmpeg's time= and size= values. */
class Statistics(val time: String, val size: String)

interface FFmpegCallBack {
    fun process(logMessage: LogMessage)

    fun statisticsProcess(statistics: Statistics) {}

    fun success()

    fun cancel()

    fun failed()
}
