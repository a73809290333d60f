/*
 * Settings screen that shows the cache size, toggles push, opens the password and about screens,
 * and offers cache clearing and logout through a confirmation dialog. The dialog's title string
 * also serves as the action key. showDialog passes one of the two companion constants, and
 * onDialogPositiveClick compares the returned title against them to choose the action. onResume
 * and onPause report page start and end to two analytics trackers under the same page name.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.view.View

import androidx.appcompat.widget.SwitchCompat

import com.ixdalio.mediakit.MediaKit
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.fragment.MyDialogFragment
import com.ixdalio.rx.helper.RxDbHelp
import com.ixdalio.rx.push.Push
import com.ixdalio.rx.push.PushSetting
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.DataCleanManager
import com.ixdalio.rx.utils.UserManager
import com.umeng.analytics.MobclickAgent

import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : BaseActivity(), MyDialogFragment.OnFragmentInteractionListener {
    override fun initData() {
        commonTitleTv?.text = "设置"
        val loginName = UserManager.getLoginName(context)
        // With no stored login name the logout row is hidden, and its click handler checks the
        // name again.
        if (loginName.isEmpty()) {
            setting_exit_rl?.visibility = View.GONE
        }
        val switch = findViewById<SwitchCompat>(R.id.setting_push_switch)
        if (switch != null) {
            // The switch starts from the stored push setting, and each toggle is passed straight
            // to Push.updateStatus.
            switch.isChecked = PushSetting().isAvailable(switch.context)
            switch.setOnCheckedChangeListener { buttonView, isChecked ->
                Push.updateStatus(switch.context, isChecked)
            }
        }
        // If computing the cache size fails, the error is only logged and the label keeps its
        // layout text.
        try {
            val dataSize: String = DataCleanManager.getTotalCacheSize(context)
            cache_size?.text = dataSize
        } catch (e: Exception) {
            e.printStackTrace()
        }
        setClick()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("设置页")
        RXAnalyties.onResume(this, "设置页")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("设置页")
        RXAnalyties.onPuase(this, "设置页")
    }

    private fun setClick() {
        manager_pwd_rl?.setOnClickListener {
            // Taps on the password row do nothing when the user is logged out.
            if (UserManager.isLogin(context)) {
                startActivity(Intent(context, ChangePasswordActivity::class.java))
            }
        }
        setting_about_rl?.setOnClickListener {
            startActivity(Intent(context, AboutActivity::class.java))
        }

        cache_clear_rl?.setOnClickListener {
            showDialog(CLEAN_CACHE_TITLE)
        }
        setting_exit_rl?.setOnClickListener {
            if (UserManager.getLoginName(context).isNotEmpty()) {
                showDialog(EXIT_TITLE)
            }
        }
    }

    // These strings are both the dialog text and the keys matched in onDialogPositiveClick, so
    // editing one changes both.
    companion object {
        private const val CLEAN_CACHE_TITLE = "你确定清除缓存吗？"
        private const val EXIT_TITLE = "退出可能会丢失您现有学习进度,确定退出?"
    }

    private fun showDialog(title: String) {
        MyDialogFragment.newInstance(title).show(supportFragmentManager, "dialog")
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun onDialogPositiveClick(dialogFragment: MyDialogFragment, title: String) {
        if (title == CLEAN_CACHE_TITLE) {
            DataCleanManager.clearAllCache(applicationContext)
            dialogFragment.dismiss()
            try {
                // The label is set to a fixed zero value rather than recomputed after clearing.
                cache_size?.text = "0K"
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (title == EXIT_TITLE) {
            // Logout clears the stored user, broadcasts LOGOUT_ACTION to other receivers, and
            // empties the local database and the media progress records, then closes the screen. A
            // failure while clearing progress is only logged and does not stop finish.
            UserManager.clearUser(context)
            sendBroadcast(Intent("LOGOUT_ACTION"))
            RxDbHelp.getHelper(context).clear()
            try {
                MediaKit.clearProgressRecord()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            finish()
        }

    }
}
