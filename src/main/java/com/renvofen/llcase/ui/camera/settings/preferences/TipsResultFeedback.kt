/*
 * Reports a preference operation's outcome as a short toast with a success or failure string,
 * using the context given at construction; finish does nothing.
 */
package com.renvofen.llcase.ui.camera.settings.preferences

import android.content.Context
import android.widget.Toast
import com.renvofen.llcase.R
import m.mifan.acase.core.preferences.ResultFeedback

class TipsResultFeedback(private val context: Context) : ResultFeedback {
    override fun success() {
        Toast.makeText(context, R.string.operation_success, Toast.LENGTH_SHORT).show()
    }

    override fun failed() {
        Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_SHORT).show()
    }

    override fun finish() {

    }
}
