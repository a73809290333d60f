/*
 * Starts face verification flows by packing a FaceRequestData, tagged with an api type, into an
 * intent. Each method that opens FaceAuthorizeActivity first stores a callback in that activity's
 * shared faceListener. This must happen before the activity starts, because the activity calls
 * whatever listener is stored when the user finishes. The video-playing check skips that screen
 * and goes straight to the liveness step.
 */
package com.ixdalio.rx.face

import android.app.Activity
import android.content.Context
import android.content.Intent

object FaceKit {

    /**
     * Both FaceAuthorizeActivity and the liveness activity read the request data under this key.
     */
    const val FACE_REQUEST_DATA = "FaceRequestData"

    fun login(context: Context, callback: (Boolean) -> Unit) {
        // If login is called again before the first flow ends, this replaces the earlier callback,
        // so only the latest caller hears the result.
        FaceAuthorizeActivity.faceListener = callback
        val intent = Intent(context, FaceAuthorizeActivity::class.java)
        intent.putExtra(
            FACE_REQUEST_DATA,
            FaceRequestData(FaceVerifyApiType.Verify)
        )
        context.startActivity(intent)
    }

    /**
     * No caller waits for the result, so the listener an earlier login or realNameAuth left is
     * cleared.
     */
    fun register(context: Context) {
        FaceAuthorizeActivity.faceListener = { }
        val intent = Intent(context, FaceAuthorizeActivity::class.java)
        intent.putExtra(
            FACE_REQUEST_DATA,
            FaceRequestData(FaceVerifyApiType.Add)
        )
        context.startActivity(intent)
    }

    /**
     * The token travels inside the request data. As with register, no result is delivered, so any
     * earlier listener is cleared.
     */
    fun scanVerify(context: Context, token: String) {
        FaceAuthorizeActivity.faceListener = { }
        val intent = Intent(context, FaceAuthorizeActivity::class.java)
        intent.putExtra(
            FACE_REQUEST_DATA,
            FaceRequestData(FaceVerifyApiType.ScanVerify, token = token)
        )
        context.startActivity(intent)
    }

    /**
     * The name and ID number travel in the request data. This api type gets two liveness actions
     * and its own title on the authorize screen.
     */
    fun realNameAuth(context: Context, realName: String, idCard: String, callback: (Boolean) ->Unit) {
        FaceAuthorizeActivity.faceListener = callback
        val intent = Intent(context, FaceAuthorizeActivity::class.java)
        intent.putExtra(
            FACE_REQUEST_DATA,
            FaceRequestData(FaceVerifyApiType.RealNameAuth, realName = realName, idCard = idCard)
        )
        context.startActivity(intent)
    }

    /**
     * This skips the authorize screen. The result arrives in the caller's onActivityResult under
     * FACE_LIVENESS_REQUEST_CODE.
     */
    fun courseVideoPlayingVerify(
        activity: Activity,
        courseId: String,
        sectionId: String,
        playPosition: Int, // 播放器当前播放进度
        packageId: String,
        studyId: String,
        type: String = "",
        examId: String = "") {
        // When type and examId are not given, they are passed on as empty strings.
        val requestPlayData = FaceRequestData(FaceVerifyApiType.VideoPlayingVerify, courseId = courseId, sectionId = sectionId, playPosition = playPosition, packageId = packageId, studyId = studyId, type = type, examId = examId)
        FaceLinvenessConfig().faceQueryAndStartActivity(activity, requestPlayData)
    }

}
