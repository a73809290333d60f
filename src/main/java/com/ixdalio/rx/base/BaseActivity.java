/*
 * Base screen that inflates the subclass layout into a shared frame with a toolbar, title, search
 * bar and loading overlay. It then runs the subclass hooks initTitleBar, initSubView and initData
 * in that order. It also carries a pull-to-refresh and load-more helper. A subclass hands its
 * list, refresh layout, backing list and adapter to initListWrapper, attaches MoreRefreshListener,
 * and uses refreshAndLoadMoreListener as the Network list callback. The listener and the callback
 * share the isRefresh, noMore and loadingMore flags, which decide whether a response replaces or
 * extends the rows and whether reaching the end may start another request.
 */
package com.ixdalio.rx.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixdalio.qx.R;
import com.ixdalio.rx.network.Network;
import com.leaf.library.StatusBarUtil;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set to the activity itself in onCreate, so it is null before then; the resource-id overload
     * of setFooterMoreView reads strings through it.
     */
    public Context context;
    protected Toolbar toolbar;

    /**
     * Layout added into base_content; returning 0 skips inflation and leaves only the shared
     * frame.
     */
    protected abstract int getLayoutId();

    protected void initTitleBar(){}

    protected abstract void initData();

    protected void initSubView(){

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, because every findViewById below searches this frame together with the
        // content added into it.
        setContentView(R.layout.activity_base);

        if (getLayoutId() != 0) {
            // Inflated with a null parent, so the root's own layout params are not applied;
            // addView then gives it default LinearLayout params.
            View contentView = LayoutInflater.from(this).inflate(getLayoutId(), null);
            LinearLayout baseContent = findViewById(R.id.base_content);
            baseContent.addView(contentView);
        }

        //Toolbar设置控件
        toolbar = findViewById(com.ixdalio.rx.payment.R.id.toolbar);
        //添加Toolbar
        setSupportActionBar(toolbar);
        //设置渐变颜色
        StatusBarUtil.setGradientColor(this, findViewById(R.id.appBar));

        // Assigned before the init hooks run, so they can use it.
        context = this;
        // A view missing from both layouts comes back null; only loading and toolbar are
        // dereferenced in this method, so those two must exist.
        commonTitleTv = findViewById(com.ixdalio.app.zyjnts.lu.linyi.R.id.common_title_tv);
        closeIb = findViewById(com.ixdalio.app.zyjnts.lu.linyi.R.id.close_ib);
        deleteIb = findViewById(R.id.delete_ib);
        searchBtn = findViewById(R.id.search_btn);
        newsSearchLayout = findViewById(R.id.news_search_layout);
        newsSearchEt = findViewById(R.id.news_search_et);
        newsSearchCancelTv = findViewById(R.id.news_search_cancel_tv);
        nextButton = findViewById(R.id.next_button);
        loading = findViewById(R.id.loading);

        // 加载层拦截所有触摸事件
        loading.setOnTouchListener((v, event) -> true);
        // Hooks run after every view field is bound and before the navigation listener is
        // attached, so a navigation listener set inside a hook is replaced by BackListener.
        initTitleBar();
        initSubView();
        initData();
        toolbar.setNavigationOnClickListener(new BackListener());
    }

    /**
     * Routes the toolbar navigation icon to onBackPressed, so any back handling a subclass
     * overrides applies to it too.
     */
    protected class BackListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            BaseActivity.this.onBackPressed();
        }
    }

    /**
     * 隐藏软键盘
     */
    protected void hideSoftInput() {
        // An exception from the input service is swallowed, so showLoading goes on to show the
        // overlay even if hiding the keyboard fails.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    // Nothing is hidden when no view has focus, since the window token comes from
                    // the focused view.
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {

        }
    }

    protected android.widget.TextView commonTitleTv;

    protected android.widget.ImageButton closeIb;

    protected android.widget.ImageButton deleteIb;

    protected android.widget.ImageButton searchBtn;

    protected android.widget.TextView newsSearchCancelTv;

    protected android.widget.RelativeLayout newsSearchLayout;

    protected android.widget.EditText newsSearchEt;

    protected android.widget.TextView nextButton;

    protected android.widget.LinearLayout loading;


    /**
     * Closes the soft keyboard before showing the overlay, whose touch listener consumes every
     * touch until hideLoading sets it GONE.
     */
    public void showLoading() {
        hideSoftInput();
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
    }


    //-----------------------------刷新-----------------------------------
    /**
     * 列表的底部布局
     */
    private View mLvFooterMoreV = null;


    /**
     * Attach one instance as both the list's scroll listener and the refresh layout's refresh
     * listener. Subclasses override onLoadMore to start the next request; onRefresh only sets
     * flags and the spinner, so a refresh request needs an override that calls super.
     */
    public class MoreRefreshListener implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                // Only the idle state is handled, so the end check runs once when scrolling
                // settles, not on every frame.
                case SCROLL_STATE_IDLE://滚动停止
                    //判断当前是否在刷新中
                    if (swipeContainer != null && swipeContainer.isRefreshing())
                        return;
                    //判断不在刷新
                    if (lv.getLastVisiblePosition() == lv.getCount() - 1) {//滚动到底部
                        // Stays set until onRefresh clears it, so scrolling to the end again sends
                        // no request; nor does it while a load-more is still unanswered.
                        if (noMore || loadingMore) {
                            return;
                        }
                        // Once the footer exists it is the last row, so 10 items give getCount 11
                        // and position 10 must be on screen. The footer shows its spinner while
                        // the request runs.
                        setFooterMoreView(true, R.string.footer_more_loading);
                        // isRefresh false makes the next onSuccess append instead of clearing;
                        // loadingMore stays true until one of the response callbacks resets it.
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
            // Clearing noMore reopens paging after a short batch, and isRefresh true makes the
            // next onSuccess replace the rows.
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
    protected void setFooterMoreView(boolean isLoading, int resourceId) {
        // Resolves the text through context, so onCreate must have run first.
        setFooterMoreView(isLoading, context.getString(resourceId));
    }

    /**
     * @param isLoading 是否用户显示进度条
     * @param footerStr 底部文本
     */
    protected void setFooterMoreView(boolean isLoading, String footerStr) {
        //创建listview的底部”更多“的布局文件
        if (mLvFooterMoreV == null) {
            // Created and added on first use only; lv must already be set by initListWrapper.
            mLvFooterMoreV = View.inflate(this, R.layout.inc_v_more, null);
            // Passing false for isSelectable keeps the footer row from being selected or clicked.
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
    protected void initListWrapper(SwipeRefreshLayout swipeContainer, ListView lv, List<?> listData, BaseAdapter adapter) {
        // listData must be the same list the adapter shows, because responses clear and add to it
        // in place before notifyDataSetChanged.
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
    protected boolean noMore = false;

    /**
     * 是否正在加载更多
     */
    private boolean loadingMore = false;

    /**
     * One callback serves both refresh and load-more responses; isRefresh, set by whichever
     * listener action came last, decides which one a response is treated as.
     */
    protected Network.OnResponseListListener refreshAndLoadMoreListener = new Network.OnResponseListListener() {
        @Override
        public void onSuccess(List list) {
            // Cleared first, so any response, even an empty one, allows the next load-more.
            loadingMore = false;
            //隐藏刷新动画
            if (swipeContainer != null && swipeContainer.isRefreshing())
                swipeContainer.setRefreshing(false);

            if (BaseActivity.this.isRefresh) {
                //如果是刷新操作,先清空列表
                listData.clear();
            }
            //如果返回的数据不为空，则加入到主列表数据中
            if (list != null)
                listData.addAll(list);

            // A page of 10 keeps paging open and shows the more-data footer. Seven items or null
            // set noMore and show the end footer, blocking load-more until the next onRefresh. A
            // last page of exactly 10 needs one more, shorter response to reach this branch.
            if (list == null || list.size() < 10) {//判断已时无更多数据
                noMore = true;
                setFooterMoreView(false, R.string.footer_more_nomore);
            } else {
                setFooterMoreView(false, R.string.footer_more_data);
            }
            // Called last, after both the rows and the footer are updated.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onFailure(int statusCode, String responseString) {
            // Rows and noMore are left as they were, so scrolling to the end again retries the
            // load-more.
            loadingMore = false;
            if (swipeContainer != null && swipeContainer.isRefreshing())
                swipeContainer.setRefreshing(false);
            setFooterMoreView(false, "加载失败");
        }

        @Override
        public void onError(String error) {
            // Handled like onFailure; the error text is not shown, and the footer gets a fixed
            // message.
            loadingMore = false;
            if (swipeContainer != null && swipeContainer.isRefreshing())
                swipeContainer.setRefreshing(false);
            setFooterMoreView(false, "加载失败");
        }
    };
    //-----------------------------刷新-----------------------------------

}
