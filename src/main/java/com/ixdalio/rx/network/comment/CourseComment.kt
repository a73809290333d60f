package com.ixdalio.rx.network.comment

import com.ixdalio.rx.network.common.Comment

/**
 * A page of a course's comments; count is the total of the course.
 */
data class CourseComment(val count: Int = 0, val list: List<Comment> = emptyList())
