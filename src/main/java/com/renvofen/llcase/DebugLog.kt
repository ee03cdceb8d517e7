/*
 * Collects log lines in one process-wide in-memory buffer, each followed by the platform line
 * separator, and copies the whole buffer to the system clipboard as plain text labelled "log".
 */
package com.renvofen.llcase

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object DebugLog {
    private val buff = StringBuilder()

    fun add(log: String) {
        buff.append(log).append(System.lineSeparator())
    }
    val log get() = buff.toString()
    val isEmpty get() = buff.isEmpty()

    fun copy(context: Context){
        val clipboardManager: ClipboardManager =
            context.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(ClipData.newPlainText("log", buff.toString()))
    }
}
