/*
 * Keeps log messages in memory, each followed by a separator line, and writes the whole buffer to
 * a fixed file on save.
 */
package com.renvofen.llcase.ex

import java.io.File

object LogCache {
    private val buff = StringBuilder()

    fun write(msg: String) {
        buff.append(msg).append("\n==============================")
    }

    fun save() {
        // Skips the write below 10 buffered characters; the buffer is never cleared, so each save
        // overwrites the file with everything logged so far.
        if (buff.length >= 10) {
            File("/sdcard/jl_android_app.log").writeText(buff.toString())
        }
    }
}
