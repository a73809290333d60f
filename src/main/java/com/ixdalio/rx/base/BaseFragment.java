/*
 * Base fragment that reports each resume and pause to MobclickAgent, plus the same pull-to-refresh
 * and load-more helper as the activity base. initListWrapper binds the list, refresh layout,
 * backing list and adapter. MoreRefreshListener starts a refresh or load-more and sets the shared
 * isRefresh, noMore and loadingMore flags. refreshAndLoadMoreListener applies each response to the
 * list and footer. Unlike the activity, the footer helpers here are private.
 */
package com.ixdalio.rx.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixdalio.qx.R;
import com.ixdalio.rx.network.Network;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public abstract class BaseFragment extends Fragment {

    protected Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps any earlier value when getActivity returns null; the analytics calls and footer
        // strings both read this field.
        this.context = getActivity() != null ? getActivity() : this.context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Visibility follows the resume and pause lifecycle alone, so each onResume report is
        // paired with one onPause report.
        onFragmentVisibleChange(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        onFragmentVisibleChange(false);
    }

    /**
     * An override that skips super drops the analytics reports.
     */
    protected void onFragmentVisibleChange(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            MobclickAgent.onResume(context);
        } else {
            MobclickAgent.onPause(context);
        }

    }

    //-----------------------------刷新-----------------------------------
    /**
     * 列表的底部布局
     */
    private View mLvFooterMoreV = null;

    /**
     * Same contract as in the activity: attach it to both the list and the refresh layout, and
     * override onLoadMore.
     */
    public class MoreRefreshListener implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_IDLE://滚动停止
                    //判断当前是否在刷新中
                    if (swipeContainer != null && swipeContainer.isRefreshing())
                        return;
                    //判断不在刷新
                    if (lv.getLastVisiblePosition() == lv.getCount() - 1) {//滚动到底部
                        // Set by a short batch and cleared only by onRefresh. No second request
                        // goes while a load-more is still unanswered.
                        if (noMore || loadingMore) {
                            return;
                        }
                        setFooterMoreView(true, R.string.footer_more_loading);
                        // Marks the next response as an append and blocks repeat requests until a
                        // callback clears loadingMore.
                        isRefresh = false;
                        loadingMore = true;
                        onLoadMore();
                    }
                    break;
            }
        }

        @Override
        public void onRefresh() {
            //刷新
            isRefresh = true;
            // Reopens paging after a short batch and makes the next onSuccess replace the rows.
            noMore = false;
            if (swipeContainer != null)
                swipeContainer.setRefreshing(true);
        }

        public void onLoadMore() {

        }

    }

    /**
     * @param isLoading  是否用户显示进度条
     * @param resourceId 底部文本的资源id
     */
    private void setFooterMoreView(boolean isLoading, int resourceId) {
        // Private here, so only the listener and the response callbacks change the footer text.
        setFooterMoreView(isLoading, context.getString(resourceId));
    }

    /**
     * @param isLoading 是否用户显示进度条
     * @param footerStr 底部文本
     */
    private void setFooterMoreView(boolean isLoading, String footerStr) {
        //创建listview的底部”更多“的布局文件
        if (mLvFooterMoreV == null) {
            // The footer is inflated once per list view with the fragment's context and added as
            // a non-selectable row.
            mLvFooterMoreV = View.inflate(context, R.layout.inc_v_more, null);
            lv.addFooterView(mLvFooterMoreV, null, false);
        }

        //获取底部文本组件
        mLvFooterMoreV.findViewById(R.id.pb_more).setVisibility(isLoading ? View.VISIBLE : View.GONE);
        TextView tvMore = mLvFooterMoreV.findViewById(com.ixdalio.app.zyjnts.lu.linyi.R.id.tv_more);
        tvMore.setText(footerStr);
    }

    /**
     * 刷新的列表组件
     */
    private ListView lv;

    /**
     * 刷新的整体布局组件
     */
    private SwipeRefreshLayout swipeContainer;

    /**
     * 列表数据
     */
    private List listData;

    /**
     * 列表适配器
     */
    private BaseAdapter adapter;

    /**
     * 初始化刷新的列表组件
     *
     * @param swipeContainer
     * @param lv
     */
    public void initListWrapper(SwipeRefreshLayout swipeContainer, ListView lv, List<?> listData, BaseAdapter adapter) {
        // listData must be the list backing adapter, because responses change it in place. A new
        // list view (the view recreated) gets its own footer.
        if (this.lv != lv) mLvFooterMoreV = null;
        this.lv = lv;
        this.swipeContainer = swipeContainer;
        this.listData = listData;
        this.adapter = adapter;
    }

    /**
     * 是否正在刷新
     */
    protected boolean isRefresh = true;

    /**
     * 是否没有更多数据
     */
    public boolean noMore = false;

    /**
     * 是否正在加载更多
     */
    private boolean loadingMore = false;

    /**
     * Use this as the list callback of each request; isRefresh, set by the last listener action,
     * decides whether rows are cleared or appended.
     */
    protected Network.OnResponseListListener refreshAndLoadMoreListener = new Network.OnResponseListListener() {
        @Override
        public void onSuccess(List list) {
            loadingMore = false;
            //隐藏刷新动画
            if (swipeContainer != null && swipeContainer.isRefreshing())
                swipeContainer.setRefreshing(false);

            if (BaseFragment.this.isRefresh) {
                //如果是刷新操作,先清空列表
                listData.clear();
            }
            //如果返回的数据不为空，则加入到主列表数据中
            if (list != null)
                listData.addAll(list);

            // Twelve items leave paging open; nine items or null set noMore until onRefresh.
            if (list == null || list.size() < 10) {//判断已时无更多数据
                noMore = true;
                setFooterMoreView(false, R.string.footer_more_nomore);
            } else {
                setFooterMoreView(false, R.string.footer_more_data);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onFailure(int statusCode, String responseString) {
            // Rows and noMore are kept, so the next scroll to the end retries.
            loadingMore = false;
            if (swipeContainer != null && swipeContainer.isRefreshing())
                swipeContainer.setRefreshing(false);
            setFooterMoreView(false, "加载失败");
        }

        @Override
        public void onError(String error) {
            // Handled like onFailure, with the same fixed footer text.
            loadingMore = false;
            if (swipeContainer != null && swipeContainer.isRefreshing())
                swipeContainer.setRefreshing(false);
            setFooterMoreView(false, "加载失败");
        }
    };
    //-----------------------------刷新-----------------------------------
}
