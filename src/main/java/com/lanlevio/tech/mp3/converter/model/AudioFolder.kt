/*
 * Pairs a folder name with a count of its audio files, as getAudio reports them.
 */
package com.lanlevio.tech.mp3.converter.model

data class AudioFolder(val folderName: String, val audioCount: Int)
