/*
 * Ends the register screen's SMS countdown by putting back the button's label and enabling the
 * button again.
 */
package com.ixdalio.rx.activity

import android.widget.TextView

import com.ixdalio.qx.R

internal class RegisterCountdownReset(private val activity: RegisterActivity) : Runnable {
    override fun run() {
        activity.findViewById<TextView>(R.id.get_sns_code).text = "获取验证码"
        activity.findViewById<TextView>(R.id.get_sns_code).isEnabled = true
    }
}
