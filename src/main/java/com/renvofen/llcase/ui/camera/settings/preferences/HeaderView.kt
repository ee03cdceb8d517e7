/*
 * A title-only row that serves as a PreferenceView: it inflates a layout holding one TextView and
 * shows the preference title there, with no summary and no dialog.
 */
package com.renvofen.llcase.ui.camera.settings.preferences

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.renvofen.llcase.R
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.PreferenceView

class HeaderView @JvmOverloads constructor(context: Context,
                                           attrs: AttributeSet? = null,
                                           defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr), PreferenceView {

    private val viewTextTitle: TextView

    init {
        // Inflating with attachToRoot true adds the layout's views as children of this
        // FrameLayout, so findViewById on the next line can find viewTextTitle.
        LayoutInflater.from(context)
            .inflate(R.layout.view_preference_groud_decoration, this, true)
        viewTextTitle = findViewById(R.id.viewTextTitle)
    }

    override fun getView(): View {
        return this
    }

    override fun updatePreference(preference: Preference) {
        viewTextTitle.text = preference.title
    }

    /**
     * Does nothing, so a header row opens no dialog when asked for one.
     */
    override fun showDialog() {
    }
}
