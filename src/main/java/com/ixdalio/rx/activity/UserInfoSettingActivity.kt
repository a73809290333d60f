/*
 * Shows the signed-in user's stored profile and lets each row start an edit, either in another
 * screen or in a picker. initData and onResume fill the views from UserManager through
 * initViewData and initPlatform. Each edit goes to the server through ApiUser, and a non-null
 * result is written back with UserManager.setUser. Avatar and job-type updates then refresh the
 * views from storage, while gender and platform changes set their labels before the request and
 * only store the result. The fields platforms, curPlatformId and gender carry the current
 * selection between the refresh, the pickers and the requests.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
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
import com.ixdalio.rx.view.SelectGenderView
import com.ixdalio.rx.view.SelectPlatformView
import com.longsichao.app.rx.base.image.BaseImage
import com.longsichao.app.rx.base.image.OnImageResultListener
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_userinfo_setting.*

/**
 * 个人信息设置页
 */
class UserInfoSettingActivity : BaseActivity() {

    private var bitmap: Bitmap? = null

    // Reloaded from UserManager on every refresh and handed to SelectPlatformView as its list of
    // choices.
    var platforms: List<UserModel.PlatformIdsModel>? = null
    // Set from the stored active platform only when more than one platform exists, and replaced
    // whenever the picker reports a change. It is passed to the picker as the current choice and
    // to switchPlatform.
    var curPlatformId: String? = null

    // Registered at construction; registering after the activity is started is not allowed
    private val jobTypeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Only the presence of a JOB_TYPE string extra decides whether anything is sent. When the
        // result has no intent or no such extra, this is null and the view stays as it was.
        val jobTypeId = it.data?.getStringExtra("JOB_TYPE")
        if (jobTypeId != null) {
            updateJobType(jobTypeId)
        }
    }

    // Layout that the synthetic view properties imported above are bound to.
    override fun getLayoutId(): Int {
        return R.layout.activity_userinfo_setting
    }

    override fun initData() {
        commonTitleTv?.text = "个人中心"
        // With no login name, no user data is loaded. setupClick still runs, and the rows that
        // check isLogin open the login screen when tapped.
        if (TextUtils.isEmpty(UserManager.getLoginName(  context)) ) {
            ToastUtils.showToast(context, getString(R.string.userinfo_is_null_lable))
            // Only the default avatar background is set; the text rows keep whatever the layout
            // holds.
            user_header_image.setBackgroundResource(R.drawable.user_default_avatar)
        }else{
            initViewData()
            initPlatform()
        }

        setupClick()

    }

    private fun initViewData() {
        // The bitmap is drawn first, and then setAvatar loads the stored URL into the same view.
        if (bitmap != null){ user_header_image.setImageBitmap(bitmap)}
        BaseImage.setAvatar(UserManager.getAvatarUrl(context), user_header_image)

        nickname_label.text = Tool.getStringButNum(UserManager.getNickName(context))
        // Internal accounts show their login name in the username row, and all others show their
        // mobile number, which also appears in the mobile row below.
        if (UserManager.isInternal(context)){
            username_label.text = UserManager.getLoginName(context)
        }else{
            username_label.text = UserManager.getMobile(context)
        }

        // The stored sex code is turned into display text here, and the gender click handler reads
        // this label back to preselect the picker.
        sex_label.text = Tool.getStringButNum(Tool.getUserGender(UserManager.getSex(context)))

        signtitle_label.text = Tool.getStringButNum(UserManager.getSignature(context))
        mobile_label.text = Tool.getStringButNum(UserManager.getMobile(context))
        val account = UserManager.getUser(this).accountList
        job_type_content.text = UserManager.getUser(this).jobTypeStr
        // This only ever hides the row. A later refresh that finds accounts does not make it
        // visible again while this activity lives.
        if(account == null || account.isEmpty()){
            sub_service_account.visibility = View.GONE
        }
    }

    private fun initPlatform() {
        platforms = UserManager.getPlatform(context)
        // 初始化平台信息
        sub_service_platform.visibility = View.GONE
        // The row was hidden just above, so when the list is null or has a single entry it stays
        // hidden and curPlatformId keeps its old value.
        if (platforms == null) return
        if (platforms!!.size > 1) {
            sub_service_platform.visibility = View.VISIBLE
            // 如果不为null表示有多平台，采取多平台选项信息
            curPlatformId = UserManager.getActivePlatform(context)
            var platformName: String? = null
            // The loop keeps the last match. For platforms A and B with B active, the label shows
            // B's name. If no id matches, the label is set to null and shows empty.
            for (item in platforms!!) {
                if (curPlatformId == item.platformId) {
                    platformName = item.platformName
                }
            }
            platform_label.text = platformName
        }
    }

    private fun setupClick() {
        sub_service_user.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // When not logged in, the login screen opens instead of the gallery. Other rows apply
                // the same check.
                if (!UserManager.isLogin(context)){return}

                BaseImage.openGalleryForAvatar(context, object :
                    OnImageResultListener {
                    override fun OnImageResult(result: List<String>) {
                        if (result.isNotEmpty()) {
                            // Only the first picked path is sent, and any further picks are
                            // ignored.
                            updateAvatar(result[0])
                        } else {
                            Log.d(TAG, "OnImageResult: no result")
                        }
                    }
                })

            }

        })

        sub_service_nickname.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (UserManager.isLogin(context)) {
                    // The change type travels to UserInfoChanegActivity as the changeType extra.
                    // When the user comes back, onResume reloads the edited value from
                    // UserManager.
                    jumpChangeActivity(9995)
                }
            }

        })

        sub_service_platform.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (UserManager.isLogin(context) ){
                    SelectPlatformView(this@UserInfoSettingActivity, curPlatformId,
                        platforms,
                        object : SelectPlatformView.OnPlatformChangeListener {
                            override fun onPlatformChange(
                                platformName: String,
                                platformId: String
                            ) {
                                // The label and selection change before the server answers. If the
                                // request fails, the new name stays shown until the next refresh
                                // resets it from UserManager.
                                platform_label.text = platformName
                                curPlatformId = platformId
                                switchPlatform(curPlatformId)
                            }
                        }).show()
                }
            }
        })

        sub_service_sex.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (UserManager.isLogin(context)) {

                    // The picker is seeded from the label text rather than from storage, so it
                    // reflects any choice made earlier on this screen.
                    gender = Tool.getUserGenderRes(sex_label.text.toString())

                    SelectGenderView(
                        this@UserInfoSettingActivity, gender,
                        object : SelectGenderView.OnGenderChangeListener {
                            override fun onMaleChecked() {
                                // 0 stands for 男 and 1 for 女. The label changes at once, and
                                // requestChange then sends the matching code.
                                gender = 0
                                sex_label.text = "男"
                                requestChange("男")
                            }

                            override fun onFemaleChecked() {
                                gender = 1
                                sex_label.text = "女"
                                requestChange("女")
                            }
                        }).show()
                }
            }
        })

        sub_service_signtitle.setOnClickListener {
            if (UserManager.isLogin(context)) {
                jumpChangeActivity(9992)
            }
        }

        job_type_layout.setOnClickListener {
            // The chosen id comes back through the jobTypeLauncher callback, which calls
            // updateJobType.
            jobTypeLauncher.launch(Intent(this, JobTypeActivity::class.java))
        }

        sub_service_mobile.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(UserManager.isLogin(context)){
                    // MobileChangeActivity does the change itself, and onResume refreshes the
                    // mobile row on return.
                    startActivity(Intent(this@UserInfoSettingActivity,
                        MobileChangeActivity::class.java))
                }
            }
        })

        sub_service_account.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(UserManager.isLogin(context)){
                    startActivity(Intent(this@UserInfoSettingActivity,
                        SwitchAccountActivity::class.java))
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("个人信息设置页")
        RXAnalyties.onResume(this, "个人信息设置页")
        // Runs on every return from the editor screens, so their saved changes show here.
        // initViewData loads the avatar too.
        if (!TextUtils.isEmpty(UserManager.getLoginName(  context)) ){
            BaseImage.setAvatar(UserManager.getAvatarUrl(context), user_header_image)
            initViewData()
            initPlatform()
        }
    }

    // Holds the gender picked in SelectGenderView, where 0 means 男 and 1 means 女, and is reseeded
    // from the label each time the picker opens.
    internal var gender = 0

    internal fun updateJobType(jobTypeId: String?) {
        // The progress bar is hidden again in each of the three callbacks below, whatever the
        // outcome.
        user_header_pb.visibility = View.VISIBLE
        ApiUser.updateJobType(
            UserManager.getLoginName(context),
            jobTypeId,
            object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                override fun onSuccess(result: UserModel.UserInfoModel?) {
                    user_header_pb.visibility = View.GONE
                    if (result != null){
                        UserManager.setUser(context, result)
                    }
                    // The onResume refresh, without the page statistics, so the views show the user
                    // just stored. When the result is null, the previously stored user is shown.
                    BaseImage.setAvatar(UserManager.getAvatarUrl(context), user_header_image)
                    initViewData()
                    initPlatform()
                }

                override fun onFailure(status: Int, message: String) {
                    Log.d(TAG, "onFailure: " + status + " " + message)
                    user_header_pb.visibility = View.GONE
                    ToastUtils.showToast(context, message)
                }

                override fun onError(message: String) {
                    Log.d(TAG, "onError: $message")
                    user_header_pb.visibility = View.GONE
                    ToastUtils.showToast(context, message)
                }
            })
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("个人信息设置页")
        RXAnalyties.onPuase(this, "个人信息设置页")
    }


    // Repeats the login check the click handlers make, so any caller that skips it still gets no
    // editor when logged out.
    private fun jumpChangeActivity(type: Int) {
        if (UserManager.isLogin(context)) {
            val intent = Intent(this, UserInfoChanegActivity::class.java)
            intent.putExtra("changeType", type)
            startActivity(intent)
        }
    }

    internal fun updateAvatar(avatar: String?) {
        // Unlike requestChange and switchPlatform, this sends without checking the network first.
        // Failures come back through onFailure or onError as a toast.
        user_header_pb.visibility = View.VISIBLE
        ApiUser.updateAvatar(
            UserManager.getLoginName(context),
            avatar,
            object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                override fun onSuccess(result: UserModel.UserInfoModel?) {
                    user_header_pb.visibility = View.GONE
                    if (result != null){
                        UserManager.setUser(context, result)
                    }
                    // The onResume refresh, without the page statistics, so the header loads the
                    // stored avatar URL. When the result is null, the old user is shown.
                    BaseImage.setAvatar(UserManager.getAvatarUrl(context), user_header_image)
                    initViewData()
                    initPlatform()
                }

                override fun onFailure(status: Int, message: String) {
                    Log.d(TAG, "onFailure: " + status + " " + message)
                    user_header_pb.visibility = View.GONE
                    ToastUtils.showToast(context, message)
                }

                override fun onError(message: String) {
                    Log.d(TAG, "onError: $message")
                    user_header_pb.visibility = View.GONE
                    ToastUtils.showToast(context, message)
                }
            })
    }

    internal fun requestChange(sex: String?) {
        // Any value other than 男, null included, maps to F. For example, 男 gives M, while 女 or
        // null gives F.
        val sexCode = if (Tool.isTwoStringEqual("男", sex)) "M" else "F"

        // When offline, only a toast is shown. The sex label the picker already changed stays as
        // chosen until the next refresh.
        if (NetUtil.isNetworkAvalibleService(context)) {
            showLoading()
            ApiUser.updateSex(
                UserManager.getLoginName(context),
                sexCode,
                object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                    // Only storage is updated here because the label was already set by the
                    // picker. The views show the stored value at the next refresh.
                    override fun onSuccess(result: UserModel.UserInfoModel?) {
                        hideLoading()
                        if (result != null){
                            UserManager.setUser(context, result)
                        }
                    }

                    override fun onFailure(status: Int, message: String) {
                        Log.d(TAG, "onFailure: $status $message")
                        hideLoading()
                        ToastUtils.showToast(context, message)
                    }

                    override fun onError(message: String) {
                        Log.d(TAG, "onError: $message")
                        hideLoading()
                        ToastUtils.showToast(context, message)
                    }
                })
        } else {
            ToastUtils.showToast(context, R.string.net_unavailable)
        }
    }

    internal fun switchPlatform(platformId: String?) {
        // No loading indicator is shown for this request.
        if (NetUtil.isNetworkAvalibleService(context)) {
            ApiUser.updatePlatform(
                UserManager.getLoginName(context), platformId,
                object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                    // The platform label was set by the picker, so success only stores the
                    // returned user. A later initPlatform reads the active platform from that
                    // stored data.
                    override fun onSuccess(result: UserModel.UserInfoModel?) {
                        if (result != null){
                            UserManager.setUser(context, result)
                        }
                    }

                    override fun onFailure(status: Int, message: String) {
                        Log.d(TAG, "onFailure: $status $message")
                        ToastUtils.showToast(context, message)
                    }

                    override fun onError(message: String) {
                        Log.d(TAG, "onError: $message")
                        ToastUtils.showToast(context, message)
                    }
                })
        } else {
            ToastUtils.showToast(context, R.string.net_unavailable)
        }
    }

    companion object {
        /**
         * Tag used by the Log.d calls in the failure and error callbacks.
         */
        private const val TAG = "UserInfoSettingActivity"
    }

}
