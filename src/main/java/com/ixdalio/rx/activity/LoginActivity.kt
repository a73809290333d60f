/*
 * Signs a user in and then routes them through an identity step before handing off to later
 * screens. The sign-in button validates the typed name and password, calls ApiUser.signIn, and on
 * success keeps the returned model in userInfoModel and points the network layer's default
 * arguments at its id. An isGatherFace of 0 sends the user to real-name capture through
 * realNameAuthLauncher, and 1 runs a FaceKit check; both paths can end in loggedIn, which stores
 * the user or sends them to a confirm screen. userInfoModel is the shared state that the launcher
 * callback and the face callback read after their asynchronous steps return.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.qx.R
import com.ixdalio.rx.GlobalCache
import com.ixdalio.rx.face.FaceKit
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel.UserInfoModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity() {
    private var backdoor = false
    private var preferenceUtils: PreferenceUtils? = null
    // Set by each successful sign-in response, null included; the launcher and face callbacks read
    // this field rather than a captured copy, so they act on the latest response.
    var userInfoModel: UserInfoModel? = null
    
    // Registered up front: registering after the activity has started throws
    private val realNameAuthLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Only result code 17 is acted on; any other result, a back press included, leaves this
        // screen showing with userInfoModel unchanged.
        if (it.resultCode == 17) {
            Toast.makeText(this@LoginActivity, getText(R.string.login_success), Toast.LENGTH_SHORT).show()
            val user = userInfoModel
            if (user != null) {
                // Marked as gathered before saving, so the stored user reflects the completed
                // capture; then routed as after a face check.
                user.isGatherFace = 1
                loggedIn(user)
            } else {
                // Without a model there is nothing to store, so the screen just closes.
                finish()
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // The progress bar starts hidden and is shown only while a sign-in request is in flight.
        findViewById<View>(R.id.progressbar_login).visibility = View.GONE
        
        if (backdoor) {
            user_name.setText("10000000000")
            password.setText("PASSWORD_PLACEHOLDER")
        }
        
        // IME_ACTION_DONE comes from the soft keyboard's action key and IME_NULL from a hardware
        // Enter; both submit through the same click handler so validation lives in one place, and
        // returning true consumes the key.
        password.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                sign_in_button.callOnClick()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        
        preferenceUtils = PreferenceUtils(this)
        setupClick()
    }
    
    private fun setupClick() {
        sign_in_button.setOnClickListener { view: View ->
            RXAnalyties.onEvent(this, view, "LOGIN")
            // The trim drops every leading and trailing char up to the space code, so "  abc\t"
            // becomes "abc".
            val username = user_name.text.toString().trim { it <= ' ' }
            val password = this.password.text.toString().trim { it <= ' ' }
            
            // Checks run in the order empty name, rejected name, empty password; the first failure
            // marks that field, focuses it and stops, so only one error shows at a time.
            if (username.isBlank()) {
                user_name.error = getString(R.string.forgot_username_null_tip)
                user_name.requestFocus()
                return@setOnClickListener
            }
            // A true result from Tool.isStringIllegal rejects the name here.
            if (Tool.isStringIllegal(username)) {
                user_name.error = getString(R.string.forgot_username_ilegel_tip)
                user_name.requestFocus()
                return@setOnClickListener
            }
            if (password.isBlank()) {
                this.password.error = getString(R.string.forgot_password_null_tip)
                this.password.requestFocus()
                return@setOnClickListener
            }
            // The keyboard is hidden only after every check passes, so a failed check keeps it
            // open on the focused field.
            hideSoftInput()
            requestLogin(username, password)
        }
        visitor.setOnClickListener { finish() }
        registerButton.setOnClickListener {
            val intent = Intent(this, RegisterActivity::class.java)
            startActivity(intent)
            // Closing here means backing out of registration does not return to this screen,
            // unlike the forgot-password path, which leaves it in place.
            finish()
        }
        forgotPassButton.setOnClickListener { startActivity(Intent(this, VerifyActivity::class.java)) }
    }
    
    private fun hideSoftInput() {
        // With no focused view there is nothing to hide, and the window token is taken from the
        // focused view.
        if (currentFocus != null) {
            val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }
    
    
    private fun goToRealNameAuth(realName: String, idCard: String) {
        realNameAuthLauncher.launch(Intent(this, RealNameAuthActivity::class.java).putExtra("realName", realName).putExtra("idCard", idCard))
        
    }
    
    
    // FaceKit reports a boolean through the callback; on success the user held in userInfoModel
    // goes on to loggedIn, and if that is null nothing happens.
    private fun faceLogin(model: UserInfoModel) {
        FaceKit.login(this) { verifySuccess ->
            if (verifySuccess) {
                val user = userInfoModel
                if (user != null) {
                    loggedIn(user)
                }
            } else {
                // On failure the default arguments switch back to reading the stored user id,
                // replacing the ones fixed to this login's id, and the screen stays open.
                storedUserArgs()
            }
        }
    }
    
    /**
     * The identity gate is passed: store the user and go on, or let the user complete the info
     * first when the server asks for it.
     */
    private fun loggedIn(user: UserInfoModel) {
        // From here on requests name whichever user is stored, so a later logout or account
        // switch is not sent under this login's id.
        storedUserArgs()
        if (!user.isNeedUpdate) {
            // 用户信息无误，保存用户信息 进入主页
            UserManager.setUser(this@LoginActivity, user)
            // Both follow-up screens can start; the title screen, started last, ends up on top of
            // the mobile-binding one.
            if (UserManager.getMobile(this@LoginActivity).isEmpty()) startActivity(Intent(this@LoginActivity, MobileBindActivity::class.java))
            if (!user.isUpdateTitle) {
                startActivity(Intent(this@LoginActivity, UserTitleActivity::class.java))
            }
            finish()
            
            val intent = Intent("LOGIN_ACTION");    //匹配成功，发送广播
            sendBroadcast(intent)
        } else {
            // 用户信息不准确，跳转到进用户信息二次确认界面
            val intent = Intent(this@LoginActivity, UserSureActivity::class.java)
            // On this branch the user is not stored; the confirm screen gets only the login and
            // nick names.
            intent.putExtra("LOGIN_NAME", user.loginName)
            intent.putExtra("NIKE_NAME", user.nickName)
            startActivity(intent)
            finish()
        }
    }
    
    private fun storedUserArgs() {
        // The lambda reads the stored id each time it is invoked, so the value follows whatever
        // UserManager holds when a request is made.
        Network.getNetworkConfig().setDefaultArgs {
            val id = UserManager.getUserId(this)
            val networkArgs: HashMap<String, String> = HashMap()
            networkArgs["user_id"] = id
            networkArgs["userId"] = id
            networkArgs["webPlatformId"] = GlobalCache.instance.platformId.toString()
            networkArgs
        }
    }
    
    
    // The button is disabled while the request runs so a second tap cannot start a duplicate
    // sign-in; each of the three callbacks restores the bar and the button before anything else.
    private fun requestLogin(login_name: String, password: String) {
        findViewById<View>(R.id.progressbar_login).visibility = View.VISIBLE
        sign_in_button.isClickable = false
        ApiUser.signIn("", login_name, password, object : Network.OnResponseModelListener<UserInfoModel?> {
            override fun onSuccess(model: UserInfoModel?) {
                findViewById<View>(R.id.progressbar_login).visibility = View.GONE
                sign_in_button.isClickable = true
                userInfoModel = model
                // The id is read once here and captured, so these arguments stay fixed to this
                // response: a model with id 42 sends user_id and userId of 42, and a null model
                // sends empty strings.
                val id = userInfoModel?.id ?: ""
                Network.getNetworkConfig().setDefaultArgs {
                    val networkArgs: HashMap<String, String> = HashMap()
                    networkArgs["user_id"] = id
                    networkArgs["userId"] = id
                    networkArgs["webPlatformId"] = GlobalCache.instance.platformId.toString()
                    networkArgs
                }
                userInfoModel?.run {
                    if (backdoor) {
                        UserManager.setUser(this@LoginActivity, this)
                        finish()
                        return
                    }
                    // Any value other than 0 or 1 routes nowhere, leaving the user on this screen
                    // with the button enabled again.
                    when (isGatherFace) {
                        0 -> goToRealNameAuth(realName, idCard)
                        1 -> faceLogin(this)
                    }
                }
            }
            
            override fun onFailure(status: Int, message: String) {
                Log.d(TAG, "onFailure: $status $message")
                findViewById<View>(R.id.progressbar_login).visibility = View.GONE
                sign_in_button.isClickable = true
                ToastUtils.showToast(this@LoginActivity, message)
            }
            
            override fun onError(message: String) {
                // Errors without a status are logged under the same label as failures and shown to
                // the user the same way.
                Log.d(TAG, "onFailure: $message")
                findViewById<View>(R.id.progressbar_login).visibility = View.GONE
                sign_in_button.isClickable = true
                ToastUtils.showToast(this@LoginActivity, message)
            }
        })
    }
    
    override fun onResume() {
        super.onResume()
        // The same page name is passed to the matching end calls in onPause, so each start pairs
        // with an end.
        MobclickAgent.onPageStart("登录页")
        RXAnalyties.onResume(this, "登录页")
    }
    
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("登录页")
        RXAnalyties.onPuase(this, "登录页")
    }
    
    companion object {
        private const val TAG = "LoginActivity"
    }
    
}
