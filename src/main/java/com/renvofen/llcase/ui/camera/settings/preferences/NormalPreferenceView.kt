/*
 * A row with title and summary that acts as the PreferenceView for one Preference.
 * updatePreference must be called first: it stores the preference that onClick and showDialog
 * read, sets clickability and fills the texts. A click hands this view to preference.onClick.
 * showDialog picks a dialog by the preference's type: a ListDialog, an ActionDialog with the
 * preference's msg for SD card and reset preferences, or an InputValueDialog.
 */
package com.renvofen.llcase.ui.camera.settings.preferences

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.renvofen.llcase.R
import m.mifan.acase.core.preferences.InputPreferences
import m.mifan.acase.core.preferences.ListPreference
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.PreferenceView
import m.mifan.acase.core.preferences.ResetPreference
import m.mifan.acase.core.preferences.SDCardPreference

class NormalPreferenceView @JvmOverloads constructor(context: Context,
                                                     private val _activity: FragmentActivity)
    : ConstraintLayout(context), PreferenceView, View.OnClickListener {

    private val viewTextTitle: TextView
    private val viewTextSummary: TextView
    /**
     * Being lateinit, calling showDialog before updatePreference throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preference: Preference

    init {
        LayoutInflater.from(context).inflate(R.layout.view_normal_preference_view, this, true)
        viewTextTitle = findViewById(R.id.viewTextTitle)
        viewTextSummary = findViewById(R.id.viewTextSummary)
        // Uses the theme's selectableItemBackground drawable so the row shows the standard touch
        // feedback.
        background = context.theme.obtainStyledAttributes(intArrayOf(R.attr.selectableItemBackground))
            .getDrawable(0)
    }

    override fun onClick(v: View?) {
        preference.onClick(this)
    }

    override fun updatePreference(preference: Preference) {
        this.preference = preference
        // Non-clickable preferences lose both the listener and the clickable flag, so taps do
        // nothing.
        if (preference.isClickable) {
            setOnClickListener(this)
        }
        else {
            setOnClickListener(null)
        }
        isClickable = preference.isClickable
        changeUI()
    }

    override fun getView(): View {
        return this
    }

    override fun showDialog() {
        // Smart casts don't apply to this mutable property, hence the explicit casts; any other
        // preference type opens no dialog.
        when (preference) {
            is ListPreference -> {
                val listPreference = preference as ListPreference
                ListDialog(listPreference, this).show()
            }
            is SDCardPreference -> {
                val sdCardPreference = preference as SDCardPreference;
                ActionDialog(context, sdCardPreference, sdCardPreference.msg).show()
            }
            is ResetPreference -> {
                val resetPreference = preference as ResetPreference
                ActionDialog(context, resetPreference, resetPreference.msg).show()
            }
            is InputPreferences -> {
                val inputPreferences = preference as InputPreferences
                InputValueDialog(inputPreferences, this).show()
            }
        }
    }

    private fun changeUI() {
        viewTextTitle.text = preference.title
        viewTextSummary.text = preference.summary
    }
}
