package com.ixdalio.rx.entity

/**
 * Where the user left a section of a course: playPosition in seconds, playProgress "N%",
 * create_time "yyyy-MM-dd HH:mm:ss" of the save.
 */
class CourseRecord {
    var courseId: String? = null
    var courseName: String? = null
    var courseLogo: String? = null
    var packageId: String = ""
    var chapterId: String = ""
    var sectionId: String = ""
    var courseLength: String = ""
    var playPosition: Float = 0f
    var playProgress: String? = null
    var create_time: String = ""
}
