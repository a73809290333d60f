/*
 * Adds and removes dynamic launcher shortcuts that open the app's launch activity, keyed by the id
 * the caller passes.
 */
package com.ixdalio.rx.utils

import android.content.Context
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.ixdalio.qx.R

/**
 * The app's launcher shortcuts; "SHORTCUT_SCAN" (扫一扫) opens the app.
 */
object AppShortcut {

    fun addShortcut(context: Context, id: String) {
        // An app with no launch intent gets no shortcut, and nothing reports it.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        // Pushing an id that already exists updates that shortcut.
        ShortcutManagerCompat.pushDynamicShortcut(context, ShortcutInfoCompat.Builder(context, id)
            .setShortLabel("扫一扫")
            .setIcon(IconCompat.createWithResource(context, R.drawable.ic_launcher))
            .setIntent(intent)
            .build())
    }

    fun removeShortcut(context: Context, id: String) {
        ShortcutManagerCompat.removeDynamicShortcuts(context, listOf(id))
    }
}
