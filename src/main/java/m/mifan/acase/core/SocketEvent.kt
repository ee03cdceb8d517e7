/*
 * Opens a TCP connection and streams the received text to a callback. connectAndReceive moves the
 * work onto the IO dispatcher. workFunc reads fixed-size chunks, converts each through dataHandler
 * and delivers the result on the Main dispatcher. workFunc and stopEvent share the socket field,
 * and closing it ends the read loop.
 */
package m.mifan.acase.core

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket

class SocketEvent<T>(
    private val ip: String,
    private val port: Int,
    private val buffSize: Int = 100,
    internal val dataHandler: DataHandler<T>,
    internal val callback: (T) -> Unit
) {
    private var workSocket: Socket? = null

    suspend fun connectAndReceive() {
        withContext(Dispatchers.IO) {
            workFunc()
        }
    }

    internal suspend fun workFunc() {
        try {
            // Closing an earlier socket first keeps at most one connection per instance.
            if (null != workSocket) {
                stopEvent()
            }
            Log.i(this.javaClass.simpleName, "connectAndReceive")
            workSocket = Socket()
            val socket = workSocket!!
            socket.connect(InetSocketAddress(ip, port))
            val inputStream = socket.getInputStream()
            val buf = ByteArray(buffSize)
            // read returns -1 at end of stream, which ends the loop.
            var size = inputStream.read(buf)
            while (size > 0) {
                // Each read is decoded on its own with the platform charset, so callbacks follow
                // read sizes, not the sender's messages.
                val c = String(buf, 0, size)
                withContext(Dispatchers.Main) {
                    callback(dataHandler.handler(c))
                }
                size = inputStream.read(buf)
            }
            inputStream.close()
        } catch (e: Exception) {
            // Connection errors end the receive loop
        } finally {
            // This runs on both end of stream and error, so the socket is always released.
            stopEvent()
        }
    }

    fun stopEvent() {
        workSocket?.let {
            try {
                it.shutdownInput()
                it.close()
                // The field is cleared only if shutdown and close did not throw.
                workSocket = null
                Log.i(this.javaClass.simpleName, "stopEvent")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    interface DataHandler<T> {
        fun handler(data: String): T
    }
}
