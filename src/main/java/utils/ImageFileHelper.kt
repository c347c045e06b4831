/*
 * Saves a bitmap as a full-quality JPEG in the internal cache dir, where CacheCleaner.clearCache
 * also removes it.
 */
package utils

import android.graphics.Bitmap
import com.core.lib_base.base.BaseApp
import java.io.File
import java.io.IOException

object ImageFileHelper {
    /**
     * Writes the bitmap as JPEG to <cache dir>/<name>.jpg, replacing any file of that name; null
     * when it can't be written.
     */
    fun saveBitmap(bitmap: Bitmap, name: String): File? {
        val file = File(BaseApp.getContext().cacheDir, "$name.jpg")
        return try {
            // Quality 100 is the top of compress's 0-100 range; use closes the stream even when
            // writing throws.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            file
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }
}
