/*
 * Checks a scanned token with the server and, on success, hands it to the face check and closes;
 * on failure it shows an error text. openActivity puts the token into the intent, and onCreate
 * reads it back and starts one coroutine. That coroutine calls ApiScan.scanVerifyToken and reports
 * every outcome through the result LiveData, which the screen observes and copies into its only
 * text view. Tapping that view closes the screen at any point, even while the check is still
 * running.
 */
package com.ixdalio.rx.scan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.ixdalio.qx.R
import com.ixdalio.rx.face.FaceKit
import com.ixdalio.rx.network.scan.ApiScan
import kotlinx.android.synthetic.main.activity_scan_verify.*
import kotlinx.coroutines.launch

class ScanVerifyActivity : AppCompatActivity(R.layout.activity_scan_verify){

    companion object {

        private const val KEY_TOKEN = "KEY_TOKEN"

        /**
         * KEY_TOKEN is private, so this is the only way shown to start the screen with a token.
         */
        fun openActivity(context: Context, token:String) {
            val intent = Intent(context, ScanVerifyActivity::class.java)
            intent.putExtra(KEY_TOKEN, token)
            context.startActivity(intent)
        }
    }

    /**
     * This text is shown until the token check finishes. Updates come from the check's coroutine
     * and use postValue.
     */
    private val result = MutableLiveData<String>("正在验证")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing token is not rejected here; the empty string is still sent to the server.
        val token = intent.getStringExtra(KEY_TOKEN) ?: ""
        result.observe(this, Observer {
            scan_verify_result.text = it
        })
        scan_verify_result.setOnClickListener {
            finish()
        }
        // Bound to the screen: closing it cancels the check, and no face check starts from it.
        lifecycleScope.launch {
            // Only the network call is guarded here; return@launch ends the coroutine, so
            // verifyToken is always set below.
            val verifyToken = try {
                ApiScan.scanVerifyToken(token)
            } catch (exception: Exception) {
                result.postValue("扫码服务暂时不可用，点击屏幕返回\n" + exception.localizedMessage)
                return@launch
            }
            try {
                // Status 0 means the token passed; finish runs only after FaceKit.scanVerify
                // returns without throwing.
                if (verifyToken.status == 0) {
                    FaceKit.scanVerify(this@ScanVerifyActivity, token)
                    finish()
                } else
                    result.postValue("${verifyToken.message}(${verifyToken.status})\n\n点击屏幕返回")
            } catch (exception: Exception) {
                // Catches failures from the face step, which the first try block does not cover.
                result.postValue("扫码服务暂时不可用，点击屏幕返回\n" + exception.localizedMessage)
            }
        }
    }
}
