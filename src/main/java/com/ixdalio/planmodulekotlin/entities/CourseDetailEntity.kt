package com.ixdalio.planmodulekotlin.entities

import com.ixdalio.qx.download.entity.DownloadItem

data class CourseDetailEntity(
    val name: String = "",
    val image_url: String = "",
    val teacher: Teacher? = null,
    val duration: String? = null,
    val chapters: List<Chapter> = emptyList(),
    val desc: String? = null
) {
    data class Teacher(val name: String? = null)
}

/**
 * A chapter's video, the server's address or, once downloaded, its file (videoUrl reads the same
 * value); study_progress.location is the second reached, status "completed", "incomplete" or
 * "not attempted".
 */
data class Chapter(
    val id: String = "",
    val title: String = "",
    val duration: String? = null,
    var video: String? = null,
    val ppts: List<String>? = null,
    val study_progress: StudyProgress = StudyProgress()
) {
    @Transient
    var downloadItem: DownloadItem? = null

    val videoUrl: String? get() = video

    data class StudyProgress(var location: Float? = null, var status: String? = null)
}
