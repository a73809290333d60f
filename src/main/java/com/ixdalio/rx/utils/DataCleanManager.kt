/*
 * Sums the bytes of every file under the internal and external cache folders, and deletes their
 * contents while leaving the folders in place.
 */
package com.ixdalio.rx.utils

import android.content.Context
import java.io.File

/**
 * The app's cache folders: their size and their clearing.
 */
object DataCleanManager {

    fun getTotalCacheSize(context: Context): String {
        val size = folderSize(context.cacheDir) + (context.externalCacheDir?.let { folderSize(it) } ?: 0)
        return when {
            // Units step by 1024: 1536 bytes shows as 1.50KB, and 3145728 bytes as 3.00MB.
            size < 1024 -> "${size}B"
            size < 1024 * 1024 -> "%.2fKB".format(size / 1024.0)
            else -> "%.2fMB".format(size / 1024.0 / 1024.0)
        }
    }

    fun clearAllCache(context: Context) {
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        context.externalCacheDir?.listFiles()?.forEach { it.deleteRecursively() }
    }

    private fun folderSize(file: File): Long = file.walkTopDown().filter { it.isFile }.sumOf { it.length() }
}
