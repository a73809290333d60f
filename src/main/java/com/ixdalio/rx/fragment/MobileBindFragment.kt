/*
 * Lets a signed-in user bind a mobile number to their account in three steps. A valid number in
 * the phone field shows an image-code row and fetches a picture code. The SMS button sends the
 * number and the typed image code to request a text message code. The bind button then sends the
 * number and SMS code along with the stored login name. The SMS button runs a one-second countdown
 * held in the shared time, handler and runnable fields, which the request's failure handlers and
 * onDestroyView reset. The host activity must implement OnFragmentInteractionListener; it is told
 * after a successful bind, and the quit button logs the user out and finishes it.
 */
package com.ixdalio.rx.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.fragment.app.Fragment

import com.ixdalio.mediakit.MediaKit
import com.ixdalio.qx.R
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.app.ImageCodeModel
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager

import kotlinx.android.synthetic.main.fragment_mobile_bind.*

/**
 * A simple [Fragment] subclass.
 * Use the [MobileBindFragment.newInstance] factory method to
 * create an instance of this fragment.
 * 手机绑定
 */
class MobileBindFragment : Fragment() , View.OnClickListener{
    // Read once in onCreate from the "param1" argument that newInstance writes; null when the
    // fragment has no arguments.
    private var prefillMobile: String? = null
    // Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
    // attached to a host that implements the interface.
    private var listener: OnFragmentInteractionListener? = null

    // prefillMobile is an optional mobile number used to prefill the form.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            prefillMobile = it.getString("param1")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mobile_bind, container, false)
    }

    // The prefill runs before the TextWatcher is added, so setText does not fire the watcher. That
    // is why the image-code row is shown and the code is requested here by hand.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!TextUtils.isEmpty(prefillMobile)) {
            phone_num.setText(prefillMobile)
            if (Tool.isMobileNumber(prefillMobile)){
                image_code_layout.visibility = LinearLayout.VISIBLE
                line.visibility = View.VISIBLE
                requestImageCode(phone_num.text.toString().trim(), RxApplication.getTokenId())
                image_code.requestFocus()
            }
        }

        phone_num.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) {

            }

            // Every edit first hides the image-code row; onTextChanged then shows it again only if
            // the new text is a mobile number.
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                image_code_layout.visibility = LinearLayout.GONE
                line.visibility = View.GONE
            }

            // Each change that leaves a valid number fetches a new image code, so editing a valid
            // number into another valid number replaces the picture.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (Tool.isMobileNumber(s.toString())){
                    image_code_layout.visibility = LinearLayout.VISIBLE
                    line.visibility = View.VISIBLE
                    requestImageCode(phone_num.text.toString().trim(), RxApplication.getTokenId())
                    image_code.requestFocus()
                }else{
                    image_code_layout.visibility = LinearLayout.GONE
                    line.visibility = View.GONE
                }
            }

        })
        // The quit button is always shown, so the user can log out instead of binding.
        quit.visibility = View.VISIBLE

        get_sns_code.setOnClickListener(this)

        refresh_image_code.setOnClickListener(this)

        bind_mobile.setOnClickListener(this)
        quit.setOnClickListener(this)
    }

    companion object {
        /**
         * Sent as the type argument with both the image-code and SMS-code requests.
         */
        private val TYPE = "bind"
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param mobile the mobile number that prefills the form
         * @return A new instance of fragment MobileBindFragment.
         */
        @JvmStatic
        fun newInstance(mobile: String) =
            MobileBindFragment().apply {
                arguments = Bundle().apply {
                    putString("param1", mobile)
                }
            }
    }


    // Dispatches on the identity of the clicked view; all four buttons share this one listener.
    override fun onClick(v: View) {
        when (v){
            get_sns_code -> {
                val phone = phone_num.text.toString().trim()
                if (phone.isBlank()){
                    phone_num.error = getString(R.string.forgot_username_null_tip)
                    phone_num.requestFocus()
                    return
                }

                // Phone checks run in this order: blank first, then format. Only the first failing
                // check sets an error and takes focus.
                if (!Tool.isMobileNumber(phone)){
                    phone_num.error = getString(R.string.user_change_right_mobile)
                    phone_num.requestFocus()
                    return
                }

                val imgCode = image_code.text.toString().trim()
                if (imgCode.isBlank()){
                    image_code.error = getString(R.string.identityCode)
                    image_code.requestFocus()
                    return
                }
                requestSnsCode(phone, imgCode)
                // The countdown starts as soon as the request is sent, without waiting for the
                // reply, and the button is locked at once. The failure and error handlers stop it
                // and put time back to 60.
                get_sns_code.isEnabled = false
                // post runs the countdown once at once, so the button shows 60 before the first
                // one-second delay.
                handler.post(runnable)
                sns_code.requestFocus()
            }

            // No phone check here: the refresh sends whatever is in the field, even if it is
            // blank.
            refresh_image_code -> {
                val phone = phone_num.text.toString().trim()

                requestImageCode(phone, RxApplication.getTokenId())
            }

            // Checks run in the order phone, image code, SMS code, and the first failure stops the
            // bind. The image code is only required to be filled; bindMobile receives just the
            // phone and SMS code.
            bind_mobile -> {
                val phone = phone_num.text.toString().trim()
                val snsCode = sns_code.text.toString().trim()
                val imgCode = image_code.text.toString().trim()
                if (phone.isBlank()){
                    phone_num.error = getString(R.string.forgot_username_null_tip)
                    phone_num.requestFocus()
                    return
                }

                if (!Tool.isMobileNumber(phone)){
                    phone_num.error = getString(R.string.user_change_right_mobile)
                    phone_num.requestFocus()
                    return
                }

                if (imgCode.isBlank()){
                    image_code.error = "输入右侧计算结果"
                    image_code.requestFocus()
                    return
                }
                if (snsCode.isBlank()){
                    sns_code.error = getString(R.string.forgot_sns_code_null_tip)
                    sns_code.requestFocus()
                    return
                }

                // The keyboard is hidden before the request, so the toast and spinner are not
                // covered.
                hideInputkeybord()
                bindMobile(phone, snsCode)
            }
            // Logout clears the stored user, drops the network default args and broadcasts
            // "LOGOUT_ACTION". It then clears media progress records, ignoring any exception, and
            // finishes the host. The cast assumes the context is an Activity.
            quit -> {
                context?.let {
                    UserManager.clearUser(it)
                    Network.getNetworkConfig().setDefaultArgs(null)
                    it.sendBroadcast(Intent("LOGOUT_ACTION"))

                }
                try {
                    MediaKit.clearProgressRecord()
                }catch (e:Exception){
                    e.printStackTrace()
                }
                context?.let {
                    (it as Activity).finish()
                }
            }
        }
    }

    // loginName is the phone number and identityCode is the typed image code; TYPE marks the
    // request as a bind.
    private fun requestSnsCode(loginName: String, identityCode: String)
    {
        progressbar?.also { progressbar.visibility = ProgressBar.VISIBLE }
        ApiApp.smsCode(loginName, identityCode, TYPE, object : Network.OnResponseStringListener{
            override fun onSuccess(text: String) {
                progressbar?.also { progressbar.visibility = ProgressBar.GONE }
                val message = if (text.isEmpty()) "" else text
                ToastUtils.showToast(context, "获取验证成功$message")
                // Once the user has left the screen its views are gone and no new code is needed.
                phone_num ?: return
                val phone = phone_num.text.toString().trim()

                // After each successful SMS request a new image code is fetched, so the picture
                // shown always changes.
                requestImageCode(phone, RxApplication.getTokenId())
            }

            // On failure the countdown is stopped and the button restored. time goes back to 60 so
            // the next tap starts a full countdown. Safe calls are used because the view may
            // already be gone.
            override fun onFailure(status: Int, message: String) {
                progressbar?.also { progressbar.visibility = ProgressBar.GONE }
                handler.removeCallbacks(runnable)
                get_sns_code?.text = "获取验证码"
                get_sns_code?.isEnabled = true
                time = 60
                ToastUtils.showToast(context, message)
            }

            override fun onError(message: String) {
                progressbar?.also { progressbar.visibility = ProgressBar.GONE }
                handler.removeCallbacks(runnable)
                get_sns_code?.text = "获取验证码"
                get_sns_code?.isEnabled = true
                time = 60
                ToastUtils.showToast(context, message)
            }

        })
    }

    // token is used only to strip its text from the returned code before decoding; callers pass
    // RxApplication.getTokenId().
    fun requestImageCode(loginName: String, token: String){
        progressbar?.also { progressbar.visibility = ProgressBar.VISIBLE }
        ApiApp.imageCode(loginName, TYPE, object : Network.OnResponseModelListener<ImageCodeModel.VCode>{
            override fun onSuccess(model: ImageCodeModel.VCode?) {
                progressbar?.also { progressbar.visibility = ProgressBar.GONE }
                // A null model only hides the spinner; the old picture stays.
                model?: return
                // Every occurrence of the token string is removed from the code, and what is left
                // is decoded as Base64 into image bytes.
                val bytes = Base64.decode(model.code.replace(token, ""), Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                // image is accessed with a safe call, so a reply that arrives after the view is
                // destroyed is dropped.
                image?.setImageBitmap(bitmap)
            }

            override fun onFailure(status: Int, message: String) {
                progressbar?.also { progressbar.visibility = ProgressBar.GONE }
                ToastUtils.showToast(context, message)
            }

            override fun onError(message: String) {
                progressbar?.also { progressbar.visibility = ProgressBar.GONE }
                ToastUtils.showToast(context, message)
            }

        })
    }

    /**
     * 绑定手机号
     * @param mobile 手机号
     * @param smsCode 验证码
     */
    private fun bindMobile(mobile: String, smsCode: String){
        // The login name is null when the fragment has no context, and TextUtils.isEmpty treats
        // null as empty. Either case ends with the toast and no request.
        val loginName = context?.let { UserManager.getLoginName(it) }
        if (TextUtils.isEmpty(loginName)) {
            ToastUtils.showToast(context, "用户名不能为空")
            return
        }
        progressbar?.also { progressbar.visibility = ProgressBar.VISIBLE }
        ApiUser.bindMobile(loginName, mobile, smsCode, object : Network.OnResponseModelListener<UserModel.UserInfoModel>{
            override fun onSuccess(model: UserModel.UserInfoModel?) {
                progressbar?.also { progressbar.visibility = ProgressBar.GONE }
                // The user is saved and the host notified only while the fragment is still added,
                // which is also when context is read with !!. The success toast is shown in both
                // cases.
                if (isAdded){
                    model?: return
                    UserManager.setUser(context!!, model)
                    UserManager.setGetInfo(true)
                    listener?.also {
                        listener?.let { it.onFragmentInteraction() }
                    }
                }
                ToastUtils.showToast(context, "绑定成功")
            }

            override fun onFailure(status: Int, message: String) {
                progressbar?.also { progressbar.visibility = ProgressBar.GONE }
                ToastUtils.showToast(context, message)
            }

            override fun onError(message: String) {
                progressbar?.also { progressbar.visibility = ProgressBar.GONE }
                ToastUtils.showToast(context, message)
            }

        })
    }

    // Seconds left on the SMS button. 60 is the reset value, written by the runnable, by both
    // failure handlers of requestSnsCode and by onDestroyView.
    internal var time = 60

    // The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
    // the countdown runs on that thread.
    internal var handler = Handler()

    // Counts down on the SMS code button once a second until time reaches zero
    internal var runnable: Runnable = object : Runnable {
        override fun run() {
            // With no context the run returns without reposting, so the countdown stops once the
            // fragment is detached.
            context ?: return
            if (time == 0) {

                handler.removeCallbacks(this)

                get_sns_code.text = "获取验证码"

                get_sns_code.isEnabled = true
                time = 60
            } else {
                get_sns_code.isEnabled = false
                // The post-decrement shows the value before lowering it. From 60, the runs show 60
                // down to 1, and the 61st run sees 0 and resets the button.
                get_sns_code.text = "${(time--)}秒后重新获取"
                handler.postDelayed(this, 1000)
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The countdown writes to the SMS button, which goes with the view: it ends here, and a
        // new view starts with the button ready.
        handler.removeCallbacks(runnable)
        time = 60
    }

    // A host that does not implement OnFragmentInteractionListener makes attaching throw a
    // RuntimeException.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    // Dropping the listener here means a bind that finishes after detach notifies no one.
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        /**
         * Called once the bind succeeds and the returned user has been stored.
         */
        fun onFragmentInteraction()
    }
    // Uses the window token of the focused view; with no focused view the token is null.
    private fun hideInputkeybord() {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow((context as Activity).currentFocus?.windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS)
    }
}
