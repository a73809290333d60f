/*
 * Shows the favourites screen by placing a MyFavorCourseFragment into the my_pager container below
 * the title.
 */
package com.ixdalio.rx.activity

import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.fragment.MyFavorCourseFragment

/**
 * 我的收藏
 */
class MyFavorActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_my_topic
    }

    override fun initData() {
        commonTitleTv?.text = "我的收藏"
        supportFragmentManager.beginTransaction().replace(R.id.my_pager, MyFavorCourseFragment.newInstance(context)).commit()
    }

}
