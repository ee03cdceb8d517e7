/*
 * Supplies the three album tabs: video, MEDIA_TYPE_VIDEO_EMR and photo. Each tab is a
 * CameraAlbumFragment built for one media type, and all of them share the same AlbumViewModel.
 * titles and types are parallel arrays, so index i gives both the tab label and the fragment's
 * type.
 */
package com.renvofen.llcase.ui.camera.album

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.renvofen.llcase.R
import m.mifan.acase.core.MEDIA_TYPE_PHOTO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO_EMR

class AlbumViewPagerAdapter(val context: Context, fm: FragmentManager,
                            private val viewModel: AlbumViewModel) : FragmentPagerAdapter(fm) {
    private val titles = intArrayOf(R.string.camera_album_video,
                                    R.string.camera_album_video_emr,
                                    R.string.camera_album_photo)

    private val types = intArrayOf(MEDIA_TYPE_VIDEO,
                                   MEDIA_TYPE_VIDEO_EMR,
                                   MEDIA_TYPE_PHOTO)

    /**
     * Out-of-range positions give 0 here, while getItem and getPageTitle would throw.
     */
    fun getPageId(position: Int) = types.getOrNull(position) ?: 0

    override fun getItem(position: Int): Fragment {
        return CameraAlbumFragment.new_(types[position], viewModel)
    }

    override fun getCount() = titles.size

    override fun getPageTitle(position: Int): CharSequence {
        return context.getString(titles[position])
    }
}
