/*
 * Gives press feedback by animating the view's scale.
 */
package com.privolor.lilyclub.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * 按下时缩小、松开时还原的图片按钮
 */
class ScaleImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    override fun setPressed(pressed: Boolean) {
        // Compared before super updates isPressed, so repeated calls with the same state don't
        // restart the 100 ms animation.
        if (pressed != isPressed) {
            val scale = if (pressed) 0.9f else 1f
            animate().scaleX(scale).scaleY(scale).setDuration(100).start()
        }
        super.setPressed(pressed)
    }
}
