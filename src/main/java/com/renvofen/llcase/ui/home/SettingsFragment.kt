/*
 * Settings screen that shows a fixed version label and opens GuideActivity when the guide entry is
 * tapped.
 */
package com.renvofen.llcase.ui.home

import android.content.Intent
import android.widget.TextView
import com.renvofen.llcase.R
import com.renvofen.llcase.ui.BaseFragment

class SettingsFragment : BaseFragment() {
    override fun onViewInit() {
        super.onViewInit()
        // Google Play builds mark the version with a trailing '#'
        if ("lelDvGoogleplay".contains("googleplay", true)) {
            requireView().findViewById<TextView>(R.id.versionView).text =
                "2.4_202111241125#"
        } else {
            requireView().findViewById<TextView>(R.id.versionView).text =
                "2.4_202111241125"
        }
        requireView().findViewById<TextView>(R.id.viewGuide).setOnClickListener {
            startActivity(Intent(it.context, GuideActivity::class.java))
        }
    }

    override fun layout(): Int {
        return R.layout.frg_settings
    }
}
