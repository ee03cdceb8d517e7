/*
 * Checks whether the phone is on a camera's Wi‑Fi and runs the connection handshake on the view
 * model's scope.
 */
package com.renvofen.llcase.ui.camera

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.renvofen.llcase.camera.WifiHelper
import com.renvofen.llcase.ui.viewmodel.CaseViewModel
import kotlinx.coroutines.launch
import m.mifan.acase.core.CameraCompat

/**
 * 设备连接
 */
class ConnectionViewModel(
    lifecycleOwner: LifecycleOwner,
    context: Context
) : CaseViewModel(lifecycleOwner, context, false) {

    fun isCameraAP(context: Context): Boolean {
        val ssid = WifiHelper(context).getWifiAddress()
        // A null SSID is checked as an empty string; any non-null match counts as a camera access
        // point.
        return CameraCompat.checkDevice(ssid ?: "") != null
    }


    /**
     * Success means getDeviceInfo returned non-null; notifyAppEnter is sent either way. If the
     * coroutine ends with an exception or cancellation, block gets false.
     */
    fun connection(block: (Boolean) -> Unit) {
        scope.launch {
            val isSuccess = case.getDeviceInfo() != null
            case.notifyAppEnter()
            block(isSuccess)
        }.invokeOnCompletion {
            if (it != null) {
                block(false)
            }
        }
    }


}
