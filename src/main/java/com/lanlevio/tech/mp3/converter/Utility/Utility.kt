/*
 * Formats values for display: debug logging under one tag, byte counts as readable sizes and epoch
 * seconds as local date and time.
 */
package com.lanlevio.tech.mp3.converter.Utility

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Utility {
    private const val TAG = "Mp3Converter"

    fun logCatMsg(msg: String) {
        Log.d(TAG, msg)
    }

    /** Bytes as a readable size, such as "1.5 MB". */
    fun getFileSize(size: Int): String {
        if (size < 1024) return "$size B"
        val units = arrayOf("KB", "MB", "GB")
        // 1536 gives 1.5, shown as "1.5 KB"; 3145728 gives 3072, divided once more to "3.0 MB";
        // negative sizes stay in bytes.
        var value = size / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }

    /** Seconds since the epoch as local date and time. */
    fun getFileDateTime(seconds: Long): String =
        SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(Date(seconds * 1000))
}
