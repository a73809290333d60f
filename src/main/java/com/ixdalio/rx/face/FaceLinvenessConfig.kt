/*
 * Sets up the face SDK's shared configuration for one liveness session and then opens the liveness
 * screen for a result. faceQueryAndStartActivity picks how many actions to ask for from the api
 * type. setFaceConfig then writes fixed quality thresholds plus that many randomly chosen,
 * distinct actions into the FaceSDKManager singleton. This must happen before
 * startActivityForResult, because the settings apply to whichever session runs next.
 */
package com.ixdalio.rx.face

import android.app.Activity
import android.content.Intent
import com.baidu.idl.face.platform.FaceSDKManager
import com.baidu.idl.face.platform.LivenessTypeEnum
import java.util.Random

class FaceLinvenessConfig {
    /**
     * The list is cleared first so repeated calls do not add duplicates. It always ends up holding
     * these seven actions.
     */
    private fun initLivenessList() {
        livenessList.clear()
        livenessList.add(LivenessTypeEnum.Eye)
        livenessList.add(LivenessTypeEnum.Mouth)
        livenessList.add(LivenessTypeEnum.HeadUp)
        livenessList.add(LivenessTypeEnum.HeadDown)
        livenessList.add(LivenessTypeEnum.HeadLeft)
        livenessList.add(LivenessTypeEnum.HeadRight)
        livenessList.add(LivenessTypeEnum.HeadLeftOrRight)
    }

    var livenessList = arrayListOf<LivenessTypeEnum>()
    var isLivenessRandom = false

    /**
     * Draws n distinct actions without replacement, so n must not exceed the seven entries. For
     * example, n = 2 might give [HeadLeft, Eye].
     */
    private fun getRandomActions(n: Int): List<LivenessTypeEnum> {
        initLivenessList()
        val result = arrayListOf<LivenessTypeEnum>()
        val random = Random()
        val drawn = BooleanArray(livenessList.size)
        var index = 0
        var i = 0
        while (i < n) {
            do {
                // The draw repeats until it lands on an index that has not been used yet.
                index = random.nextInt(livenessList.size)
            } while (drawn[index]) // 保证生成的随机数不会相同，每次+1来控制随机的活体动作数
            result.add(livenessList[index])
            drawn[index] = true
            i++
        }
        return result
    }

    private fun setFaceConfig(livenessNum: Int) {
        val faceConfig = FaceSDKManager.getInstance().faceConfig

        // 模糊度
        faceConfig.blurnessValue = 0.3f
        // 光照
        faceConfig.brightnessValue = 82.0f
        // 裁剪人脸大小
        faceConfig.cropHeight = 640
        // 人脸最小检测尺寸
        faceConfig.minFaceSize = 200
        // 人脸姿态角
        faceConfig.headPitchValue = 8
        faceConfig.headRollValue = 8
        faceConfig.headYawValue = 8
        // 人脸遮挡范围
        faceConfig.occlusionValue = 0.5f
        // 人脸得分
        faceConfig.notFaceValue = 0.6f
        // 设置活体动作
        faceConfig.livenessTypeList = getRandomActions(livenessNum)
        // 设置动作活体是否随机
        faceConfig.isLivenessRandom = isLivenessRandom
        // The settings are written back to the singleton, so they stay in effect for every later
        // session until the next call.
        FaceSDKManager.getInstance().setFaceConfig(faceConfig)
    }

    fun faceQueryAndStartActivity(activity: Activity, requestData: FaceRequestData) {
        // Add and RealNameAuth ask for two actions, and every other type asks for one. For
        // example, Verify and VideoPlayingVerify both get one.
        val livenessNum = if (requestData.apiType == FaceVerifyApiType.Add || requestData.apiType == FaceVerifyApiType.RealNameAuth) 2 else 1
        setFaceConfig(livenessNum)
        val intent = Intent(activity, BdFaceLivenessActivity::class.java)
        intent.putExtra(FaceKit.FACE_REQUEST_DATA, requestData)
        // The result comes back to the calling activity's onActivityResult under
        // FACE_LIVENESS_REQUEST_CODE.
        activity.startActivityForResult(intent, FACE_LIVENESS_REQUEST_CODE)
    }

    companion object {
        /**
         * FaceAuthorizeActivity checks for this exact code when it handles a result.
         */
        const val FACE_LIVENESS_REQUEST_CODE = 123
    }
}
