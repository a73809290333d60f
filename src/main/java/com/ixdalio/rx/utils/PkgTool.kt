package com.ixdalio.rx.utils

import android.content.Context
import android.content.pm.PackageManager

object PkgTool {
    /**
     * A meta-data value of the application in the manifest, or null.
     */
    fun getMetaValue(context: Context, key: String): String? = try {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)?.toString()
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
