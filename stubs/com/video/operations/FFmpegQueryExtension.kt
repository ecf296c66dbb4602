// Stand-in for the FFmpeg wrapper library's query builder: each call returns ffmpeg's arguments.
package com.video.operations

/** One input file. */
class Paths(val filePath: String)

object FFmpegQueryExtension {
    private fun cut(inputPath: String, outputPath: String, startTime: String, endTime: String, vararg options: String) =
        arrayOf("-y", "-ss", startTime, "-to", endTime, "-i", inputPath, "-vn", *options, outputPath)

    fun cutAudio(inputPath: String, outputPath: String, startTime: String, endTime: String) =
        cut(inputPath, outputPath, startTime, endTime)

    /** One peaking band per index: centre and width in Hz, gain in dB. */
    fun trimAudioWithEqualizer(
        inputPath: String, outputPath: String, startTime: String, endTime: String,
        arrayFrequency: IntArray, arrayBandWidth: IntArray, arrayGainValue: IntArray
    ) = cut(inputPath, outputPath, startTime, endTime, "-af", arrayFrequency.indices.joinToString(",") {
        "equalizer=f=${arrayFrequency[it]}:t=h:w=${arrayBandWidth[it]}:g=${arrayGainValue[it]}"
    })

    /** tone multiplies the pitch, tempo the tempo, speed both. */
    fun changeAudioPitch(
        inputPath: String, outputPath: String, startTime: String, endTime: String,
        tone: Float, tempo: String, speed: String
    ) = cut(inputPath, outputPath, startTime, endTime, "-af",
        "rubberband=tempo=${tempo.toFloat() * speed.toFloat()}:pitch=${tone * speed.toFloat()}")

    fun changeAudioFormat(inputPath: String, outputPath: String) = arrayOf("-y", "-i", inputPath, "-vn", outputPath)

    fun videoToAudio(inputPath: String, outputPath: String, startTime: String, endTime: String) =
        cut(inputPath, outputPath, startTime, endTime)

    /** duration is longest, shortest or first. */
    fun mixAudios(list: ArrayList<Paths>, volumeFirst: String, volumeSecond: String, duration: String, outputPath: String) =
        arrayOf("-y", "-i", list[0].filePath, "-i", list[1].filePath, "-filter_complex",
            "[0:a]volume=$volumeFirst[a0];[1:a]volume=$volumeSecond[a1];[a0][a1]amix=inputs=2:duration=$duration:normalize=0",
            outputPath)

    fun mergeAudios(list: ArrayList<Paths>, duration: String, outputPath: String) =
        arrayOf("-y") + list.flatMap { listOf("-i", it.filePath) } + arrayOf("-filter_complex",
            list.indices.joinToString("") { "[$it:a]" } + "concat=n=${list.size}:v=0:a=1", "-t", duration, outputPath)
}
