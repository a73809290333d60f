/*
 * Response model whose "data" JSON array fills ads, an empty list when absent.
 */
package com.ixdalio.rx.network.ad

import com.ixdalio.rx.network.BaseResp
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdsResp(@Json(name = "data") val ads: List<AdModel> = ArrayList()) : BaseResp()
