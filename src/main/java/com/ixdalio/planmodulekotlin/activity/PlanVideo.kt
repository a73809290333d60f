package com.ixdalio.planmodulekotlin.activity

import java.io.Serializable

/**
 * A chapter video for PlanPlayerActivity. ppts are slide image URLs, startPosition is in seconds,
 * and limitSeek (the chapter is not completed) refuses seeking past the furthest point played.
 */
class PlanVideo(val title: String, val planId: String, val courseId: String, val chapterId: String,
                val videoUrl: String?, val ppts: List<String>?, val startPosition: Int,
                val limitSeek: Boolean) : Serializable
