/*
 * Shows one CheckBox per tag and keeps the checked ones in select_tags, each with a trailing
 * comma; checking "a" and then "b" leaves "a," and "b,". A row is checked by looking up its tag in
 * that list.
 */
package com.ixdalio.rx.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox

/**
 * One check box per tag. select_tags holds the checked tags in the order checked, each followed by
 * a comma.
 */
class TagsAdapter(private val context: Context, private val tags: ArrayList<String>) : BaseAdapter() {

    val select_tags = ArrayList<String>()

    override fun getCount() = tags.size

    override fun getItem(position: Int) = tags[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused only when it is already a CheckBox.
        val box = convertView as? CheckBox ?: CheckBox(context)
        val tag = tags[position] + ","
        // The old listener is cleared first, so setting isChecked on a recycled box does not add
        // or remove tags.
        box.setOnCheckedChangeListener(null)
        box.text = tags[position]
        box.isChecked = tag in select_tags
        box.setOnCheckedChangeListener { _, checked -> if (checked) select_tags.add(tag) else select_tags.remove(tag) }
        return box
    }
}
