/*
 * Shows a consent screen before a face liveness check and reports the outcome through a shared
 * callback. The FaceRequestData extra decides the title and tip text, and the confirm button hands
 * that same data to FaceLinvenessConfig. That config starts the liveness screen for a result, and
 * the result comes back in onActivityResult. The companion fields are process-wide: FaceKit sets
 * faceListener before starting this screen, and the listener is then called on back, success or
 * failure.
 */
package com.ixdalio.rx.face

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.ProtocolActivity
import com.leaf.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_face_authorize.*

class FaceAuthorizeActivity : AppCompatActivity() {

    // One copy is shared by every instance. A new launch from FaceKit replaces the listener, so
    // only the most recent caller is notified.
    companion object {
        var faceListener: (Boolean) -> Unit = { }
        var is_authorized = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, or one of another type, falls back to a default FaceRequestData instead
        // of failing.
        val requestData =
            intent.getParcelableExtra<Parcelable>(FaceKit.FACE_REQUEST_DATA) as? FaceRequestData
                ?: FaceRequestData()
        val apiType = requestData.apiType
        setContentView(R.layout.activity_face_authorize)
        StatusBarUtil.setGradientColor(this, toolbar)
        StatusBarUtil.setDarkMode(this)
        toolbar.setNavigationIcon(R.drawable.ic_back)
        // Leaving with the back arrow counts as a failed check: the flag is cleared and the
        // listener gets false.
        toolbar.setNavigationOnClickListener {
            is_authorized = false
            faceListener.invoke(false)
            finish()
        }
        val agreement = "使用服务即视为您已阅读并同意《认证服务协议》"
        val spannableString = SpannableString(agreement)
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                ProtocolActivity.authorizeProtocol(this@FaceAuthorizeActivity)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#FF1565C0")
            }
        }, agreement.indexOf("《"), agreement.indexOf("》") + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        // Without LinkMovementMethod the TextView never sends touches to the ClickableSpan.
        authorize_tv.movementMethod = LinkMovementMethod.getInstance()
        authorize_tv.text = spannableString

        to_authorize.setOnClickListener {
            // The liveness screen is started for a result from this activity, so its outcome comes
            // back to onActivityResult below.
            FaceLinvenessConfig().faceQueryAndStartActivity(this@FaceAuthorizeActivity, requestData)
        }
        tip_tv.text = if (apiType == FaceVerifyApiType.Verify || apiType == FaceVerifyApiType.ScanVerify) {
            "为了确保您学习的有效性，需要您使用人脸验证服务，验证通过后才可正常学习。"
        } else {
            "为了确保您学习的有效性，需要您使用人脸验证服务。"
        }
        tool_title.text = if (apiType == FaceVerifyApiType.Verify || apiType == FaceVerifyApiType.ScanVerify) {
            "身份验证"
        } else {
            "身份认证"
        }
        // This must run after the assignment above, because it overrides the title chosen there
        // for the real-name case.
        if (apiType == FaceVerifyApiType.RealNameAuth) {
            tool_title.text = this.getText(R.string.real_name_auth)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results under any other request code are ignored.
        if (requestCode == FaceLinvenessConfig.FACE_LIVENESS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // On success the flag is set and the listener gets true before the screen closes
                // with RESULT_OK.
                is_authorized = true
                faceListener.invoke(true)
                setResult(RESULT_OK)
                finish()
            } else {
                // On failure the screen stays open for a retry. The listener can therefore be
                // called with false several times before a final true.
                to_authorize.text = "重新验证人脸"
                faceListener.invoke(false)
            }
        }
    }
}
