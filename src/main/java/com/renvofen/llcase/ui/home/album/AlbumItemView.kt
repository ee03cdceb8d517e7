/*
 * Shows one square album cell: a Glide-loaded cover that fills the cell's width, plus a checkbox
 * that is visible only while checkView is true. The item assigned to data drives the cover and the
 * checkbox's checked state. Taps and long presses are forwarded to clickEventListener as
 * (isLongClick, item), so whoever sets the listener decides what a click does to the item.
 */
package com.renvofen.llcase.ui.home.album

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import com.renvofen.llcase.GlideApp
import com.renvofen.llcase.R
import com.renvofen.llcase.ui.media.PreviewItem

class AlbumItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Album entry shown in the grid and handed to the preview; the preview cover and the preview
     * URL both come from filePath, not from coverUrl.
     */
    data class AlbumItem(
        val coverUrl: String,
        val isVideo: Boolean,
        val filePath: String,
        val timestamp: Long,
        val uri: Uri
    ) : PreviewItem {

        override val previewCoverUrl: String
            get() = filePath

        override val previewUrl: String
            get() = filePath

        override val isPreviewVideo: Boolean
            get() = isVideo

        override val previewUri: Uri
            get() = uri

        /**
         * select and itemPosition are mutable and declared in the body, so Kotlin leaves them out
         * of equals, hashCode and copy; the adapter writes both.
         */
        var select = false
        var itemPosition = 0
    }

    var checkView: Boolean = false
        set(value) {
            field = value

            findViewById<CheckBox>(R.id.checkboxView).visibility =
                if (value) View.VISIBLE else View.GONE
        }

    var data: AlbumItem? = null
        set(value) {
            field = value
            value?.let {
                val coverView = findViewById<ImageView>(R.id.coverView)
                val coverUrl = it.coverUrl
                if (coverUrl == null) {
                    GlideApp.with(coverView.context).clear(coverView)
                } else {
                    GlideApp.with(coverView.context).load(coverUrl).centerCrop().into(coverView)
                }
                // The checkbox is reset from the item's select flag at every assignment, so a
                // recycled cell does not keep the previous item's check.
                findViewById<CheckBox>(R.id.checkboxView).isChecked = it.select
            }
        }

    var clickEventListener: ((Boolean, AlbumItem?) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_local_albumitem, this, true)
        setOnClickListener {
            // The checkbox is toggled here only for display; the item's select flag is changed by
            // the listener, not by this view.
            if (findViewById<CheckBox>(R.id.checkboxView).visibility == View.VISIBLE) {
                findViewById<CheckBox>(R.id.checkboxView).isChecked =
                    !findViewById<CheckBox>(R.id.checkboxView).isChecked
            }
            clickEventListener?.invoke(false, data)
        }

        // Returning true consumes the long press, so the normal click listener does not also fire
        // for the same gesture.
        setOnLongClickListener {
            clickEventListener?.invoke(true, data)
            true
        }
    }

    // Square item: the width spec is used for both dimensions.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = MeasureSpec.getSize(widthMeasureSpec)
        measureChildren(widthMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(size, size)
    }

}
