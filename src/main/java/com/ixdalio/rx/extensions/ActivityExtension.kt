/*
 * Helpers that read the full screen metrics and switch the system bars. showBar and hideBar mirror
 * each other. Both change the same settings: FLAG_FULLSCREEN, FLAG_LAYOUT_NO_LIMITS, and the
 * hide-navigation and immersive-sticky UI visibility bits. One clears these settings and the other
 * sets them, and all other bits are kept.
 */
package com.ixdalio.rx.extensions

import android.app.Activity
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager

/**
 * 获取屏幕显示信息
 */
fun Activity.display(): DisplayMetrics {
    val displayMetrics = DisplayMetrics()
    // getRealMetrics includes the area behind the system bars.
    windowManager.defaultDisplay.getRealMetrics(displayMetrics)
    return displayMetrics
}

/**
 * 显示状态栏和导航栏
 */
fun showBar(window: Window) {
    val attrs = window.attributes;
    // ANDing with the inverse clears only the fullscreen bit. Assigning attributes back on the
    // next line makes the window apply the change.
    attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv();
    window.attributes = attrs;
    window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION.inv() and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY.inv();
}


/**
 * 隐藏状态栏和导航栏
 */
fun hideBar(window: Window) {
    val attrs = window.attributes;
    attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN;
    window.attributes = attrs;
    window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
}
