/*
 * Label the tests expect on the first folder entry, whose count covers every listed file.
 */
package com.lanlevio.tech.mp3.converter.Utility

object Const {
    const val All_Audio = "All Audio"
}
