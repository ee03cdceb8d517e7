/*
 * Image button that shows one of three icons from two flags, where photo mode outranks working, so
 * the pause and start icons appear only when photo mode is off; setters redraw only on a real
 * change.
 */
package com.renvofen.llcase.ui.widget

import android.content.Context
import android.util.AttributeSet
import com.renvofen.llcase.R

class ActionButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : PressImageView(context, attrs, defStyleAttr) {

    var photoMode = false
        set(value) {
            if(value != field) {
                field = value
                updateIcon()
            }
        }

    var working = false
        set(value) {
            if(value != field) {
                field = value
                updateIcon()
            }
        }

    init {
        // The setters never run for initial values, so this sets the starting record-start icon.
        updateIcon()
    }

    fun toggle() {
        photoMode = !photoMode
    }

    fun workSwitch() {
        working = !working
    }

    private fun updateIcon() {
        setImageResource(
            when {
                photoMode -> R.drawable.ic_take_photo
                working -> R.drawable.ic_record_pause
                else -> R.drawable.ic_record_start
            }
        )
    }
}
