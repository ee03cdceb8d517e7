package com.renvofen.llcase.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** An image button that darkens while it is pressed. */
open class PressImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        isClickable = true
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        if (isPressed) setColorFilter(Color.argb(96, 0, 0, 0)) else clearColorFilter()
    }
}
