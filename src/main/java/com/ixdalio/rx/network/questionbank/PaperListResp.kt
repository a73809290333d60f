/*
 * The response body whose data key is decoded into a PaperListModelWrapper, which is empty when
 * the key is absent.
 */
package com.ixdalio.rx.network.questionbank

import com.ixdalio.rx.network.BaseResp
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PaperListResp(
    @Json(name = "data") val paperList: PaperListModelWrapper = PaperListModelWrapper()
) : BaseResp()
