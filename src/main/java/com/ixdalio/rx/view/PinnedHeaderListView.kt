package com.ixdalio.rx.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.HeaderViewListAdapter
import android.widget.ListView

/**
 * A ListView that draws a header view pinned over its top, as its adapter's PinnedHeaderAdapter
 * says for the first visible row.
 */
class PinnedHeaderListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ListView(context, attrs) {

    interface PinnedHeaderAdapter {
        /**
         * 0: no header; 1: the header at the top; 2: the header pushed up by the row below.
         */
        fun getPinnedHeaderState(position: Int): Int

        /**
         * Fills headerView for the row at position; alpaha from 0 to 255 while it is pushed up.
         */
        fun configurePinnedHeader(headerView: View, position: Int, alpaha: Int)
    }

    private var header: View? = null

    private var headerVisible = false

    fun setPinnedHeader(view: View) {
        header = view
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        header?.let { measureChild(it, widthMeasureSpec, heightMeasureSpec) }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        controlPinnedHeader(firstVisiblePosition)
    }

    fun controlPinnedHeader(firstVisibleItem: Int) {
        val header = header ?: return
        val pinned = ((adapter as? HeaderViewListAdapter)?.wrappedAdapter ?: adapter) as? PinnedHeaderAdapter
        val state = pinned?.getPinnedHeaderState(firstVisibleItem) ?: 0
        headerVisible = state != 0
        if (pinned == null || !headerVisible) return
        var y = 0
        var alpha = 255
        val bottom = getChildAt(0)?.bottom ?: 0
        if (state == 2 && bottom < header.measuredHeight) {
            y = bottom - header.measuredHeight
            alpha = 255 * bottom / header.measuredHeight
        }
        pinned.configurePinnedHeader(header, firstVisibleItem, alpha)
        header.layout(0, y, header.measuredWidth, y + header.measuredHeight)
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        header?.takeIf { headerVisible }?.let { drawChild(canvas, it, drawingTime) }
    }
}
