/*
 * A face liveness-capture screen built on the SDK's FaceLivenessActivity. Once capture succeeds,
 * it sends one cropped face image to the backend call picked by the request's apiType, then closes
 * with a result code for the caller. onCreate asks for the camera permission and loads
 * FaceRequestData from the intent. onLivenessCompletion filters the SDK status and passes the
 * image to requestFaceVerify. Each branch there sets RESULT_OK, RESULT_CANCELED or FACE_OVER_TIMES
 * before calling finish. A denied permission or a back press also ends the screen as cancelled.
 */
package com.ixdalio.rx.face

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.baidu.idl.face.platform.FaceStatusNewEnum
import com.baidu.idl.face.platform.model.ImageInfo
import com.baidu.idl.face.platform.ui.FaceLivenessActivity
import com.ixdalio.rx.network.FaceApi
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.scan.ApiScan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BdFaceLivenessActivity : FaceLivenessActivity() {

    companion object{
        /**
         * Result code for the caller when the video-playing verification answers status 2, kept
         * apart from RESULT_OK and RESULT_CANCELED.
         */
        const val FACE_OVER_TIMES = 102
    }
    /**
     * Starts as a default instance, so requestFaceVerify always has parameters even when the
     * intent carries no extra.
     */
    private var requestData  = FaceRequestData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asks only for the camera, and only if it is not yet granted; the answer is handled in
        // onRequestPermissionsResult.
        requestPermissions(99)
        // If the "FaceRequestData" extra is missing or of another type, the as? cast yields null
        // and the defaults stay in use.
        requestData = intent.getParcelableExtra<Parcelable>("FaceRequestData") as? FaceRequestData
            ?: FaceRequestData()
    }

    override fun onLivenessCompletion(
        status: FaceStatusNewEnum?,
        message: String?,
        base64ImageCropMap: HashMap<String, ImageInfo>?,
        base64ImageSrcMap: HashMap<String, ImageInfo>?,
        currentLivenessCount: Int
    ) {
        // The base class handles the completion first; mIsCompletion, read below, is one of its
        // fields.
        super.onLivenessCompletion(
            status,
            message,
            base64ImageCropMap,
            base64ImageSrcMap,
            currentLivenessCount
        )
        // Uploads only when both the status is OK and the base-class flag is set. The break sends
        // at most one request, so the screen finishes once. The image chosen is the first
        // non-empty entry in the HashMap's iteration order, not a fixed key.
        if (status === FaceStatusNewEnum.OK && mIsCompletion) {
            base64ImageCropMap?.let {
                for ((_, value) in it) {
                    if(!value.base64.isNullOrEmpty()){
                        requestFaceVerify(value)
                        break
                    }
                }
            }
        } else if (status === FaceStatusNewEnum.DetectRemindCodeTimeout
            || (status === FaceStatusNewEnum.FaceLivenessActionCodeTimeout)
        ) {
            Toast.makeText(this, "采集超时", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 执行人脸认证逻辑
     * @param faceImage 采集到的人脸图片
     */
    private fun requestFaceVerify(faceImage: ImageInfo) {
        // Every branch sets a result and calls finish. The first two use coroutines, and the last
        // three use callback listeners.
        when(requestData.apiType){
            FaceVerifyApiType.ScanVerify -> {
                // lifecycleScope ties this call to the activity's lifecycle.
                lifecycleScope.launch {
                    val resp = ApiScan.scanVerifyFace(requestData.token, faceImage.base64)
                    // Status 0 is success; any other status shows the server's message before
                    // cancelling.
                    if(resp.status == 0){
                        setResult(RESULT_OK)
                    }else{
                        withContext(Dispatchers.Main){
                            Toast.makeText(this@BdFaceLivenessActivity,resp.message, Toast.LENGTH_LONG).show()
                        }
                        setResult(RESULT_CANCELED)
                    }
                    finish()
                }
            }
            FaceVerifyApiType.VideoPlayingVerify -> {
                // In GlobalScope, this call is not cancelled when the activity is destroyed.
                GlobalScope.launch {
                    val resp = FaceApi.faceVerifyFromVideoPlaying(requestData.courseId,
                        requestData.sectionId, requestData.playPosition,requestData.packageId, requestData.studyId,
                        faceImage.base64,requestData.type,requestData.examId)
                    // Status 0 maps to RESULT_OK and 2 to FACE_OVER_TIMES; every other status
                    // cancels, and this branch shows no toast.
                    when(resp.status){
                        0 -> {
                            setResult(RESULT_OK)
                        }
                        2 -> {
                            setResult(FACE_OVER_TIMES)
                        }
                        else -> {
                            setResult(RESULT_CANCELED)
                        }
                    }
                    finish()
                }
            }
            FaceVerifyApiType.Verify -> {
                // Each of the three listener outcomes shows a toast, sets a result and finishes.
                // onFailure joins status and message with no separator, so status 5 with message
                // "x" shows "5x".
                FaceApi.doFaceVerify(faceImage.base64,object : Network.OnResponseBaseListener{
                    override fun onSuccess() {
                        Toast.makeText(this@BdFaceLivenessActivity, "验证成功", Toast.LENGTH_LONG).show()
                        setResult(RESULT_OK)
                        finish()
                    }

                    override fun onFailure(status: Int, message: String) {
                        Toast.makeText(this@BdFaceLivenessActivity, "$status$message", Toast.LENGTH_LONG).show()
                        setResult(RESULT_CANCELED)
                        finish()
                    }

                    override fun onError(message: String) {
                        Toast.makeText(this@BdFaceLivenessActivity, message, Toast.LENGTH_LONG).show()
                        setResult(RESULT_CANCELED)
                        finish()
                    }
                })
            }
            FaceVerifyApiType.Add -> {
                // Sends only the image, with the same outcome handling as the Verify branch.
                FaceApi.doFaceAdd(faceImage.base64,object : Network.OnResponseBaseListener{
                    override fun onSuccess() {
                        Toast.makeText(this@BdFaceLivenessActivity, "人脸录入成功", Toast.LENGTH_LONG).show()
                        setResult(RESULT_OK)
                        finish()
                    }

                    override fun onFailure(status: Int, message: String) {
                        Toast.makeText(this@BdFaceLivenessActivity, "$status$message", Toast.LENGTH_LONG).show()
                        setResult(RESULT_CANCELED)
                        finish()
                    }

                    override fun onError(message: String) {
                        Toast.makeText(this@BdFaceLivenessActivity, message, Toast.LENGTH_LONG).show()
                        setResult(RESULT_CANCELED)
                        finish()
                    }
                })
            }
            FaceVerifyApiType.RealNameAuth -> {
                // Also sends the request's idCard and realName; its success toast has the same
                // text as the Add branch.
                FaceApi.doFaceRealNameAuth(faceImage.base64, requestData.idCard,requestData.realName,object : Network.OnResponseBaseListener{
                    override fun onSuccess() {
                        Toast.makeText(this@BdFaceLivenessActivity, "人脸录入成功", Toast.LENGTH_LONG).show()
                        setResult(RESULT_OK)
                        finish()
                    }

                    override fun onFailure(status: Int, message: String) {
                        Toast.makeText(this@BdFaceLivenessActivity, "$status$message", Toast.LENGTH_LONG).show()
                        setResult(RESULT_CANCELED)
                        finish()
                    }

                    override fun onError(message: String) {
                        Toast.makeText(this@BdFaceLivenessActivity, message, Toast.LENGTH_LONG).show()
                        setResult(RESULT_CANCELED)
                        finish()
                    }
                })
            }
        }
    }

    /**
     * Closes as cancelled even while an upload is still running.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Runtime checks apply only from API 23 (M), since earlier versions grant permissions at
     * install. An exception is printed and swallowed, which leaves the screen open with no request
     * made.
     */
    private fun requestPermissions(requestCode:Int = 99,permission:String = Manifest.permission.CAMERA){
        try {
            if (permission.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(permission), requestCode)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any single granted entry counts as permission. If nothing was granted, or grantResults
        // is empty, there is no capture: the screen closes as cancelled instead of asking again.
        var isPermission = false
        // 摄像头拍摄权限
        for (result in grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                isPermission = true
            }
        }

        if (!isPermission) {
            setResult(RESULT_CANCELED)
            finish()
        }
    }
}
