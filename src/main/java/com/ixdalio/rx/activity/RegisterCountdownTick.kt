/*
 * Shows the register screen's remaining seconds on the SMS button and keeps the button disabled
 * while the count runs.
 */
package com.ixdalio.rx.activity

import android.widget.TextView

import com.ixdalio.qx.R

internal class RegisterCountdownTick(private val activity: RegisterActivity) : Runnable {
    override fun run() {
        activity.findViewById<TextView>(R.id.get_sns_code).isEnabled = false
        activity.findViewById<TextView>(R.id.get_sns_code).text = "${activity.time}秒"
    }
}
