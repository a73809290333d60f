/*
 * Resets the password for the phone number passed in the intent. A watcher keeps newPass equal to
 * the trimmed field text, and the confirm button's click checks its length. resetPassword hashes
 * the password and sends it with the phone through ApiUser, shows the outcome, and closes the
 * screen only on success.
 */
package com.ixdalio.rx.activity

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.Util
import com.ixdalio.rx.network.user.ApiUser

import kotlinx.android.synthetic.main.activity_reset_pass.*

import java.util.Locale

class ResetPassActivity : BaseActivity(), View.OnClickListener {
    private lateinit var phone: String
    private var newPass = ""
    override fun initData() {
        commonTitleTv?.text = getText(R.string.reset_password)
        initPhone()
        initNewPasswordWatcher()
        resetPassNewConfirmButton.setOnClickListener(this)
    }

    private fun initPhone() {
        // A missing PHONE extra becomes an empty string, which is still sent with the reset
        // request.
        phone = intent.getStringExtra("PHONE") ?: ""
    }

    private fun initNewPasswordWatcher() {
        resetPassNew.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
  
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Updated after every edit, so the click handler sees the current trimmed text.
                newPass = s.toString().trim()
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_reset_pass
    }

    private fun resetPassword() {
        // The MD5 digest is upper-cased with a fixed locale so the result does not depend on the
        // device language.
        val pass = Util.md5(newPass).toUpperCase(Locale.ENGLISH)
        ApiUser.resetPassword(pass, phone, object : Network.OnResponseBaseListener{
            // A failure status and a transport error both show the same failed message and keep
            // the screen open.
            override fun onFailure(status: Int, message: String) {
                Toast.makeText(this@ResetPassActivity, R.string.modify_failed, Toast.LENGTH_SHORT).show()
            }

            override fun onSuccess() {
                Toast.makeText(this@ResetPassActivity, R.string.modify_success, Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onError(message: String) {
                Toast.makeText(this@ResetPassActivity, R.string.modify_failed, Toast.LENGTH_SHORT).show()
            }

        })
    }

    override fun onClick(v: View?) {
        if (v?.id == com.ixdalio.app.zyjnts.lu.linyi.R.id.resetPassNewConfirmButton) {
            // Length is counted after trimming, so "  abcdefgh  " passes with 8 characters while a
            // 7-character entry shows the prompt.
            if (newPass.length >= 8) {
                resetPassword()
            } else {
                Toast.makeText(this, R.string.please_input_new_pass, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
