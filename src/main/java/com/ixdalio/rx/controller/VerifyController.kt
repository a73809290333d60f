/*
 * Runs the reset-password verification steps for a VerifyView: it fetches a picture code, requests
 * a text code using the picture code, then checks the code the user entered. Each request sends
 * the fixed purpose "resetPassword" to ApiApp or ApiUser. Failures and errors from the first two
 * steps both end in view.displayMessage. The check step hands the caller's listener straight
 * through, so its result goes to the caller and not to the view. No state is kept between calls,
 * so the caller decides the order of the steps.
 */
package com.ixdalio.rx.controller

import android.graphics.BitmapFactory
import android.util.Base64
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.app.ImageCodeModel
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.view.VerifyView

class VerifyController(val view: VerifyView) {

    /**
     * 获取图形验证码
     */
    fun requestPictureVerificationCode(loginName: String, token: String) {
        //请求网络
        ApiApp.imageCode(loginName, "resetPassword",
                object : Network.OnResponseModelListener<ImageCodeModel.VCode> {
                    override fun onFailure(status: Int, message: String) {
                        view.displayMessage(message)
                    }

                    override fun onError(message: String) {
                        view.displayMessage(message)
                    }

                    override fun onSuccess(model: ImageCodeModel.VCode?) {
                        // A null model shows nothing and no message.
                        model?.apply {
                            // Every occurrence of token is removed from the returned code before
                            // it is decoded, so a code of token followed by Base64 data leaves
                            // only the data.
                            val imageBase = code.replace(token,"")
                            val decode = Base64.decode(imageBase, Base64.DEFAULT)
                            // decodeByteArray returns null when the bytes are not an image; then
                            // nothing is shown.
                            val bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.size)
                            bitmap?.let { view.displayPictureVVerification(it) }
                        }
                    }
                }
        )
    }

    /**
     * 请求普通验证码
     */
    fun requestVerificationCode(phone: String, pictureVerificationCode: String) {
        ApiApp.smsCode(phone, pictureVerificationCode, "resetPassword", object : Network.OnResponseStringListener {
            // The text returned on success is passed to the view as the verification code itself.
            override fun onSuccess(text: String) {
                //设置验证码
                view.setVerificationCode(text)
            }

            override fun onFailure(status: Int, message: String) {
                view.displayMessage(message)
            }

            override fun onError(message: String) {
                view.displayMessage(message)
            }
        })
    }

    /**
     * 校验验证码
     */
    fun requestCheckVerificationCode(phone: String, textVerificationCode: String, listener: Network.OnResponseBaseListener) {
        // The caller's listener receives the outcome directly, with no message shown through the
        // view.
        ApiUser.verificationCode(textVerificationCode, phone, "resetPassword", listener)
    }
}
