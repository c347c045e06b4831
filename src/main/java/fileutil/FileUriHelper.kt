package fileutil

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

/**
 * 文件路径与 Uri 转换工具类
 * 兼容 Android 7.0 及以上版本
 */
object FileUriHelper {

    /**
     * 将文件转换为 Uri
     * @param context 上下文
     * @param file 目标文件
     * @return 文件的 Uri
     */
    fun toUri(context: Context, file: File?): Uri {
        // A null file fails here with IllegalArgumentException before any Uri is built.
        requireNotNull(file) { "File cannot be null" }
        // From API 24, a content Uri comes from the provider whose authority is packageName plus
        // ".fileprovider". The file must lie in a path that provider shares.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Android 7.0 及以上使用 FileProvider
            FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file
            )
        } else {
            // Android 7.0 以下直接使用 file://
            Uri.fromFile(file)
        }
    }
}
