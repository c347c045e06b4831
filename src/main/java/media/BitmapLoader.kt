/*
 * Turns either a file path or inline base64 image data into a Bitmap.
 */
package media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.File

object BitmapLoader {
    /**
     * Decodes an image file, or, when path is no file, base64 image data (a "data:" prefix is
     * skipped); throws when neither gives an image.
     */
    fun load(path: String): Bitmap {
        val bitmap = if (File(path).isFile) {
            BitmapFactory.decodeFile(path)
        } else {
            // For data:image/png;base64,AAAA only AAAA is decoded. Text without "base64," is
            // decoded whole, and invalid base64 throws IllegalArgumentException.
            val bytes = Base64.decode(path.substringAfter("base64,"), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
        // Only the first 40 characters go into the message, keeping long base64 out of it.
        return bitmap ?: throw IllegalArgumentException("Not an image: ${path.take(40)}")
    }
}
