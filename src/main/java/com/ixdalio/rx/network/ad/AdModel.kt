package com.ixdalio.rx.network.ad

/**
 * type says what a click opens (course, course_package, category, external_url, internal_url) and
 * businessData what it opens; location is where the ad is shown.
 */
data class AdModel(
    val id: String = "",
    val type: String = "",
    val businessData: String = "",
    val title: String? = null,
    val location: String? = null,
    val imageUrl: String? = null
)
