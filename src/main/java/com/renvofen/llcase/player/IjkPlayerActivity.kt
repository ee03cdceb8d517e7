/*
 * Plays the file named by the "file" intent extra in an AVIPlayerView and shows the "file_name"
 * extra as its title. Fullscreen is entered and left by requesting a landscape or portrait
 * orientation; onConfigurationChanged then applies the matching player mode and system UI flags.
 * Back while fullscreen rotates back instead of leaving, and the player is released in onDestroy.
 */
package com.renvofen.llcase.player

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renvofen.llcase.R
import com.renvofen.llcase.ui.widget.PressImageView

class IjkPlayerActivity : AppCompatActivity() {

    /**
     * -1 means the decor view flags have not been saved yet; the first setFullScreenUI call stores
     * them so leaving fullscreen can restore them.
     */
    private var originalSystemUIVisibility = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        setContentView(R.layout.activity_ijk_player)

        // Without a "file" extra none of the setup below runs: no title, data source, fullscreen
        // listener or return button handler.
        intent?.getStringExtra("file")?.also { uri ->
            findViewById<TextView>(R.id.viewTextTitle).also {
                it.text = intent?.getStringExtra("file_name") ?: ""
            }
            findViewById<AVIPlayerView>(R.id.viewPlayer).also {
                it.setDataSource(uri)
            }
            findViewById<AVIPlayerView>(R.id.viewPlayer).setOnFullscreenChange {
                changeFullScreen()
            }
            findViewById<PressImageView>(R.id.viewActionReturn).setOnClickListener {
                onBackPressed()
            }
        }

    }

    /**
     * Only requests an orientation, chosen from the player's isFullScreen: fullscreen asks for
     * portrait, otherwise landscape. The UI switch follows in onConfigurationChanged.
     */
    private fun changeFullScreen() {
        if (findViewById<AVIPlayerView>(R.id.viewPlayer).isFullScreen) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any orientation other than landscape, including undefined, restores the normal UI.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullScreenUI(true)
        } else {
            setFullScreenUI(false)
        }
    }

    private fun setFullScreenUI(isFullScreen: Boolean) {
        findViewById<AVIPlayerView>(R.id.viewPlayer).setFullscreen(isFullScreen)
        // Saved before any fullscreen flags are written, so the stored value is the pre-fullscreen
        // state.
        if (originalSystemUIVisibility == -1) {
            originalSystemUIVisibility = window.decorView.systemUiVisibility
        }
        if (isFullScreen) {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        } else {
            window.decorView.systemUiVisibility = originalSystemUIVisibility
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<AVIPlayerView>(R.id.viewPlayer).release()
    }

    override fun onBackPressed() {
        // In fullscreen, back only rotates to portrait; a second press leaves the activity.
        if (findViewById<AVIPlayerView>(R.id.viewPlayer).isFullScreen) {
            changeFullScreen()
        } else {
            super.onBackPressed()
        }
    }
}
