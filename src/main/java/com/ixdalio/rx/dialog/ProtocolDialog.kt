/*
 * Shows a consent dialog whose text has two tappable titles, which open the service page and the
 * privacy page of ProtocolActivity. The content view is set once in init, and showDialog then
 * builds the linked text, wires both buttons and shows the window. Accepting dismisses the dialog,
 * saves consent and version 1003 through PreferenceUtils, and then notifies the listener.
 * Declining finishes the host only when it is an Activity. Touches outside the dialog do not close
 * it.
 */
package com.ixdalio.rx.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.ProtocolActivity
import com.ixdalio.rx.utils.PreferenceUtils

class ProtocolDialog(private val host: Context, private var listener: ProtocolClickListener?) : Dialog(host) {
    init {
        setContentView(R.layout.dialog_protocol_layout)
        setCanceledOnTouchOutside(false)
    }

    fun showDialog() {
        val msg = "请您务必审慎阅读、充分理解\"服务协议\"和\"隐私政策\"各条款，包括但不限于：为了向您提供网络服务，我们需要收集您的设备信息、操作日志等个人信息。您可以在\"设置\"中查看、变更 、删除个人信息并管理您的授权。\n您可阅读《服务协议》和《隐私政策》了解详细信息。如您同意，请点击\"同意\"开始接受我们的服务。"
        val ss = SpannableString(msg)

        val serviceClickableSpan = object : ClickableSpan() {
            override fun onClick(v: View) {
                ProtocolActivity.serviceProtocol(context)
            }

            // Because super is not called, the link is drawn in this colour only, without the
            // underline the base class would add.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#9903cca9")
            }
        }
        val privateClickableSpan = object : ClickableSpan() {
            override fun onClick(v: View) {
                ProtocolActivity.privateProtocol(context)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#9903cca9")
            }
        }
        // indexOf finds the first match, and the earlier quoted "服务协议" has no 《. The span
        // therefore starts at 《 in the second paragraph and stops just before 和《, covering exactly
        // 《服务协议》.
        ss.setSpan(serviceClickableSpan, msg.indexOf("《服", 0, false),
                msg.indexOf("和《", 0, false), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // This span runs from 《隐 up to just before 了解详细, covering 《隐私政策》 with both brackets.
        ss.setSpan(privateClickableSpan, msg.indexOf("《隐", 0, false),
                msg.indexOf("了解详细"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        window?.apply {
            // The transparent window background leaves only the layout's own drawing visible.
            setBackgroundDrawableResource(android.R.color.transparent)
            attributes = attributes.also { it.gravity = Gravity.CENTER }
            findViewById<TextView>(R.id.message_tv).apply {
                // Without LinkMovementMethod, the TextView does not pass taps to the
                // ClickableSpans.
                movementMethod = LinkMovementMethod.getInstance()
            }.text = ss
            // Declining finishes the host only when it is an Activity. Otherwise the button does
            // nothing.
            findViewById<Button>(R.id.cancel_button).setOnClickListener {
                (host as? Activity)?.finish()
            }
            findViewById<Button>(R.id.positive_button).setOnClickListener {
                // The dialog is dismissed first, then the choice is stored, and the listener runs
                // last.
                this@ProtocolDialog.dismiss()
                PreferenceUtils(context).saveProtocol(true)
                PreferenceUtils(context).saveLastVersion(1003)
                listener?.protocolClick()
            }
            show()
        }
    }
}
