/*
 * Holds the top banner row: the image is set once, when the holder is created. The adapter binds
 * nothing for this row, so rebinding never changes it.
 */
package com.ixdalio.rx.activity

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.qx.R

internal class UserTitleListTopViewHolder(  inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(
   R.layout.item_user_category_top,parent,false)) {

    init{
        itemView.findViewById<ImageView>(R.id.item_user_category_top_image).setImageResource(R.drawable.bg_user_title_top)
    }

}
