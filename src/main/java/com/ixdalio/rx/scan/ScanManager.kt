/*
 * Drives the scan feature from one shared object. openScan remembers the calling activity weakly
 * and, on Android M and later, makes sure the camera permission is held before registering
 * scanResult with ScanKit and opening its scanner. When permission is missing it asks for it, and
 * the answer must be passed back through onRequestPermissionsResult, which reopens the scanner or
 * points the user to the app's settings page. scanResult then routes the scanned text: plain text
 * and some messenger links go to ScanResultActivity, login-style links go to ScanLoginActivity or
 * ScanVerifyActivity, and other web links go to WebActivity. Every step reaches the activity
 * through weakActivity and does nothing once it has been collected.
 */
package com.ixdalio.rx.scan

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.URLUtil
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ixdalio.rx.activity.WebActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.AppShortcut
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.scankit.ScanKit
import com.ixdalio.scankit.ScanResult
import java.lang.ref.WeakReference

/**
 * 扫描管理
 */
object ScanManager {

    private const val QP_LOGIN_NAME = "login_name"
    private const val TAG = "ScanManager"
    /**
     * Request code that marks the camera permission request, so its result can be told apart from
     * others.
     */
    private const val REQUEST_CAMERA = 1913
    /**
     * The host activity has to call this from its own permission callback, because this object
     * cannot receive that callback itself. Other request codes are ignored.
     */
    @JvmStatic
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CAMERA) {
            // Any granted entry counts as granted. An empty grantResults array, as from an
            // interrupted request, falls into the denied branch and shows the settings dialog.
            var hasGranted = false
            for (result in grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    hasGranted = true
                    break
                }
            }
            if (hasGranted) {
                Log.d(TAG, "已授权，打开扫一扫")
                openScanActivity()
            } else {
                Log.d(TAG, "已拒绝，需要再次请求权限，弹出对话框提示用户开启")
                weakActivity?.get()?.run {
                    AlertDialog.Builder(this)
                        .setMessage("请在设置-应用-权限中开启相机权限，以正常使用扫一扫功能")
                        .setPositiveButton("去设置", DialogInterface.OnClickListener { dialog, which ->
                            Log.d(TAG, "打开设置页面")
                            val settingsIntent = Intent()
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // Opens this app's details page in system settings, addressed by a
                            // package: URI built from the activity's package name.
                            settingsIntent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                            settingsIntent.data = Uri.fromParts("package", packageName, null)
                            startActivity(settingsIntent)
                        })
                        .setNegativeButton("不用了", DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                        })
                        .show()
                }
            }
        }
    }

    /**
     * Registered with ScanKit right before each scanner launch, so results always come back
     * through this object.
     */
    private val scanResult = object : ScanResult {

        override fun onScanResult(result: String) {
            parseScanResult(result)
        }

        private fun parseScanResult(result: String) {
            // Text that is not an http or https URL, e.g. a plain serial number, is shown as it
            // is.
            if (URLUtil.isNetworkUrl(result)) {
                val url = Uri.parse(result)
                // The checks are substring tests run top to bottom, so the first match wins. A URL
                // that contains both qr/login and qr/code opens ScanLoginActivity.
                if (result.contains("weixin.qq.com/r/")) {//微信
                    showScanResult(tipsWeChat("公众号"))
                } else if (result.contains("weixin.qq.com/g/")) {
                    showScanResult(tipsWeChat("群"))
                } else if (result.contains("u.wechat.com/")) {
                    showScanResult(tipsWeChat("用户名片"))
                } else if (result.contains("qr/login")) {
                    weakActivity?.get()?.run {
                        // The whole scanned string is passed on as the ACTION_URL extra.
                        startActivity(Intent(this, ScanLoginActivity::class.java).putExtra(ScanLoginActivity.ACTION_URL, result))
                    }
                } else if (result.contains("qr/code")) {//这里默认为扫码登陆
                    weakActivity?.get()?.run {
                        // A missing uuid parameter is passed on as an empty string.
                        val uuid = url.getQueryParameter("uuid") ?: ""
                        ScanVerifyActivity.openActivity(this, uuid)
                    }
                } else {
                    weakActivity?.get()?.run {
                        // Only the platform's own pages are told who is logged in.
                        startActivity(Intent(this, WebActivity::class.java)
                            .putExtra("Url", if (url.host != Uri.parse(Network.getH5Url()).host) result else url.buildUpon()
                                .appendQueryParameter(QP_LOGIN_NAME, UserManager.getLoginName(this))
                                .build().toString()))
                    }
                }
            } else {
                showScanResult(result)
            }
        }

        private fun showScanResult(result: String) {
            weakActivity?.get()?.run {
                // The text is handed over under the ARG_SHOW_TEXT extra key.
                startActivity(Intent(this, ScanResultActivity::class.java).apply {
                    putExtra("ARG_SHOW_TEXT", result)
                })
            }
        }

        // Builds the hint text with the kind of code, such as 群, inserted.
        private fun tipsWeChat(source: String): String {
            return "这好像是一个微信${source}二维码，\n请使用微信扫一扫"
        }
    }


    /**
     * Held weakly so that this long-lived object does not keep a finished activity in memory. It
     * is replaced on every openScan call.
     */
    private var weakActivity: WeakReference<Activity>? = null

    fun openScan(activity: Activity) {
        weakActivity = WeakReference(activity)
        // Below M the camera permission is granted at install time, so the scanner is opened
        // directly without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Android M 及以上需要运行时申请相机权限
            openScanActivity()
        } else {
            ScanKit.setScanResult(scanResult)
            ScanKit.openScanActivity(activity)
        }
    }

    private fun openScanActivity() {
        weakActivity?.get()?.run {
            // The scan shortcut is added while the permission is held and removed while it is not.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "已经拥有权限，可以打开扫一扫")
                AppShortcut.addShortcut(this, "SHORTCUT_SCAN")
                ScanKit.setScanResult(scanResult)
                ScanKit.openScanActivity(this)
            } else {
                Log.d(TAG, "没有权限，显示授权请求")
                AppShortcut.removeShortcut(this, "SHORTCUT_SCAN")
                //调用系统请求授权对话框
                requestCameraPermission()
            }
        }
    }

    private fun requestCameraPermission() {
        weakActivity?.get()?.run {
            // This returns true after an earlier denial, so the user sees an explanation first.
            // Otherwise the system dialog is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Log.d(TAG, "之前请求过权限但被拒绝了")
                AlertDialog.Builder(this).setMessage("扫一扫需要使用相机")
                    .setPositiveButton("授权", DialogInterface.OnClickListener { _, _ ->
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
                    })
                    .setNegativeButton("不用了", DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                    })
                    .show()
            } else {
                //调用系统请求授权对话框，多次拒绝，则不再显示对话框，直接走回调
                Log.d(TAG, "点击授权按钮开始调用系统授权对话框")
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
            }
        }
    }
}
