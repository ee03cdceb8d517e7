/*
 * Shows a single-choice list dialog for a ListPreference, with each entry's name as a row and the
 * current entryValue preselected. Picking a row stores that entry's value, refreshes the
 * PreferenceView, reports through notifyChange with a toast feedback and closes the dialog at
 * once, with no OK button.
 */
package com.renvofen.llcase.ui.camera.settings.preferences

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import m.mifan.acase.core.preferences.ListPreference
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.PreferenceView

class ListDialog(private val preference: ListPreference,
                 private val preferenceView: PreferenceView) {

    /**
     * Matching ignores case, so "Auto" finds an entry whose value is "auto"; returns the first
     * match, or -1 when none matches.
     */
    private fun findIndexOfValue(value: String): Int {
        val length = preference.entries.size
        for (i in 0 until length) {
            if (preference.entries[i].value.toLowerCase() == value.toLowerCase()) {
                return i
            }
        }
        return -1
    }

    fun show() {
        preference.copy()
        // An index of -1 leaves no row checked.
        val selectedIndex = findIndexOfValue(preference.entryValue)
        val length = preference.entries.size
        // Names are copied into an array because setSingleChoiceItems takes an array of
        // CharSequence rows.
        val entryNames = arrayOfNulls<CharSequence>(length)
        for (i in 0 until length) {
            val item = preference.entries[i]
            entryNames[i] = item.name
        }
        AlertDialog.Builder(preferenceView.getView().context)
            .setTitle(preference.title)
            .setNegativeButton(android.R.string.cancel, null)
            .setSingleChoiceItems(entryNames,
                                  selectedIndex,
                                  DialogInterface.OnClickListener { dialog, which ->
                                      val value = preference.entries[which].value
                                      preference.entryValue = value
                                      preferenceView.updatePreference(preference)
                                      preference.notifyChange(resultFeedback = TipsResultFeedback(preferenceView.getView().context))
                                      dialog.cancel()
                                  })
            .show()
    }
}
