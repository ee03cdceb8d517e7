/*
 * Forwards activity results received by this fragment to whichever callback is set, passing the
 * request code, result code and data unchanged.
 */
package com.renvofen.llcase.ui.home.album

import android.content.Intent

import androidx.fragment.app.Fragment

class ActivityResultFragment : Fragment() {

    companion object {
        const val NAME = "ActivityResultFragment_op"
        const val REQUEST_CODE = 18745
    }

    var callback: ((Int, Int, Intent?) -> Unit)? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callback?.invoke(requestCode, resultCode, data)
        // Cleared after one delivery, so each callback runs at most once.
        callback = null
    }

}
