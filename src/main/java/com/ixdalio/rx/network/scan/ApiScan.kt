package com.ixdalio.rx.network.scan

import com.ixdalio.rx.network.BaseResp
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.await
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Checks tied to a QR code the platform issued (its token).
 */
object ApiScan {
    interface Scan {
        @FormUrlEncoded
        @POST("scan/verifyFace")
        fun verifyFace(@Field("token") token: String, @Field("imageBase64") imageBase64: String): Call<BaseResp>
    }

    suspend fun scanVerifyFace(token: String, imageBase64: String): BaseResp =
        Network.createApi(Scan::class.java).verifyFace(token, imageBase64).await()
}
