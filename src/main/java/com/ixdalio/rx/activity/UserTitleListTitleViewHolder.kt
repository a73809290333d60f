/*
 * Holds a section title row: it inflates the title layout and exposes its name TextView, which the
 * adapter sets from the entry's name on each bind.
 */
package com.ixdalio.rx.activity

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.qx.R

internal class UserTitleListTitleViewHolder(  inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(
    R.layout.item_user_category_title,parent,false)) {
    internal val nameView: TextView = itemView.findViewById(R.id.item_user_category_title_name)

}
