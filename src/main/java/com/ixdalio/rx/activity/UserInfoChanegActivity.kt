/*
 * Lets the user edit one profile text, chosen by the integer "changeType" extra: 9992 edits the
 * signature and 9995 the nickname. initData fills the field from UserManager or shows a hint, and
 * the button runs onChangeClick. That method checks for blank input, network access and a length
 * limit before calling ApiUser. The shared response listener stores the returned user model and
 * closes the screen, and page analytics are started in onResume and ended in onPause.
 */
package com.ixdalio.rx.activity

import android.util.Log
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.NetUtil
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_user_setting_change.*

class UserInfoChanegActivity : BaseActivity() {

    companion object {
        private const val TAG = "UserInfoChanegActivity"
    }

    // Read once in initData and read again in onChangeClick, so both methods branch on the same
    // value; only 9992 and 9995 send a request.
    private var changeType = 0
    private var titleString = ""
    // Whether this is blank decides between showing the stored text and showing hintString.
    private var initEditString = ""
    private var hintString = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_user_setting_change
    }

    override fun initData() {
        changeType = intent.getIntExtra("changeType", 0)
        when (changeType) {
            9992 -> {
                titleString = getString(R.string.user_change_sign)
                initEditString = UserManager.getSignature(context)
                // A hint is chosen only when the stored value is blank, so an existing signature
                // is shown as text instead.
                if (initEditString.isBlank())
                    hintString = getString(R.string.descript_hint)
            }
            9995 -> {
                titleString = getString(R.string.user_change_nickname)
                initEditString = UserManager.getNickName(context)
                if (initEditString.isBlank())
                    hintString = getString(R.string.login_nickname_null_tip)
            }
            else -> {
                titleString = getString(R.string.user_change_selfinfo)
            }
        }
        if (!initEditString.isBlank())
            // The field shows the getStringButNum result, not the raw stored value.
            user_change_et.setText(Tool.getStringButNum(initEditString))
        else
            user_change_et.hint = hintString
        if (initEditString.isNotEmpty()) {
            // The cursor goes to the end of the field, which holds the getStringButNum result.
            try {
                // Any exception here is printed and swallowed, so initData still goes on to set
                // the title and the button listener.
                user_change_et.setSelection(user_change_et.text.length)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        commonTitleTv?.text = titleString
        user_change_btn.setOnClickListener { onChangeClick() }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("更改个人信息页")
        RXAnalyties.onResume(this,"更改个人信息页")

    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("更改个人信息页")
        RXAnalyties.onPuase(this,"更改个人信息页")
    }

    private fun onChangeClick() {
        val userChange = user_change_et.text.toString()
        // Whitespace-only input such as "   " is rejected here, before the network check, and
        // focus returns to the field.
        if (userChange.isNullOrBlank()) {
            ToastUtils.showToast(context, "更改信息不能为空")
            user_change_et.requestFocus()
            return
        }
        if (NetUtil.isNetworkAvalibleService(context)) {
            when (changeType) {
                9992 -> {
                    // The limit counts Kotlin String length, so a 28-character signature is sent
                    // and a 29-character one is refused with a toast.
                    if (userChange.length > 28) {
                        ToastUtils.showToast(context, R.string.login_sign_less_than_28)
                        user_change_et.requestFocus()
                        return
                    } else {
                        // Each of the listener's three callbacks calls hideLoading, so the spinner
                        // shown here ends on success, failure and error alike.
                        showLoading()
                        ApiUser.updateSignature(UserManager.getLoginName(context), userChange, userInfoModelOnResponseModelListener)
                    }
                }
                9995 -> {
                    // Nicknames allow at most 10 characters: "abcdefghij" is sent, while
                    // "abcdefghijk" (11) stays on screen with a toast.
                    if (userChange.length > 10) {
                        ToastUtils.showToast(context, R.string.login_nickname_less_than_10)
                        user_change_et.requestFocus()
                        return
                    } else {
                        showLoading()
                        ApiUser.updateNickName(UserManager.getLoginName(context), userChange, userInfoModelOnResponseModelListener)
                    }
                }
                else -> {
                    titleString = getString(R.string.user_change_selfinfo)
                }
            }
        } else {
            ToastUtils.showToast(context, R.string.net_unavailable)
        }
    }

    // One listener object serves both the signature and the nickname update, since both return a
    // UserInfoModel.
    private val userInfoModelOnResponseModelListener = object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
        override fun onSuccess(model: UserModel.UserInfoModel?) {
            hideLoading()
            // A null model still finishes the screen, but the stored user is left unchanged.
            if (model != null) {
                UserManager.setUser(context, model)
            }
            finish()
        }

        override fun onFailure(status: Int, message: String) {
            Log.d(TAG, "onFailure: $status $message")
            hideLoading()
            // Only the message reaches the user; the status code is written to the log alone.
            ToastUtils.showToast(context, message)
        }

        override fun onError(message: String) {
            Log.d(TAG, "onError: $message")
            hideLoading()
            ToastUtils.showToast(context, message)
        }

    }
}
