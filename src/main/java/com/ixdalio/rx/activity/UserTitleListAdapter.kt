/*
 * Shows a list of title entries in a RecyclerView with three kinds of rows: a clickable item, a
 * top image, or a section title. Each entry's layoutType value serves as the view type, so
 * onCreateViewHolder can map it back to a holder class. onBindViewHolder fills in names, and item
 * rows also reflect the entry's checked flag. Taps on item rows reach the listener with the row's
 * adapter position.
 */
package com.ixdalio.rx.activity

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.qx.R

import org.jetbrains.anko.setTextColorResource

class UserTitleListAdapter (val titleList: ArrayList<TitleListModel>, val listener: (position:Int)->Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemViewType(position: Int): Int {
        return titleList[position].layoutType.value
    }

    override fun getItemCount(): Int {
        return titleList.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        if(viewType == TitleItemLayoutType.UserItem.value){
            return UserTitleListItemViewHolder(
                LayoutInflater.from(parent.context),
                parent,
                listener
            )
        }else if(viewType == TitleItemLayoutType.TopImage.value){
            return UserTitleListTopViewHolder(LayoutInflater.from(parent.context), parent)
        }else {
            // Any view type other than UserItem or TopImage gets the title holder.
            return UserTitleListTitleViewHolder(LayoutInflater.from(parent.context),parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model: TitleListModel = titleList[position]

        // Top image holders are not bound here because their image is set once when the holder is
        // created.
        if(holder is UserTitleListTitleViewHolder){
            holder.nameView.text = model.itemModel.name
        }else if(holder is UserTitleListItemViewHolder){
            holder.nameView.text = model.itemModel.name
            // Both background and text color are set on every bind because holders are recycled,
            // so a row that was checked before could otherwise keep its old look. Checked rows get
            // the filled background with white text, and unchecked rows get the blue border with
            // blue text.
            holder.nameView.setBackgroundResource(if(model.checked) R.drawable.bg_exercise_button else R.drawable.border_blue)
            holder.nameView.setTextColorResource(if(model.checked) R.color.white else R.color.blue_bg)
        }
    }

}
