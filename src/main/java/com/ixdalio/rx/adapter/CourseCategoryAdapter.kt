/*
 * Shows category names in TextView rows. type 2 always uses the grid background, while any other
 * type paints the selected row white and the rest F5F5F5. The selection is kept as an id, not a
 * position, so it stays with its category when data changes. A tap on a checkable adapter records
 * the id, redraws every row and then reports the tapped position to the listener.
 */
package com.ixdalio.rx.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.listener.OnRecyclerViewItemClickListener
import com.ixdalio.rx.network.course.CourseCategoryModel

/**
 * Categories: type 1 the main list, whose tapped row stays highlighted when checkable; type 2 the
 * grid of sub-categories.
 */
class CourseCategoryAdapter(private val type: Int, private val data: ArrayList<CourseCategoryModel.ListModel>,
                            private val listener: OnRecyclerViewItemClickListener) : RecyclerView.Adapter<CourseCategoryAdapter.Holder>() {

    var isCheckable = false

    var selectedId: String? = null

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.course_category_item, parent, false) as TextView)

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val category = data[position]
        // A row counts as selected only while the adapter is checkable.
        val selected = isCheckable && category.id == selectedId
        holder.text.text = category.name
        // For type 2 the selection changes only the text colour, never the background.
        holder.text.setBackgroundResource(if (type == 2) R.drawable.category_grid_item else if (selected) android.R.color.white else R.color.color_F5F5F5)
        holder.text.setTextColor(ContextCompat.getColor(holder.text.context, if (selected) R.color.colorPrimary else R.color.text_color))
        holder.text.setOnClickListener {
            // The position is read at tap time, not the one bound, so it follows later moves;
            // RecyclerView gives -1 for a row no longer in the adapter.
            val tapped = holder.adapterPosition
            if (isCheckable) {
                selectedId = category.id
                // Every row is redrawn so the previously selected row loses its highlight.
                notifyDataSetChanged()
            }
            listener.onClick(tapped)
        }
    }
}
