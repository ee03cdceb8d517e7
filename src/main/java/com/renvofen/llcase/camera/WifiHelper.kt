package com.renvofen.llcase.camera

import android.content.Context
import m.mifan.acase.core.getWifiRouteAddress

class WifiHelper(private val context: Context) {
    /** The Wi-Fi gateway's address, or null without a Wi-Fi connection. */
    fun getWifiAddress(): String? = getWifiRouteAddress(context)
}
