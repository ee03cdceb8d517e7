package com.renvofen.llcase.ui.camera.album

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renvofen.llcase.R
import com.renvofen.llcase.ui.media.DataSourceDelegate
import com.renvofen.llcase.ui.media.MediaPreviewFragment
import com.renvofen.llcase.ui.media.PreviewItem

/**
 * Read-only media preview; the list reaches it through companion fields rather than the Intent.
 */
class PreviewActivity : AppCompatActivity() {

    companion object {

        /**
         * Shared by all instances: a second start() replaces the list of any preview still open,
         * and any instance's onDestroy clears it, unless the instance is being recreated.
         */
        private var mediaList: MutableList<PreviewItem>? = null
        private var which = 0

        fun start(context: Context, list: List<PreviewItem>, position: Int) {
            // Copied, so later changes to the caller's list do not reach the preview.
            mediaList = mutableListOf()
            mediaList?.addAll(list)
            which = position
            val intent = Intent(context, PreviewActivity::class.java)
            context.startActivity(intent)
        }
    }

    private val dataSourceDelegate = object : DataSourceDelegate {

        override fun getMediaList(): List<PreviewItem> {
            // Once onDestroy has cleared the list, the delegate reports an empty list instead of
            // failing.
            return mediaList ?: emptyList()
        }

        override fun deleteMedia(url: String) {
            TODO("not implemented")
        }

        override suspend fun deleteMedia2(url: String, uri: Uri): Boolean {
            TODO("Not yet implemented")
        }

        override fun getCurrentIndex(): Int {
            return which
        }

        override fun onEmpty() {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A rotation's new instance still shows the list.
        if (isChangingConfigurations) return
        mediaList?.clear()
        mediaList = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // No fragment is restored: only the one made below gets the delegate.
        super.onCreate(null)
        setContentView(R.layout.activity_preview)
        window.statusBarColor = Color.BLACK

        val fragment = MediaPreviewFragment()

        fragment.setDataSourceDelegate(dataSourceDelegate)
        fragment.hideMenu()

        supportFragmentManager.beginTransaction().replace(R.id.fragmentHostView, fragment)
            .commit()
    }
}
