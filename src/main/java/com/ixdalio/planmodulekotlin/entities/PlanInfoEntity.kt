package com.ixdalio.planmodulekotlin.entities

/**
 * A plan's details (status 0: not activated; payMethod -1 none, 0 Alipay, 1 activation card, 2
 * both), with its selected courses and exams, or a page of its unselected courses.
 */
data class PlanInfoEntity(
    val status: Int? = null,
    val assessValue: String? = null,
    val tips: String? = null,
    val select_tips: String? = null,
    val show_price: Boolean? = null,
    val payMethod: Int? = null,
    val courses: List<CourseEntity>? = null,
    val exams: List<ExamEntity>? = null,
    val unselect_tips: String? = null,
    val unselected_course: List<CourseEntity>? = null
)

/**
 * A course of a plan; study_progress in percent.
 */
data class CourseEntity(
    val id: String = "",
    val name: String? = null,
    val image_url_s: String? = null,
    val class_hours: Int = 0,
    val class_fee: Double = 0.0,
    val is_required: Boolean = false,
    val study_progress: Double = 0.0
)
