/*
 * Image button whose action property chooses its drawable: CAPTURE shows the capture shape, any
 * other value the record shape.
 */
package com.renvofen.llcase.ui.camera

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import com.renvofen.llcase.R

/**
 * 拍摄按钮，用于触发拍摄/抓拍事件。
 */
class CameraActionButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageButton(context, attrs, defStyleAttr) {

    var action: Int = CameraAction.VIDEO
        set(value) {
            field = value
            val bg = if (value == CameraAction.CAPTURE) {
                R.drawable.shape_capture_button
            } else {
                R.drawable.shape_recode_button
            }
            setImageResource(bg)
        }

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // The property initializer sets the backing field without the setter, so this assignment
        // is what loads the record image.
        action = CameraAction.VIDEO
    }
}
