/*
 * Moshi reads the ad answer. Its "list" array becomes adList, which is empty when the array is
 * absent.
 */
package com.ixdalio.rx.network.ad

import com.ixdalio.rx.network.BaseResp
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdResp(@Json(name = "list") val adList: List<AdModel> = ArrayList()) : BaseResp()
