/*
 * Lets the signed-in user change their password: the save button checks the three input fields
 * and, once they pass, sends the change to the server with the stored login name. A loading
 * indicator covers the request and is hidden in each callback. Success stores the returned user
 * and closes the screen, while failure or error shows the server message and keeps the form open
 * for another try.
 */
package com.ixdalio.rx.activity

import android.text.TextUtils
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.UserManager
import com.umeng.analytics.MobclickAgent

/**
 * 修改密码
 */
class ChangePasswordActivity : BaseActivity() {

    companion object {
        private const val TAG = "ChangePasswordActivity"
    }

    override fun initData() {
        commonTitleTv?.text = "修改密码"
        findViewById<Button>(R.id.setpassword_save_btn).setOnClickListener {
            val oldPassword = findViewById<EditText>(R.id.oldpassword_edit).editableText.toString()
            val newPassword = findViewById<EditText>(R.id.newpassword_edit).editableText.toString()
            val surePassword =
                findViewById<EditText>(R.id.setpassword_surepassword_edit).editableText.toString()

            // Checks run in order and stop at the first that fails, which shows a toast and
            // focuses the field to correct. For example, old "a" with new "abc12" fails the length
            // check (5 < 6) before the confirm field is compared.
            if (TextUtils.isEmpty(oldPassword)) {
                Toast.makeText(context, R.string.old_pwd_null_tips, Toast.LENGTH_SHORT).show()
                findViewById<EditText>(R.id.oldpassword_edit).requestFocus()
            } else if (TextUtils.isEmpty(newPassword)) {
                Toast.makeText(context, R.string.new_pwd_null_tips, Toast.LENGTH_SHORT).show()
                findViewById<EditText>(R.id.newpassword_edit).requestFocus()
            } else if (newPassword.length < 6) {
                Toast.makeText(context, "密码不能小于6位", Toast.LENGTH_SHORT).show()
                findViewById<EditText>(R.id.newpassword_edit).requestFocus()
            } else if (newPassword != surePassword) {
                Toast.makeText(context, R.string.sure_pwd_null_tips, Toast.LENGTH_SHORT).show()
                findViewById<EditText>(R.id.setpassword_surepassword_edit).requestFocus()
            } else {
                changePasswordByNet(oldPassword, newPassword)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.changepassword
    }

    override fun onResume() {
        super.onResume()
        // The same page name is used in the start and end calls so that each pair matches.
        MobclickAgent.onPageStart("修改密码页面")
        RXAnalyties.onResume(this, "修改密码页面")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("修改密码页面")
        RXAnalyties.onPuase(this, "修改密码页面")
    }

    private fun changePasswordByNet(oldPsw: String, newPsw: String) {
        // Each of the three callbacks below calls hideLoading, so every outcome clears the
        // indicator shown here.
        showLoading()
        ApiUser.updatePassword(
            UserManager.getLoginName(this),
            oldPsw,
            newPsw,
            object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                override fun onSuccess(model: UserModel.UserInfoModel?) {
                    hideLoading()
                    // The returned user replaces the stored one before the screen closes.
                    UserManager.setUser(context, model!!)
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.save_pwd_success),
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }

                override fun onFailure(status: Int, message: String) {
                    Log.d(TAG, "onFailure: $status $message")
                    hideLoading()
                    Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
                }

                override fun onError(message: String) {
                    Log.d(TAG, "onError: $message")
                    hideLoading()
                    Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
                }

            })
    }

}
