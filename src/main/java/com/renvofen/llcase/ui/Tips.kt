/*
 * Counts above one get the plural prompt with the count; one or less get the singular one.
 */
package com.renvofen.llcase.ui

import android.content.Context
import com.renvofen.llcase.R

fun getFileDeleteTips(context: Context, count: Int): String {
    return if (count > 1) {
        context.getString(R.string.delete_files_tips, count.toString())
    } else {
        context.getString(R.string.delete_file_tips)
    }
}
