package m.mifan.acase.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * Calls onLost on the main thread when the phone's Wi-Fi connection is lost, until the owner's
 * ON_DESTROY.
 */
class WifiObserver(context: Context, lifecycleOwner: LifecycleOwner, private val onLost: () -> Unit) {

    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val mainHandler = Handler(Looper.getMainLooper())

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            mainHandler.post { onLost() }
        }
    }

    init {
        connectivity.registerNetworkCallback(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), callback
        )
        lifecycleOwner.lifecycle.addObserver(object : GenericLifecycleObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    source.lifecycle.removeObserver(this)
                    connectivity.unregisterNetworkCallback(callback)
                    mainHandler.removeCallbacksAndMessages(null)
                }
            }
        })
    }
}
