package com.ixdalio.rx.face

import android.app.Activity
import android.content.Context
import android.content.Intent

object FaceKit {

    const val FACE_REQUEST_DATA = "FaceRequestData"

    /**
     * The listener must be stored before the activity starts, because the activity reads it
     * statically.
     */
    fun login(context: Context, callback: (Boolean) -> Unit) {
        FaceAuthorizeActivity.faceListener = callback
        val intent = Intent(context, FaceAuthorizeActivity::class.java)
        intent.putExtra(
            FACE_REQUEST_DATA,
            FaceRequestData(FaceVerifyApiType.Verify)
        )
        context.startActivity(intent)
    }

    /**
     * No callback is set here, so results go to whichever listener an earlier login or
     * realNameAuth left behind.
     */
    fun register(context: Context) {
        val intent = Intent(context, FaceAuthorizeActivity::class.java)
        intent.putExtra(
            FACE_REQUEST_DATA,
            FaceRequestData(FaceVerifyApiType.Add)
        )
        context.startActivity(intent)
    }

    fun scanVerify(context: Context, token: String) {
        val intent = Intent(context, FaceAuthorizeActivity::class.java)
        intent.putExtra(
            FACE_REQUEST_DATA,
            FaceRequestData(FaceVerifyApiType.ScanVerify, token = token)
        )
        context.startActivity(intent)
    }

    fun realNameAuth(context: Context, realName: String, id: String, callback: (Boolean) ->Unit) {
        FaceAuthorizeActivity.faceListener = callback
        val intent = Intent(context, FaceAuthorizeActivity::class.java)
        intent.putExtra(
            FACE_REQUEST_DATA,
            FaceRequestData(FaceVerifyApiType.RealNameAuth, realName = realName, idNumber = id)
        )
        context.startActivity(intent)
    }

    /**
     * This skips the authorize screen. The result arrives in the caller's onActivityResult under
     * FACE_LIVENESS_REQUEST_CODE. playPosition is sent as duration.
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
        val requestPlayData = FaceRequestData(FaceVerifyApiType.VideoPlayingVerify, courseId = courseId, sectionId = sectionId, duration = playPosition, packageId = packageId, studyId = studyId, type = type, examId = examId)
        FaceLinvenessConfig().faceQueryAndStartActivity(activity, requestPlayData)
    }

}
