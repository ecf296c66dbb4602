/*
 * Callback through which getAudio hands back the audio list and the per-folder counts once loading
 * ends.
 */
package com.lanlevio.tech.mp3.converter.mInterface

import com.lanlevio.tech.mp3.converter.model.AudioFolder
import com.lanlevio.tech.mp3.converter.model.ModelAudio

interface OnAudioLoadListener {
    fun onAudioDataLoadedCompleted(audioList: ArrayList<ModelAudio>, folderList: ArrayList<AudioFolder>)
}
