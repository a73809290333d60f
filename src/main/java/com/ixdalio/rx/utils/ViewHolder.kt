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

    fun getView(viewId: Int): View = views.getOrPut(viewId) { convertView.findViewById<View>(viewId)!! }

    fun setText(viewId: Int, text: CharSequence?): ViewHolder = apply { (getView(viewId) as TextView).text = text }

    fun setImage(viewId: Int, resId: Int): ViewHolder = apply { (getView(viewId) as ImageView).setImageResource(resId) }

    fun setImage(viewId: Int, url: String?): ViewHolder = apply { BaseImage.showImage(url, getView(viewId) as ImageView) }

    fun setVisibility(viewId: Int, visibility: Int): ViewHolder = apply { getView(viewId).visibility = visibility }

    companion object {
        /**
         * The holder of a recycled row, or a new row inflated from layoutId.
         */
        fun get(convertView: View?, parent: ViewGroup, layoutId: Int): ViewHolder =
            convertView?.tag as? ViewHolder ?: ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))
    }
}
