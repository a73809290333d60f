package com.ixdalio.rx.view

import android.graphics.Bitmap

/** The screen a VerifyController reports to: the picture code, messages and the SMS code sent. */
interface VerifyView {
    fun displayPictureVVerification(bitmap: Bitmap)

    fun displayMessage(msg: String)

    fun setVerificationCode(code: String)
}
