// Replacement for ijkplayer (not served): only the members the app calls, handing the playing
// on to the served ExoPlayer (prepare, start, pause, seek, position, duration, completion, errors).
package tv.danmaku.ijk.media.player

import android.app.Application
import android.net.Uri
import android.view.Surface
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer

interface IMediaPlayer {
    val currentPosition: Long
    val duration: Long
    val isPlaying: Boolean
    fun start()
    fun pause()
    fun seekTo(msec: Long)

    fun interface OnPreparedListener { fun onPrepared(mp: IMediaPlayer) }
    fun interface OnCompletionListener { fun onCompletion(mp: IMediaPlayer) }
    fun interface OnSeekCompleteListener { fun onSeekComplete(mp: IMediaPlayer) }
    fun interface OnErrorListener { fun onError(mp: IMediaPlayer, what: Int, extra: Int): Boolean }
}

class IjkMediaPlayer : IMediaPlayer {
    companion object {
        const val OPT_CATEGORY_FORMAT = 1
        const val OPT_CATEGORY_PLAYER = 4
        const val SDL_FCC_RV32 = 0x32335652
    }

    /**
     * ExoPlayer needs a Context and ijkplayer's constructor takes none, so the running Application
     * is fetched from ActivityThread by reflection.
     */
    private val player: SimpleExoPlayer = SimpleExoPlayer.Builder(application()).build()
    private var preparing = false
    private var seeking = false
    private var prepared: IMediaPlayer.OnPreparedListener? = null
    private var completion: IMediaPlayer.OnCompletionListener? = null
    private var seekComplete: IMediaPlayer.OnSeekCompleteListener? = null
    private var error: IMediaPlayer.OnErrorListener? = null

    var dataSource: String? = null

    init {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // prepareAsync sets preparing, so onPrepared fires on the first ready state after
                // it and not again for later buffering; a seek issued before then also completes
                // on that same ready state.
                if (state == Player.STATE_READY && preparing) {
                    preparing = false
                    prepared?.onPrepared(this@IjkMediaPlayer)
                }
                if (state == Player.STATE_READY && seeking) {
                    seeking = false
                    seekComplete?.onSeekComplete(this@IjkMediaPlayer)
                }
                if (state == Player.STATE_ENDED) completion?.onCompletion(this@IjkMediaPlayer)
            }

            override fun onPlayerError(e: ExoPlaybackException) {
                // Reports ExoPlayer's error type as what and always 0 as extra, not ijkplayer's
                // native codes.
                error?.onError(this@IjkMediaPlayer, e.type, 0)
            }
        })
    }

    /** ffmpeg's demuxer and player options have no counterpart in ExoPlayer: they are accepted and left. */
    @Suppress("UNUSED_PARAMETER")
    fun setOption(category: Int, name: String, value: Long) {}

    @Suppress("UNUSED_PARAMETER")
    fun setOption(category: Int, name: String, value: String) {}

    fun reset() {
        player.stop()
        player.clearMediaItems()
        preparing = false
    }

    fun prepareAsync() {
        val source = dataSource ?: return
        preparing = true
        player.playWhenReady = false
        player.setMediaItem(MediaItem.fromUri(if (source.contains("://")) Uri.parse(source) else Uri.fromFile(java.io.File(source))))
        player.prepare()
    }

    override fun start() {
        player.playWhenReady = true
    }

    override fun pause() {
        player.playWhenReady = false
    }

    override fun seekTo(msec: Long) {
        seeking = true
        player.seekTo(msec)
    }

    override val currentPosition: Long
        get() = player.currentPosition

    override val duration: Long
        get() = player.duration.coerceAtLeast(0)

    override val isPlaying: Boolean
        get() = player.playWhenReady && player.playbackState == Player.STATE_READY

    fun setSurface(surface: Surface?) = player.setVideoSurface(surface)

    fun release() = player.release()

    fun setOnPreparedListener(listener: IMediaPlayer.OnPreparedListener) { prepared = listener }
    fun setOnCompletionListener(listener: IMediaPlayer.OnCompletionListener) { completion = listener }
    fun setOnSeekCompleteListener(listener: IMediaPlayer.OnSeekCompleteListener) { seekComplete = listener }
    fun setOnErrorListener(listener: IMediaPlayer.OnErrorListener) { error = listener }

    private fun application(): Application =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
}
