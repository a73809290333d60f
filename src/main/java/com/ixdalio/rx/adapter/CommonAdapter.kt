/*
 * A base for ListView adapters in which a subclass supplies only convert. getView asks
 * ViewHolder.get for a holder over the recycled row or the layoutId layout, lets convert fill it
 * and returns its view. datas is stored as given, so a caller that changes the list must notify
 * the adapter itself.
 */
package com.ixdalio.rx.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.ixdalio.rx.utils.ViewHolder

/**
 * A list adapter over datas, each row inflated from layoutId and bound by convert.
 */
abstract class CommonAdapter<T>(private val datas: List<T>, private val layoutId: Int) : BaseAdapter() {

    abstract fun convert(holder: ViewHolder, item: T)

    override fun getCount(): Int = datas.size

    override fun getItem(position: Int): T = datas[position]

    /**
     * The row id is simply the position.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder = ViewHolder.get(convertView, parent, layoutId)
        convert(holder, getItem(position))
        return holder.convertView
    }
}
