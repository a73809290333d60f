/*
 * Sends face images to the server as form posts. The three checks run from the account screens are
 * enqueued through ListenerCallback.base, so any data in the answer is dropped and only success,
 * failure or error reaches the listener. The check made during video playback is a suspend call:
 * it runs through await and returns the BaseResp itself, so the caller reads the status directly.
 */
package com.ixdalio.rx.network

import com.ixdalio.rx.network.callback.DataResp
import com.ixdalio.rx.network.callback.ListenerCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import java.io.IOException

/**
 * The server's face checks of the signed-in user (the default args name the user).
 */
object FaceApi {
    interface Face {
        @FormUrlEncoded
        @POST("face/verify")
        fun verify(@Field("imageBase64") imageBase64: String): Call<DataResp<Any>>

        @FormUrlEncoded
        @POST("face/add")
        fun add(@Field("imageBase64") imageBase64: String): Call<DataResp<Any>>

        @FormUrlEncoded
        @POST("face/realNameAuth")
        fun realNameAuth(@Field("imageBase64") imageBase64: String, @Field("idCard") idCard: String,
                         @Field("realName") realName: String): Call<DataResp<Any>>

        @FormUrlEncoded
        @POST("face/videoVerify")
        fun videoVerify(@Field("courseId") courseId: String, @Field("sectionId") sectionId: String,
                        @Field("playPosition") playPosition: Int, @Field("packageId") packageId: String,
                        @Field("studyId") studyId: String, @Field("imageBase64") imageBase64: String,
                        @Field("type") type: String, @Field("examId") examId: String): Call<BaseResp>
    }

    /**
     * The getter calls createApi on every use, so a changed baseUrl takes effect on the next call.
     */
    private val api get() = Network.createApi(Face::class.java)

    /**
     * Each of these three returns at once. The listener is called later on the main thread.
     */
    fun doFaceVerify(imageBase64: String, l: Network.OnResponseBaseListener) =
        api.verify(imageBase64).enqueue(ListenerCallback.base(l))

    fun doFaceAdd(imageBase64: String, l: Network.OnResponseBaseListener) =
        api.add(imageBase64).enqueue(ListenerCallback.base(l))

    fun doFaceRealNameAuth(imageBase64: String, idCard: String, realName: String, l: Network.OnResponseBaseListener) =
        api.realNameAuth(imageBase64, idCard, realName).enqueue(ListenerCallback.base(l))

    /**
     * Status 0 passes, 2 means too many failed checks of this section.
     */
    suspend fun faceVerifyFromVideoPlaying(courseId: String, sectionId: String, playPosition: Int, packageId: String,
                                           studyId: String, imageBase64: String, type: String, examId: String): BaseResp =
        api.videoVerify(courseId, sectionId, playPosition, packageId, studyId, imageBase64, type, examId).await()
}

/**
 * Runs the call on the IO dispatcher; an HTTP error or a transport failure comes back as a non-zero
 * status with its message.
 */
internal suspend fun Call<BaseResp>.await(): BaseResp = withContext(Dispatchers.IO) {
    try {
        // execute blocks the thread, which is why await runs it on the IO dispatcher.
        val response = execute()
        // With no body, the HTTP code becomes the status. For example, a 500 answer gives status
        // 500 with its reason text. Exceptions other than IOException are not caught and reach the
        // caller.
        response.body() ?: BaseResp().apply { status = response.code(); message = response.message() }
    } catch (e: IOException) {
        // A transport failure gives status -1.
        BaseResp().apply { status = -1; message = e.message ?: e.toString() }
    }
}
