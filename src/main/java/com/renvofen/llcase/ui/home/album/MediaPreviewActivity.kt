package com.renvofen.llcase.ui.home.album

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

class MediaPreviewActivity : AppCompatActivity(){

    /**
     * The list is passed through static fields rather than the Intent; an instance recreated after
     * the process died gets an empty list.
     */
    companion object{
        private  var mediaList:MutableList<PreviewItem>?=null
        private var which:Int = 0

        fun start(context: Context, list:List<PreviewItem>, position:Int){
            // The caller's list is copied, so later changes to it do not reach the preview.
            mediaList = mutableListOf()
            mediaList?.addAll(list)
            which = position
            context.startActivity(
                Intent(context,MediaPreviewActivity::class.java)
            )
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Clearing on destroy releases the items; a later start() must refill them. A rotation's
        // new instance still shows them.
        if (isChangingConfigurations) return
        mediaList?.clear()
        mediaList = null
    }

    private val dataSourceDelegate = object : DataSourceDelegate{
        override fun getMediaList(): List<PreviewItem> {
            return mediaList ?: emptyList()
        }

        override fun deleteMedia(url: String) {
            MediaStorage.deleteMediaFile(applicationContext, arrayOf(url))
        }

        override suspend fun deleteMedia2(url: String, uri: Uri):Boolean{
            // Like the album's delete, MediaStorage's observers are told once the removal is done.
            return MediaStorage.remove2(this@MediaPreviewActivity, listOf(uri)).also {
                if (it) MediaStorage.remove2Refresh(arrayOf(url))
            }
        }

        override fun getCurrentIndex(): Int {
            return which
        }

        // Called when nothing is left to show, so the screen closes.
        override fun onEmpty() {
            finish()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // No fragment is restored: only the one made below gets the delegate.
        super.onCreate(null)
        setContentView(R.layout.activity_media_preview)
        window.statusBarColor = Color.BLACK


        val fragment = MediaPreviewFragment()
        fragment.setDataSourceDelegate(dataSourceDelegate)
        // replace() keeps a single preview fragment in the host view.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentHostView, fragment)
            .commit()
    }



}
