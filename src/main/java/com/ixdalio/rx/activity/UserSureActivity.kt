/*
 * Asks the user to confirm a nickname before going on. initData pre-fills the field from the
 * NIKE_NAME extra and attaches a watcher that toggles the clear icon. Both the button and the back
 * key run sendPostRequest, which validates the name and calls ApiUser.updateNickName with the
 * LOGIN_NAME extra. On success the user model is stored, UserTitleActivity may be opened, the
 * screen finishes and a "LOGIN_ACTION" broadcast is sent.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.NetUtil
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_user_sure.*

class UserSureActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_user_sure
    }

    // viewId picks which field the watcher reacts to; only editRegisterUName is handled, and any
    // other id does nothing.
    private inner class EditTextWatcher(private val viewId: Int) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable) {
            when (viewId) {
                R.id.editRegisterUName -> {
                    val name = editRegisterUName?.text.toString().trim()
                    // The text is trimmed first, so a field holding only spaces keeps the clear
                    // icon hidden.
                    nickname_clear?.visibility = if (name.isNullOrBlank()) View.GONE else View.VISIBLE
                }
            }

        }
    }

    private fun sendPostRequest() {
        // Leading and trailing spaces are stripped, so "  Tom " is checked and sent as "Tom".
        val name = editRegisterUName?.text.toString().trim()
        if (name.isNullOrBlank()) {
            Toast.makeText(this, R.string.login_nickname_notnull_tip, Toast.LENGTH_SHORT).show()
            editRegisterUName?.requestFocus()
            return
        }
        // A true result from isStringIllegal means the name is refused.
        if (Tool.isStringIllegal(name)) {
            Toast.makeText(this, R.string.forgot_username_ilegel_tip, Toast.LENGTH_SHORT).show()
            editRegisterUName?.requestFocus()
            return
        }
        if (NetUtil.isNetworkAvalibleService(this)) {
            requestChange(name)
        } else {
            Toast.makeText(this, R.string.net_unavailable, Toast.LENGTH_SHORT).show()
        }
    }

    private fun requestChange(name: String) {
        showLoading()
        // The login name comes from the intent extra, not from UserManager, so callers must supply
        // KEY_LOGIN_NAME.
        ApiUser.updateNickName(intent.getStringExtra(KEY_LOGIN_NAME), name, object : Network.OnResponseModelListener<UserModel.UserInfoModel> {

            override fun onSuccess(model: UserModel.UserInfoModel?) {
                hideLoading()
                if (model != null) {
                    UserManager.setUser(this@UserSureActivity, model)
                    // The title-choice screen opens only when a model came back and its
                    // isUpdateTitle flag is false; a null model skips it.
                    if (!model.isUpdateTitle) {
                        startActivity(Intent(this@UserSureActivity, UserTitleActivity::class.java))
                    }
                }
                // The screen finishes and the broadcast is sent on every success, whether or not a
                // model was returned.
                finish()
                val intent = Intent("LOGIN_ACTION")
                sendBroadcast(intent)
            }

            override fun onFailure(status: Int, message: String) {
                Log.d(TAG, "onFailure: $status $message")
                hideLoading()
                // Shown as the message followed by the status in brackets, for example
                // "message(500)".
                Toast.makeText(this@UserSureActivity, "$message($status)", Toast.LENGTH_SHORT).show()
            }

            override fun onError(message: String) {
                Log.d(TAG, "onError: $message")
                hideLoading()
                Toast.makeText(this@UserSureActivity, message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun initData() {
        commonTitleTv?.text = "完善信息"
        editRegisterUName?.addTextChangedListener(EditTextWatcher(R.id.editRegisterUName))
        val nikeName: String? = intent.getStringExtra(KEY_NIKE_NAME)
        // Pre-filling needs both a stored login name and a non-blank nickname extra; otherwise the
        // field starts empty.
        if (UserManager.getLoginName(this).isNotEmpty()) {
            if (nikeName != null && nikeName.isNotBlank()) {
                editRegisterUName?.setText(Tool.getStringButNum(nikeName))
            }
        }
        buttonLogin?.setOnClickListener { sendPostRequest() }
        nickname_clear?.setOnClickListener {
            editRegisterUName?.setText("")
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("完善信息页")
        RXAnalyties.onPuase(this, "完善信息页")
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("完善信息页")
        RXAnalyties.onResume(this, "完善信息页")
    }

    // Back does not close the screen: it runs the same validation and request and consumes the
    // key, so the screen closes only through a successful update. Other keys go to the default
    // handling.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sendPostRequest()
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    companion object {
        private const val TAG = "UserSureActivity"
        /**
         * Intent extra keys that callers use to pass the login name and the suggested nickname.
         */
        const val KEY_LOGIN_NAME = "LOGIN_NAME"
        const val KEY_NIKE_NAME = "NIKE_NAME"
    }
}
