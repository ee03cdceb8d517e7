/*
 * Plays one AVI file, given by its path, full screen, with share and delete actions in the toolbar
 * menu. open() puts the path in the Intent, onCreate reads it into videoPath and hands it to the
 * player view, and the menu handlers act on that same path. While the window has focus the system
 * bars are hidden.
 */
package com.renvofen.llcase.ui.home.album

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import com.renvofen.llcase.R
import com.renvofen.llcase.player.AVIPlayerView

class AviVideoPreviewActivity : AppCompatActivity() {
    companion object {

        @JvmStatic
        fun open(context: Context, path: String) {
            val intent = Intent(context, AviVideoPreviewActivity::class.java)
            intent.putExtra("path", path)
            context.startActivity(intent)
        }
    }

    /**
     * Stays empty when the Intent carries no path; the player then gets no source and the menu
     * handlers do nothing of their own.
     */
    private var videoPath: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        setContentView(R.layout.activity_avi_video_preview)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
        // Up closes this activity instead of navigating to a parent.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        intent?.let {
            it.getStringExtra("path")?.let {
                videoPath = it
                findViewById<AVIPlayerView>(R.id.playerView).setDataSource(videoPath)
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs each time focus comes back, so the bars are hidden again after a dialog or another
        // window took focus; with sticky immersive mode a swipe shows them only briefly.
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // KITKAT(19)
                val decorView = window.decorView
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (videoPath.isEmpty()) return super.onOptionsItemSelected(item)
        when (item.itemId) {
            R.id.menu_share -> {
                val uri = MediaStorage.getUri(this, videoPath)
                val share = ShareCompat.IntentBuilder.from(this)
                    .setType("video/*")
                    .setStream(uri)
                startActivity(share.intent)
            }
            R.id.menu_delete -> {
                // Deletion waits for confirmation: OK removes the file through MediaStorage and
                // closes the screen, while Cancel only dismisses the dialog.
                AlertDialog.Builder(this)
                    .setMessage(getString(R.string.delete_file_tips))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        MediaStorage.deleteMediaFile(applicationContext, arrayOf(videoPath))
                        finish()
                    }
                    .show()
            }
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_album, menu)
        return super.onCreateOptionsMenu(menu)
    }
}
