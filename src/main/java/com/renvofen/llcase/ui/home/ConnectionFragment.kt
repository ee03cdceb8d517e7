/*
 * Connection screen: the connect button first runs viewModel.isCameraAP and sends the user to
 * Wi-Fi settings when it fails. Otherwise it shows a blocking progress dialog while
 * viewModel.connection runs, then opens CameraPreviewActivity or shows a failure toast. A second
 * button hands the context to DebugLog.copy. Both handlers need viewModel, which onViewInit
 * creates.
 */
package com.renvofen.llcase.ui.home

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import com.renvofen.llcase.DebugLog
import com.renvofen.llcase.R
import com.renvofen.llcase.ui.BaseFragment
import com.renvofen.llcase.ui.camera.CameraPreviewActivity
import com.renvofen.llcase.ui.camera.ConnectionViewModel
import m.mifan.acase.core.isDataEnable

class ConnectionFragment : BaseFragment() {
    private lateinit var viewModel: ConnectionViewModel

    override fun onViewInit() {
        super.onViewInit()
        // Built by reflection through its (LifecycleOwner, Context) constructor, so a change to
        // that signature fails only at runtime, with NoSuchMethodException.
        viewModel = ConnectionViewModel::class.java.getConstructor(LifecycleOwner::class.java, Context::class.java)
            .newInstance(this, requireContext())

        requireView().findViewById<Button>(R.id.viewActionConnectButton).setOnClickListener {
            initView()
        }
        requireView().findViewById<Button>(R.id.viewBtnLog).setOnClickListener {
            DebugLog.copy(it.context)
            Toast.makeText(requireContext(), "done!", Toast.LENGTH_SHORT).show();
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked again on every resume, so log entries added while another screen was in front
        // enable the button on return.
        requireView().findViewById<Button>(R.id.viewBtnLog).isEnabled =
            !DebugLog.isEmpty
    }

    private fun initView() {
        val context = requireContext()
        // When the check fails, nothing connects and the user must tap connect again after coming
        // back from settings.
        if (!viewModel.isCameraAP(context)) {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            return
        }

        val dialog = ProgressDialog(requireContext()).apply {
            // Back cannot close the dialog, and Cancel only dismisses it: nothing reaches the view
            // model, so the callback below still runs.
            setCancelable(false)
            setMessage(getString(R.string.connecting))
            setButton(
                AlertDialog.BUTTON_NEGATIVE,
                getString(android.R.string.cancel),
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
            )
            show()
        }

        viewModel.connection {
            if (it) {
                startActivity(Intent(requireContext(), CameraPreviewActivity::class.java))
            } else {
                // The failure message depends on isDataEnable: true gives the cellular-network
                // tip, and false gives the generic failure text.
                if (isDataEnable(requireContext())) {
                    Toast.makeText(
                        requireContext(),
                        R.string.cellular_network_enable_tips,
                        Toast.LENGTH_SHORT
                    ).show()

                } else {
                    Toast.makeText(requireContext(), R.string.connec_failed, Toast.LENGTH_SHORT)
                        .show()
                }
            }
            // Dismissed on both outcomes, after any activity start.
            dialog.dismiss()
        }
    }

    override fun layout(): Int {
        return R.layout.frg_connect
    }
}
