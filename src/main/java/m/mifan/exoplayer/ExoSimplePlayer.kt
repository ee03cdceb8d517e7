/*
 * Plays a local file or an HTTP URL through ExoPlayer attached to a given PlayerView, reporting
 * its lifecycle to an Event listener. setSource raises a prepare flag and starts loading. The
 * state listener clears the flag at the first READY state, firing onPrepareComplete once per
 * source, and reports play or end status on each READY and ENDED change. release must be the last
 * call, since it detaches the listener and frees the player.
 */
package m.mifan.exoplayer

import android.net.Uri

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

import java.io.File

//Google 官方播放器
class ExoSimplePlayer(playerView: PlayerView, private val event: Event) {

    private val player: SimpleExoPlayer
    private val dataSourceFactory: DefaultDataSourceFactory
    /**
     * True from setSource until the first READY state, so later READY changes, such as after a
     * seek, do not repeat onPrepareComplete.
     */
    private var isPrepare = false
    private var isPlayEnd = false
    private val playerEvent = object : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            super.onPlayerStateChanged(playWhenReady, playbackState)
            isPlayEnd = playbackState == SimpleExoPlayer.STATE_ENDED
            if (isPrepare && playbackState == SimpleExoPlayer.STATE_READY) {
                isPrepare = false
                event.onPrepareComplete()
            }

            if (playbackState == SimpleExoPlayer.STATE_READY) {
                event.onPlayStatus(playWhenReady, false)
            } else if (playbackState == SimpleExoPlayer.STATE_ENDED) {
                event.onPlayStatus(false, true)
            }
            println("========onPlayerStateChanged:$playWhenReady , $playbackState")
        }

        override fun onLoadingChanged(isLoading: Boolean) {
            super.onLoadingChanged(isLoading)
        }
    }

    init {
        player = SimpleExoPlayer.Builder(playerView.context).build()
        dataSourceFactory = DefaultDataSourceFactory(playerView.context, "ExoSimplePlayer")

        player.addListener(playerEvent)

        playerView.setPlayer(player)

    }

    fun setSource(path: String) {
        isPrepare = true
        // Any path beginning with "http" in any case is parsed as a URL; everything else is
        // treated as a file path.
        val uri = if (path.startsWith("http", true)) Uri.parse(path) else Uri.fromFile(File(path))
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
        event.onPrepare()
        player.prepare(mediaSource)
    }

    fun play() {
        player.apply {
            println("=== player.playWhenReady ${player.playWhenReady}")

            // After playback has ended, setting playWhenReady alone would not restart it, so the
            // position goes back to the default first.
            if (playbackState == SimpleExoPlayer.STATE_ENDED) {
                seekToDefaultPosition()
            }

            playWhenReady = true
        }
    }

    fun pause() {
        player.playWhenReady = false
    }

    fun seek(positionMs: Long) {
        player.seekTo(positionMs)
    }

    fun stop() {
        player.stop()
    }

    fun release() {
        player.removeListener(playerEvent)
        player.release()
    }

    fun isPlaying(): Boolean {
        println("====player.playbackState ${player.playbackState}")
        // Reports playing whenever playback is requested and not ended, so a buffering player
        // counts as playing.
        if (player.playbackState == SimpleExoPlayer.STATE_ENDED) {
            return false
        }
        return player.playWhenReady
    }

    fun getPosition(): Long {
        return player.currentPosition
    }

    fun getDuration(): Long {
        return player.duration
    }


    interface Event {
        fun onPrepare()
        fun onPrepareComplete()
        fun onPlayStatus(play: Boolean, end: Boolean)
    }
}
