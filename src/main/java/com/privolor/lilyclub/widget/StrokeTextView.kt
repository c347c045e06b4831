/*
 * Draws outlined text by running TextView's drawing twice per frame: first as a stroke in a fixed
 * colour, then filled in the view's own colours.
 */
package com.privolor.lilyclub.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * 描边文字：先以描边色画一遍文字轮廓，再以文字颜色填充
 */
class StrokeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    private val strokeColor = Color.parseColor("#5C3A17")
    private val strokeWidth = 2 * resources.displayMetrics.density
    private var drawingStroke = false

    override fun onDraw(canvas: Canvas) {
        // The whole colour state list is kept, so the colours for states such as pressed or
        // disabled come back after the stroke pass.
        val fillColors = textColors
        // The colour swap below must not schedule another draw.
        drawingStroke = true
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        // 2 dp in pixels, for example 6 px at density 3.
        paint.strokeWidth = strokeWidth
        setTextColor(strokeColor)
        super.onDraw(canvas)
        paint.style = Paint.Style.FILL
        setTextColor(fillColors)
        drawingStroke = false
        super.onDraw(canvas)
    }

    override fun invalidate() {
        if (!drawingStroke) super.invalidate()
    }
}
