/*
 * Describes one row of a paper list and the user's state on it; every field has a default, with
 * status starting at NOT_STARTED.
 */
package com.ixdalio.rx.network.questionbank

import com.squareup.moshi.JsonClass

/**
 * Moshi's codegen writes this class's adapter.
 */
@JsonClass(generateAdapter = true)
data class PaperListModel(
    val courseId: String = "",
    val courseLogoUrl: String = "",
    val courseName: String = "",
    val id: String = "",
    val name: String = "",
    val lastExamRecordId: String = "",
    val count: String = "",
    val duration: String = "",
    val status: PaperStatus = PaperStatus.NOT_STARTED
)

/**
 * The user's state of a paper.
 */
enum class PaperStatus {
    NOT_STARTED, STARTED, FINISHED
}
