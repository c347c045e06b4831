/*
 * Measures and empties the app's internal and external cache directories. Both public calls go
 * through cacheDirs, so a missing external cache is skipped, and clearing deletes each child of
 * the roots while keeping the roots themselves.
 */
package utils

import com.core.lib_base.base.BaseApp
import java.io.File
import java.util.Locale

/**
 * Size and clearing of the app's cache dirs (internal and external).
 */
object CacheCleaner {

    private fun cacheDirs(): List<File> {
        val context = BaseApp.getContext()
        return listOfNotNull(context.cacheDir, context.externalCacheDir)
    }

    /**
     * Recursive: a directory is the sum of its entries, and one that can't be listed counts as 0.
     */
    private fun sizeOf(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { sizeOf(it) } ?: 0L else file.length()

    /**
     * The total size as text: KB below 1 MB, then MB, then GB, one decimal, e.g. "0.0KB".
     */
    fun getCacheSize(): String? {
        val kb = cacheDirs().sumOf { sizeOf(it) } / 1024.0
        return when {
            // Locale.US keeps the decimal point a dot; 1536 bytes gives kb 1.5 and "1.5KB", and 5
            // MiB gives kb 5120 and "5.0MB".
            kb < 1024 -> String.format(Locale.US, "%.1fKB", kb)
            kb < 1024 * 1024 -> String.format(Locale.US, "%.1fMB", kb / 1024)
            else -> String.format(Locale.US, "%.1fGB", kb / 1024 / 1024)
        }
    }

    /**
     * Deletes everything inside the cache dirs; true when all of it went.
     */
    fun clearCache(): Boolean =
        cacheDirs().flatMap { it.listFiles()?.toList() ?: emptyList() }
            .map { it.deleteRecursively() }
            .all { it }
}
