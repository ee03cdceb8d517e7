/*
 * A square grid cell for one media item that shows a Glide-loaded cover, size text, a
 * download-done marker and a selection checkbox. It also declares ItemData, the item contract that
 * both album item views bind to, and ClickEvent, the callback they report taps through. Setting
 * data loads or clears the cover and fills the other views. selectView and the click and
 * long-click handlers work as in the text row, but they listen on the whole cell.
 */
package com.renvofen.llcase.ui.camera.album

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.renvofen.llcase.GlideApp
import com.renvofen.llcase.R
import kotlinx.android.synthetic.main.view_albumitem.view.*

/**
 *
 * 相册条目
 */
class AlbumItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    interface ItemData {
        val image: String?
        val isChecked: Boolean
        val isDownload: Boolean
        val path: String
        fun getSizeText(context: Context): String
    }

    // Because T is contravariant, a listener for ItemData? can be used where a ClickEvent for
    // non-null ItemData is expected.
    interface ClickEvent<in T : ItemData?> {

        fun onClick(longClick: Boolean, item: T)
    }

    /**
     * 选择模式
     */
    var selectView: Boolean = false
        set(value) {
            field = value
            checkboxView.visibility = if (value) View.VISIBLE else View.GONE

            if (value) {
                checkboxView.isChecked = (data?.isChecked ?: false)
            }
        }

    // Refreshes only the marker from the current data; null data hides it.
    fun updateDownloadState() {
        downloadDoneView.visibility = if (data?.isDownload ?: false) View.VISIBLE else View.GONE
    }

    lateinit var clickEventListener: ClickEvent<ItemData?>

    init {
        LayoutInflater.from(context).inflate(R.layout.view_albumitem, this, true)

        setOnClickListener {

            if (checkboxView.visibility == View.VISIBLE) {
                checkboxView.isChecked = !checkboxView.isChecked
            }

            if (::clickEventListener.isInitialized) {
                clickEventListener.onClick(false, data)
            }
        }

        setOnLongClickListener {
            if (::clickEventListener.isInitialized) {
                clickEventListener.onClick(true, data)
            }
            true
        }
    }

    var data: ItemData? = null
        set(value) {
            field = value
            if (value != null) {
                val image = value.image
                // Clearing stops a reused cell from keeping an earlier cover or receiving a
                // pending load.
                if (image == null) {
                    GlideApp.with(coverView.context).clear(coverView)
                } else {
                    GlideApp.with(coverView.context).load(image).centerCrop().dontAnimate().into(coverView)
                }
                checkboxView.isChecked = (value.isChecked)
                sizeView.text = value.getSizeText(context)
                downloadDoneView.visibility = if (value.isDownload) View.VISIBLE else View.GONE
            }
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // The width spec is passed as the height spec too, so a 300px-wide cell measures its
        // children and itself as 300×300.
        measureChildren(widthMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(w, w)
    }
}
