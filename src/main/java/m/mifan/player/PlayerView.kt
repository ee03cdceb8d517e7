package m.mifan.player

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/** Plays a file through IjkMediaPlayer and tells its Event when playing starts and stops. */
class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    interface Event {
        fun onPlayStatus(play: Boolean)
    }

    private val player = IjkMediaPlayer()
    private var event: Event? = null

    val position: Long
        get() = player.currentPosition

    val duration: Long
        get() = player.duration

    init {
        addView(SurfaceView(context).apply {
            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) = player.setSurface(holder.surface)
                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
                override fun surfaceDestroyed(holder: SurfaceHolder) = player.setSurface(null)
            })
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        player.setOnPreparedListener {
            it.start()
            event?.onPlayStatus(true)
        }
        player.setOnCompletionListener { event?.onPlayStatus(false) }
    }

    fun setPlayEvent(event: Event) {
        this.event = event
    }

    fun setDataSource(path: String) {
        player.reset()
        player.dataSource = path
        player.prepareAsync()
    }

    fun release() {
        event?.onPlayStatus(false)
        player.release()
    }
}
