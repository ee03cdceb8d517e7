package m.mifan.acase.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel

/**
 * Plain HTTP GET against the camera. getAsync runs off the main thread; a failed request throws
 * from await() (or from get), and the callers catch it.
 * @param keepAlive false asks the camera to close each connection after its reply
 */
class HttpProtocol(private val keepAlive: Boolean) : BaseProtocol {

    interface Converter<T> {
        fun onConvert(content: String?): T
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** A null query means the URL as given; otherwise url + query. */
    fun <T> getAsync(url: String, query: String?, converter: Converter<T>): Deferred<T> =
        scope.async { get(url, query, converter) }

    fun <T> get(url: String, query: String?, converter: Converter<T>): T {
        val connection = URL(if (query == null) url else url + query).openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 10000
        if (!keepAlive) connection.setRequestProperty("Connection", "close")
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            return converter.onConvert(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    override fun release() = scope.cancel()
}
