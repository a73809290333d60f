package com.ixdalio.planmodulekotlin.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A list adapter over a list that may be null; a row click goes to listener with its position.
 */
abstract class BaseAdapter<T>(private val list: ArrayList<T>?, private val listener: OnRecyclerViewItemClickLister?) :
        RecyclerView.Adapter<BaseAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    abstract fun getLayoutResId(): Int

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(parent.context).inflate(getLayoutResId(), parent, false))
        holder.itemView.setOnClickListener {
            if (holder.adapterPosition != RecyclerView.NO_POSITION) listener?.onItemClick(holder.adapterPosition)
        }
        return holder
    }

    override fun getItemCount(): Int = list?.size ?: 0
}
