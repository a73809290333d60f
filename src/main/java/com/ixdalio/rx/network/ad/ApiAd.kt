/*
 * Wraps the ad endpoints. Ad declares the Retrofit calls that fetch the ad list and post a count
 * for an ad id. getAds and count create that API through Network and enqueue the calls with
 * RxCallback, passing results to caller lambdas.
 */
package com.ixdalio.rx.network.ad

import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.callback.RxCallback
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

object ApiAd {
    interface Ad {
        @GET("ad/ads")
        fun ads(): Call<AdResp>

        @FormUrlEncoded
        @POST("ad/count")
        fun count(@Field("adsId") adsId: String): Call<ResponseBody>
    }

    /**
     * Both callbacks default to doing nothing, so a caller may pass only the ones it needs.
     */
    fun getAds(success: (List<AdModel>) -> Unit = {},
               failure: (Int, String) -> Unit = { _, _ -> }) {
        Network.createApi(Ad::class.java).ads().enqueue(object : RxCallback<AdResp>() {
            override fun onResponse(model: AdResp) {
                success.invoke(model.adList)
            }

            override fun onFailure(errorCode: Int, message: String) {
                failure.invoke(errorCode, message)
            }
        })
    }

    fun count(adsId: String) {
        // The count response is ignored
        Network.createApi(Ad::class.java).count(adsId).enqueue(object : RxCallback<ResponseBody>() {
            override fun onResponse(model: ResponseBody) {
            }

            override fun onFailure(errorCode: Int, message: String) {
            }
        })
    }
}
