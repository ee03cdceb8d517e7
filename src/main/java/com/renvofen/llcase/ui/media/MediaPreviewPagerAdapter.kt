/*
 * Shows preview items as swipeable pages, each an inflated view with the item's cover in a photo
 * view. instantiateItem returns the page view itself as the page's key, so isViewFromObject
 * compares by equality and destroyItem casts the key back to a View. Taps on any page's photo view
 * go through one shared listener to the supplied callback.
 */
package com.renvofen.llcase.ui.media

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.renvofen.llcase.GlideApp
import com.renvofen.llcase.R
import uk.co.senab.photoview.PhotoView

class MediaPreviewPagerAdapter(
        val list: List<PreviewItem>,
        private val onClickEvent: () -> Unit
) : PagerAdapter() {
    /**
     * Created once, so every page reuses the same listener rather than getting a new one.
     */
    private val clickListener = View.OnClickListener { onClickEvent.invoke() }
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, itemObject: Any) {
        container.removeView(itemObject as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = list[position]
        val view = View.inflate(container.context, R.layout.view_album_preview_item, null)
        val photoView = view.findViewById<PhotoView>(R.id.coverView)
        // Video items show only a still cover with a play icon, so pinch zoom is turned off for
        // them.
        photoView.setZoomable(!item.isPreviewVideo)
        container.addView(view)
        val playIconView = view.findViewById<ImageView>(R.id.playIconView)
        playIconView.visibility = if (item.isPreviewVideo) View.VISIBLE else View.GONE
        // Covers are not written to Glide's disk cache, and dontAnimate shows the image without a
        // fade.
        GlideApp.with(container.context).load(item.previewCoverUrl).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().into(photoView)
        view.isClickable = true
        photoView.setOnClickListener(clickListener)
        return view
    }

    // Always rebuild pages when the data set changes
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

}
