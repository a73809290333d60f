package com.ixdalio.rx.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.longsichao.app.rx.base.image.BaseImage

/**
 * Row holder of a list adapter: finds each view once and sets it through chainable calls.
 */
class ViewHolder(val convertView: View) {

    private val views = HashMap<Int, View>()

    init {
        convertView.tag = this
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(viewId: Int): T = views.getOrPut(viewId) { convertView.findViewById(viewId) } as T

    fun setText(viewId: Int, text: CharSequence?): ViewHolder = apply { getView<TextView>(viewId).text = text }

    fun setImage(viewId: Int, resId: Int): ViewHolder = apply { getView<ImageView>(viewId).setImageResource(resId) }

    fun setImage(viewId: Int, url: String?): ViewHolder = apply { BaseImage.showImage(url, getView(viewId)) }

    fun setVisibility(viewId: Int, visibility: Int): ViewHolder = apply { getView<View>(viewId).visibility = visibility }

    companion object {
        /**
         * The holder of a recycled row, or a new row inflated from layoutId.
         */
        fun get(convertView: View?, parent: ViewGroup, layoutId: Int): ViewHolder =
            convertView?.tag as? ViewHolder ?: ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))
    }
}
