/*
 * Holds the decoded rows list and total count; when a key is absent they default to an empty list
 * and zero.
 */
package com.ixdalio.rx.network.questionbank

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PaperListModelWrapper(
    @Json(name = "rows") val rows: List<PaperListModel> = arrayListOf(),
    @Json(name = "total") val total: Int = 0
)
