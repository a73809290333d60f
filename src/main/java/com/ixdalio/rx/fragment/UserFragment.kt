/*
 * Builds the profile ("我的") tab: a header with the signed-in user's masked phone number, real name
 * and avatar, and a list of feature entries whose taps open other screens or web pages. initData
 * resets the model from the locally stored user, starts an ApiUser.info refresh, and renders at
 * once through setUserInfo. When the request answers, it renders again with the server data.
 * setUserInfo writes count values into entries 0 and 3 of entryList and notifies the adapter,
 * which reads that same list. initData runs in both onViewCreated and onResume, so returning to
 * the tab refreshes the header and counts.
 */
package com.ixdalio.rx.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.mediakit.MediaKit
import com.ixdalio.questionbank.activity.PaperListActivity
import com.ixdalio.qx.R
import com.ixdalio.rx.GlobalCache
import com.ixdalio.rx.activity.MyCourseActivity
import com.ixdalio.rx.activity.MyFavorActivity
import com.ixdalio.rx.activity.SettingActivity
import com.ixdalio.rx.activity.UserInfoSettingActivity
import com.ixdalio.rx.activity.WebActivity
import com.ixdalio.rx.message.MessageCenterActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.questionbank.PaperType
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.RoundImageView
import com.longsichao.app.rx.base.image.BaseImage
import com.umeng.analytics.MobclickAgent

import org.jetbrains.anko.support.v4.startActivity

class UserFragment : Fragment() {

    /**
     * Replaced in initData on every call, and replaced again by a successful info response that
     * carries userInfo; setUserInfo reads its counts.
     */
    private lateinit var userModel:UserModel
    /**
     * Order matters: setUserInfo updates the course count at index 0 and the message count at
     * index 3, so reordering entries moves those counts to other rows.
     */
    private val entryList = arrayListOf(
            Entry(
                R.drawable.my_course,
                "我的课程",
                null
            ) { v: View ->
                if (UserManager.isLogin(v.context)) {
                    // Opens only when UserManager.isLogin is true; otherwise the tap does nothing
                    // in this code.
                    startActivity<MyCourseActivity>()
                }
            },
            Entry(R.drawable.my_class, "我的班级", null) { v: View ->
                if (UserManager.isLogin(v.context)) {
                    v.context.startActivity(Intent(context, WebActivity::class.java).apply {
                        // Hash route on the H5 base URL built from user id, login name and
                        // platform id, e.g. "#/m/classList/<id>/<loginName>/<platformId>".
                        putExtra("Url", "${Network.getH5Url()}#/m/classList/${UserManager.getUserId(
                            v.context
                        )}/${UserManager.getLoginName(
                            v.context
                        )}/${GlobalCache.instance.platformId}")
                    })
                }
            },
        Entry(R.drawable.my_exam, "我的考试", null) { v: View ->
            if (UserManager.isLogin(v.context)) {
                // The paper list reports the chosen paper and the button pressed; both routes add
                // title_bar_mode=none.
                PaperListActivity.startPaperListActivity(context as Activity,PaperType.Mock) { paperId, buttonId ->

                    if (buttonId == R.id.paper_button) {
                        // paper_button opens the review route for that paper.
                        v.context.startActivity(Intent(context, WebActivity::class.java).apply {
                            putExtra("Url", "${Network.getH5Url()}#/m/exam/review/${UserManager.getUserId(v.context)}/${paperId}/${GlobalCache.instance.platformId}?title_bar_mode=none")
                        })
                    } else {
                        // Any other button opens the exam route itself.
                        v.context.startActivity(Intent(context, WebActivity::class.java).apply {
                            putExtra("Url", "${Network.getH5Url()}#/m/exam/${UserManager.getUserId(v.context)}/${paperId}/${GlobalCache.instance.platformId}?title_bar_mode=none")
                        })
                    }
                }
            }
        },
            Entry(R.drawable.my_msg, "我的消息", null) { v: View ->
                startActivity<MessageCenterActivity>()
            },
            Entry(R.drawable.my_collection, "我的收藏", null) { v: View ->
                if (UserManager.isLogin(v.context)) {
                    startActivity<MyFavorActivity>()
                }
            },
            Entry(R.drawable.doubt_icon, "在线答疑", null) { v: View ->
                v.context.startActivity(Intent(context, WebActivity::class.java).apply {
                    // Same page as the next entry; only the type parameter (doubt or service) and
                    // the Title extra differ.
                    putExtra("Url", "${Network.getH5Url()}/h5/app/consultation.html?webPlatformId=${GlobalCache.instance.platformId}&type=doubt")
                    putExtra("Title", "在线答疑")
                })
            },
            Entry(R.drawable.my_online_service, "在线客服", null) { v: View ->
                v.context.startActivity(Intent(context, WebActivity::class.java).apply {
                    putExtra("Url", "${Network.getH5Url()}/h5/app/consultation.html?webPlatformId=${GlobalCache.instance.platformId}&type=service")
                    putExtra("Title", "在线客服")
                })
            },
            Entry(R.drawable.customer_services, "客服电话", "4000-000-000") { v: View ->
                context?.let {
                    // ACTION_DIAL only fills the number into the dialer; the user places the call.
                    // Runs only while the fragment has a context.
                    it.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000-000-000")))
                }
            }
        )
    /**
     * Holds the same list instance, so changing an entry's value and calling notifyItemChanged
     * redraws that row.
     */
    private val entryAdapter =
        Adapter(
            entryList
        )

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.user_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_mine)
        // Returns true only for the settings item; other items return false so they count as
        // unhandled.
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_settings -> {
                    startActivity<SettingActivity>()
                }
                else -> {
                    return@setOnMenuItemClickListener false
                }
            }
            true
        }

        // Called before the adapter is attached, so the header reflects the stored user as soon as
        // the view exists.
        initData()

        requireView().findViewById<RecyclerView>(R.id.recycler_view).let {
            it.layoutManager = LinearLayoutManager(it.context)
            it.addItemDecoration(
                DividerItemDecoration(
                    it.context,
                    DividerItemDecoration.VERTICAL
                )
            )
            it.adapter = entryAdapter
        }


        // Tapping the header opens profile editing only for a signed-in user.
        requireView().findViewById<RelativeLayout>(R.id.top_user_layout)
            .setOnClickListener {
                val context = requireContext()
                if (UserManager.isLogin(context)) {
                    startActivity<UserInfoSettingActivity>()
                }
            }
    }

    private fun initData() {
        userModel = UserModel()
        // Starts from the locally stored user so the header can render before the network answers.
        userModel.userInfo = context?.let { UserManager.getUser(it) }


        // The request is asynchronous; the setUserInfo call right after renders cached data, and
        // the response renders again later.
        getUserInfo()
        setUserInfo()
    }


    private fun getUserInfo() {
        // A missing context or empty login name means signed out, and no request is sent.
        val loginName = context?.let { UserManager.getLoginName(it) } ?: ""
        if (loginName.isNotEmpty()) {
            ApiUser.info(
                loginName,
                object : Network.OnResponseModelListener<UserModel> {
                    override fun onSuccess(model: UserModel?) {
                        // The callback can arrive after the fragment is detached; without this
                        // check, requireView and requireActivity would throw.
                        if (isAdded) {
                            context?.let { ctx ->
                                model?.let { m ->
                                    m.userInfo?.let {
                                        UserManager.setUser(
                                            ctx,
                                            it
                                        )
                                        // The model is replaced only when the response includes
                                        // userInfo; otherwise the old model stays, but setUserInfo
                                        // still re-renders.
                                        this@UserFragment.userModel = m
                                    }
                                }
                            }

                            setUserInfo()
                        }
                    }

                    override fun onFailure(statusCode: Int, msg: String) {
                        if (isAdded) {
                            // Status code 2 signs the user out locally: stored user cleared,
                            // "LOGOUT_ACTION" broadcast, playback progress records cleared, header
                            // re-rendered as signed out. Every failure shows msg.
                            if (statusCode == 2) {
                                        context?.let {
                                        UserManager.clearUser(it)
                                        it.sendBroadcast(Intent("LOGOUT_ACTION"))
                                    }
                                // Caught so an exception here still lets the header re-render and
                                // the toast show.
                                try {
                                    MediaKit.clearProgressRecord()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                setUserInfo()
                            }
                            Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onError(msg: String) {
                        if (isAdded) {
                            Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
        }

    }

    override fun onResume() {
        super.onResume()
        // Re-reads the stored user and refetches, so changes made on login or profile screens show
        // on return.
        initData()


        // Paired with the page-end calls in onPause under the same page name "我的".
        MobclickAgent.onPageStart("我的") //统计页面
        RXAnalyties.onResume(activity, "我的")  //会话开始
    }

    private fun setUserInfo() {
        // Signed-in state comes from the stored login name, not from userModel.
        val loginName = context?.let { UserManager.getLoginName(it) } ?: ""
        val isLogin = loginName.isNotEmpty()
        if (!isLogin) {

            requireView().findViewById<TextView>(R.id.nick_name_tv).text = "快,点我登录"

            requireView().findViewById<TextView>(R.id.user_real_name).visibility = View.GONE

            requireView().findViewById<RoundImageView>(R.id.user_avatar)
                .setImageResource(R.drawable.user_default_avatar)

            // The last user's counts go too.
            entryList[0].value = null
            // Index 0 is the course entry; a null value shows an empty count.
            entryAdapter.notifyItemChanged(0)

            // Index 3 is the message entry.
            entryList[3].value = null
            entryAdapter.notifyItemChanged(3)
        }
        else {
            requireView().findViewById<TextView>(R.id.nick_name_tv).text =
                context?.let {
                    val mobile = UserManager.getMobile(it)
                    // 隐藏手机号的4~7位
                    if (mobile.length > 10) {
                        // Masks the middle of the number, e.g. "13812345678" becomes
                        // "138****5678". Numbers of 10 characters or fewer are shown unmasked.
                        mobile.replaceRange(3, 7, "****")
                    } else
                        mobile
                }

            // Restored because the signed-out branch hides it.
            requireView().findViewById<TextView>(R.id.user_real_name).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.user_real_name).text =
                context?.let { UserManager.getRealName(it) }

            BaseImage.setAvatar(context?.let { UserManager.getAvatarUrl(it) },
                    requireView().findViewById<RoundImageView>(R.id.user_avatar)
            )

            // A missing count shows as "0"; e.g. course = 5 gives "5", and a null count object
            // gives "0".
            entryList[0].value = (userModel.count?.course ?: 0).toString()
            entryAdapter.notifyItemChanged(0)

            entryList[3].value = (userModel.count?.message ?: 0).toString()
            entryAdapter.notifyItemChanged(3)
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("我的"); // 统计页面
        RXAnalyties.onPuase(activity, "我的"); // 会话结束
    }

    /**
     * A nested, non-inner class, so it holds no fragment reference; it reaches behaviour only
     * through each Entry's onClick.
     */
    private class Adapter(
            val list: List<Entry>
    ) : RecyclerView.Adapter<Adapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.user_fragment_feature_list_layout, parent, false)
            // The holder receives a lambda that maps a clicked position back to that entry's
            // onClick.
            return ViewHolder(
                view
            ) { v: View, pos: Int ->
                list[pos].onClick(v)
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val itemView = holder.itemView
            list[position].also {
                itemView.findViewById<ImageView>(R.id.entry_icon).setImageResource(it.icon)
                itemView.findViewById<TextView>(R.id.entry_label).text = it.label
                // A null value clears the count text, which is how the signed-out state hides
                // counts.
                itemView.findViewById<TextView>(R.id.entry_count).text = it.value
            }
        }

        class ViewHolder(
                itemView: View,
                onClick: ((View, Int) -> Unit)
        ) : RecyclerView.ViewHolder(itemView) {
            /**
             * The listener is set once per holder; layoutPosition is read at click time, so a
             * recycled holder dispatches to the row it currently shows.
             */
            init {
                itemView.setOnClickListener {
                    onClick(it, layoutPosition)
                }
            }
        }
    }

}
