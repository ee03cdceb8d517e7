package m.mifan.player

import android.os.Handler
import android.os.Looper
import com.renvofen.llcase.ex.Time
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * Play, pause and seek for an IjkMediaPlayer; while shown and playing it reports the position,
 * the duration and the progress (0 to 100) every half second.
 */
class IjkPlayerController(private val player: IjkMediaPlayer, private val event: Event) {

    interface Event {
        fun onUpdateTimeText(position: String, duration: String, progress: Int)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var shown = false
    private var seeking = false
    private var seekProgress = 0

    private val update = object : Runnable {
        override fun run() {
            report()
            if (shown && player.isPlaying) handler.postDelayed(this, 500)
        }
    }

    private fun report() {
        val duration = player.duration
        val position = player.currentPosition
        val progress = if (duration > 0) (position * 100 / duration).toInt() else 0
        event.onUpdateTimeText(Time.formatTime((position / 1000).toInt()), Time.formatTime((duration / 1000).toInt()), progress)
    }

    fun play() {
        player.start()
        restart()
    }

    fun pause() {
        player.pause()
        handler.removeCallbacks(update)
    }

    fun onShow() {
        shown = true
        restart()
    }

    fun onHide() {
        shown = false
        handler.removeCallbacks(update)
    }

    fun onSeekStart() {
        seeking = true
        handler.removeCallbacks(update)
    }

    fun onSeek(progress: Int) {
        seekProgress = progress
    }

    fun onSeekStop() {
        if (seeking) player.seekTo(player.duration * seekProgress / 100)
        seeking = false
        restart()
    }

    fun onCompletion() {
        handler.removeCallbacks(update)
        report()
    }

    fun release() {
        handler.removeCallbacksAndMessages(null)
    }

    private fun restart() {
        handler.removeCallbacks(update)
        if (shown) handler.post(update)
    }
}
