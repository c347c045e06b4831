/*
 * Takes whatever size its parent offers and ignores the video's own dimensions.
 */
package com.privolor.lilyclub.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

/**
 * 铺满布局尺寸的 VideoView（不按视频比例缩小自身）
 */
class FullVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : VideoView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // getDefaultSize returns the spec size for EXACTLY and AT_MOST (AT_MOST 1080 gives 1080)
        // and 0 when UNSPECIFIED.
        setMeasuredDimension(
            getDefaultSize(0, widthMeasureSpec),
            getDefaultSize(0, heightMeasureSpec)
        )
    }
}
