package com.ixdalio.rx.network.course

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

class CourseInfoModel {

    /**
     * A course as the user sees it. type: "s_c_c" single, "m_c_c" series being updated, "m_e_c"
     * finished series, "package" a package of courses; expiryDate -1 or days after paying;
     * userExpiryDate the days left of the user's course, blank or "-1" when permanent.
     */
    @Parcelize
    data class CourseModel(
        val id: String? = null,
        val name: String? = null,
        val imageUrl: String? = null,
        val type: String? = null,
        val isBuy: Boolean = false,
        val isShowBuy: Boolean = false,
        val isFavor: Boolean = false,
        val preview: String? = null,
        val chapters: List<ChapterModel>? = null,
        val courses: List<CourseModel>? = null,
        val studyId: String? = null,
        val testHours: String? = null,
        val teacher: String? = null,
        val relatedCount: Int = 0,
        val desc: String? = null,
        val plays: Int = 0,
        val expiryDate: Int = -1,
        val userExpiryDate: String? = null,
        val res_count: Int = 0,
        val currentPrice: Double = 0.0,
        val progressPercent: Double = 0.0
    ) : Parcelable

    @Parcelize
    data class ChapterModel(val id: String = "", val name: String? = null, val sections: List<SectionModel> = emptyList()) : Parcelable

    /**
     * studyTime: the second reached; studyStatus "学习中" or "已学完"; duration in seconds.
     */
    @Parcelize
    data class SectionModel(
        val id: String = "",
        val name: String = "",
        val video: String? = null,
        val studyTime: Double = 0.0,
        var studyStatus: String? = null,
        val isFreePlay: Boolean = false,
        val duration: Int = 0
    ) : Parcelable
}

/**
 * Where a section's video is, and the seconds of its face checks and class tests.
 */
data class SectionInfoModel(val videoUrl: String = "", val timeList: List<Int> = emptyList(), val questionTimeList: List<Int> = emptyList())
