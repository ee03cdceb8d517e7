/*
 * A SurfaceView that hosts an LsPlayer. The native player gets the surface once it is created, is
 * stopped when the surface is destroyed, and is released when the view leaves the window, so
 * frames can only be drawn while the surface exists.
 */
package m.mifan.ffmpeg.player

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

class GeneralLiveStreamPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : SurfaceView(context, attrs, defStyleAttr) {
    private val player = LsPlayer()

    init {
        setKeepScreenOn(true)
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                player.setSurface(holder.surface)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                player.stop()
            }

        })
    }


    fun setEvent(event: LsPlayer.Event) {
        player.event = event
    }

    fun play(url: String, tcpMode: Boolean = true) {
        player.play(url, tcpMode)
    }

    fun stop() = player.stop()

    fun release() = player.release()

    /**
     * After detachment the player is released, so this view's player should not be used again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        release()
    }
}
