/*
 * Plays one file through ExoSimplePlayer, launched by open with the path and the title as extras.
 * The fullscreen button only requests a new orientation. The resulting configuration change then
 * calls setFullScreenUI, which sets the icon, resize mode and system UI flags. isFullscreen tracks
 * the requested orientation, and back uses it to leave fullscreen before leaving the screen.
 */
package com.renvofen.llcase.player

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.renvofen.llcase.R
import com.renvofen.llcase.ui.widget.PressImageView
import m.mifan.exoplayer.ExoSimplePlayer

class ExoPlayerActivity : AppCompatActivity() {

    private lateinit var viewFullscreenButton: ImageView
    private lateinit var exoSimplePlayer: ExoSimplePlayer
    private val playerEvent = object : ExoSimplePlayer.Event {
        override fun onPrepare() {
        }

        override fun onPrepareComplete() {
            findViewById<ProgressBar>(R.id.viewLoading)
                .visibility = View.GONE
            // The player's built-in controller is enabled only after preparation, so it stays
            // unavailable while loading.
            findViewById<PlayerView>(R.id.viewPlayerContainer)
                .useController = true
        }

        override fun onPlayStatus(isPlay: Boolean, isEnd: Boolean) {
        }
    }
    /**
     * -1 means not captured yet. The first setFullScreenUI call stores the decor flags before
     * changing them, so leaving fullscreen restores exactly those flags.
     */
    private var originalSystemUIVisibility = -1
    private var isFullscreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.BLACK

        setContentView(R.layout.activity_exo_player)
        viewFullscreenButton = findViewById(R.id.exo_fullscreen)
        exoSimplePlayer = ExoSimplePlayer(findViewById(R.id.viewPlayerContainer), playerEvent)
        // Without a "file" extra no source is set, and the loading spinner stays visible.
        intent?.getStringExtra("file")?.let { exoSimplePlayer.setSource(it) }
        findViewById<TextView>(R.id.viewTextTitle)
            .text = intent?.getStringExtra("file_name") ?: ""

        // The flag flips after the request. Starting from false, this requests landscape and sets
        // the flag to true; the next click requests portrait.
        viewFullscreenButton.setOnClickListener {
            requestedOrientation = if (isFullscreen)
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            isFullscreen = !isFullscreen
        }
        findViewById<PressImageView>(R.id.viewActionReturn).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Playback pauses whenever the activity is no longer visible, and the player is freed only in
     * onDestroy.
     */
    override fun onStop() {
        super.onStop()
        exoSimplePlayer.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        exoSimplePlayer.release()
    }

    /**
     * The orientation decides the UI, so landscape shows the fullscreen look whether or not the
     * button caused the rotation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setFullScreenUI(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    private fun setFullScreenUI(full: Boolean) {
        viewFullscreenButton.setImageResource(
            if (full) R.drawable.exo_controls_fullscreen_exit else R.drawable.exo_controls_fullscreen_enter
        )

        findViewById<PlayerView>(R.id.viewPlayerContainer)
            .resizeMode = if (full)
            // Landscape fills the view, and portrait keeps the width fixed.
            AspectRatioFrameLayout.RESIZE_MODE_FILL
        else
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH

        if (originalSystemUIVisibility == -1) {
            originalSystemUIVisibility = window.decorView.systemUiVisibility
        }

        window.decorView.systemUiVisibility = if (full)
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        else
            originalSystemUIVisibility
    }

    /**
     * In fullscreen, back clicks the fullscreen button, which requests portrait and clears the
     * flag; a second back then leaves the activity.
     */
    override fun onBackPressed() {
        if (isFullscreen) {
            viewFullscreenButton.performClick()
        } else {
            super.onBackPressed()
        }
    }

    companion object {

        /**
         * The extra keys here must match the ones read in onCreate.
         */
        fun open(context: Context, file: String, name: String) {
            val intent = Intent(context, ExoPlayerActivity::class.java)
            intent.putExtra("file", file)
            intent.putExtra("file_name", name)
            context.startActivity(intent)
        }

    }
}
