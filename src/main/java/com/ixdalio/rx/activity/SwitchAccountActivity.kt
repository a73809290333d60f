/*
 * Lists the accounts stored with the current user and lets the user switch to one of them, or
 * leave and sign in with another account. onCreate copies the stored account list into
 * accountList. AccountAdapter shares that same list and shows it with one extra trailing row. Both
 * view holders report their layout position to the single click listener built in onCreate. A
 * position inside the list signs in to that account through login, whose callbacks store the user
 * and move on to another screen, or rebind the rows on failure; the trailing row clears the stored
 * user and opens the login screen.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.GlobalCache
import com.ixdalio.rx.listener.OnRecyclerViewItemClickListener
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.RoundImageView
import com.leaf.library.StatusBarUtil
import com.longsichao.app.rx.base.image.BaseImage
import kotlinx.android.synthetic.main.activity_switch_account.*

class SwitchAccountActivity : AppCompatActivity() {

    // Filled once in onCreate and handed to the adapter as the same object, so the click
    // listener's index lines up with the adapter's rows.
    private var accountList: ArrayList<UserModel.AccountList> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_switch_account)

        initToolsBar()

        // A null account list leaves accountList empty, so only the trailing other-account row is
        // shown.
        UserManager.getUser(this).accountList?.let {
            accountList.addAll(it)
        }

        listview.layoutManager = LinearLayoutManager(this)

        val adapter = AccountAdapter(
            accountList,
            object : OnRecyclerViewItemClickListener {
                override fun onClick(index: Int) {
                    // Indexes below the size are account rows, and the one index equal to the size
                    // is the trailing row added by getItemCount. With 2 accounts, index 1 signs in
                    // to the second account and index 2 signs out.
                    if (index < accountList.size) {
                        login(accountList[index].id, accountList[index].login_name)
                    } else { //切换其它账号
                        // The stored user and the default request arguments are cleared before the
                        // login screen opens, so no request made from there carries the old user.
                        UserManager.clearUser(this@SwitchAccountActivity)
                        Network.getNetworkConfig().setDefaultArgs(null)
                        // Receivers of this action learn that the user left; the activity then
                        // finishes, so going back does not return here.
                        sendBroadcast(Intent("LOGOUT_ACTION"))

                        val intent = Intent(this@SwitchAccountActivity, LoginActivity::class.java)
                        startActivity(intent)

                        finish()
                    }
                }

            }
        )

        listview.adapter = adapter
    }

    private fun initToolsBar() {
        // Makes the toolbar the action bar with no title and a chevron up button; a tap on that
        // button reaches onOptionsItemSelected as android.R.id.home.
        StatusBarUtil.setGradientColor(this, toolbar)
        //设置支持Toolbar
        setSupportActionBar(toolbar)
        //获取ActionBar
        val actionBar = supportActionBar
        actionBar?.let {
            //去除默认Title显示
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.payment_ic_chevron_left)
        }
    }

    // Signs in with the row's id and login name and an empty third argument. Both branches that
    // receive a model finish this activity, while the check that AccountViewHolder showed on the
    // tapped row stays until a failure or error rebinds the list.
    private fun login(id: String, loginName: String) {
        ApiUser.signIn(
            id, loginName, "",
            object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                override fun onSuccess(model: UserModel.UserInfoModel?) {
                    model?.let {
                        // Requests from now on name the new user, as after a login.
                        val userId = it.id
                        Network.getNetworkConfig().setDefaultArgs { hashMapOf("user_id" to userId, "userId" to userId, "webPlatformId" to GlobalCache.instance.platformId.toString()) }
                        // When no update is needed, the model becomes the stored user and
                        // LOGIN_ACTION is broadcast. Otherwise the user is not stored, and the
                        // confirm screen gets the login name and nick name as extras.
                        if (!it.isNeedUpdate) {
                            UserManager.setUser(this@SwitchAccountActivity, it)
                            ToastUtils.showToast(this@SwitchAccountActivity, "账号切换成功")

                            // The title screen opens only when isUpdateTitle is false; in both
                            // cases this screen finishes.
                            if (!it.isUpdateTitle) {
                                val intent = Intent(
                                    this@SwitchAccountActivity, UserTitleActivity::class.java
                                )
                                startActivity(intent)
                            }

                            finish()
                            // Sent after finish has been called; finish only marks the activity to
                            // close, so the broadcast still goes out from its context.
                            this@SwitchAccountActivity.sendBroadcast(Intent("LOGIN_ACTION"))
                        } else {
                            ToastUtils.showToast(this@SwitchAccountActivity, "账号切换成功")
                            val intent = Intent(
                                this@SwitchAccountActivity, UserSureActivity::class.java
                            )

                            intent.putExtra("LOGIN_NAME", it.loginName)
                            intent.putExtra("NIKE_NAME", it.nickName)

                            startActivity(intent)
                            finish()
                        }
                    }
                }

                override fun onFailure(status: Int, message: String) {
                    ToastUtils.showToast(this@SwitchAccountActivity, message)
                    // The rebind puts the check back on the account still signed in.
                    listview.adapter?.notifyDataSetChanged()
                }

                override fun onError(message: String) {
                    ToastUtils.showToast(this@SwitchAccountActivity, message)
                    listview.adapter?.notifyDataSetChanged()
                }

            }
        )
    }

    // Only the home item is handled here; any other item falls through to the default handling.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Shows one row per account plus a trailing row for signing in to another account, and passes
    // the listener to every view holder it creates.
    class AccountAdapter(
        private var list: List<UserModel.AccountList>,
        private var listener: OnRecyclerViewItemClickListener
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * TYPE_ACCOUNT marks account rows and TYPE_OTHER_ACCOUNT marks the trailing other-account row.
         */
        private var TYPE_ACCOUNT = 0
        private val TYPE_OTHER_ACCOUNT = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val holder: RecyclerView.ViewHolder
            // The view type from getItemViewType picks both the layout and the holder; anything
            // other than TYPE_ACCOUNT gets the other-account layout.
            if (viewType == TYPE_ACCOUNT) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_account_select, null, false)
                holder = AccountViewHolder(view, listener)
            } else {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_login_other_account, null, false)
                holder = OtherAccountViewHolder(view, listener)
            }
            return holder
        }

        override fun getItemCount(): Int {
            // The extra 1 is the trailing row, so an empty list still shows one row.
            return list.size + 1
        }

        override fun getItemViewType(position: Int): Int {
            // With 2 accounts, positions 0 and 1 are TYPE_ACCOUNT and position 2 is TYPE_OTHER_ACCOUNT.
            return if (position < list.size) {
                TYPE_ACCOUNT
            } else {
                TYPE_OTHER_ACCOUNT
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only account rows take data; the other-account row keeps its inflated layout
            // unchanged.
            if (holder is AccountViewHolder) {
                val itemView = holder.itemView
                // Visibility is set in both branches because a recycled row keeps whatever the
                // last bind or click left on its check.
                if (UserManager.getLoginName(itemView.context) == list[position].login_name) {
                    itemView.findViewById<ImageView>(R.id.checked).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<ImageView>(R.id.checked).visibility = View.GONE
                }
                itemView.findViewById<TextView>(R.id.login_name).text = list[position].login_name
                BaseImage.showImage(
                    list[position].avatar_url, itemView.findViewById<RoundImageView>(R.id.user_avatar)
                )
            }
        }
    }

    // Holder for account rows; a tap shows the check on this row and reports the row's layout
    // position to the listener.
    class AccountViewHolder : RecyclerView.ViewHolder {

        constructor(itemView: View, listener: OnRecyclerViewItemClickListener) : super(itemView) {

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The check shows right away, before the sign-in result; a failed sign-in
                    // rebinds the rows, which resets it.
                    v.findViewById<ImageView>(R.id.checked).visibility = View.VISIBLE
                    // layoutPosition is read at click time, so the index follows the row's current
                    // place in the list.
                    listener.onClick(layoutPosition)
                }

            })

        }
    }

    // Holder for the trailing row; its click reports a position equal to the account count, which
    // onCreate treats as switching to another account.
    class OtherAccountViewHolder : RecyclerView.ViewHolder {

        constructor(itemView: View, listener: OnRecyclerViewItemClickListener) : super(itemView) {

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {

                    listener.onClick(layoutPosition)
                }

            })
        }
    }
}
