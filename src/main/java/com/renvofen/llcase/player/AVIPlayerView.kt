/*
 * A video view that plays through an IjkMediaPlayer onto a surface and draws its own overlay of
 * play, pause, seek and fullscreen controls. init inflates the layout, sets player options and
 * wires every listener. After that, setDataSource resets and prepares the player, and the prepared
 * listener starts playback. Two flags hold the shared state: isPlaying is the requested play state
 * and controlView is whether the overlay is shown. playOrPause and setControlViewDisplay read both
 * flags to decide which button is visible. Surface callbacks pause playback when the surface goes
 * away and replay it through the play button when the surface returns. Nothing inside this view
 * calls release.
 */
package com.renvofen.llcase.player

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvofen.llcase.R
import m.mifan.player.IjkPlayerController
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class AVIPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Updated by playOrPause even while the overlay is hidden. It decides which of the play or
     * pause buttons setControlViewDisplay shows, and whether surfaceDestroyed schedules a resume.
     */
    private var isPlaying = false
    private val player = IjkMediaPlayer()
    /**
     * This is set only when pause succeeds as the surface is destroyed during playback. The next
     * surfaceCreated then clicks the play button, which also updates the buttons and the
     * controller.
     */
    private var needAutoResumePlay = false
    private lateinit var playerController: IjkPlayerController

    /**
     * True while the overlay is shown. While it is false, playOrPause leaves the buttons alone so
     * they are not revealed.
     */
    private var controlView = false

    var isFullScreen = false
        private set

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.frg_avi_player, this, true)
        initView()
    }

    fun setOnFullscreenChange(handler: OnClickListener) {
        findViewById<ImageView>(R.id.viewFullscreen)
            .setOnClickListener(handler)
    }

    /**
     * Only records the flag and swaps the icon; any real layout change is left to the handler
     * passed to setOnFullscreenChange.
     */
    fun setFullscreen(full: Boolean) {
        isFullScreen = full
        findViewById<ImageView>(R.id.viewFullscreen)
            .setImageResource(if (full) R.drawable.exo_controls_fullscreen_exit else R.drawable.exo_controls_fullscreen_enter)
    }

    /**
     * Resetting first lets the same player load a new path. prepareAsync returns at once, and
     * playback begins later in the prepared listener.
     */
    fun setDataSource(path: String) {
        player.reset()
        player.dataSource = path
        player.prepareAsync()
    }

    /**
     * With the overlay hidden, the state is still stored, and setControlViewDisplay shows the
     * matching button the next time the overlay opens.
     */
    private fun playOrPause(play: Boolean) {
        isPlaying = play
        if (!controlView) return
        findViewById<ImageView>(R.id.playButton)
            .visibility = if (play) View.GONE else View.VISIBLE

        findViewById<ImageView>(R.id.pauseButton)
            .visibility = if (play) View.VISIBLE else View.GONE
    }

    private fun initView() {
        findViewById<FixSurfaceView>(R.id.surfaceView).apply {

            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    // The flag is cleared before the click, so each pause is resumed at most once.
                    // The click runs the play button listener: mark playing, controller.play(),
                    // then hide the overlay.
                    if (needAutoResumePlay) {
                        needAutoResumePlay = false
                        this@AVIPlayerView.findViewById<ImageView>(R.id.playButton)
                            .performClick()
                    }
                }

                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                    // The surface is handed to the player here rather than in surfaceCreated, so
                    // every size or format change rebinds it.
                    player.setSurface(holder.surface)
                }

                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    try {
                        // needAutoResumePlay is set only if pause() does not throw. It copies
                        // isPlaying as it stood when the surface was destroyed.
                        player.pause()
                        needAutoResumePlay = isPlaying
                    } catch (e: Exception) {
                        println("=========================================")
                        e.printStackTrace()
                    }
                }
            })
        }
        // These options are set in init, so they are already in place before any setDataSource
        // call prepares the player.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32.toLong())
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "protocol_whitelist", "crypto,file,http,https,tcp,tls,udp")
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "allowed_extensions", "ALL")
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5) // 提速放弃处理的帧数
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "allowed_media_types", "video")

        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0)

        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1)

        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 200)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100)

        // Playback starts as soon as preparation finishes, with no user action; the spinner is
        // hidden and the state is marked playing.
        player.setOnPreparedListener {
            it.start()
            findViewById<ProgressBar>(R.id.loadingView).visibility = View.GONE
            playOrPause(true)
        }
        player.setOnErrorListener { _, _, _ ->
            false
        }

        // The controller pushes formatted position, duration and progress back into the overlay
        // through this callback.
        playerController = IjkPlayerController(player, object : IjkPlayerController.Event {
            override fun onUpdateTimeText(position: String, duration: String, progress: Int) {
                findViewById<TextView>(R.id.positionTextView).text = position
                findViewById<TextView>(R.id.durationTextView).text = duration
                findViewById<SeekBar>(R.id.seekBar).progress = progress
            }
        })
        // setControlViewDisplay flips controlView first, so the check below reads the new value
        // when it picks onShow or onHide.
        findViewById<ConstraintLayout>(R.id.playControllerAreaView)
            .setOnClickListener {
                setControlViewDisplay(!controlView)
                if (controlView) {
                    playerController.onShow()
                } else {
                    playerController.onHide()
                }
            }

        // Starting playback also hides the overlay, which is why surfaceCreated can resume simply
        // by clicking this button.
        findViewById<ImageView>(R.id.playButton).setOnClickListener {
            playOrPause(true)
            playerController.play()
            setControlViewDisplay(false)
        }
        findViewById<ImageView>(R.id.pauseButton).setOnClickListener {
            playOrPause(false)
            playerController.pause()
        }
        // Hides the spinner that onStartTrackingTouch showed.
        player.setOnSeekCompleteListener {
            findViewById<ProgressBar>(R.id.loadingView)
                .visibility = View.GONE
        }

        // Trace: playOrPause(false) sets isPlaying to false, then setControlViewDisplay(true)
        // shows the overlay, and because isPlaying is false it shows the play button.
        player.setOnCompletionListener {
            playOrPause(false)
            setControlViewDisplay(true)
            findViewById<SeekBar>(R.id.seekBar).progress = 0
            playerController.onCompletion()
        }

        findViewById<SeekBar>(R.id.seekBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Progress set by onUpdateTimeText arrives with fromUser false, so only user
                    // drags cause a seek.
                    if (fromUser) {
                        playerController.onSeek(progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    playerController.onSeekStart()
                    findViewById<ProgressBar>(R.id.loadingView)
                        .visibility = View.VISIBLE
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    playerController.onSeekStop()
                }
            })
    }

    private fun setControlViewDisplay(display: Boolean) {

        findViewById<View>(R.id.positionTextView)
            .visibility = if (display) View.VISIBLE else View.GONE
        findViewById<View>(R.id.durationTextView)
            .visibility = if (display) View.VISIBLE else View.GONE
        findViewById<View>(R.id.seekBar)
            .visibility = if (display) View.VISIBLE else View.GONE
        findViewById<View>(R.id.viewFullscreen)
            .visibility = if (display) View.VISIBLE else View.GONE

        // Only the button matching isPlaying is changed. For example, showing the overlay while
        // playing reveals pause and leaves play as it was.
        if (isPlaying)
            findViewById<View>(R.id.pauseButton).visibility = if (display) View.VISIBLE else View.GONE
        else
            findViewById<View>(R.id.playButton).visibility = if (display) View.VISIBLE else View.GONE
        controlView = display
    }

    /**
     * Frees both the native player and the controller; the view cannot play again after this call.
     */
    fun release() {
        player.release()
        playerController.release()
    }

}
