/*
 * Keeps the ad list as one Gson JSON string under the key "ads" in private preferences; saveAds
 * overwrites it whole, and getAds parses it back, or gives an empty list when nothing was saved.
 */
package com.ixdalio.adsmodule

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixdalio.rx.network.ad.AdModel

/**
 * The ads last fetched from the server.
 */
class PreferenceUtils(context: Context) {

    private val sp = context.getSharedPreferences("ads", Context.MODE_PRIVATE)

    fun saveAds(ads: List<AdModel>) = sp.edit().putString("ads", Gson().toJson(ads)).apply()

    fun getAds(): List<AdModel> = sp.getString("ads", null)?.let {
        Gson().fromJson<List<AdModel>>(it, object : TypeToken<List<AdModel>>() {}.type)
    } ?: emptyList()
}
