package com.ixdalio.rx.network.app

import android.content.Context
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.callback.DataResp
import com.ixdalio.rx.network.callback.ListenerCallback
import com.ixdalio.rx.utils.PreferenceUtils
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

        @FormUrlEncoded
        @POST("app/syncConfig")
        fun syncConfig(@Field("login_name") loginName: String, @Field("version_code") versionCode: Int,
                       @Field("channel_code") channelCode: String?, @Field("push_channel_id") pushChannelId: String,
                       @Field("push_user_id") pushUserId: String): Call<DataResp<Config>>
    }

    class Config(val token: Token = Token(), val latestVersion: LatestVersion = LatestVersion())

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

    /**
     * Sends this install's version, channel and push ids; the token answered is saved with the time
     * it came, and both go to l.
     */
    fun syncConfig(context: Context, loginName: String, versionCode: Int, channelCode: String?, pushChannelId: String,
                   pushUserId: String, l: Network.OnResponseModel2Listener<Token, LatestVersion>) =
            api.syncConfig(loginName, versionCode, channelCode, pushChannelId, pushUserId).enqueue(ListenerCallback<Config>({
                val config = it ?: Config()
                config.token.savetime = System.currentTimeMillis()
                PreferenceUtils(context).saveToken(config.token)
                l.onSuccess(config.token, config.latestVersion)
            }, l::onFailure, l::onError))
}
