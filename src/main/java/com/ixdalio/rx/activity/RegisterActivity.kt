/*
 * Runs phone-number sign-up. When the phone field holds a valid mobile number, an image code is
 * shown and fetched; that image code must be filled in before an SMS code can be requested. The
 * register button checks every field in turn before calling sign-up. A successful sign-up keeps
 * the returned user in userInfoModel, points the network default args at the new id and opens
 * real-name authentication; when the screen resumes after a passed face check, onResume stores the
 * user and moves on to tag selection. The shared time, handler and runnable drive a 60-step
 * countdown on the SMS button, which starts when the SMS request is sent and stops on request
 * failure or when the screen is destroyed.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ixdalio.rx.GlobalCache
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.face.FaceAuthorizeActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.app.ImageCodeModel
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.qx.R
import com.umeng.analytics.MobclickAgent

class RegisterActivity : BaseActivity() {

    /**
     * Set only by a successful sign-up; a non-null value together with the face flag is what lets
     * onResume finish registration.
     */
    var userInfoModel: UserModel.UserInfoModel? = null

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("注册页")
        RXAnalyties.onResume(this, "注册页")
        // Only a face check passed after this screen's own sign-up counts: goToRealNameAuth clears
        // the flag that an earlier face check may have left set.
        if (FaceAuthorizeActivity.is_authorized && userInfoModel != null) {
            //回调回之后的操作
            FaceAuthorizeActivity.is_authorized = false
            ToastUtils.showToast(context,"注册成功")
            // The account is stored only here, after the face check, so leaving the check
            // unfinished leaves the new user unsaved by this screen.
            UserManager.setUser(context,userInfoModel!!)
            // Registration ends with the choice of tags for the new account.
            startActivity(Intent(this, TagsActivity::class.java).putExtra("login_name", userInfoModel!!.loginName))
            finish()
        }else{
            //defaultArgs
            // The lambda outlives this screen, so it holds the application context, not the screen.
            val app = applicationContext
            // The user id is read inside the lambda, so each call of it sees whatever id
            // UserManager holds at that moment.
            Network.networkConfig.setDefaultArgs {
                val userId = UserManager.getUserId(app)
                val map = HashMap<String, String>()
                map["user_id"] = userId
                map["userId"] = userId
                // The platform id is likewise read when the lambda runs, not when it is set.
                map["webPlatformId"] = "${GlobalCache.instance.platformId}"
                map
            }
        }
    }
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("注册页")
        RXAnalyties.onPuase(this,"注册页")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The countdown ends with the screen.
        handler.removeCallbacks(runnable)
    }
    override fun getLayoutId(): Int {
        return R.layout.activity_register
    }

    override fun initData() {

        commonTitleTv?.text = "注册"
        // The agreement box starts ticked; register looks at it only after all field checks pass.
        findViewById<CheckBox>(R.id.checkbox).isChecked = true
        findViewById<View>(R.id.progressbar).visibility = View.GONE

        // Every edit first hides the image-code row in beforeTextChanged, then onTextChanged shows
        // it again only if the whole text is a mobile number.
        findViewById<EditText>(R.id.phone_num).addTextChangedListener(object :TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (Tool.isMobileNumber(s.toString())){
                    findViewById<LinearLayout>(R.id.image_code_layout).visibility = View.VISIBLE
                    findViewById<View>(R.id.line).visibility = View.VISIBLE
                    // Any edit that leaves the text a valid number fetches a new image code, so
                    // replacing one digit with another triggers a fresh request.
                    requestImageCode(findViewById<EditText>(R.id.phone_num).text.toString().trim { it <= ' ' },RxApplication.getTokenId())
                    findViewById<EditText>(R.id.image_code).requestFocus()
                }else{
                    findViewById<LinearLayout>(R.id.image_code_layout).visibility = View.GONE
                    findViewById<View>(R.id.line).visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                findViewById<LinearLayout>(R.id.image_code_layout).visibility = View.GONE
                findViewById<View>(R.id.line).visibility = View.GONE
            }
        })

        setupClick()

    }

    private fun setupClick() {
        // Checks run in a fixed order and stop at the first failure, putting the error and the
        // focus on that field: phone, image code, password, SMS code, then nickname.
        findViewById<TextView>(R.id.register).setOnClickListener {
            RXAnalyties.onEvent(this,it,"REGISTER")
            val mLoginName = findViewById<EditText>(R.id.phone_num).text.toString().trim { it <= ' ' }
            val mSnsCode = findViewById<EditText>(R.id.sns_code).text.toString().trim { it <= ' ' }
            val mPassword = findViewById<EditText>(R.id.password).text.toString().trim { it <= ' ' }
            val mNickName = findViewById<EditText>(R.id.nick_name).text.toString().trim { it <= ' ' }
            // The image code is only checked for presence here and is not passed to signUp.
            val mImageCode = findViewById<EditText>(R.id.image_code).text.toString().trim { it <= ' ' }

            if (mLoginName.isBlank()) {//手机号
                findViewById<EditText>(R.id.phone_num).error = getString(R.string.forgot_username_null_tip)
                findViewById<EditText>(R.id.phone_num).requestFocus()
                return@setOnClickListener
            }
            if (!Tool.isMobileNumber(mLoginName)){
                findViewById<EditText>(R.id.phone_num).error = getString(R.string.user_change_right_mobile)
                findViewById<EditText>(R.id.phone_num).requestFocus()
                return@setOnClickListener
            }
            if (mImageCode.isBlank()){
                findViewById<EditText>(R.id.image_code).error = "输入右侧计算结果"
                findViewById<EditText>(R.id.image_code).requestFocus()
                return@setOnClickListener
            }
            if (mPassword.isBlank()) {//密码
                findViewById<EditText>(R.id.password).error = getString(R.string.forgot_password_null_tip)
                findViewById<EditText>(R.id.password).requestFocus()
                return@setOnClickListener
            }
            // Length is counted after trimming, so a password of five characters padded with
            // spaces still fails.
            if (mPassword.length < 6) {
                findViewById<EditText>(R.id.password).error = getString(R.string.forgot_password_too_short)
                findViewById<EditText>(R.id.password).requestFocus()
                return@setOnClickListener
            }

            if (mSnsCode.isBlank()) {//验证码
                findViewById<EditText>(R.id.sns_code).error = getString(R.string.forgot_sns_code_null_tip)
                findViewById<EditText>(R.id.sns_code).requestFocus()
                return@setOnClickListener
            }

            if (mNickName.isBlank()) {//输入昵称
                findViewById<EditText>(R.id.nick_name).error = getString(R.string.forgot_nick_name_null_tip)
                findViewById<EditText>(R.id.nick_name).requestFocus()
                return@setOnClickListener
            }
            // A true result from isStringIllegal rejects the nickname.
            if (Tool.isStringIllegal(mNickName)) {
                findViewById<EditText>(R.id.nick_name).error = getString(R.string.forgot_username_ilegel_tip)
                findViewById<EditText>(R.id.nick_name).requestFocus()
                return@setOnClickListener
            }
            // At most 10 characters after trimming: a nickname of 10 passes, one of 11 fails.
            if (mNickName.length > 10) {
                findViewById<EditText>(R.id.nick_name).error = getString(R.string.login_nickname_less_than_10)
                findViewById<EditText>(R.id.nick_name).requestFocus()
                return@setOnClickListener
            }

            hideSoftInput()

            // The agreement box is read only after validation and after the keyboard is hidden, so
            // an unticked box gives a toast and nothing is sent.
            if (findViewById<CheckBox>(R.id.checkbox).isChecked) {
                requestRegister(mLoginName, mPassword, mSnsCode, mNickName)
            } else {
                ToastUtils.showToast(context, "请阅读注册协议")
            }

        }

        // Uses the same phone and image-code checks as register, but needs no password, SMS code
        // or nickname.
        findViewById<TextView>(R.id.get_sns_code).setOnClickListener {
            val mLoginName = findViewById<EditText>(R.id.phone_num).text.toString().trim { it <= ' ' }
            val mImageCode = findViewById<EditText>(R.id.image_code).text.toString().trim { it <= ' ' }

            if (mLoginName.isBlank()) {//手机号
                findViewById<EditText>(R.id.phone_num).error = getString(R.string.forgot_username_null_tip)
                findViewById<EditText>(R.id.phone_num).requestFocus()
                return@setOnClickListener
            }
            if (!Tool.isMobileNumber(mLoginName)){
                findViewById<EditText>(R.id.phone_num).error = getString(R.string.user_change_right_mobile)
                findViewById<EditText>(R.id.phone_num).requestFocus()
                return@setOnClickListener
            }
            if (mImageCode.isBlank()){
                findViewById<EditText>(R.id.image_code).error = getString(R.string.identityCode)
                findViewById<EditText>(R.id.image_code).requestFocus()
                return@setOnClickListener
            }

            requestSnsCode(mLoginName,mImageCode)
            // The countdown starts at once, before any response; the failure callbacks in
            // requestSnsCode cancel it and set time back to 60.
            handler.post(runnable)
            findViewById<EditText>(R.id.sns_code).requestFocus()

        }

        findViewById<ImageView>(R.id.refresh_image_code).setOnClickListener {
            val mLoginName = findViewById<EditText>(R.id.phone_num).text.toString().trim { it <= ' ' }
            // Refresh sends the current phone text as it is; the number format is not checked
            // here.
            requestImageCode(mLoginName,RxApplication.getTokenId())
        }

        findViewById<TextView>(R.id.procotol_text1).setOnClickListener {
            ProtocolActivity.registerProtocol(this)
        }
    }

    override fun hideSoftInput() {
        // Only the focused view's keyboard is hidden; with nothing focused the call is skipped.
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (this.currentFocus != null) {
            imm.hideSoftInputFromWindow(this.currentFocus!!.windowToken, 0)
        }
    }

    private fun goToRealNameAuth() {
        FaceAuthorizeActivity.is_authorized = false
        // This screen stays underneath: onResume stores the new account once the real-name face
        // check has passed.
        startActivity(Intent(this,RealNameAuthActivity::class.java))
    }

    /**
     * 注册
     * @param loginName String 账户名
     * @param password String 密码
     * @param mSnsCode String 短信验证码
     * @param name String 昵称
     */
    private fun requestRegister(loginName: String,
                                password: String,
                                mSnsCode: String,
                                name: String) {
        // The progress bar shows and register stays unclickable until one of the three callbacks
        // runs, and each callback restores both.
        findViewById<View>(R.id.progressbar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.register).isClickable = false
        ApiUser.signUp(loginName, name, password, mSnsCode, object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
            override fun onSuccess(model: UserModel.UserInfoModel?) {
                findViewById<View>(R.id.progressbar).visibility = View.GONE
                findViewById<TextView>(R.id.register).isClickable = true
                // If the model is null, id becomes an empty string and userInfoModel stays null,
                // so onResume will not complete registration.
                userInfoModel = model
                val id = userInfoModel?.id ?: ""
                // The id is captured now, because UserManager.setUser only runs later in onResume;
                // the earlier lambda would read the old stored id.
                Network.networkConfig.setDefaultArgs {
                    val map = HashMap<String, String>()
                    map["user_id"] = id
                    map["userId"] = id
                    map["webPlatformId"] = "${GlobalCache.instance.platformId}"
                    map
                }

                // The default args are set first, so they already carry the new id when the next
                // screen starts.
                goToRealNameAuth()
            }

            override fun onFailure(status: Int, message: String) {
                Log.d(TAG, "onFailure: $status $message")
                findViewById<View>(R.id.progressbar).visibility = View.GONE
                findViewById<TextView>(R.id.register).isClickable = true
                ToastUtils.showToast(context, message)

            }

            override fun onError(message: String) {
                Log.d(TAG, "onError: $message")
                findViewById<View>(R.id.progressbar).visibility = View.GONE
                findViewById<TextView>(R.id.register).isClickable = true
                ToastUtils.showToast(context, message)

            }
        })
    }

    /**
     * 获取短信验证码
     * @param loginName String 用户名
     */
    private fun requestSnsCode(loginName: String,identityCode:String) {
        findViewById<View>(R.id.progressbar).visibility = View.VISIBLE
        // TYPE is sent with both the SMS request and the image-code request, tying them to
        // registration.
        ApiApp.smsCode(loginName,identityCode,TYPE, object : Network.OnResponseStringListener {
            override fun onSuccess(text: String) {
                findViewById<View>(R.id.progressbar).visibility = View.GONE
                var message = ""
                // An empty reply leaves the toast with only its fixed prefix.
                if (!text.isEmpty()) {
                    message = text
                }
                ToastUtils.showToast(context, "获取验证成功$message")
                // After each successful SMS request, a new image code is fetched for the current
                // phone text.
                requestImageCode(findViewById<EditText>(R.id.phone_num).text.toString().trim { it <= ' ' },RxApplication.getTokenId())

            }

            override fun onFailure(status: Int, message: String) {
                Log.d(TAG, "onFailure: $status $message")
                findViewById<View>(R.id.progressbar).visibility = View.GONE
                // Cancels the pending tick, restores the label, enables the button again and
                // resets time, so the next tap counts from 60.
                handler.removeCallbacks(runnable)
                findViewById<TextView>(R.id.get_sns_code).text = "获取验证码"
                findViewById<TextView>(R.id.get_sns_code).isEnabled = true
                time = 60
                ToastUtils.showToast(context, message)

            }

            override fun onError(message: String) {
                Log.d(TAG, "onError: $message")
                findViewById<View>(R.id.progressbar).visibility = View.GONE
                handler.removeCallbacks(runnable)
                findViewById<TextView>(R.id.get_sns_code).text = "获取验证码"
                findViewById<TextView>(R.id.get_sns_code).isEnabled = true
                time = 60
                ToastUtils.showToast(context, message)

            }
        })
    }
    /**
     * 获取图片验证码
     * @param loginName String 用户名
     */
    fun requestImageCode(loginName: String,token:String) {
        findViewById<View>(R.id.progressbar).visibility = View.VISIBLE
        // The token is not sent; it is used only to strip the returned code.
        ApiApp.imageCode(loginName,TYPE, object : Network.OnResponseModelListener<ImageCodeModel.VCode> {
            override fun onSuccess(model: ImageCodeModel.VCode?) {
                findViewById<View>(R.id.progressbar).visibility = View.GONE
                // A null model leaves the previous image on screen.
                if (model != null) {
                    // Every occurrence of the token is removed from the returned code, and the
                    // remaining text is Base64-decoded into image bytes.
                    val imageData = model.code.replace(token, "")
                    val bytes = Base64.decode(imageData, Base64.DEFAULT)
                    // decodeByteArray returns null when the bytes are not an image, and
                    // setImageBitmap(null) then clears the view.
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    findViewById<ImageView>(R.id.image).setImageBitmap(bitmap)
                }

            }

            override fun onFailure(status: Int, message: String) {


                findViewById<View>(R.id.progressbar).visibility = View.GONE

                ToastUtils.showToast(context, message)

            }

            override fun onError(message: String) {


                findViewById<View>(R.id.progressbar).visibility = View.GONE

                ToastUtils.showToast(context, message)

            }
        })
    }


    companion object {
        private const val TAG = "RegisterActivity"
        private const val TYPE = "register"
    }

    /**
     * Seconds left on the SMS button, counting from 60 down to 0; shared by the runnable, the tick
     * class and the failure callbacks.
     */
    internal var time = 60
    /**
     * The no-argument Handler binds to the thread that builds the activity, so the runnable runs
     * on the main thread.
     */
    internal var handler: Handler = Handler()
    // SMS button countdown: updates the label once per second, then restores it
    internal var runnable: Runnable = object : Runnable {
        override fun run() {
            // Worked example: at time 60 the button shows 60 seconds and time drops to 59; after
            // the run at time 1, time reaches 0. One second later the reset branch runs, so 60
            // labels are shown before the button returns.
            if (time > 0) {
                // On the main thread, runOnUiThread runs the tick at once, so it shows time before
                // the decrement below.
                runOnUiThread(RegisterCountdownTick(this@RegisterActivity))
                time--
                handler.postDelayed(this, 1000)
            } else {
                runOnUiThread(RegisterCountdownReset(this@RegisterActivity))
                // Time is reset, so the next SMS request starts a full count.
                time = 60
            }
        }
    }
}
