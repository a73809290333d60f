package com.ixdalio.rx.network.course

class CourseCategoryModel {

    /**
     * A category and its child categories.
     */
    data class ListModel(val id: String = "", val name: String? = null) {
        var list: MutableList<ListModel> = mutableListOf()
    }
}

class CourseListModel {

    data class ListModel(
        val id: String? = null,
        val name: String? = null,
        val imageUrl: String? = null,
        val plays: Int = 0,
        val testHours: String? = null,
        val orgName: String? = null
    )
}

/**
 * What a course list asks for, and which page of 10.
 */
class RequestCourseListQueryParameter {
    var loginName = ""
    var categoryId = ""
    var word = ""
    var isPackage = ""
    var page = 1
        private set

    fun firstPage() {
        page = 1
    }

    fun nextPage() {
        page++
    }
}
