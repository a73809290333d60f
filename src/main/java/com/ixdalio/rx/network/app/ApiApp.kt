package com.ixdalio.rx.network.app

import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.callback.DataResp
import com.ixdalio.rx.network.callback.ListenerCallback
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

object ApiApp {
    interface App {
        @FormUrlEncoded
        @POST("favor/add")
        fun addFavor(@Field("login_name") loginName: String, @Field("id") id: String?, @Field("type") type: String): Call<DataResp<Any>>

        @FormUrlEncoded
        @POST("favor/remove")
        fun removeFavor(@Field("login_name") loginName: String, @Field("id") id: String?, @Field("type") type: String): Call<DataResp<Any>>

        @FormUrlEncoded
        @POST("app/imageCode")
        fun imageCode(@Field("phone") phone: String, @Field("type") type: String, @Field("token") token: String): Call<DataResp<ImageCodeModel.VCode>>

        @FormUrlEncoded
        @POST("app/smsCode")
        fun smsCode(@Field("phone") phone: String, @Field("image_code") imageCode: String, @Field("type") type: String,
                    @Field("token") token: String): Call<DataResp<String>>
    }

    private val api: App
        get() = Network.createApi(App::class.java)

    /**
     * Adds a favourite of the user; type: what id names, "course".
     */
    fun addFavor(loginName: String, id: String?, type: String, l: Network.OnResponseBaseListener) =
            api.addFavor(loginName, id, type).enqueue(ListenerCallback.base(l))

    fun removeFavor(loginName: String, id: String?, type: String, l: Network.OnResponseBaseListener) =
            api.removeFavor(loginName, id, type).enqueue(ListenerCallback.base(l))

    /**
     * A new image code for phone and type (register, resetPassword, update_mobile, bind): a Base64
     * picture with this install's token id put inside it.
     */
    fun imageCode(phone: String, type: String, l: Network.OnResponseModelListener<ImageCodeModel.VCode>) =
            api.imageCode(phone, type, RxApplication.getTokenId()).enqueue(ListenerCallback(l))

    /**
     * Sends an SMS code to phone for type, once the last image code is answered.
     */
    fun smsCode(phone: String, imageCode: String, type: String, l: Network.OnResponseStringListener) =
            api.smsCode(phone, imageCode, type, RxApplication.getTokenId())
                    .enqueue(ListenerCallback<String>({ l.onSuccess(it ?: "") }, l::onFailure, l::onError))
}
