package com.ixdalio.adsmodule

import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.network.ad.AdModel

/**
 * The saved ads sorted by where they show.
 */
object AdsUtil {

    const val HOME_POPUP = "home_popup"

    var homePopupAd: List<AdModel> = emptyList()

    fun parseAdsDatas() {
        homePopupAd = PreferenceUtils(RxApplication.instance).getAds().filter { it.location == HOME_POPUP }
    }
}
