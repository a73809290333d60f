/*
 * Binds selected-course rows, showing name, thumbnail, class hours, a required or optional badge,
 * and a study-progress label chosen from the course's progress value.
 */
package com.ixdalio.planmodulekotlin.adapter

import android.widget.ImageView
import android.widget.TextView

import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.base.BaseAdapter
import com.ixdalio.planmodulekotlin.base.OnRecyclerViewItemClickLister
import com.ixdalio.planmodulekotlin.entities.CourseEntity
import com.longsichao.app.rx.base.image.BaseImage

/**
 * courses may be null. It is passed to BaseAdapter and also kept here for binding by position.
 */
class CourseSelectedAdapter(courses: ArrayList<CourseEntity>?, listener: OnRecyclerViewItemClickLister)
    : BaseAdapter<CourseEntity>(courses, listener) {

    private var courses = courses

    override fun getLayoutResId(): Int {
        return R.layout.item_selected_course_list
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null list or a null element skips binding, leaving the row's views as they were.
        val course = courses?.get(position)
        course?.let {
            holder.itemView.findViewById<TextView>(R.id.course_name).text = it.name
            // A course with no thumbnail URL triggers no image load.
            it.image_url_s?.let { BaseImage.showImage(it, holder.itemView.findViewById<ImageView>(R.id.imageView)) }
            holder.itemView.findViewById<TextView>(R.id.period).text = holder.itemView.context.getString(R.string.class_hour, it.class_hours)
            if (it.is_required)
                holder.itemView.findViewById<ImageView>(R.id.course_style).setBackgroundResource(R.drawable.required)
            else
                holder.itemView.findViewById<ImageView>(R.id.course_style).setBackgroundResource(R.drawable.optional)

            // Only exact values are matched: 0.0 shows not learned and 100.0 shows done. Anything
            // else, such as 42.5 or 99.99, is formatted into the did_learned text.
            when (it.study_progress) {
                0.0 -> {
                    holder.itemView.findViewById<TextView>(R.id.progress).setBackgroundResource(R.drawable.dark_gray_rectangle)
                    holder.itemView.findViewById<TextView>(R.id.progress).text = holder.itemView.context.getString(R.string.not_learn)
                }
                100.0 -> {
                    holder.itemView.findViewById<TextView>(R.id.progress).setBackgroundResource(R.drawable.dark_red_rectangle)
                    holder.itemView.findViewById<TextView>(R.id.progress).text = holder.itemView.context.getString(R.string.done)
                }
                else -> {
                    holder.itemView.findViewById<TextView>(R.id.progress).setBackgroundResource(R.drawable.rectangle_button)
                    holder.itemView.findViewById<TextView>(R.id.progress).text = holder.itemView.context.getString(R.string.did_learned, it.study_progress)
                }
            }
        }
    }
}
