/*
 * Holds one selectable item row: it inflates the item layout, exposes the name TextView for the
 * adapter to fill, and reports each tap to the listener.
 */
package com.ixdalio.rx.activity

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.qx.R

internal class UserTitleListItemViewHolder(inflater: LayoutInflater, parent: ViewGroup, listener:(position: Int) ->Unit) : RecyclerView.ViewHolder(inflater.inflate(
      R.layout.item_user_category_item,parent,false)) {
    internal val nameView: TextView = itemView.findViewById(R.id.item_user_category_item_name)
    init {
        itemView.setOnClickListener({
           // The position is read when the click happens, not when the row is bound, so it follows
           // later moves. It can be RecyclerView.NO_POSITION while the row is being removed.
           listener(adapterPosition)
        })
    }


}
