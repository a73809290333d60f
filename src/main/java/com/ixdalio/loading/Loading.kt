package com.ixdalio.loading

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Page state overlays: each call puts one view over the whole ViewGroup (loading, load error, no
 * network), replacing the one shown before; hideLoading removes it.
 */
private const val OVERLAY = "com.ixdalio.loading.overlay"

private fun ViewGroup.showOverlay(content: View): View {
    hideLoading()
    val overlay = FrameLayout(context).apply {
        tag = OVERLAY
        setBackgroundColor(Color.WHITE)
        // Touches stop here instead of reaching the page below.
        isClickable = true
        addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
    addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    return overlay
}

private fun ViewGroup.message(text: String) = TextView(context).apply {
    this.text = text
    setTextColor(Color.DKGRAY)
    setPadding(48, 48, 48, 48)
}

fun ViewGroup.listPageLoading() {
    showOverlay(ProgressBar(context))
}

fun ViewGroup.showLoadError() {
    showOverlay(message("加载失败"))
}

/** A tap on the overlay shows loading and calls retry. */
fun ViewGroup.showLoadNoNet(retry: () -> Unit) {
    showOverlay(message("网络不可用，点击重试")).setOnClickListener {
        listPageLoading()
        retry()
    }
}

fun ViewGroup.hideLoading() {
    (0 until childCount).map { getChildAt(it) }.filter { it.tag == OVERLAY }.forEach { removeView(it) }
}
