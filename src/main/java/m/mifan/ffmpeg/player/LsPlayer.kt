/*
 * Kotlin side of a native stream player. The library loads once with the class, and each instance
 * creates its native player on construction. Commands go straight to native functions. The native
 * code calls back through onNativePlayerEvent with an event code and a value, which are mapped to
 * Event methods and posted to the main thread.
 */
package m.mifan.ffmpeg.player

import android.os.Handler
import android.os.Looper
import android.view.Surface

class LsPlayer {
    companion object {

        const val EVENT_PLAY_REQUEST = 1
        const val EVENT_PLAY_END = 2
        const val EVENT_FIRST_FRAME_RENDER = 3
        const val EVENT_PLAY_PREPARE = 4

        init {
            System.loadLibrary("ls-player")
        }
    }

    // Handle to the native player, managed by the native code
    private var nativePlayer: Long = 0
    private val mainThreadHandler = Handler(Looper.getMainLooper())
    var event: Event? = null

    init {
        nativePlayerInit()
    }

    fun release() {
        nativePlayerRelease()
        // Dropping queued callbacks means events already posted but not yet run are never
        // delivered after release.
        mainThreadHandler.removeCallbacksAndMessages(null)
    }

    fun setSurface(surface: Surface) {
        nativePlayerSetSurface(surface)
    }

    fun play(url: String, tcpMode: Boolean) {
        nativePlayerSetDataSource(url, tcpMode)
    }

    fun stop() {
        nativePlayerStop()
    }

    /**
     * The listener is captured when the event arrives; with no listener set, the event is dropped
     * rather than queued.
     */
    private fun callEvent(block: (Event) -> Unit) {
        event?.let {
            mainThreadHandler.post({
                block(it)
            })
        }
    }

    // Called from native code
    private fun onNativePlayerEvent(event: Int, value: Int) {
        println("===onNativePlayerEvent(event=$event ,value=$value)")
        dispatchEvent(event, value)
    }


    private fun dispatchEvent(event: Int, value: Int) {
        // Codes other than the three handled here are ignored.
        when (event) {
            EVENT_PLAY_REQUEST -> {
                callEvent {
                    it.onPlayPrepare()
                }
            }
            EVENT_FIRST_FRAME_RENDER -> {
                callEvent {
                    it.onFirstFrameRender()
                }
            }
            EVENT_PLAY_END -> {
                callEvent {
                    // A positive value marks the end as an error; zero or a negative value marks a
                    // normal end.
                    it.onPlayComplete(value > 0)
                }
            }
        }
    }

    private external fun nativePlayerInit()
    private external fun nativePlayerSetSurface(surface: Surface)
    private external fun nativePlayerRelease()
    private external fun nativePlayerSetDataSource(url: String, tcpMode: Boolean)
    private external fun nativePlayerStop()

    interface Event {
        fun onPlayPrepare()
        fun onFirstFrameRender()
        fun onPlayComplete(error: Boolean)
    }
}
