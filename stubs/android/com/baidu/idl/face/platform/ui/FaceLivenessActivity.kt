// Stand-in for the Baidu face SDK's liveness screen (a device camera and recognition service no
// registry serves). It does no recognition: once the camera may be used and the screen shows, it
// takes one plain frame (a solid grey JPEG, there being no camera under the JVM) and reports it as
// a completed check of the configured actions.
package com.baidu.idl.face.platform.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.baidu.idl.face.platform.FaceSDKManager
import com.baidu.idl.face.platform.FaceStatusNewEnum
import com.baidu.idl.face.platform.model.ImageInfo
import java.io.ByteArrayOutputStream

open class FaceLivenessActivity : AppCompatActivity() {

    protected var mIsCompletion = false

    override fun onResume() {
        super.onResume()
        if (!mIsCompletion && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            val images = hashMapOf("0" to ImageInfo(frame()))
            onLivenessCompletion(FaceStatusNewEnum.OK, "", images, images, FaceSDKManager.getInstance().faceConfig.livenessTypeList.size)
        }
    }

    open fun onLivenessCompletion(status: FaceStatusNewEnum?, message: String?, base64ImageCropMap: HashMap<String, ImageInfo>?,
                                  base64ImageSrcMap: HashMap<String, ImageInfo>?, currentLivenessCount: Int) {
        if (status == FaceStatusNewEnum.OK) {
            mIsCompletion = true
        }
    }

    private fun frame(): String {
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
