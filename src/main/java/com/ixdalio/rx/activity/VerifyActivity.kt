/*
 * Runs a three-step phone verification before a password reset. A valid phone number triggers a
 * picture-code request, and displayPictureVVerification then shows that image. The picture code is
 * needed to ask for an SMS code, and setVerificationCode then starts a 60-second lock on that
 * button. The SMS code is then checked, and a pass opens ResetPassActivity. Text watchers keep the
 * three fields below in step with their inputs, and onClick reads only those fields, never the
 * views.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.graphics.Bitmap
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.ixdalio.qx.R
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.controller.VerifyController
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.view.VerifyView

class VerifyActivity : BaseActivity(), VerifyView, View.OnClickListener {

    /**
     * All three fields hold trimmed text and stay empty until their input is first edited.
     */
    private var phone = ""
    private var pictureVerificationCode = ""
    private var textVerificationCode = ""

    private var countDownTimer: CountDownTimer? = null


    /**
     * The controller gets this activity as its VerifyView, so its results come back through the
     * overridden display and set methods below.
     */
    var controller = VerifyController(this)

    override fun getLayoutId(): Int {
        return R.layout.activity_verify
    }

    override fun initData() {
        // commonTitleTv may be null, so the title is set only when it exists.
        commonTitleTv?.let{
            it.text = getText(R.string.get_verification_code)
        }
        initPhoneWatcher()
        initPictureVerificationCodeWatcher()
        initVerificationCodeWatcher()
        // The timer is built only once; startCountDown and cancelCountDown reuse this same
        // instance.
        initCountDownTimer()

        findViewById<AppCompatImageButton>(R.id.verifyPictureCodeButton).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.getVerifyVerificationCodeButton).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.verifyNextButton).setOnClickListener(this)
    }

    private fun initPhoneWatcher() {
        findViewById<EditText>(R.id.verifyPhone)
                .addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                        // This runs after every edit. Each edit that leaves a number
                        // Tool.isMobileNumber accepts sends a fresh picture-code request, for
                        // example typing the last digit, or deleting and retyping one.
                        phone = s.toString().trim()
                        if (Tool.isMobileNumber(phone)) {
                            val tokenId = RxApplication.getTokenId()
                            controller.requestPictureVerificationCode(phone, tokenId)
                        }
                    }
                })
    }

    private fun initPictureVerificationCodeWatcher() {
        findViewById<EditText>(R.id.verifyPictureCode)
                .addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                        pictureVerificationCode = s.toString().trim()

                    }
                })
    }

    private fun initVerificationCodeWatcher() {
        findViewById<EditText>(R.id.verifyVerificationCode)
                .addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                        textVerificationCode = s.toString().trim()

                    }
                })
    }

    override fun displayPictureVVerification(bitmap: Bitmap) {
        // Shows the picture-code section, moves focus to its input so the user can type right
        // away, and then displays the image.
        findViewById<ConstraintLayout>(R.id.verifyPictureCodeLayout).visibility = View.VISIBLE

        findViewById<EditText>(R.id.verifyPictureCode).requestFocus()

        findViewById<AppCompatImageView>(R.id.verifyPictureCodeImageView).setImageBitmap(bitmap)
    }

    private fun goToResetPass() {
        val intent = Intent(this, ResetPassActivity::class.java)
        // ResetPassActivity receives the verified phone under the "PHONE" key.
        intent.putExtra("PHONE", phone)
        startActivity(intent)
        // Finishing means Back from the reset screen does not return to verification.
        finish()
    }

    private fun checkTextVerificationCode() {
        // Only a success moves on. onFailure and onError both show the same error toast and leave
        // the user on this screen to retry.
        controller.requestCheckVerificationCode(phone, textVerificationCode, object : Network.OnResponseBaseListener {
            override fun onSuccess() {
                Toast.makeText(
                        this@VerifyActivity,
                        R.string.right_verification,
                        Toast.LENGTH_SHORT
                ).show()
                goToResetPass()
            }

            override fun onFailure(status: Int, message: String) {
                Toast.makeText(
                        this@VerifyActivity,
                        R.string.error_verification,
                        Toast.LENGTH_SHORT
                ).show()
            }

            override fun onError(message: String) {
                Toast.makeText(
                        this@VerifyActivity,
                        R.string.error_verification,
                        Toast.LENGTH_SHORT
                ).show()
            }

        })

    }

    private fun initCountDownTimer() {
        // The timer runs for 60000 ms in total and ticks every 1000 ms. The label shows whole
        // seconds rounded down, so 45800 ms left shows "45 s".
        countDownTimer = object : CountDownTimer(60000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<AppCompatButton>(R.id.getVerifyVerificationCodeButton).text = "${millisUntilFinished / 1000} s"
            }

            // At the end, the button becomes clickable again and gets back its original label.
            override fun onFinish() {
                findViewById<AppCompatButton>(R.id.getVerifyVerificationCodeButton).isClickable = true
                findViewById<AppCompatButton>(R.id.getVerifyVerificationCodeButton).text = getText(R.string.get_verification_code)

            }

        }
    }

    private fun startCountDown() {
        // The button is blocked before the timer starts, so no second SMS request can be sent
        // during the countdown. Cancelling first makes a running countdown restart from the full
        // 60 s.
        findViewById<AppCompatButton>(R.id.getVerifyVerificationCodeButton).isClickable = false
        countDownTimer?.let {
            it.cancel()
            it.start()
        }
    }

    private fun cancelCountDown() {
        // Unblocks the button and stops the ticks, which would otherwise keep updating the views
        // of a destroyed activity.
        findViewById<AppCompatButton>(R.id.getVerifyVerificationCodeButton).isClickable = true
        countDownTimer?.let {
            it.cancel()
        }
    }

    override fun onClick(v: View?) {

        v?.let {

            if (it.id == R.id.verifyPictureCodeButton) {
                // This button checks only that the phone has 11 characters, not
                // Tool.isMobileNumber, so it can send a request that the watcher would not.
                if (phone.isNotEmpty() && phone.length == 11) {
                    controller.requestPictureVerificationCode(phone, RxApplication.getTokenId())
                } else {
                    Toast.makeText(
                            this,
                            R.string.please_fill_phone,
                            Toast.LENGTH_SHORT
                    ).show()
                }


            } else if (it.id == R.id.getVerifyVerificationCodeButton) {
                // An SMS code is requested only when the phone passes Tool.isMobileNumber and a
                // picture code has been typed. Each failed check shows its own toast.
                if (!Tool.isMobileNumber(phone)) {
                    Toast.makeText(
                            this,
                            R.string.user_change_right_mobile,
                            Toast.LENGTH_SHORT
                    ).show()
                } else {
                    if (pictureVerificationCode.isNotEmpty()) {
                        controller.requestVerificationCode(phone, pictureVerificationCode)
                    } else {
                        Toast.makeText(
                                this,
                                R.string.please_fill_picture_verification,
                                Toast.LENGTH_SHORT
                        ).show()
                    }
                }


            } else if (it.id == R.id.verifyNextButton) {
                // Here the app checks only that the SMS code is not empty; whether it is correct
                // is decided by requestCheckVerificationCode.
                if (textVerificationCode.isNotEmpty()) {
                    checkTextVerificationCode()
                } else {
                    Toast.makeText(
                            this,
                            R.string.please_fill_verification,
                            Toast.LENGTH_SHORT
                    ).show()
                }

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The countdown is stopped when the activity is destroyed, so a pending onTick or onFinish
        // never runs afterwards.
        cancelCountDown()
    }

    override fun displayMessage(msg: String) {
        // Shows any message the controller passes in as a short toast.
        Toast.makeText(
                this,
                msg,
                Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * The code passed in is not shown; the user gets a sent-SMS toast and still types the code in
     * by hand. The countdown starts only now, once the SMS code has been sent.
     */
    override fun setVerificationCode(code: String) {
        startCountDown()
        Toast.makeText(
                this,
                R.string.have_send_sms,
                Toast.LENGTH_SHORT
        ).show()

    }

}
