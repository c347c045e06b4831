/*
 * Shrinks bitmaps to fit a bounding box.
 */
package utils

import android.graphics.Bitmap

object BitmapUtils {
    /**
     * Scales the bitmap down, keeping its aspect ratio, to fit maxWidth x maxHeight. A bitmap that
     * already fits is returned as the same instance.
     */
    fun scaleBitmap(bitmap: Bitmap?, maxWidth: Double, maxHeight: Double): Bitmap? {
        if (bitmap == null) return null
        // The smaller ratio keeps both sides in bounds: 2000x1000 into 1000x1000 gives min(0.5,
        // 1.0) = 0.5 and a 1000x500 result. Neither side rounds below 1 px.
        val scale = minOf(maxWidth / bitmap.width, maxHeight / bitmap.height)
        if (scale >= 1.0) return bitmap
        val width = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val height = (bitmap.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }
}
