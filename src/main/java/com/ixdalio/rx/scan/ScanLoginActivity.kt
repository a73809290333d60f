/*
 * Handles a scanned login QR code by sending two requests to the code's URL through
 * ApiScan.scanLogin. onCreate reads the URL from the ACTION_URL extra, shows a loading state and
 * posts a scan-step message. When that request succeeds, the screen switches to the user's avatar,
 * nickname and confirm buttons. Pressing login posts a second message that sends the login step
 * with this user's login name and closes the screen on success. Both requests are built from
 * actionUri, the only state the two steps share, so it must be set before either message is
 * handled.
 */
package com.ixdalio.rx.scan

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.qx.R
import com.ixdalio.rx.network.scan.ApiScan
import com.ixdalio.rx.utils.UserManager
import com.longsichao.app.rx.base.image.BaseImage

/**
 * 扫描登录
 */
class ScanLoginActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ScanLoginActivity"

        const val ACTION_URL = "ACTION_URL" //连接保存在action-uri进行传递
        private const val QP_STEP = "step"
        private const val QV_SCAN = "scan"
        private const val QP_LOGIN_NAME = "login_name"
        private const val QV_LOGIN = "login"

        /**
         * The two message codes select the handler branch: one for the automatic scan step, one
         * for the login button.
         */
        private const val MSG_NOTICE_SCAN = 0 //扫描结果通知
        private const val MSG_NOTICE_LOGIN = 1 //登陆验证通知
    }


    /**
     * 二维码的文本Uri，使用`activity.intent.getStringExtra(ScanLoginActivity.ACTION_URL)`获取。
     */
    var actionUri: String = ""
        private set

    /**
     * Both network steps run through this callback. Returning true marks a message as handled, and
     * any other code falls through to false.
     */
    private val handler = Handler(object: Handler.Callback{
        override fun handleMessage(msg: Message): Boolean {
            when(msg.what) {
                MSG_NOTICE_SCAN -> {//通知扫描结果
                    val url = Uri.parse(actionUri).buildUpon()
                        .appendQueryParameter(QP_STEP, QV_SCAN)
                        .build().toString()
                    Log.d(TAG, "扫描结果通知 $url")
                    // On success the confirm view is shown. On failure the server message is
                    // toasted and the screen closes, because the confirm view was never reached.
                    ApiScan.scanLogin(url, { showConfirm() }) { code, message ->
                        Log.d(TAG, "扫描结果通知失败 >> $code >> $message")
                        Toast.makeText(this@ScanLoginActivity, message, Toast.LENGTH_SHORT).show()
                        finish()
                    }
                    return true
                }
                MSG_NOTICE_LOGIN -> {//确认登录，请求登陆验证
                    // Adds a second parameter, e.g. ...?id=7&step=login&login_name=<name>, with
                    // the name taken from UserManager.
                    val url = Uri.parse(actionUri).buildUpon()
                        .appendQueryParameter(QP_STEP, QV_LOGIN)
                        .appendQueryParameter(QP_LOGIN_NAME, UserManager.getLoginName(this@ScanLoginActivity))
                        .build().toString()
                    Log.d(TAG, "扫描登陆 $url")
                    // On success the stored URL is cleared and the screen closes.
                    val callback = {
                        actionUri = ""
                        finish()
                    }
                    // On failure only the message is shown and the screen stays open, so the user
                    // can press login again.
                    val onFailure = { code: Int, message: String ->
                        Log.d(TAG, "扫描登陆失败 >> $code >> $message")
                        Toast.makeText(this@ScanLoginActivity, message, Toast.LENGTH_SHORT).show()
                    }
                    ApiScan.scanLogin(url, callback, onFailure)
                    return true
                }
            }
            return false
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_login)
        // A missing extra becomes an empty string, which the blank check below rejects.
        actionUri = intent.getStringExtra(ACTION_URL)?:""
        // Empty or whitespace-only URLs end the activity before any view is wired up or any
        // request is sent; the return stops the rest of onCreate.
        if (actionUri.isBlank()) {
            Toast.makeText(this, R.string.label_scan_url_empty, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        findViewById<ImageView>(R.id.scan_close).setOnClickListener {
            finish()
        }
        // Avatar and nickname are filled in now but stay hidden by showLoading until the scan step
        // succeeds.
        BaseImage.setAvatar(UserManager.getAvatarUrl(this), findViewById(R.id.scan_user_avatar))
        findViewById<TextView>(R.id.scan_user_nick_name).text = UserManager.getNickName(this)
        findViewById<Button>(R.id.scan_login).setOnClickListener {
            handler.sendEmptyMessage(MSG_NOTICE_LOGIN)
        }
        findViewById<Button>(R.id.scan_cancel_login).setOnClickListener {
            finish()
        }
        // The loading state goes up first so that the buttons cannot be pressed while the scan
        // request is still running.
        showLoading()
        handler.sendEmptyMessage(MSG_NOTICE_SCAN)
    }

    /**
     * 显示加载态视图
     */
    private fun showLoading() {
        // Only the spinner stays visible.
        findViewById<ProgressBar>(R.id.scan_loading).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.scan_user_avatar).visibility = View.GONE
        findViewById<TextView>(R.id.scan_user_nick_name).visibility = View.GONE
        findViewById<TextView>(R.id.scan_tip).visibility = View.GONE
        findViewById<Button>(R.id.scan_login).visibility = View.GONE
        findViewById<Button>(R.id.scan_cancel_login).visibility = View.GONE
    }

    //显示确认态视图
    fun showConfirm() {
        // This is the exact inverse of showLoading. It is called from the scan step's success
        // callback.
        findViewById<ProgressBar>(R.id.scan_loading).visibility = View.GONE
        findViewById<ImageView>(R.id.scan_user_avatar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.scan_user_nick_name).visibility = View.VISIBLE
        findViewById<TextView>(R.id.scan_tip).visibility = View.VISIBLE
        findViewById<Button>(R.id.scan_login).visibility = View.VISIBLE
        findViewById<Button>(R.id.scan_cancel_login).visibility = View.VISIBLE
    }
}
