/*
 * One audio file as getAudio lists it; only isSelected can change after creation.
 */
package com.lanlevio.tech.mp3.converter.model

import android.net.Uri

data class ModelAudio(
    val audioId: Long,
    val audioPath: String,
    val audioSize: String,
    val audioTitle: String,
    val audioName: String,
    val folderName: String,
    val audioTime: String,
    var isSelected: Boolean,
    val audioUri: Uri
)
