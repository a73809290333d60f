/*
 * Binds unselected courses into rows of item_unselected_course_list. Each row shows the name,
 * image, class hours, an optional price and a required or optional badge. Each bind attaches a
 * fresh AddCourseClickListener to the add button, given the course, this adapter and the view
 * holder.
 */
package com.ixdalio.planmodulekotlin.adapter

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.activity.UnselectedCourseActivity
import com.ixdalio.planmodulekotlin.base.BaseAdapter
import com.ixdalio.planmodulekotlin.entities.CourseEntity
import com.longsichao.app.rx.base.image.BaseImage

class UnselectedCourseAdapter(private var planId: String, private var planName: String, private var showPrice: Boolean, var activity: UnselectedCourseActivity,
                          private var courses: ArrayList<CourseEntity>?) : BaseAdapter<CourseEntity>(courses, null) {

    override fun getLayoutResId(): Int {
        return R.layout.item_unselected_course_list
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // A null course list makes the entity null, so nothing is bound for the row.
        val entity = courses?.get(position)
        if (entity != null) {
            with(viewHolder.itemView) {
                val nameTv = findViewById<TextView>(R.id.course_name)
                nameTv.text = entity.name
                val imageView = findViewById<ImageView>(R.id.imageView)
                BaseImage.showImage(entity.image_url_s, imageView)
                val period = findViewById<TextView>(R.id.period)
                // Hours and fee are formatted inline: 32 hours gives "32学时" and a fee of 120 gives
                // "￥120".
                period.text = "${entity.class_hours}学时"
                val prices = findViewById<TextView>(R.id.prices)
                // showPrice comes from the constructor and applies to every row alike.
                if (showPrice) {
                    prices.visibility = View.VISIBLE
                    prices.text = "￥${entity.class_fee}"
                } else {
                    prices.visibility = View.GONE
                }
                val course_style = findViewById<ImageView>(R.id.course_style)
                course_style.setBackgroundResource(if (entity.is_required) R.drawable.required else R.drawable.optional)
                val addCourseBtn = findViewById<Button>(R.id.add_course_btn)
                // Setting a new listener replaces the one a reused row held, so the button acts on
                // the course that is bound now.
                addCourseBtn.setOnClickListener(AddCourseClickListener(entity, this@UnselectedCourseAdapter, viewHolder))
            }
        }

    }

}
