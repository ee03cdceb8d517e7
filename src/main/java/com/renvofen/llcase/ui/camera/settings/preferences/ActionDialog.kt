/*
 * Shows a confirmation dialog for a preference, titled with the preference title and showing the
 * given tips text as its message.
 */
package com.renvofen.llcase.ui.camera.settings.preferences

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import m.mifan.acase.core.preferences.Preference

class ActionDialog(private val context: Context,
                   private val preference: Preference,
                   private val tips: String) {

    fun show() {
        AlertDialog.Builder(context).setTitle(preference.title)
                .setMessage(tips)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,
                                   DialogInterface.OnClickListener { _, _ ->
                                       preference.notifyChange(resultFeedback = TipsResultFeedback(context))
                                   }).show()
    }
}
