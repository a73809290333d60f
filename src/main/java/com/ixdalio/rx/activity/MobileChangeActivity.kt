/*
 * Lets a signed-in user replace the account's mobile number. A valid number shown in the phone
 * field reveals an image-code row and loads that image. Entering the image code allows a request
 * for an SMS code, which starts a 60-second countdown on the button. The number and SMS code are
 * then submitted to update the account. The shared `time` counter is changed by the countdown
 * runnable and reset by the SMS failure callbacks, and onDestroy removes any pending countdown
 * post.
 */
package com.ixdalio.rx.activity

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Base64
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.ixdalio.qx.R
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.app.ImageCodeModel
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.ToastUtils.showToast
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager
import kotlinx.android.synthetic.main.fragment_mobile_bind.*

@SuppressLint("SetTextI18n")
class MobileChangeActivity : BaseActivity(), View.OnClickListener {

    // Sent as the purpose value in both the SMS-code and image-code requests.
    private val type = "update_mobile"

    // Seconds left on the SMS button countdown; it starts at 60 and is set back to 60 when the
    // countdown ends or the SMS request fails.
    internal var time = 60
    internal var handler = Handler()
    // Each run lowers `time` by one, shows it, and posts itself again 1000 ms later. The first run
    // shows "59秒", and after 60 runs `time` is 0. The next run restores the label, enables the
    // button and resets `time`, so the button stays disabled for about a minute.
    internal var runnable: Runnable = object : Runnable {
        override fun run() {//重写Runnable的run方法
            if (time > 0) {
                time--
                get_sns_code.isEnabled = false
                get_sns_code.text = time.toString() + "秒"
                handler.postDelayed(this, 1000)// 每秒再次调用自己以继续倒计时
            } else {
                get_sns_code.text = "获取验证码"
                get_sns_code.isEnabled = true
                time = 60
            }
        }
    }

    override fun initData() {
        thank_tip.visibility = View.GONE
        bind_mobile.text = "确定"
        commonTitleTv?.text = "更改手机号"

        // Pre-fills the field with the stored number; if that number is valid, the image code is
        // fetched at once without waiting for an edit.
        var mobile = UserManager.getMobile(context)
        if (!TextUtils.isEmpty(mobile)) {
            phone_num.setText(mobile)
        }

        if (Tool.isMobileNumber(mobile)) {
            image_code_layout.visibility = View.VISIBLE
            line.visibility = View.VISIBLE
            mobile = phone_num.text.toString().trim()
            requestImageCode(loginName = mobile, token = RxApplication.getTokenId())
            image_code.requestFocus()
        }

        phone_num.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            // Hides the image-code row before every edit; onTextChanged shows it again only when
            // the new text is a valid number.
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                image_code_layout.visibility = View.GONE
                line.visibility = View.GONE
            }

            // Every edit that leaves a valid number fetches a fresh image code, so the image
            // always belongs to the number currently typed.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                s.run {
                    if (Tool.isMobileNumber(this.toString())) {
                        image_code_layout.visibility = View.VISIBLE
                        line.visibility = View.VISIBLE
                        mobile = phone_num.text.toString().trim()
                        requestImageCode(loginName = mobile, token = RxApplication.getTokenId())
                        image_code.requestFocus()
                    } else {
                        image_code_layout.visibility = View.GONE
                        line.visibility = View.GONE
                    }
                }
            }

        })

        get_sns_code.setOnClickListener(this)
        refresh_image_code.setOnClickListener(this)
        bind_mobile.setOnClickListener(this)
    }


    override fun onClick(v: View) {
        when (v) {
            get_sns_code -> {
                val mobile = phone_num.text.toString().trim()
                if (mobile.isBlank()) {
                    phone_num.error = getString(R.string.forgot_username_null_tip)
                    phone_num.requestFocus()
                    return
                } else if (!Tool.isMobileNumber(mobile)) {
                    phone_num.error = getString(R.string.user_change_right_mobile)
                    phone_num.requestFocus()
                    return
                }

                // The image code is checked before an SMS code is requested because requestSnsCode
                // sends it along with the number.
                val identityCode = image_code.text.toString().trim()
                if (identityCode.isBlank()) {
                    image_code.error = getString(R.string.identityCode)
                    image_code.requestFocus()
                    return
                }

                requestSnsCode(mobile, identityCode)
                // The countdown starts as soon as the request is sent, before any reply; the
                // failure and error callbacks cancel it.
                handler.post(runnable)
                sns_code.requestFocus()

            }

            refresh_image_code -> {
                val loginName = phone_num.text.toString().trim()
                requestImageCode(loginName, token = RxApplication.getTokenId())
            }

            bind_mobile -> {
                // Trimming every character up to ' ' removes control characters as well as spaces.
                val mobile = phone_num.text.toString().trim { it <= ' ' }
                val code = sns_code.text.toString().trim { it <= ' ' }
                val imageCode = image_code.text.toString().trim { it <= ' ' }

                if (mobile.isBlank()) {
                    phone_num.error = getString(R.string.forgot_username_null_tip)
                    phone_num.requestFocus()
                    return
                } else if (!Tool.isMobileNumber(mobile)) {
                    phone_num.error = getString(R.string.user_change_right_mobile)
                    phone_num.requestFocus()
                    return
                }

                // Both codes must be non-blank, and the image code is checked first; only the
                // number and SMS code are passed to changeMobile.
                if (imageCode.isBlank()) {
                    this.image_code.error = "输入右侧计算结果"
                    this.image_code.requestFocus()
                    return
                } else {
                    if (code.isBlank()) {
                        sns_code.error = getString(R.string.forgot_sns_code_null_tip)
                        sns_code.requestFocus()
                        return
                    }
                }

                hideInputkeybord()
                changeMobile(mobile, code)

            }
        }
    }

    /**
     * 获取手机验证码
     */
    private fun requestSnsCode(loginName: String, identityCode: String) {
        progressbar.visibility = View.VISIBLE
        // All three callbacks hide the progress bar first, so the spinner stops whatever the
        // outcome.
        ApiApp.smsCode(loginName, identityCode, type, object : Network.OnResponseStringListener {
            override fun onSuccess(text: String) {
                progressbar.visibility = View.GONE
                val message = if (TextUtils.isEmpty(text)) "" else text
                showToast(context, "获取验证成功$message")
                val mobile = phone_num.text.toString().trim()
                // After each successful SMS request, a new image code is loaded for the number in
                // the field.
                requestImageCode(loginName = mobile, token = RxApplication.getTokenId())
            }

            // Failure undoes the countdown early: pending runs are removed and the button gets the
            // same label, enabled state and `time` value as when the countdown ends.
            override fun onFailure(status: Int, message: String) {
                progressbar.visibility = View.GONE
                //停止计时
                handler.removeCallbacks(runnable)
                get_sns_code.text = "获取验证码"
                get_sns_code.isEnabled = true
                time = 60
                showToast(context, message)
            }

            override fun onError(message: String) {
                progressbar.visibility = View.GONE
                //停止计时
                handler.removeCallbacks(runnable)
                get_sns_code.text = "获取验证码"
                get_sns_code.isEnabled = true
                time = 60
                showToast(context, message)
            }

        })
    }

    /**
     * 获取图形验证码
     */
    fun requestImageCode(loginName: String, token: String) {
        progressbar.visibility = View.VISIBLE
        ApiApp.imageCode(loginName, type, object : Network.OnResponseModelListener<ImageCodeModel.VCode> {
            // A null model hides the spinner and leaves the current image unchanged.
            override fun onSuccess(model: ImageCodeModel.VCode?) {
                progressbar.visibility = View.GONE
                if (model == null) {
                    return
                }
                // Every occurrence of the token string is removed from the returned code, and the
                // rest is decoded as Base64 image bytes.
                val imageData = model.code?.replace(token, "")
                val bytes = Base64.decode(imageData, Base64.DEFAULT)
                // BitmapFactory returns null for bytes it cannot read as an image, and that null
                // is passed on to the ImageView.
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                image.setImageBitmap(bitmap)
            }

            override fun onFailure(status: Int, message: String) {
                progressbar.visibility = View.GONE
                showToast(context, message)
            }

            override fun onError(message: String) {
                progressbar.visibility = View.GONE
                showToast(context, message)
            }
        })
    }


    // Needs a stored login name; without one, the user sees a toast and nothing is sent.
    private fun changeMobile(mobile: String, smsCode: String) {
        val loginName = UserManager.getLoginName(context)
        if (TextUtils.isEmpty(loginName)) {
            showToast(context, "用户名不能为空")
            return
        }

        progressbar.visibility = View.VISIBLE
        ApiUser.updateMobile(
                loginName,
                mobile, smsCode, object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
            override fun onSuccess(model: UserModel.UserInfoModel?) {
                progressbar.visibility = View.GONE

                // A null model skips saving the user, but the success toast still shows and the
                // screen still closes.
                model?.run {
                    UserManager.setUser(context, this)
                }
                showToast(context, "手机号码更新成功！")
                finish()
            }

            override fun onFailure(status: Int, message: String) {
                progressbar.visibility = View.GONE
                showToast(context, message)
            }

            override fun onError(message: String) {
                progressbar.visibility = View.GONE
                showToast(context, message)
            }
        })
    }

    /**
     * 隐藏键盘
     */
    private fun hideInputkeybord() {
        // Hides the soft keyboard using the focused view's window token; HIDE_NOT_ALWAYS leaves a
        // keyboard open if the user opened it explicitly.
        val inputmanger = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputmanger.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }


    // Reuses the bind-mobile layout; initData hides its thank-you tip and relabels its button to
    // fit this screen.
    override fun getLayoutId(): Int = R.layout.fragment_mobile_bind

    // Removing the runnable stops the countdown from posting to a destroyed screen.
    override fun onDestroy() {
        super.onDestroy()
        // The countdown ends with the screen.
        handler.removeCallbacks(runnable)
    }

}
