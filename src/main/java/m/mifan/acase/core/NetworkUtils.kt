/*
 * Android network helpers: pinning this process's sockets to a requested Wi-Fi network, checking
 * whether mobile data and connectivity are on, reading the Wi-Fi router's IPv4 address from DHCP
 * info, and building a system Wi-Fi picker intent. bindToWifi keeps its callback in the file-level
 * wifiCallback field between calls. getWifiRouteAddress relies on networkIsConnect and intIPToIp.
 */
package m.mifan.acase.core

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager

/**
 * Holds only the latest callback. The also block sets it before requestNetwork runs, so the next
 * bindToWifi call can unregister it.
 */
private var wifiCallback: ConnectivityManager.NetworkCallback? = null

/**
 * Requests a Wi-Fi network and, once one is available, routes every socket this process opens
 * through it, even when another network is the default. A new call releases the previous request.
 */
fun bindToWifi(context: Context) {
    try {
        val connect = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        wifiCallback?.let { connect.unregisterNetworkCallback(it) }
        connect.requestNetwork(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build(), object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    // bindProcessToNetwork needs API 23, so below that the request is made but
                    // nothing is bound.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        println("=================network change")
                        connect.bindProcessToNetwork(network)
                    }
                }
            }.also { wifiCallback = it })
    } catch (e: Exception) {
        // Binding to Wi-Fi is best effort; failures are ignored
    }
}

fun isDataEnable(context: Context): Boolean {
    val tp = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        tp.isDataEnabled
    } else {
        // Before API 26, any state other than disconnected, such as connecting or suspended,
        // counts as enabled.
        tp.dataState != TelephonyManager.DATA_DISCONNECTED
    }
}

private fun intIPToIp(ipInt: Int): String {
    return "${ipInt and 0xFF}.${ipInt shr 8 and 0xFF}.${ipInt shr 16 and 0xFF}.${ipInt shr 24 and 0xFF}"
}

fun networkIsConnect(context: Context) =
    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).let {
        // With no active network the info is null, which gives false.
        it.activeNetworkInfo?.isConnected ?: false
    }

fun getWifiRouteAddress(context: Context, checkConnected: Boolean = true): String? {
    if (checkConnected && !networkIsConnect(context)) {
        return null
    }
    val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    if (!wifiManager.isWifiEnabled) {
        return null
    }
    val ip =
        intIPToIp(if (wifiManager.dhcpInfo.serverAddress != 0) wifiManager.dhcpInfo.serverAddress else wifiManager.dhcpInfo.gateway)
    return ip.trim()
}

fun wifiPickIntent(
    showButtonBar: Boolean = true,
    backText: String? = null,
    nextText: String? = null
): Intent {
    var intent = Intent("android.net.wifi.PICK_WIFI_NETWORK")
    if (showButtonBar) {
        intent.putExtra("extra_prefs_show_button_bar", true)
        intent.putExtra("wifi_enable_next_on_connect", true)
    }
    // A null or empty label adds no extra.
    if (backText != null && backText.isNotEmpty()) {
        intent.putExtra("extra_prefs_set_back_text", backText)
    }
    if (nextText != null && nextText.isNotEmpty()) {
        intent.putExtra("extra_prefs_set_next_text", nextText)
    }
    return intent
}
