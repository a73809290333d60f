package com.ixdalio.rx.network.user

import android.content.Context
import android.util.Base64
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.callback.DataResp
import com.ixdalio.rx.network.callback.ListenerCallback
import com.ixdalio.rx.network.course.CourseCategoryModel
import com.ixdalio.rx.network.course.CourseEntity
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import java.io.File
import java.io.IOException

object ApiUser {
    interface User {
        @GET("user/course")
        fun myCourse(@Query("login_name") loginName: String, @Query("page") page: Int): Call<DataResp<List<CourseEntity>>>

        @GET("user/favor")
        fun myFavor(@Query("login_name") loginName: String, @Query("page") page: Int): Call<DataResp<List<CourseEntity>>>

        @GET("user/title")
        fun titleList(): Call<DataResp<List<CourseCategoryModel.ListModel>>>

        @FormUrlEncoded
        @POST("user/title")
        fun saveUserTitle(@Field("user_id") userId: String, @Field("title") title: String): Call<DataResp<Any>>

        @FormUrlEncoded
        @POST("user/tags")
        fun updateTags(@Field("login_name") loginName: String?, @Field("tags") tags: String): Call<DataResp<UserModel.UserInfoModel>>

        @GET("user/jobType")
        fun requestJobType(@Query("page") page: Int, @Query("pageSize") pageSize: Int): Call<DataResp<JobTypeModel.Data>>

        @FormUrlEncoded
        @POST("user/jobType")
        fun updateJobType(@Field("login_name") loginName: String, @Field("job_type_id") jobTypeId: String?): Call<DataResp<UserModel.UserInfoModel>>

        @FormUrlEncoded
        @POST("user/signIn")
        fun signIn(@Field("id") id: String, @Field("login_name") loginName: String, @Field("password") password: String): Call<DataResp<UserModel.UserInfoModel>>

        @FormUrlEncoded
        @POST("user/signUp")
        fun signUp(@Field("login_name") loginName: String, @Field("nick_name") nickName: String, @Field("password") password: String,
                   @Field("sms_code") smsCode: String): Call<DataResp<UserModel.UserInfoModel>>

        @FormUrlEncoded
        @POST("user/resetPassword")
        fun resetPassword(@Field("password") password: String, @Field("phone") phone: String): Call<DataResp<Any>>

        @FormUrlEncoded
        @POST("user/updatePassword")
        fun updatePassword(@Field("login_name") loginName: String, @Field("old_password") oldPassword: String,
                           @Field("new_password") newPassword: String): Call<DataResp<UserModel.UserInfoModel>>

        @FormUrlEncoded
        @POST("user/updateMobile")
        fun updateMobile(@Field("login_name") loginName: String?, @Field("mobile") mobile: String, @Field("sms_code") smsCode: String): Call<DataResp<UserModel.UserInfoModel>>

        @FormUrlEncoded
        @POST("user/bindMobile")
        fun bindMobile(@Field("login_name") loginName: String?, @Field("mobile") mobile: String, @Field("sms_code") smsCode: String): Call<DataResp<UserModel.UserInfoModel>>

        @FormUrlEncoded
        @POST("user/verificationCode")
        fun verificationCode(@Field("code") code: String, @Field("phone") phone: String, @Field("type") type: String): Call<DataResp<Any>>
        @GET("user/info")
        fun info(@Query("login_name") loginName: String): Call<DataResp<UserModel>>

        @FormUrlEncoded
        @POST("user/avatar")
        fun updateAvatar(@Field("login_name") loginName: String, @Field("avatar") avatarBase64: String): Call<DataResp<UserModel.UserInfoModel>>

        @FormUrlEncoded
        @POST("user/sex")
        fun updateSex(@Field("login_name") loginName: String, @Field("sex") sex: String): Call<DataResp<UserModel.UserInfoModel>>

        @FormUrlEncoded
        @POST("user/platform")
        fun updatePlatform(@Field("login_name") loginName: String, @Field("platform_id") platformId: String?): Call<DataResp<UserModel.UserInfoModel>>

        @FormUrlEncoded
        @POST("user/signature")
        fun updateSignature(@Field("login_name") loginName: String, @Field("signature") signature: String): Call<DataResp<UserModel.UserInfoModel>>

        @FormUrlEncoded
        @POST("user/nickName")
        fun updateNickName(@Field("login_name") loginName: String?, @Field("nick_name") nickName: String): Call<DataResp<UserModel.UserInfoModel>>
    }

    private val api: User
        get() = Network.createApi(User::class.java)

    /**
     * The courses the user owns, 10 a page, page from 1.
     */
    fun myCourse(loginName: String, page: Int, l: Network.OnResponseListListener<CourseEntity>) =
            api.myCourse(loginName, page).enqueue(ListenerCallback.list(l))

    /**
     * The courses the user keeps among their favourites, 10 a page, page from 1.
     */
    fun myFavor(loginName: String, page: Int, l: Network.OnResponseListListener<CourseEntity>) =
            api.myFavor(loginName, page).enqueue(ListenerCallback.list(l))

    /**
     * The titles a user can choose from.
     */
    fun titleList(l: Network.OnResponseListListener<CourseCategoryModel.ListModel>) =
            api.titleList().enqueue(ListenerCallback.list(l))

    /**
     * Stores the user's title; "" clears it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun saveUserTitle(context: Context, userId: String, title: String, l: Network.OnResponseBaseListener) =
            api.saveUserTitle(userId, title).enqueue(ListenerCallback.base(l))

    /**
     * Stores the user's tags, comma separated; answers the user.
     */
    fun updateTags(loginName: String?, tags: String, l: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
            api.updateTags(loginName, tags).enqueue(ListenerCallback(l))

    /**
     * A page of job types, page from 1.
     */
    fun requestJobType(page: Int, pageSize: Int, l: Network.OnResponseModelListener<JobTypeModel>) =
            api.requestJobType(page, pageSize).enqueue(ListenerCallback<JobTypeModel.Data>(
                    { l.onSuccess(JobTypeModel(it ?: JobTypeModel.Data())) }, l::onFailure, l::onError))

    /**
     * Stores the user's job type; answers the user.
     */
    fun updateJobType(loginName: String, jobTypeId: String?, l: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
            api.updateJobType(loginName, jobTypeId).enqueue(ListenerCallback(l))

    /**
     * Signs in by login name (or mobile) and password, or, with an empty password, switches to the
     * linked account id; answers the user.
     */
    fun signIn(id: String, loginName: String, password: String, l: Network.OnResponseModelListener<in UserModel.UserInfoModel>) =
            api.signIn(id, loginName, password).enqueue(ListenerCallback<UserModel.UserInfoModel>({ l.onSuccess(it) }, l::onFailure, l::onError))

    /**
     * Registers the phone number as a new account with the SMS code sent for "register".
     */
    fun signUp(loginName: String, nickName: String, password: String, smsCode: String, l: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
            api.signUp(loginName, nickName, password, smsCode).enqueue(ListenerCallback(l))

    /**
     * Sets a new password, MD5 upper case, for the phone verified by verificationCode.
     */
    fun resetPassword(password: String, phone: String, l: Network.OnResponseBaseListener) =
            api.resetPassword(password, phone).enqueue(ListenerCallback.base(l))

    fun updatePassword(loginName: String, oldPassword: String, newPassword: String, l: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
            api.updatePassword(loginName, oldPassword, newPassword).enqueue(ListenerCallback(l))

    /**
     * Changes the user's mobile number to one verified by the SMS code sent for "update_mobile".
     */
    fun updateMobile(loginName: String?, mobile: String, smsCode: String, l: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
            api.updateMobile(loginName, mobile, smsCode).enqueue(ListenerCallback(l))

    /**
     * Binds a mobile number, verified by the SMS code sent for "bind", to the user.
     */
    fun bindMobile(loginName: String?, mobile: String, smsCode: String, l: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
            api.bindMobile(loginName, mobile, smsCode).enqueue(ListenerCallback(l))

    /**
     * Checks the SMS code sent to phone for type.
     */
    fun verificationCode(code: String, phone: String, type: String, l: Network.OnResponseBaseListener) =
            api.verificationCode(code, phone, type).enqueue(ListenerCallback.base(l))

    /**
     * The user with the counts of their courses and unread messages; status 2: the session is no
     * longer valid.
     */
    fun info(loginName: String, l: Network.OnResponseModelListener<UserModel>) =
            api.info(loginName).enqueue(ListenerCallback(l))

    /**
     * Uploads the image file at path as the user's avatar.
     */
    fun updateAvatar(loginName: String, path: String?, l: Network.OnResponseModelListener<UserModel.UserInfoModel>) {
        val image = try {
            Base64.encodeToString(File(path ?: "").readBytes(), Base64.NO_WRAP)
        } catch (e: IOException) {
            return l.onError(e.message ?: e.toString())
        }
        api.updateAvatar(loginName, image).enqueue(ListenerCallback(l))
    }

    /** sex: "M" or "F". */
    fun updateSex(loginName: String, sex: String, l: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
            api.updateSex(loginName, sex).enqueue(ListenerCallback(l))

    /** Makes platformId, one of the user's platforms, the active one. */
    fun updatePlatform(loginName: String, platformId: String?, l: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
            api.updatePlatform(loginName, platformId).enqueue(ListenerCallback(l))

    fun updateSignature(loginName: String, signature: String, l: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
            api.updateSignature(loginName, signature).enqueue(ListenerCallback(l))

    /**
     * Stores the user's nick name, which completes the info the server asked for; answers the user.
     */
    fun updateNickName(loginName: String?, nickName: String, l: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
            api.updateNickName(loginName, nickName).enqueue(ListenerCallback(l))
}
