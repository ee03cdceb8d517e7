/*
 * Base for camera screens: a lazily created, non-cancelable progress dialog, and a disconnect
 * handler that toasts only while the activity is started, then dismisses the dialog and finishes.
 */
package com.renvofen.llcase.ui.camera

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.renvofen.llcase.R

/**
 * 拍摄Activity
 */
@SuppressLint("Registered")
open class CameraActivity : AppCompatActivity() {

    private var loadingDialog: ProgressDialog? = null

    protected fun showLoadingDialog(isShow: Boolean) {
        // The dialog is created on the first call even when asked to hide, then reused.
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog(this).apply {
                setCancelable(false)
            }
        }

        if (isShow) {
            loadingDialog?.show()
        } else {
            loadingDialog?.dismiss()
        }

    }

    /**
     * True between onStart and onStop, so a disconnect while hidden finishes silently.
     */
    private var isActivityVisible = false

    override fun onStart() {
        super.onStart()
        isActivityVisible = true
    }

    override fun onStop() {
        super.onStop()
        isActivityVisible = false
    }

    protected open fun callCaseDisconnect() {
        if (isActivityVisible) {
            Toast.makeText(this, getString(R.string.lost_device), Toast.LENGTH_SHORT).show()
        }
        loadingDialog?.dismiss()
        finish()
    }
}
