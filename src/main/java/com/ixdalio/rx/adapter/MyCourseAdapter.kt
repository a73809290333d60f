/*
 * Binds each CourseEntity to a my_course_item row, its name into my_course_name_tv and its
 * imageUrl into my_course_iv, through CommonAdapter's convert.
 */
package com.ixdalio.rx.adapter

import com.ixdalio.qx.R
import com.ixdalio.rx.network.course.CourseEntity
import com.ixdalio.rx.utils.ViewHolder

/**
 * Rows of courses: cover and name.
 */
class MyCourseAdapter(datas: ArrayList<CourseEntity>) : CommonAdapter<CourseEntity>(datas, R.layout.my_course_item) {

    override fun convert(holder: ViewHolder, item: CourseEntity) {
        holder.setText(R.id.my_course_name_tv, item.name).setImage(R.id.my_course_iv, item.imageUrl)
    }
}
